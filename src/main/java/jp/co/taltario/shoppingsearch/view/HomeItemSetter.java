/*
 * Static helpers that bind one item into a product card: image, sale label, price color, size
 * range, color chips and favorite icon. displayItem and displayRecommendItem differ in the tax
 * flag passed to the price text, in how the sale label is decided, and in when favorite status is
 * recomputed from the local list. displayColorChips fills as many chips as fit beside the count
 * label within the column width. loadColorImage fetches one bitmap in the background, caches it,
 * and records the task in a list on a parent view's tag.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.domain.IsDiscountItem;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.model.ColorChip;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.ListImageHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;
import jp.co.taltario.shoppingsearch.util.ItemUtil;

public class HomeItemSetter {

	/**
	 * アイテムを表示
	 * @param convertView
	 * @param item
	 * @param position
	 * @param isAllow
	 * @param favoriteHelper
	 * @param favoriteList
	 * @param objectTag
	 * @param columnWidth
     */
	public static void displayItem(View convertView, Item item, int position, boolean isAllow,
							FavoriteHelper favoriteHelper, List<String> favoriteList, String objectTag, int columnWidth) {

		// アイテム画像
		FadeInImageView imageView = (FadeInImageView) convertView.findViewById(R.id.item_image);

		// If the image load is rejected by its executor, the exception is swallowed, the image
		// view keeps what it had, and binding continues.
		try {

			String itemImageUrl = item.getItemImageUrl();
			if (itemImageUrl != null && !itemImageUrl.isEmpty()) {
				// The "_l_" marker in the URL is swapped for "_m_". Null or empty URLs get the
				// placeholder instead.
				itemImageUrl = itemImageUrl.replace("_l_", "_m_");
				ListImageHelper.loadImage(itemImageUrl, imageView, objectTag);
			} else {
				imageView.setImageResource(R.drawable.taltario_noimage);
			}
		} catch (RejectedExecutionException e) {
		}

		// セール価格テキスト
		TextView salePriceView = (TextView) convertView
				.findViewById(R.id.item_sale_price);

		// Only the keys of the display tag map are used, copied into a list for the discount
		// checks.
		List<String> dispTagList = new ArrayList<>(item.getDispTagMap().keySet());
		IsDiscountItem isDiscountItem = new IsDiscountItemImpl(item.getDiscountRateHigh(),
				item.getSalesDivList(), dispTagList);

		// セール表示
		if (isDiscountItem.execute()) {
			// The rate text is built only when the item counts as discounted. Otherwise the label
			// is hidden.
			GenerateDiscountRateTextImpl generateDiscountRateTextImpl = new GenerateDiscountRateTextImpl(item.getItemCode(),
					item.getDiscountRateLow(), item.getDiscountRateHigh(), item.getSalesDivList(), dispTagList, null);
			String text = generateDiscountRateTextImpl.execute();
			salePriceView.setText(text);
			salePriceView.setVisibility(View.VISIBLE);
		} else {
			salePriceView.setVisibility(View.GONE);
		}

		// 価格
		TextView sellPriceView = (TextView) convertView
				.findViewById(R.id.item_sell_price);
		// Here the tax flag is fixed to true, whereas displayRecommendItem passes it through.
		sellPriceView.setText(ItemUtil.createPriceTextForThumbnail(item, true, true));

		// The same discount check runs again to pick the price color, so label and color stay
		// consistent.
		if (isDiscountItem.execute()) {
			int c = convertView.getResources().getColor(R.color.list_item_price_discount);
			sellPriceView.setTextColor(c);
		} else {
			int c = convertView.getResources().getColor(R.color.list_item_price_black);
			sellPriceView.setTextColor(c);
		}

		// お気に入りアイコン
		ImageView iconImageView = (ImageView) convertView
				.findViewById(R.id.favorite_icon);
		// The icon starts hidden on every bind. The helper sets its image only when isAllow is
		// true.
		iconImageView.setVisibility(View.GONE);

		if (isAllow) {

			// お気に入りステータスがない場合, ローカルリストを利用してセット
			if (!item.hasFavoriteStatus()) {

				// The item itself is updated, so later binds see hasFavoriteStatus true and skip
				// this lookup.
				if (FavoriteHelper.containsCode(item.getStoreItemCode(), favoriteList)) {
					item.setFavoriteStatus(true);
				} else {
					item.setFavoriteStatus(false);
				}
			}

			if (item.isFavorite()) {
				favoriteHelper.setFavoriteIconOnImage(iconImageView, item);
			} else {
				favoriteHelper.setFavoriteIconOffImage(iconImageView, item);
			}
		}

		View sizeTitlelayout = convertView.findViewById(R.id.size_title_display);
		TextView itemSizeViewList = (TextView) convertView.findViewById(R.id.item_size);

		sizeTitlelayout.setVisibility(View.VISIBLE);

		// getdSiNmMin must be non-null. Equal values such as "M" and "M" show once, while "S" and
		// "L" are joined with a separator.
		if (item.getdSiNmMin().equals(item.getdSiNmMax())) {
			itemSizeViewList.setText(item.getdSiNmMin());
		} else {

			String sizeStr = item.getdSiNmMin() + "\u301c" + item.getdSiNmMax();
			itemSizeViewList.setText(sizeStr);
		}

		ViewGroup colorChipsLayout = (ViewGroup) convertView.findViewById(R.id.item_color_chips);
		TextView colorCountLabelView = (TextView) convertView.findViewById(R.id.item_color_count_label);
		displayColorChips(colorChipsLayout, colorCountLabelView, item.getExCoList(), item.getdCoCnt(), columnWidth);
	}

	/**
	 * おすすめのアイテムを表示
	 * @param convertView
	 * @param item
	 * @param position
	 * @param isAllow
     * @param favoriteHelper
     * @param favoriteList
     * @param objectTag
     * @param columnWidth
     * @param displayItemRankType
     */
	public static void displayRecommendItem(View convertView, Item item, int position, boolean isAllow,
                                            FavoriteHelper favoriteHelper, List<String> favoriteList, String objectTag,
											int columnWidth, String displayItemRankType) {

		// Delegates with isTaxNotIncluded set to false.
		displayRecommendItem(convertView, item, position, isAllow,
				favoriteHelper, favoriteList, objectTag, columnWidth, displayItemRankType, false);
	}

	/**
	 * おすすめのアイテムを表示
	 * @param convertView
	 * @param item
	 * @param position
	 * @param isAllow
	 * @param favoriteHelper
	 * @param favoriteList
	 * @param objectTag
	 * @param columnWidth
	 * @param displayItemRankType
	 * @param isTaxNotIncluded
     */
	public static void displayRecommendItem(View convertView, Item item, int position, boolean isAllow,
							FavoriteHelper favoriteHelper, List<String> favoriteList, String objectTag,
							int columnWidth, String displayItemRankType, boolean isTaxNotIncluded) {

		// アイテム画像
		FadeInImageView imageView = (FadeInImageView) convertView.findViewById(R.id.item_image);

		try {
			// アイテム画像
			String itemImageUrl = item.getItemImageUrl();
			if (itemImageUrl != null && !itemImageUrl.isEmpty()) {
				itemImageUrl = itemImageUrl.replace("_l_", "_m_");
				ListImageHelper.loadImage(itemImageUrl, imageView, objectTag);
			} else {
				imageView.setImageResource(R.drawable.taltario_noimage);
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}

		// 価格
		TextView priceView = (TextView) convertView
				.findViewById(R.id.item_sell_price);
		priceView.setText(ItemUtil.createPriceTextForThumbnail(item, isTaxNotIncluded, true));

		List<String> dispTagList = new ArrayList<>(item.getDispTagMap().keySet());
		IsDiscountItem isDiscountItem = new IsDiscountItemImpl(item.getDiscountRateHigh(),
				item.getSalesDivList(), dispTagList);

		// セール表示
		TextView saleView = (TextView) convertView
				.findViewById(R.id.item_sale_price);

		// The rate text is always built here, even for items that turn out not to be discounted.
		GenerateDiscountRateTextImpl generateDiscountRateTextImpl =
				new GenerateDiscountRateTextImpl(item.getItemCode(), item.getDiscountRateLow(), item.getDiscountRateHigh(),
						item.getSalesDivList(), dispTagList, null);

		String discountRateText = generateDiscountRateTextImpl.execute();

		if (isDiscountItem.execute()) {
			// セール価格の色
			int c = ShoppingSearchApplication.getContext()
					.getResources().getColor(R.color.list_item_price_discount);
			priceView.setTextColor(c);

			// セール率
			if (discountRateText.length() > 0) {
				saleView.setText(discountRateText);
				saleView.setVisibility(View.VISIBLE);
			} else {
				saleView.setVisibility(View.GONE);
			}

		} else {

			// 通常価格の色
			int c = ShoppingSearchApplication.getContext()
					.getResources().getColor(R.color.list_item_price_black);
			priceView.setTextColor(c);

			saleView.setVisibility(View.GONE);
		}

		View sizeTitlelayout = convertView.findViewById(R.id.size_title_display);
		TextView itemSizeViewList = (TextView) convertView.findViewById(R.id.item_size);

		sizeTitlelayout.setVisibility(View.VISIBLE);

		if (item.getdSiNmMin().equals(item.getdSiNmMax())) {
			itemSizeViewList.setText(item.getdSiNmMin());
		} else {

			String sizeStr = item.getdSiNmMin() + "\u301c" + item.getdSiNmMax();
			itemSizeViewList.setText(sizeStr);
		}


		ViewGroup colorChipsLayout = (ViewGroup) convertView.findViewById(R.id.item_color_chips);
		TextView colorCountLabelView = (TextView) convertView.findViewById(R.id.item_color_count_label);

		displayColorChips(colorChipsLayout, colorCountLabelView, item.getExCoList(), item.getdCoCnt(), columnWidth);

		// お気に入りアイコン
		ImageView iconImageView = (ImageView) convertView
				.findViewById(R.id.favorite_icon);
		iconImageView.setVisibility(View.GONE);

		if (isAllow) {

			// Unlike displayItem, status is always recomputed from favoriteList, overwriting any
			// status the item already had.
			if (FavoriteHelper.containsCode(item.getStoreItemCode(), favoriteList)) {
				item.setFavoriteStatus(true);
			} else {
				item.setFavoriteStatus(false);
			}

			if (item.isFavorite()) {
				favoriteHelper.setFavoriteIconOnImage(iconImageView, item);
			} else {
				favoriteHelper.setFavoriteIconOffImage(iconImageView, item);
			}
		}
	}

	public static void displayColorChips(ViewGroup colorChipsLayout, TextView colorCountLabelView,
										  List<Item.ExColor> colorList, int colorCount, int columnWidth) {

		// Chips from an earlier bind of this recycled view are removed first. With an empty color
		// list the label is hidden.
		colorChipsLayout.removeAllViews(); // clear when scroll and display

		// Chips from a previous bind were removed above. The early return leaves the layout's own
		// visibility as it was.
		if (colorList.isEmpty()) {
			colorCountLabelView.setVisibility(View.GONE);
			return;
		}

		int colorChipSize = colorChipsLayout.getResources().getDimensionPixelSize(R.dimen.item_color_image_height);

		// Display color chip image label
		colorCountLabelView.setText("\u5168" + colorCount + "\u7a2e");

		colorCountLabelView.setVisibility(View.VISIBLE);

		// The label is measured unconstrained to get the width it takes beside the chips.
		colorCountLabelView.measure(0, 0);
		// Worked example: column 300, label 60 and chip 24 give (300 - 60) / 24 = 10 chips at
		// most. A label as wide as the column or wider allows none.
		int colorCountTextWidth = colorCountLabelView.getMeasuredWidth();

		// number of chips that fit beside the label
		int remaning = (columnWidth - colorCountTextWidth) / colorChipSize;

		//Create color chip image view
		for (int i = 0; i < colorList.size() && remaning > 0; ++i) {

			// The chip view is added before its drawable is known.
			ImageView colorChipView = new FadeInImageView(colorChipsLayout.getContext());

			ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(colorChipSize, colorChipSize);

			int colorChipPadding = ShoppingSearchApplication.getContext().getResources().getDimensionPixelSize(R.dimen.color_chip_padding);

			colorChipView.setPadding(colorChipPadding, colorChipPadding, colorChipPadding, colorChipPadding);

			colorChipView.setLayoutParams(layoutParams);
			colorChipsLayout.addView(colorChipView);

			Context context = ShoppingSearchApplication.getContext();

			String colorId = colorList.get(i).getId();

			Drawable colorChipDrawable = ColorChip.getDrawable(context, colorId);

			// A color id with no drawable leaves an empty chip view in the row that does not count
			// toward the limit.
			if (colorChipDrawable != null) {
				colorChipView.setImageDrawable(colorChipDrawable);
				remaning--;
			}
		}

		colorChipsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The URL is stored as the image view's tag before the load starts. The task is recorded on
	 * the parent under R.id.task.
	 */
	public static void loadColorImage(final String url, final ImageView colorImageView, final ViewGroup colorImageParent) {
		colorImageView.setTag(url);

		GetImageTask task = new GetImageTask(url, colorImageView, 180000, new GetImageTask.GetImageTaskCallback() {

			@Override
			public void callback(Bitmap bitmap) {
				// A null bitmap leaves the view unchanged and caches nothing.
				if (null != bitmap) {
					colorImageView.setImageBitmap(bitmap);
					// The bitmap is stored in ImageCache under its URL.
					ImageCache.setImage(url, bitmap);
					if (colorImageView instanceof FadeInImageView) {
						((FadeInImageView) colorImageView).show();
					}

					colorImageView.setVisibility(View.VISIBLE);
				}
			}
		});
		try {
			// Every task started for this parent is added to one list, which is created on first
			// use.
			List<AsyncTask<?, ?, ?>> tasks = (List<AsyncTask<?, ?, ?>>) colorImageParent.getTag(R.id.task);
			if (tasks == null) {
				tasks = new ArrayList<AsyncTask<?, ?, ?>>();
			}
			tasks.add(task);
			colorImageParent.setTag(R.id.task, tasks);
			// The task runs on the shared thread pool, so several color loads can run at once.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		} catch (RejectedExecutionException e) {
			// On rejection the image is cleared and the task cancelled. It stays in the parent's
			// task list.
			Log.w("NSSApp", "HomeItemSetter - loadColorImage: RejectedExecutionException");
			colorImageView.setImageBitmap( (Bitmap) null);
			if (!task.isCancelled()) {
				task.cancel(false);
			}
		}
	}

}

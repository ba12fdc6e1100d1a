/*
 * Shows a list of items as grid cells, each with an item image sized to the grid's column width
 * and a favorite icon whose on or off image comes from a FavoriteHelper the adapter owns. getView
 * inflates a cell and caches its child views in a ViewHolder on first use, then binds the item at
 * that position. A null item turns the cell invisible and disabled. The list can be appended to,
 * replaced or reset, and a removal callback set later is passed on to the helper.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.ListImageHelper;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.util.ImageUtil;

public class FavoriteGridAdapter extends BaseAdapter {
	private LayoutInflater inflator;
	private List<Item> list;
	private FavoriteHelper favoriteHelper;
	private FavoriteHelper.OnFavoriteRemovedCallback onFavoriteRemovedCallback;

	private static class ViewHolder {
		FadeInImageView itemImage;
		ImageView favoriteIcon;
	}

	public FavoriteGridAdapter(Context context, List<Item> list) {
		inflator = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;

		// Each adapter has its own helper, so a removal callback reaches it only through
		// setOnFavoriteRemovedCallback.
		favoriteHelper = new FavoriteHelper();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// The cast makes this adapter usable only by a GridView parent; any other parent throws
		// ClassCastException.
		GridView grid = (GridView) parent;
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflator.inflate(
					R.layout.list_row_item_image_with_favorite, parent, false);

			holder = new ViewHolder();
			holder.itemImage = (FadeInImageView) convertView
					.findViewById(R.id.item_image);
			holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favorite_icon);

			// 列幅に合わせて画像サイズを調整
			int spacing = parent.getResources().getDimensionPixelSize(R.dimen.watch_history_item_margin) * 2;
			// The column count and the doubled margin, used on both sides, are used to size the
			// image to one column's width.
			int column = grid.getNumColumns();
			ImageUtil.fitImageToColumnWidth(parent.getContext(),
					holder.itemImage, column, spacing, spacing, ImageUtil.getItemImageHeightScale());

			convertView.setTag(holder);

		} else {
			// grid update hack
			int first = grid.getFirstVisiblePosition();

			// A recycled view asked for position 0 while the grid is scrolled past its first row
			// is returned without rebinding. With 3 columns and first visible position 6 it
			// returns at once, but with first visible position 3 it does not, since 3 is not
			// greater than 3.
			if ((position == 0) && (first > grid.getNumColumns())) {
				return convertView;
			}
		}

		holder = (ViewHolder) convertView.getTag();

		Item item = (Item) getItem(position);

		// Null entries are kept as placeholders, so the cell is hidden and disabled rather than
		// removed.
		if (item == null) {
			convertView.setVisibility(View.INVISIBLE);
			holder.itemImage.setImageDrawable(null);
			holder.itemImage.setEnabled(false);
			convertView.setEnabled(false);

		} else {
			convertView.setVisibility(View.VISIBLE);
			convertView.setEnabled(true);
			holder.itemImage.setEnabled(true);

			String itemName = item.getSellingPriceLabel();
			// When the price label equals this fixed string, no image is loaded and the
			// placeholder branch runs.
			if (!"\u5546\u54c1\u4fa1\u683c\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002".equals(itemName)) {
				String objectTag = getClass().getSimpleName();

				String itemImageUrl = item.getItemImageUrl();
				// The URL must be non-null here. Its "_l_" marker is swapped for "_m_" before
				// loading.
				itemImageUrl = itemImageUrl.replace("_l_", "_m_");

				ListImageHelper.loadImage(itemImageUrl, holder.itemImage, objectTag);
			} else {
				holder.itemImage.setImageResource(R.drawable.taltario_noimage);
				holder.itemImage.setUrl(null);
				holder.itemImage.setTag(null);
				holder.itemImage.setEnabled(false);
				convertView.setEnabled(false);
			}

			// The tag is rewritten on every bind because a recycled icon view may have held
			// another position.
			holder.favoriteIcon.setTag(position);

			if (item.isFavorite()) {
				favoriteHelper.setFavoriteIconOnImage(holder.favoriteIcon, item);
			} else {
				favoriteHelper.setFavoriteIconOffImage(holder.favoriteIcon, item);
			}

		}

		return convertView;
	}

	/**
	 * Items go into the list object currently held, which is the caller's own list from the
	 * constructor or setList.
	 */
	public void addList(List<Item> l) {
		list.addAll(l);
		notifyDataSetChanged();
	}

	public void clearList() {
		// Only the reference is replaced, so a list the caller passed in earlier keeps its items.
		list = new ArrayList<Item>();
	}

	public void setList(List<Item> l) {
		list = l;
		notifyDataSetChanged();
	}

	/**
	 * お気に入り解除時に呼び出すコールバック
	 * @param onFavoriteRemovedCallback
	 */
	public void setOnFavoriteRemovedCallback(FavoriteHelper.OnFavoriteRemovedCallback onFavoriteRemovedCallback) {
		this.onFavoriteRemovedCallback = onFavoriteRemovedCallback;
		favoriteHelper.setOnFavoriteRemovedCallback(onFavoriteRemovedCallback);
	}

}

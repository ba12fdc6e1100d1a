/*
 * Drives a two-level expandable list in which each group is a colour facet and each child is one
 * size of that colour. setChildMap stores the size lists keyed by facet id and rebuilds the groups
 * from the colour facet of each non-empty list. Every group and child lookup then maps a group
 * position to its facet, and the facet id back to the size list. Group rows show the colour name
 * and image, an expand arrow and a sold-out label. Child rows show size, sale text and price,
 * stock, shipping schedule, a cart button and a favourite icon. The discount date, sale tags,
 * favourite codes and cart listener are read at bind time, so changes to them appear only when
 * rows are bound again.
 */
package jp.co.taltario.shoppingsearch.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.ColorFacet;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.entity.Facet;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;

public class ExpandableFavoriteSelectionListAdapter extends BaseExpandableListAdapter {

    /**
     * Fixed at construction. "TYPE_FAVORITE" selects the favourite row layout and its icon
     * handling; any other value, null included, selects the default layout.
     */
    private String layoutType;
    /**
     * Unboxed by isLogin() and when child rows are bound, so it must not be null.
     */
    private Boolean isLogin;

    public boolean isLogin() {
        return isLogin;
    }

    public ExpandableFavoriteSelectionListAdapter(String layoutType, Boolean isLogin) {
        this.layoutType = layoutType;
        this.isLogin = isLogin;
    }

    /**
     * Called with the tapped view and its size only when an enabled cart button is tapped.
     */
    public interface OnCartButtonClickListener {
        public void onCartButtonClick(View view, ColorSize size);
    }
    /**
     * While null, cart taps do nothing.
     */
    private OnCartButtonClickListener onCartButtonClickListener;

    /**
     * 表示するグループ(色)のリスト
     */
    private List<Facet> groupList = new ArrayList<Facet>();

    /**
     * 表示される子要素のサイズリスト
     */
    private Map<String, List<ColorSize>> sizeListMap = new HashMap<String, List<ColorSize>>();

    /**
     * 日付の取得日付
     */
    private String discountSourceDateString = "";
    /**
     * 表示するセールアイコンのリスト
     */
    private Map<String, String> dispTagMap = new HashMap<String, String>();

    private FavoriteHelper favoriteHelper = new FavoriteHelper(
            R.drawable.favorite_no_items, R.drawable.favorite_on);
    /**
     * Store item codes marked as favourites. Each child row tests its own code against this list
     * with FavoriteHelper.containsCode.
     */
    private List<String> favoriteCodeList = new ArrayList<String>();

    /**
     * セールの取得日付をセット
     *
     * @param discountSourceDateString
     */
    public void setDiscountSourceDateString(String discountSourceDateString) {
        this.discountSourceDateString = discountSourceDateString;
    }

    /**
     * 表示するセールアイコンをセット
     *
     * @param dispTagMap
     */
    public void setDispTagMap(Map<String, String> dispTagMap) {
        this.dispTagMap = dispTagMap;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the map has no list under the facet's id, so such a group expands to
        // nothing.
        Facet facet = groupList.get(groupPosition);
        List<ColorSize> result = sizeListMap.get(facet.getId());
        if (result != null) {
            return result.size();
        }
        return 0;
    }

    @Override
    public Facet getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public ColorSize getChild(int groupPosition, int childPosition) {
        // Returns null when the facet has no size list. getChildView then leaves the row unbound.
        Facet facet = groupList.get(groupPosition);
        List<ColorSize> result = sizeListMap.get(facet.getId());
        if (result != null) {
            return result.get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * 指定された子が選択可能かどうか
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_expandable_color_section, null);
            convertView = layout;
        }
        Facet facet = groupList.get(groupPosition);
        TextView textView = (TextView) convertView.findViewById(R.id.list_text);
        // Multi-line facet names are joined with a space so they fit the single group label.
        textView.setText(facet.getName().replace("<br>", " "));
        // 色の画像表示
        ImageView productImageView = (ImageView) convertView.findViewById(R.id.color_image);

        // The cast holds because setGroupList fills the groups only with getColorFacet() results.
        String url = Urls.getBaseUrl() + ((ColorFacet) facet).getPath();
        // A cache hit is shown at once. On a miss, loadColorImage fetches the image and stores it
        // in the cache for later binds.
        Bitmap bIocnImage = ImageCache.getImage(url);
        if (bIocnImage != null) {
            productImageView.setImageBitmap(bIocnImage);
        } else {
            loadColorImage(url, productImageView);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_toggle_arrow);
        if (isExpanded) {
            imageView.setImageResource(R.drawable.up);
        } else {
            imageView.setImageResource(R.drawable.down);
        }

        TextView textView01 = (TextView) convertView.findViewById(R.id.list_soldout);
        List<ColorSize> childitem = sizeListMap.get(facet.getId());
        // Starts as true, so a group whose list is missing or has no entries also shows the
        // sold-out label. For example, sizes [sold out, in stock] clear the flag on the second
        // entry.
        boolean soldOut = true;
        if (childitem != null) {
            for (ColorSize colorSize : childitem) {
                if (!colorSize.isSoldOut()) {
                    soldOut = false;
                    break;
                }
            }
        }

        // 全サイズ売切れなら売切れ表示
        if (soldOut == true) {
            textView01.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space, so row height does not change with stock.
            textView01.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout is chosen only when a row is inflated. Recycled rows are safe to reuse
            // because layoutType never changes after construction.
            if ("TYPE_FAVORITE".equals(layoutType)) {
                view = inflater.inflate(R.layout.list_row_favorite_selection_type_favorite, null );
            } else {
                view = inflater.inflate(R.layout.list_row_favorite_selection, null );
            }
        }

        ViewGroup body;
        body = (ViewGroup) view;

        final ColorSize colorSize = this.getChild(groupPosition, childPosition);
        if (colorSize != null) {
            String colorName = colorSize.getColorFacet().getName();
            // Removes the colour name, with a space on either side or bare, leaving only the size.
            // For example, "Navy M" with colour "Navy" becomes "M".
            String textSize = colorSize.getDisplayPatternName()
                    .replace(colorName + " ", "")
                    .replace(" " + colorName, "")
                    .replace(colorName, "");
            // サイズ
            ((TextView) view.findViewById(R.id.textView)).setText(textSize);
            // セールアイコン
            TextView discountStateView = (TextView) view
                    .findViewById(R.id.txt4);
            // 金額
            TextView textView02 = (TextView) view
                    .findViewById(R.id.price);

            // Only the tag keys are passed on; the map's values are not read here.
            ArrayList<String> dispTagList = new ArrayList<>(dispTagMap.keySet());

            // セール対象商品か？
            if (new IsDiscountItemImpl(colorSize.getDiscountRate(), colorSize.getSalesDivList(), dispTagList).execute()) {
                // 割引情報生成
                GenerateDiscountRateTextImpl generateDiscountRateTextImpl = new GenerateDiscountRateTextImpl(colorSize.getItemCode(), colorSize.getDiscountRate(), colorSize.getDiscountRate(), colorSize.getSalesDivList(), dispTagList, discountSourceDateString);
                discountStateView.setText(generateDiscountRateTextImpl.execute());
                discountStateView.setVisibility(View.VISIBLE);

                // The sale price is wrapped in a red font tag. "%1$,3d" groups thousands with
                // commas and pads to three characters, so 12800 and 14080 render as
                // "¥12,800(税込¥14,080)".
                StringBuilder builder = new StringBuilder();
                builder.append("<font color=\"red\">");
                builder.append("¥");
                builder.append(String.format(Locale.JAPAN, "%1$,3d", colorSize.getSellingPrice()));
                builder.append("(税込¥");
                builder.append(String.format(Locale.JAPAN, "%1$,3d", colorSize.getSellingPriceIncludingTax()));
                builder.append(")");
                builder.append("</font>");

                // The two-argument fromHtml exists from API 24; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    textView02.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textView02.setText(Html.fromHtml(builder.toString()));
                }
            } else {
                // GONE removes the sale label's space entirely, and the price is set as plain text
                // without colour.
                discountStateView.setVisibility(View.GONE);
                textView02.setText("¥" + String.format(Locale.JAPAN, "%1$,3d", colorSize.getSellingPrice()) + "(税込¥" + String.format(Locale.JAPAN, "%1$,3d", colorSize.getSellingPriceIncludingTax()) + ")");
            }

            // 在庫
            String stockText = generateStockHtmlText(colorSize);
            if (Build.VERSION.SDK_INT >= 24) {
                ((TextView) view.findViewById(R.id.stock)).setText(Html.fromHtml(stockText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) view.findViewById(R.id.stock)).setText(Html.fromHtml(stockText));
            }

            // 日付等
            String scheduleText = generateScheduleText(colorSize);
            ((TextView) view.findViewById(R.id.schedule)).setText(scheduleText);

            // The favourite layout uses an ImageView whose image is swapped, plus the view-based
            // favourite icon helpers. The default layout swaps the button background and uses the
            // image-based helpers.
            if ("TYPE_FAVORITE".equals(layoutType)) {
                ImageView addToCartButton = (ImageView) view.findViewById(R.id.add_cart_button);
                if (colorSize.isSoldOut()) {
                    addToCartButton.setImageResource(R.drawable.favorite_cart_off);
                    addToCartButton.setEnabled(false);
                } else {
                    addToCartButton.setImageResource(R.drawable.favorite_cart_on);
                    addToCartButton.setEnabled(true);
                    // The listener is set again on every bind and captures this row's colorSize,
                    // so a recycled row reports the size it now shows.
                    addToCartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCartButtonClickListener != null) {
                                onCartButtonClickListener.onCartButtonClick(v, colorSize);
                            }
                        }
                    });
                }
                // お気に入り
                View favoriteIconView = view.findViewById(R.id.favorite_icon);
                if (FavoriteHelper.containsCode(colorSize.getStoreItemCode(), favoriteCodeList)) {
                    favoriteHelper.setFavoriteIconOnView(favoriteIconView, colorSize);
                } else {
                    favoriteHelper.setFavoriteIconOffView(favoriteIconView, colorSize);
                }

                // The favourite icon keeps its space but is hidden for users who are not logged
                // in.
                if (this.isLogin) {
                    favoriteIconView.setVisibility(View.VISIBLE);
                } else {
                    favoriteIconView.setVisibility(View.INVISIBLE);
                }
            } else {
                View addToCartButton = view.findViewById(R.id.add_cart_button);

                if (colorSize.isSoldOut()) {
                    addToCartButton.setBackgroundResource(R.drawable.button_orange_back_off);
                    addToCartButton.setEnabled(false);
                } else {
                    addToCartButton.setBackgroundResource(R.drawable.button_orange_back);
                    addToCartButton.setEnabled(true);
                    addToCartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCartButtonClickListener != null) {
                                onCartButtonClickListener.onCartButtonClick(v, colorSize);
                            }
                        }
                    });
                }
                // お気に入り
                ImageView favoriteIconView = (ImageView) view.findViewById(R.id.favorite_icon);
                if (FavoriteHelper.containsCode(colorSize.getStoreItemCode(), favoriteCodeList)) {
                    favoriteHelper.setFavoriteIconOnImage(favoriteIconView, colorSize);
                } else {
                    favoriteHelper.setFavoriteIconOffImage(favoriteIconView, colorSize);
                }

                if (this.isLogin) {
                    favoriteIconView.setVisibility(View.VISIBLE);
                } else {
                    favoriteIconView.setVisibility(View.INVISIBLE);
                }
            }

            View bottomLine = view.findViewById(R.id.bottom_line);
            // Hides the separator under the last size of a group. For example, with 3 sizes, child
            // 2 gives 2 + 1 == 3.
            if(childPosition + 1 == this.getChildrenCount(groupPosition)) {
                bottomLine.setVisibility(View.INVISIBLE);
            } else {
                bottomLine.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Stores the given map itself and rebuilds the groups. The list redraws only after the caller
     * notifies the adapter of the change.
     */
    public void setChildMap(Map<String, List<ColorSize>> childMap) {
        this.sizeListMap = childMap;
        setGroupList();
    }

    private void setGroupList() {
        // Empty lists yield no group. Group order follows the map's value iteration order, which
        // is unordered for a HashMap.
        groupList = new  ArrayList<Facet>();
        for (List<ColorSize> colorSizeList : sizeListMap.values()) {
            if (!colorSizeList.isEmpty()) {
                groupList.add(colorSizeList.get(0).getColorFacet());
            }
        }
    }

    public void setOnCartButtonClickListener(OnCartButtonClickListener onCartButtonClickListener) {
        this.onCartButtonClickListener = onCartButtonClickListener;
    }

    public void setFavoriteCodeList(List<String> favoriteCodeList) {
        this.favoriteCodeList = favoriteCodeList;
    }

    /**
     * Starts a GetImageTask on the shared thread pool and stores the task on the view under
     * R.id.task. Only a non-null result is drawn, put into ImageCache and faded in on a
     * FadeInImageView. If the pool refuses the task, the image is cleared and the task is
     * cancelled.
     */
    public static void loadColorImage(final String url, final ImageView imageView) {
        imageView.setTag(url);

        final GetImageTask task = new GetImageTask(url, imageView, 180 * 1000,
                new GetImageTask.GetImageTaskCallback() {
                    @Override
                    public void callback(Bitmap bitmap) {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            ImageCache.setImage(url, bitmap);
                            if (imageView instanceof FadeInImageView) {
                                ((FadeInImageView) imageView).show();
                            }
                        }
                    }
                });

        try {
            imageView.setTag(R.id.task, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Log.w("NSSApp", "ExpandableFavoriteSelectionListAdapter - loadColorImage: RejectedExecutionException");
            imageView.setImageBitmap(null);
            if (!task.isCancelled()) {
                task.cancel(false);
            }
        }
    }

    /**
     * Sold out takes precedence over the reservation flag, which takes precedence over limited
     * stock. The result is HTML with a coloured mark followed by the status text.
     */
    private String generateStockHtmlText(ColorSize colorSize) {
        if (colorSize.isSoldOut()) {
            return "<font color=\"red\">" + "✕" + "</font> " + "売切れ";
        }

        if (colorSize.isReFlg()) {
            if (colorSize.isLimitedStockFlg()) {
                return "<font color=\"blue\">" + "△" + "</font> " + "予約可能（残りわずか）";
            }
            return "<font color=\"blue\">" + "○" + "</font> " + "予約可能";
        } else {
            if (colorSize.isLimitedStockFlg()) {
                return "<font color=\"blue\">" + "△" + "</font> " + "在庫あり（残りわずか）";
            }
            return "<font color=\"blue\">" + "○" + "</font> " + "在庫あり";
        }
    }

    /**
     * Returns an empty string for sold-out sizes. Otherwise it returns " / " plus a date part and
     * a suffix. With the reservation flag, the getShDtBme text is used as is. With the D or B flag
     * and equal offsets, it gives one date today plus min. With the D or B flag and offsets 2 and
     * 4, it gives a range from today+2 to today+4 with "の発送". In all other cases it gives today
     * plus max with "前後の発送".
     */
    private String generateScheduleText(ColorSize colorSize) {
        if (colorSize.isSoldOut()) {
            return "";
        }

        String datePart = "";
        String schedulePart = "前後の発送";

        // Month, day and Japanese weekday, built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日（E）", Locale.JAPANESE);
        if (colorSize.isReFlg()) {
            datePart = colorSize.getShDtBme();
            schedulePart = "の発送予定";
        } else if (colorSize.isDFlg() || colorSize.isBFlg()) {
            if (colorSize.getShDtMin() == colorSize.getShDtMax()) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, colorSize.getShDtMin());
                datePart = sdf.format(cal.getTime());
            } else {
                Calendar cal1 = Calendar.getInstance();
                cal1.add(Calendar.DATE, colorSize.getShDtMin());
                String dateString1 = sdf.format(cal1.getTime());

                Calendar cal2 = Calendar.getInstance();
                cal2.add(Calendar.DATE, colorSize.getShDtMax());
                String dateString2 = sdf.format(cal2.getTime());

                datePart = dateString1 + "〜" + dateString2;
                schedulePart = "の発送";
            }
        } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, colorSize.getShDtMax());
            datePart = sdf.format(cal.getTime());
        }

        return " / " + datePart + schedulePart;
    }

}

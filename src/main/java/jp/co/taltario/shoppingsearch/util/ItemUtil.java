/*
 * Gathers item helpers: parsing and building item page URLs and codes, opening the item detail
 * screen with a tracking ref, turning review score and count strings into drawables and text,
 * formatting thumbnail prices, classifying sales from discount-rate ranges and sales division
 * codes, and building small tinted TextView flags. Every visible label is made by
 * createItemFlagTextView and then has its background tinted. Most label getters return null when
 * their condition or text is absent, so callers can skip adding a view. The number parsers catch
 * bad input and return 0 or "" instead of throwing.
 */
package jp.co.taltario.shoppingsearch.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.domain.IsDiscountItem;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountRateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateDiscountSourceDateTextImpl;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemPriceNoteTextImpl;
import jp.co.taltario.shoppingsearch.fragment.BaseFragment;
import jp.co.taltario.shoppingsearch.model.RefParamManager;
import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.CategoryHistory;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.ItemDiscountCheckInterface;
import jp.co.taltario.shoppingsearch.model.entity.ItemPriceCheckInterface;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.transition.ItemDetailTransition;

public class ItemUtil {

    /**
     * After the query is stripped, a URL counts as an item URL when it contains "/item/" and its
     * last path segment is exactly 12 characters; null or empty gives false. A trailing slash
     * leaves an empty last segment, so it also gives false.
     */
    public static boolean isItemUrl(String url) {
        boolean result = false;

        if (url != null && url.length() > 0) {

            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }

            if (!url.contains("/item/")) {
                return false;
            }

            String itemCodeCandidate = url.substring(url.lastIndexOf("/") + 1);

            if (itemCodeCandidate.length() == 12) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Strips the query again, as isItemUrl does, so the returned code is the bare 12-character
     * last segment; non-item URLs give null.
     */
    public static String getItemCodeFromItemUrl(String url) {
        if (!isItemUrl(url)) {
            return null;
        }

        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * A null code gives the site's top page instead of an item page.
     */
    public static String getItemUrlWithItemCode(String itemCode) {
        if (itemCode == null) {
            return "https://www.shop.example";
        } else {
            return "https://www.shop.example/item/" + itemCode;
        }
    }

    /**
     * Only the favorites ref adds "uri=fav_list". The ref is then registered with RefParamManager
     * for the URL that carries that parameter, and only after that does the detail transition run.
     */
    public static void showItem(Item item, BaseFragment fragment, String ref, String from) {
        String itemUrl = item.getItemUrl();
        if ("ref=app_search_top_okiniiri".equals(ref)) {
            // お気に入りは引数が異なる
            itemUrl = Urls.addParamString(itemUrl, "uri=fav_list");
        }
        RefParamManager.addRef(itemUrl, ref);
        new ItemDetailTransition(item, from).next(fragment);
    }

    /**
     * Same as the four-argument overload, but hands a CategoryHistory to the detail transition.
     */
    public static void showItem(Item item, BaseFragment fragment, String ref, String from, CategoryHistory history) {
        String itemUrl = item.getItemUrl();
        if ("ref=app_search_top_okiniiri".equals(ref)) {
            // お気に入りは引数が異なる
            itemUrl = Urls.addParamString(itemUrl, "uri=fav_list");
        }
        RefParamManager.addRef(itemUrl, ref);
        new ItemDetailTransition(item, from, history).next(fragment);
    }

    /**
     * Watch-history items always get "uri=read_list", whatever the ref.
     */
    public static void showItem(WatchHistoryItem item, BaseFragment fragment, String ref, String from) {
        String itemUrl = item.getItemUrl();
        itemUrl = Urls.addParamString(itemUrl, "uri=read_list");
        RefParamManager.addRef(itemUrl, ref);
        new ItemDetailTransition(item, from).next(fragment);
    }

    public static int getKuchikomiImageResource(Item item) {
        return getKuchikomiImageResource(item.getEvaluation());
    }

    /**
     * Null or unparsable text is caught and logged, and 0 is returned, so a 0 result means no
     * image was chosen.
     */
    public static int getKuchikomiImageResource(String evaluation) {
        int id = 0;
        try {
            double keyItemEvaluation = Double.parseDouble(evaluation);
            id = getKuchikomiImageResource(keyItemEvaluation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getKuchikomiCntString(Context context, Item item) {
        return getKuchikomiCntString(context, item.getReviewCount());
    }

    public static String getKuchikomiCntString(Context context, String reviewCount) {
        String kuchikomiCnt = "";

        try {
            int keyItemKuchikomiCntInt = Integer.parseInt(reviewCount);
            kuchikomiCnt = context.getString(R.string.thumbnail_item_kuchikomi_cnt)
                    .replace("@1", Integer.toString(keyItemKuchikomiCntInt));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kuchikomiCnt;
    }

    public static String getKuchikomiEvaluationString(Item item) {
        return getKuchikomiEvaluationString(item.getEvaluation());
    }

    /**
     * Formats to two decimals, so "4.5" becomes "4.50". Locale.JAPANESE keeps a dot as the decimal
     * separator. Unparsable text silently gives "".
     */
    public static String getKuchikomiEvaluationString(String evaluation) {
        String ret = "";

        if (evaluation == null || evaluation.isEmpty()) {
            return "";
        }

        try {
            float keyItemKuchikomiEvaluationFloat = Float.parseFloat(evaluation);
            ret = String.format(Locale.JAPANESE, "%.2f", keyItemKuchikomiEvaluationFloat);
        } catch (Exception e) {}

        return ret;
    }

    /**
     * Only codes longer than 15 characters count as SKU codes; null and anything shorter do not.
     */
    public static boolean isSkuCode(String code) {
        if (code != null && code.length() > 15) {
            return true;
        }

        return false;
    }

    /**
     * Removes every "NNN" occurrence, then keeps at most the first 12 characters, the item-code
     * length isItemUrl checks.
     */
    public static String skuToItemCode(String skuCode) {
        if (skuCode == null) {
            return null;
        }

        String itemCode;
        itemCode = skuCode.replace("NNN", "");

        if (itemCode.length() > 12) {
            itemCode = itemCode.substring(0, 12);
        }

        return itemCode;
    }

    /**
     * Unlike skuToItemCode, only a single leading "NNN" is removed and the length is not cut.
     */
    public static String removeStoreItemCode(String skuCode) {
        if (skuCode == null) return skuCode;

        if (skuCode.startsWith("NNN")) {
            return skuCode.substring(3);
        } else {
            return skuCode;
        }
    }

    /**
     * Null items, or low and high prices that are not both positive with high >= low, give the
     * failure message instead of a price. Example: low 1980, high 2980, tax-included 2178, no new
     * line: "¥1,980〜(税込¥2,178〜)". Equal low and high drop the tildes.
     */
    public static String createPriceTextForThumbnail(ItemPriceCheckInterface item, boolean newLineForTotal, boolean newLineForLimitedTime) {
        if (item == null) {
            return "商品価格の取得に失敗しました。";
        }

        int low = item.getSellingPriceLow();
        int high = item.getSellingPriceHigh();
        int total = item.getSellingPriceLowIncludingTax();
        String ret = "";

        if (low > 0 && high > 0 && high >= low) {
            // "%1$,3d" groups thousands with commas and pads to at least three characters, so 50
            // becomes " 50".
            String lowString = String.format(Locale.JAPANESE, "%1$,3d", low);
            String totalLowString = String.format(Locale.JAPANESE, "%1$,3d", total);

            if (low < high) {
                ret = "¥" + lowString + "〜";
                if (newLineForTotal) {
                    ret += "\n";
                }
                ret += "(税込¥" + totalLowString + "〜)";

            } else {
                ret = "¥" + lowString;
                if (newLineForTotal) {
                    ret += "\n";
                }
                ret += "(税込¥" + totalLowString + ")";
            }

        } else {
            return "商品価格の取得に失敗しました。";
        }

        // The limited-time suffix goes after the tax-included part, either on its own line or
        // after a space.
        if (isLimitedTimePriceItem(item)) {
            if (newLineForLimitedTime) {
                ret += "\n期間限定";
            } else {
                ret += " 期間限定";
            }
        }

        return ret;
    }

    /**
     * True only when at least one rate is positive, low <= high, and the sales division list is
     * exactly the single code "03". A null item or list gives false.
     */
    public static boolean isLimitedTimePriceItem(ItemDiscountCheckInterface item) {
        if (item == null) {
            return false;
        }

        int low = item.getDiscountRateLow();
        int high = item.getDiscountRateHigh();
        List<String> list = item.getSalesDivList();
        if (list == null) {
            return false;
        }

        if (low > 0 || high > 0) {
            if (low <= high) {
                if (list.contains("03") && list.size() == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when either rate is positive and the list is non-empty, except when the list is only
     * "02". Unlike isLimitedTimePriceItem, low <= high is not checked. Example: rates 0 and 10
     * with ["02","03"] give true; with ["02"] they give false.
     */
    public static boolean isDiscountSaleItem(ItemDiscountCheckInterface item) {
        if (item == null) {
            return false;
        }

        int low = item.getDiscountRateLow();
        int high = item.getDiscountRateHigh();
        List<String> list = item.getSalesDivList();
        if (list == null || list.size() <= 0) {
            return false;
        }

        if (low > 0 || high > 0) {
            // 販売区分が "02" のみの場合は割引販売として扱わない
            if (list.size() == 1) {
                if (list.contains("02")) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Bold labels get 10 by 6 padding units and plain ones get none. Padding and the 4-unit side
     * margins are multiplied by density and truncated, so density 3 gives 30 by 18 px padding and
     * 12 px margins. setTextSize(float) takes 12 as sp.
     */
    private static TextView createItemFlagTextView(Context context, String text, int backImageRes, int textColor, boolean bold) {
        int verticalPaddingPixel = 6;
        int horizontalPaddingPixel = 10;
        if (!bold) {
            verticalPaddingPixel = 0;
            horizontalPaddingPixel = 0;
        }

        float density = context.getResources().getDisplayMetrics().density;
        int verticalPaddingDp = (int) (verticalPaddingPixel * density);
        int horizontalPaddingDp = (int) (horizontalPaddingPixel * density);

        TextView flag = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (4 * density);
        params.rightMargin = params.leftMargin;
        flag.setLayoutParams(params);
        flag.setPadding(horizontalPaddingDp, verticalPaddingDp, horizontalPaddingDp, verticalPaddingDp);
        flag.setText(text);
        flag.setTextColor(textColor);

        final float fontSizeSP = 12;
        flag.setTextSize(fontSizeSP);
        flag.setBackgroundResource(backImageRes);
        return flag;
    }

    /**
     * This method takes the high rate before the low one, but passes low before high to
     * GenerateDiscountRateTextImpl. Null or empty text gives no label.
     */
    public static TextView getDiscountLabel(String seikyushoCode, int discountRateHigh, int discountRateLow, List<String> salesDivList, List<String> priceTypeList, String labelTargetDate, Context context) {
        String discountText = new GenerateDiscountRateTextImpl(seikyushoCode, discountRateLow,
                discountRateHigh, salesDivList, priceTypeList, labelTargetDate).execute();
        if (discountText == null || discountText.length() <= 0) {
            return null;
        } else {
            TextView label = ItemUtil.createItemFlagTextView(context, discountText, R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
            label.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_discount), PorterDuff.Mode.SRC_ATOP);
            return label;
        }
    }

    /**
     * Only emptiness of the generated text is checked. Non-empty text becomes a plain gray label
     * on the transparent shape.
     */
    public static TextView getDiscountSourceDateLabel(IsDiscountItem source, String targetDate, Context context) {
        String priceText = new GenerateDiscountSourceDateTextImpl(source, targetDate).execute();
        if (priceText.length() <= 0) {
            return null;
        } else {
            TextView label = ItemUtil.createItemFlagTextView(context, priceText, R.drawable.shape_transparent_background, Color.GRAY, false);
            label.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_discount), PorterDuff.Mode.SRC_ATOP);
            return label;
        }
    }

    /**
     * Same pattern as getDiscountSourceDateLabel, with the text from
     * GenerateItemPriceNoteTextImpl.
     */
    public static TextView getPriceNoteLabel(String seikyushoCode, IsDiscountItem source, List<String> priceTypeList, Context context) {
        String priceText = new GenerateItemPriceNoteTextImpl(seikyushoCode, source, priceTypeList).execute();
        if (priceText.length() <= 0) {
            return null;
        } else {
            TextView label = ItemUtil.createItemFlagTextView(context, priceText, R.drawable.shape_transparent_background, Color.GRAY, false);
            label.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_discount), PorterDuff.Mode.SRC_ATOP);
            return label;
        }
    }

    /**
     * This and the reservation, restock, direct and new getters return null when their flag is
     * false, and otherwise a bold white label tinted with their own color.
     */
    public static TextView getLimitedTimePriceLabel(boolean isLimitedTimePriceFlag, Context context) {
        if (isLimitedTimePriceFlag) {
            TextView flag = createItemFlagTextView(context, "期間限定価格", R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
            flag.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_limited_time_price), PorterDuff.Mode.SRC_ATOP);
            return flag;
        } else {
            return null;
        }
    }

    /**
     * Unlike the other flag getters, this one always returns a label.
     */
    public static TextView getReturnFlagLabel(Context context) {
        TextView flag = createItemFlagTextView(context, "返品不可", R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
        flag.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_no_return), PorterDuff.Mode.SRC_ATOP);
        return flag;
    }

    public static TextView getReservationFlagLabel(boolean isReservation, Context context) {
        if (isReservation) {
            TextView flag = createItemFlagTextView(context, "予約", R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
            flag.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_reservation), PorterDuff.Mode.SRC_ATOP);
            return flag;
        } else {
            return null;
        }
    }

    public static TextView getRestockFlagLabel(boolean isRestock, Context context) {
        if (isRestock) {
            TextView flag = createItemFlagTextView(context, "再入荷", R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
            flag.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_restock), PorterDuff.Mode.SRC_ATOP);
            return flag;
        } else {
            return null;
        }
    }

    public static TextView getDirectLabel(boolean isDirect, Context context) {
        if (isDirect) {
            TextView label = ItemUtil.createItemFlagTextView(context, "直送", R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
            label.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_direct), PorterDuff.Mode.SRC_ATOP);
            return label;
        } else {
            return null;
        }
    }

    public static TextView getNewLabel(boolean isNewLabel, Context context) {
        if (isNewLabel) {
            TextView label = ItemUtil.createItemFlagTextView(context, "NEW", R.drawable.shape_item_detail_flag_background, Color.WHITE, true);
            label.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.item_label_back_new), PorterDuff.Mode.SRC_ATOP);
            return label;
        } else {
            return null;
        }
    }

    /**
     * Maps a score to one of eleven drawables in half-point steps, with bounds 0.2 to 0.3 either
     * side of each step. Example: 3.5 gives evaluate8. Negative scores give evaluate1, while 4.7
     * and above, including NaN because every comparison fails, give evaluate11.
     */
    public static int getKuchikomiImageResource(double evaluation) {
        int imageResourceId;

        if (evaluation < 0.3) {
            imageResourceId = R.drawable.evaluate1;
        } else if (evaluation < 0.7) {
            imageResourceId = R.drawable.evaluate2;
        } else if (evaluation < 1.3) {
            imageResourceId = R.drawable.evaluate3;
        } else if (evaluation < 1.7) {
            imageResourceId = R.drawable.evaluate4;
        } else if (evaluation < 2.3) {
            imageResourceId = R.drawable.evaluate5;
        } else if (evaluation < 2.7) {
            imageResourceId = R.drawable.evaluate6;
        } else if (evaluation < 3.3) {
            imageResourceId = R.drawable.evaluate7;
        } else if (evaluation < 3.7) {
            imageResourceId = R.drawable.evaluate8;
        } else if (evaluation < 4.3) {
            imageResourceId = R.drawable.evaluate9;
        } else if (evaluation < 4.7) {
            imageResourceId = R.drawable.evaluate10;
        } else {
            imageResourceId = R.drawable.evaluate11;
        }

        return imageResourceId;
    }
}

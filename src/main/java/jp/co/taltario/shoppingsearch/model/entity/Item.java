/*
 * Holds one product's data for listing and ordering, and builds display text from it. The static
 * createSellingPriceLabel overloads turn a tax-excluded low/high price pair into a yen label, and
 * getSellingPriceLabel feeds them this item's own pair. The item code is read three ways: raw,
 * with an "NNN" prefix for the store, or stripped and cut to 12 characters. Favourite status is a
 * tri-state int that starts unknown until setFavoriteStatus runs. Lists and the map are held by
 * reference, and clone copies them shallowly, so a clone shares them with its source.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.shoppingsearch.model.Urls;

/**
 * 商品情報のエンティティ.
 */
public class Item implements ItemInterface,
        ItemPriceCheckInterface, Serializable, Cloneable {

    /**
     * 商品価格の取得に失敗した場合の表示文字列.
     */
    public static final String PRICE_NOT_FOUND = "商品価格の取得に失敗しました。";

    /**
     * シリアルバージョンUID.
     */
    private static final long serialVersionUID = 4480941872925644630L;

    /**
     * カラー情報.
     */
    public static class ExColor implements Serializable, Cloneable {

        /**
         * Field initializers run before this body, so the "" defaults are always overwritten by
         * the arguments, including with null if null is passed.
         */
        public ExColor(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * シリアルバージョンUID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * カラーID.
         */
        private String id = "";

        /**
         * カラー名.
         */
        private String name = "";

        /**
         * カラーID.
         *
         * @return id
         */
        public String getId() {
            return id;
        }

        /**
         * カラー名.
         *
         * @return name
         */
        public String getName() {
            return name;
        }

        /**
         * Object.clone gives a field-by-field copy, and both fields are immutable Strings, so the
         * copy is fully independent. The class implements Cloneable, so the catch branch is not
         * reached in practice.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }
    }

    /**
     * 商品コード.
     */
    private String itemCode;

    /**
     * ブランドID.
     */
    private String displayBrandId;

    /**
     * ブランド名.
     */
    private String displayBrandName;

    /**
     * ブランドかな名.
     */
    private String displayBrandKanaName;

    /**
     * ブランドロゴ画像パス.
     */
    private String displayBrandLogoImagePath;

    /**
     * 最低基準計価格(税抜).
     */
    private int basePriceLow;

    /**
     * 最高基準計価格(税抜).
     */
    private int basePriceHigh;

    /**
     * 最低販売価格(税抜).
     */
    private int sellingPriceLow;

    /**
     * 最高販売価格(税抜).
     */
    private int sellingPriceHigh;

    /**
     * 最低基準計価格(税込).
     */
    private int basePriceLowIncludingTax;

    /**
     * 最高基準計価格(税込).
     */
    private int basePriceHighIncludingTax;

    /**
     * 最低販売価格(税込).
     */
    private int sellingPriceLowIncludingTax;

    /**
     * 最高販売価格(税込).
     */
    private int sellingPriceHighIncludingTax;

    /**
     * 最低割引率.
     */
    private int discountRateLow;

    /**
     * 最高割引率.
     */
    private int discountRateHigh;

    /**
     * 商品名.
     */
    private String itemName;

    /**
     * 販売区分リスト.
     */
    private List<String> salesDivList;

    /**
     * 画像パス.
     */
    private String itemImagePath;

    /**
     * 在庫表示切替があった場合の表示金額.
     */
    private String displayPrice;

    /**
     * 商品　アクセス　ＵＲＬ.
     */
    private String itemUrl;

    /**
     * 商品評価.
     */
    private String evaluation;

    /**
     * 商品レビュー数.
     */
    private String reviewCount;

    /**
     * 予約フラグ.
     */
    private boolean reserveFlag;

    /**
     * 新着フラグ.
     */
    private boolean newFlag;

    /**
     * 売り切れフラグ.
     */
    private boolean soldOut;

	/**
	 * カラー情報リスト.
	 */
	private List<ExColor> exCoList = new ArrayList<ExColor>();

	/**
	 * 色数.
	 */
	private int dCoCnt = -1;

	/**
	 * 最大サイズ名.
	 */
	private String dSiNmMax = "";

	/**
	 * 最小サイズ名.
	 */
	private String dSiNmMin = "";

	/**
	 * カテゴリーID.
	 */
	private String itemCategoryId = "";

    /**
     * 注文数.
     */
    private int unitCount = 1;

    /**
     * お気に入り状態フラグ.
     * -1 未取得
     *  0 取得済 未登録
     *  1 取得済 登録済
     */
    private int favoriteStatus = -1;

    /**
     * 商品表記情報（ＶＭＤ　Ｔａｇ）Map
     */
    private Map<String, String> dispTagMap = new HashMap<String, String>();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getItemCategoryId() {
        // Starts as "" rather than null, so it is null only if setItemCategoryId was given null.
        return itemCategoryId;
    }

    /**
     * カテゴリIDを設定します.
     * @param cid カテゴリID
     */
    public void setItemCategoryId(final String cid) {
        this.itemCategoryId = cid;
    }

	/**
	 * @return dSiNmMin
	 */
	public String getdSiNmMin() {
		return dSiNmMin;
	}

	/**
	 * @param dSiNmMin セットする dSiNmMin
	 */
	public void setdSiNmMin(final String dSiNmMin) {
		this.dSiNmMin = dSiNmMin;
	}

	/**
	 * @return dSiNmMax
	 */
	public String getdSiNmMax() {
		return dSiNmMax;
	}

	/**
	 * @param dSiNmMax セットする dSiNmMax
	 */
	public void setdSiNmMax(final String dSiNmMax) {
		this.dSiNmMax = dSiNmMax;
	}

	/**
	 * @return dCoCnt
	 */
	public int getdCoCnt() {
		// Returns -1 until setdCoCnt stores another value, so -1 can be told apart from a real
		// count of zero.
		return dCoCnt;
	}

	/**
	 * @param dCoCnt セットする dCoCnt
	 */
	public void setdCoCnt(final int dCoCnt) {
		this.dCoCnt = dCoCnt;
	}

	/**
	 * @return exCoList
	 */
	public List<ExColor> getExCoList() {
		// Returns the live list, not a copy: adding or removing colours here changes this item and
		// any clone made from it.
		return exCoList;
	}

	/**
	 * @param exCoList セットする exCoList
	 */
	public void setExCoList(final List<ExColor> exCoList) {
		this.exCoList = exCoList;
	}

    /**
     * 注文数を取得します.
     * @return unitCount
     */
    public int getUnitCount() {
        // Defaults to 1, not 0, so a new item counts as a single unit until set.
        return unitCount;
    }

    /**
     * 注文数を設定します.
     * @param unitCount 注文数
     */
    public void setUnitCount(final int unitCount) {
        this.unitCount = unitCount;
    }

    /**
     * 商品表記情報（ＶＭＤ　Ｔａｇ）Map を取得します.
     * @return 商品表記情報（ＶＭＤ　Ｔａｇ）Map
     */
	public Map<String, String> getDispTagMap() {
		// Returns the live map; changes made through it are seen by this item and by its clones.
		return dispTagMap;
	}

	/**
	 * 商品表記情報（ＶＭＤ　Ｔａｇ）Map を設定します.
	 * @param dispTagMap 商品表記情報（ＶＭＤ　Ｔａｇ）Map
	 */
	public void setDispTagMap(final Map<String, String> dispTagMap) {
		this.dispTagMap = dispTagMap;
	}

    /**
     * Shallow copy: exCoList, salesDivList and dispTagMap are the same objects in the original and
     * the clone, so mutating one item's list or map changes the other's. Replacing them through a
     * setter on the clone separates the two. The catch branch is not reached because the class is
     * Cloneable.
     */
    @Override
    public Item clone() {
        try {
            return (Item) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * 販売価格表示文字列を取得します.
     * @return String 販売価格表示文字列
     */
    public String getSellingPriceLabel() {

        // Uses only the tax-excluded selling prices; the tax-included fields are never read by the
        // label code.
        return Item.createSellingPriceLabel(
                this.sellingPriceLow,
                this.sellingPriceHigh);

    }

    /**
     * 価格表記用データ作成.
     * 税抜き価格の価格範囲表記を商品情報から共通的に作成する
     * @param sellingPriceLow  最小値
     * @param sellingPriceHigh 最大値
     * @return 価格表記用データ
     */
    public static String createSellingPriceLabel(
            final int sellingPriceLow,
            final int sellingPriceHigh) {

        // Fixed-range form: a differing low/high pair is shown as "low〜high", never as the
        // open-ended "low〜".
        return Item.createSellingPriceLabel(
                sellingPriceLow,
                sellingPriceHigh,
                false);

    }

    /**
     * 価格表記用データ作成.
     * 税抜き価格の価格範囲表記を商品情報から共通的に作成する
     * @param sellingPriceLow  最小値
     * @param sellingPriceHigh 最大値
     * @param useOpenEnded     最大値未設定使用可否
     * @return 価格表記用データ
     */
    public static String createSellingPriceLabel(
            final int sellingPriceLow,
            final int sellingPriceHigh,
            final boolean useOpenEnded
            ) {

        // Picks either one displayed price (dispData) or a range (dispData left at -1), or flags
        // an error. For example, 1000/1000 gives "¥1,000(+税)" and 1000/2000 gives
        // "¥1,000〜¥2,000(+税)". With useOpenEnded, 1000/2000 gives "¥1,000(+税)〜" instead. 2000/1000
        // and 0/0 both give PRICE_NOT_FOUND.
        String ret = null;
        // エラーフラグ
        boolean error = false;
        // 表示データ
        int dispData = -1;

        // 商品価格エラーかの判定を行います。最小値、最大値が０以下＝商品価格の取得に失敗
        if (sellingPriceLow > 0 || sellingPriceHigh > 0) {

            // 最小値が0より大きい場合
            if (sellingPriceLow > 0) {
                // 最大値が0より大きい場合
                if (sellingPriceHigh > 0) {
                    // 最小値と最大値が異なる？
                    if (sellingPriceLow != sellingPriceHigh) {
                        //最小値が最大値より大きい場合、価格エラー
                        if (sellingPriceLow > sellingPriceHigh) {
                            // A reversed range with both prices positive is treated the same as a
                            // missing price.
                            error = true;
                            dispData = -1;
                        } else {
                            // 範囲表示(最小値～最大値）
                            dispData = -1;
                        }
                    } else {
                        // Equal bounds collapse to one price, so no "〜" is printed.
                        dispData = sellingPriceHigh;
                    }
                } else {
                    // Only the low price is positive: 500/0 prints "¥500(+税)" as a single price.
                    dispData = sellingPriceLow;
                }
            } else {
                // Only the high price is positive: 0/800 prints "¥800(+税)".
                dispData = sellingPriceHigh;
            }
        } else {
            // Both prices are zero or negative, for example 0/0 or -1/-1.
            error = true;
        }

        // エラーの有無を判定
        if (error) {
            // エラーがある場合は、定型文を使用
            ret = Item.PRICE_NOT_FOUND;
        } else {
            // Any value picked into dispData here is positive, so -1 is the only range marker.
            // "%1$,3d" adds grouping separators for the default locale and pads to a width of at
            // least 3, so 1234567 becomes "1,234,567" and 50 becomes " 50" with a leading space.
            if (dispData > -1) {
                // 単一価格表示(円マーク＋価格表示＋(+税))
                ret = "\u00A5" + String.format("%1$,3d", dispData)
                        + TAX_STRING;
            } else {
                // Open-ended form prints only the low price and the tax mark followed by "〜"; the
                // high price is dropped from the text.
                if (useOpenEnded) {
                    ret = "\u00A5"
                        + String.format("%1$,3d", sellingPriceLow)
                        + TAX_STRING
                        + "\u301C";
                } else {
                    // 範囲表示(円マーク＋最小＋～円マーク＋最大＋(+税))
                    ret = "\u00A5"
                            + String.format("%1$,3d", sellingPriceLow)
                            + "\u301C\u00A5"
                            + String.format("%1$,3d", sellingPriceHigh)
                            + TAX_STRING;
                }
            }
        }
        // Never null: every branch assigns either a formatted label or PRICE_NOT_FOUND.
        return ret;
    }

    /**
     * @return itemCode
     */
    public String getItemCode() {
        return itemCode;
    }

    /**
     * 渡された商品情報が現在のエンティティと同じ商品かどうかを判断します。商品コードで比較します。
     * @param item 比較対象
     * @return 同じ商品の場合 true そうでない場合 false
     */
    public boolean isSame(final Item item) {
        // 商品コード
        String itemcode = this.itemCode;

        // A null code never matches, even if the other item's code is also null.
        if (itemcode == null) {
            return false;
        }
        // Reads the argument's code only after this item's code is known to be non-null. A null
        // argument therefore throws only in that case. A null code on the other item makes equals
        // return false.
        return itemcode.equals(item.getItemCode());
    }

    @Override
    public String getStoreItemCode() {
        // Plain concatenation, so a null itemCode yields "NNN" followed by the text "null".
        return "NNN" + this.itemCode;
    }

    /**
     * 厳正な商品コードの取得.
     * 12桁を超える場合は先頭12桁を切り出して取得
     * @return 商品コード
     */
    public String getStrictItemCode() {
        // Null stays null. Otherwise every occurrence of "NNN" is removed, not just a leading one,
        // before the length check.
        String ret = this.itemCode;
        if (this.itemCode != null) {
            String code = this.itemCode.replace("NNN", "");
            // 12桁を超える場合はカット
            if (code.length() > 12) {
                // Keeps the first 12 characters: "NNN1234567890123" becomes "1234567890123" (13
                // characters), then "123456789012".
                return code.substring(0,12);
            }
            ret = code;
        }
        return ret;
    }

    /**
     * @return お気に入り状態が設定されているかどうか
     */
    public boolean hasFavoriteStatus() {
        // False only while the status is still -1; any call to setFavoriteStatus makes this true
        // for good.
        return favoriteStatus > -1;

    }

    /**
     * @return お気に入り登録有無
     */
    public boolean isFavorite() {
        // False both when the status is unknown (-1) and when it is known but not registered (0).
        // Use hasFavoriteStatus to tell these apart.
        return (favoriteStatus == 1);

    }

    @Override
    public void setFavoriteStatus(final boolean isFavoriteStatus) {
        // Maps the flag onto 1 or 0. No method here sets the status back to -1, and clone carries
        // the current value over.
        if (isFavoriteStatus) {
            this.favoriteStatus = 1;
        } else {
            this.favoriteStatus = 0;
        }

    }

    /**
     * @return displayPrice
     */
    public String getDisplayPrice() {
        return displayPrice;
    }

    /**
     * @param displayPrice セットする displayPrice
     */
    public void setDisplayPrice(final String displayPrice) {
        this.displayPrice = displayPrice;
    }

    /**
     * @return 商品画像URL
     */
    public String getItemImageUrl() {
        // itemImagePath must be non-null, or startsWith throws a NullPointerException.
        String imageurl;
        if (itemImagePath.startsWith("http://")
                || itemImagePath.startsWith("https://")) {
            imageurl = itemImagePath;
        } else {
            // Plain string concatenation with no separator added, so any "/" between base and path
            // must come from one side or the other.
            imageurl = Urls.getBaseUrl() + itemImagePath;
        }
        return imageurl;
    }

    /**
     * @return itemUrl
     */
    public String getItemUrl() {
        return itemUrl;
    }

    /**
     * @param itemCode セットする itemCode
     */
    public void setItemCode(final String itemCode) {
        this.itemCode = itemCode;
    }

    /**
     * @return displayBrandId
     */
    public String getDisplayBrandId() {
        return displayBrandId;
    }

    /**
     * @param displayBrandId セットする displayBrandId
     */
    public void setDisplayBrandId(final String displayBrandId) {
        this.displayBrandId = displayBrandId;
    }

    /**
     * @return displayBrandName
     */
    public String getDisplayBrandName() {
        return displayBrandName;
    }

    /**
     * @param displayBrandName セットする displayBrandName
     */
    public void setDisplayBrandName(final String displayBrandName) {
        this.displayBrandName = displayBrandName;
    }

    /**
     * @return displayBrandKanaName
     */
    public String getDisplayBrandKanaName() {
        return displayBrandKanaName;
    }

    /**
     * @param displayBrandKanaName セットする displayBrandKanaName
     */
    public void setDisplayBrandKanaName(final String displayBrandKanaName) {
        this.displayBrandKanaName = displayBrandKanaName;
    }

    /**
     * @return displayBrandLogoImagePath
     */
    public String getDisplayBrandLogoImagePath() {
        return displayBrandLogoImagePath;
    }

    /**
     * @param displayBrandLogoImagePath セットする displayBrandLogoImagePath
     */
    public void setDisplayBrandLogoImagePath(final String displayBrandLogoImagePath) {
        this.displayBrandLogoImagePath = displayBrandLogoImagePath;
    }

    /**
     * @return basePriceLow
     */
    public int getBasePriceLow() {
        return basePriceLow;
    }

    /**
     * @param basePriceLow セットする basePriceLow
     */
    public void setBasePriceLow(final int basePriceLow) {
        this.basePriceLow = basePriceLow;
    }

    /**
     * @return basePriceHigh
     */
    public int getBasePriceHigh() {
        return basePriceHigh;
    }

    /**
     * @param basePriceHigh セットする basePriceHigh
     */
    public void setBasePriceHigh(final int basePriceHigh) {
        this.basePriceHigh = basePriceHigh;
    }

    /**
     * Read by getSellingPriceLabel together with sellingPriceHigh; values of 0 or below count as
     * missing there.
     */
    @Override
    public int getSellingPriceLow() {
        return sellingPriceLow;
    }

    /**
     * @param sellingPriceLow セットする sellingPriceLow
     */
    public void setSellingPriceLow(final int sellingPriceLow) {
        this.sellingPriceLow = sellingPriceLow;
    }

    @Override
    public int getSellingPriceHigh() {
        return sellingPriceHigh;
    }

    /**
     * @param sellingPriceHigh セットする sellingPriceHigh
     */
    public void setSellingPriceHigh(final int sellingPriceHigh) {
        this.sellingPriceHigh = sellingPriceHigh;
    }

    public int getBasePriceLowIncludingTax() {
        return basePriceLowIncludingTax;
    }

    public void setBasePriceLowIncludingTax(int basePriceLowIncludingTax) {
        this.basePriceLowIncludingTax = basePriceLowIncludingTax;
    }

    public int getBasePriceHighIncludingTax() {
        return basePriceHighIncludingTax;
    }

    public void setBasePriceHighIncludingTax(int basePriceHighIncludingTax) {
        this.basePriceHighIncludingTax = basePriceHighIncludingTax;
    }

    /**
     * Stored and returned only; the label methods in this class do not use the tax-included
     * prices.
     */
    @Override
    public int getSellingPriceLowIncludingTax() {
        return sellingPriceLowIncludingTax;
    }

    /**
     * @param sellingPriceLowIncludingTax
     * セットする sellingPriceLowIncludingTax
     */
    public void setSellingPriceLowIncludingTax(final int sellingPriceLowIncludingTax) {
        this.sellingPriceLowIncludingTax = sellingPriceLowIncludingTax;
    }

    @Override
    public int getSellingPriceHighIncludingTax() {
        return sellingPriceHighIncludingTax;
    }

    /**
     * @param sellingPriceHighIncludingTax
     * セットする sellingPriceHighIncludingTax
     */
    public void setSellingPriceHighIncludingTax(final int sellingPriceHighIncludingTax) {
        this.sellingPriceHighIncludingTax = sellingPriceHighIncludingTax;
    }

    @Override
    public int getDiscountRateLow() {
        return discountRateLow;
    }

    /**
     * @param discountRateLow セットする discountRateLow
     */
    public void setDiscountRateLow(final int discountRateLow) {
        this.discountRateLow = discountRateLow;
    }

    @Override
    public int getDiscountRateHigh() {
        return discountRateHigh;
    }

    /**
     * @param discountRateHigh セットする discountRateHigh
     */
    public void setDiscountRateHigh(final int discountRateHigh) {
        this.discountRateHigh = discountRateHigh;
    }

    /**
     * @return itemName
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * @param itemName セットする itemName
     */
    public void setItemName(final String itemName) {
        this.itemName = itemName;
    }

    /**
     * @return itemImagePath
     */
    public String getItemImagePath() {
        return itemImagePath;
    }

    /**
     * @param itemImagePath セットする itemImagePath
     */
    public void setItemImagePath(final String itemImagePath) {
        this.itemImagePath = itemImagePath;
    }

    /**
     * @param itemUrl セットする itemUrl
     */
    public void setItemUrl(final String itemUrl) {
        this.itemUrl = itemUrl;
    }

    /**
     * @return evaluation
     */
    public String getEvaluation() {
        return evaluation;
    }

    /**
     * @param evaluation セットする evaluation
     */
    public void setEvaluation(final String evaluation) {
        this.evaluation = evaluation;
    }

    /**
     * @return reviewCount
     */
    public String getReviewCount() {
        return reviewCount;
    }

    /**
     * @param reviewCount セットする reviewCount
     */
    public void setReviewCount(final String reviewCount) {
        this.reviewCount = reviewCount;
    }

    /**
     * Returns the stored reference, which may be null until setSalesDivList is called, since the
     * field has no initializer.
     */
    @Override
    public List<String> getSalesDivList() {
        return salesDivList;
    }

    /**
     * @param salesDivList セットする salesDivList
     */
    public void setSalesDivList(final List<String> salesDivList) {
        this.salesDivList = salesDivList;
    }

    /**
     * @return reserveFlag
     */
    public boolean isReserveFlag() {
        return reserveFlag;
    }

    /**
     * @param reserveFlag セットする reserveFlag
     */
    public void setReserveFlag(final boolean reserveFlag) {
        this.reserveFlag = reserveFlag;
    }

    /**
     * @return soldOut
     */
    public boolean isSoldOut() {
        return soldOut;
    }

    /**
     * @param soldOut セットする soldOut
     */
    public void setSoldOut(final boolean soldOut) {
        this.soldOut = soldOut;
    }

    /**
     * @param newFlag セットする newFlag
     */
    public void setNewFlag(final boolean newFlag) {
        this.newFlag = newFlag;
    }

    /**
     * @return newFlag
     */
    public boolean isNewFlag() {
        return newFlag;
    }

    /** 税込表記 */
    public static final String TAX_IN_STRING = "（税込）";

    /** 税抜表記 */
    public static final String TAX_STRING = "(+税)";

}

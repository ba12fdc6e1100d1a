package jp.co.taltario.shoppingsearch.model.entity.timesale;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.ItemPriceCheckInterface;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSale;
import jp.co.taltario.shoppingsearch.util.ItemUtil;

/**
 * APIの結果から生成するTimeSaleアイテム.
 *
 */
public class TimeSaleItem implements Serializable, ItemPriceCheckInterface {

	/** デフォルトID. */
	private static final long serialVersionUID = 6039374551460637100L;

	/** 商品コード. */
	private String itemCode;
	/** 商品名. */
	private String itemName;
	/** 商品画像パス. */
	private String itemImagePath;
	/** 商品URL. */
	private String itemUrl;
	/** 最安金額. */
	private int sellingPriceLow;
	/** 最高金額. */
	private int sellingPriceHigh;
	/** 最安金額(消費税込). */
	private int sellingPriceLowIncludingTax;
	/** 最高金額(消費税込). */
	private int sellingPriceHighIncludingTax;
	/** 最小割引率. */
	private int discountRateLow;
	/** 最大割引率. */
	private int discountRateHigh;
	/** ウォッチ登録フラグ. */
	private boolean watchFlag;
	/** ウォッチ登録数. */
	private int watchRegistCount;
	/** セール開始日時. */
	private String salesStartDate;
	/** セール終了日時. */
	private String salesEndDate;
	/** 品切れ. */
	private boolean soldOutFlag;

	/** 販売区分. */
	private List<String> salesDivList;
	/** カラー一覧. */
	private List<ExColor> exColorList = new ArrayList<ExColor>();
	/** 表示用カラー数. */
	private int dCoCnt = 0;
	/** サイズ一覧. */
	private List<ExSize> exSizeList = new ArrayList<ExSize>();
	/** 表示用サイズ(最小). */
	private String dSizeMin = "";
	/** 表示用サイズ(最大). */
	private String dSizeMax = "";


	/**
	 * @return exColorList
	 */
	public List<ExColor> getExColorList() {
		return exColorList;
	}
	/**
	 * @param exColorList セットする exColorList
	 */
	public void setExColorList(final List<ExColor> exColorList) {
		this.exColorList = exColorList;
	}
	/**
	 * @return dCoCnt
	 */
	public int getDisplayCoCnt() {
		return dCoCnt;
	}
	/**
	 * @param coCnt セットする coCnt
	 */
	public void setDisplayCoCnt(final int coCnt) {
		// Kept apart from exColorList; setting one does not update the other.
		dCoCnt = coCnt;
	}
	/**
	 * @return exSizeList
	 */
	public List<ExSize> getExSizeList() {
		return exSizeList;
	}
	/**
	 * @param exSizeList セットする exSizeList
	 */
	public void setExSizeList(final List<ExSize> exSizeList) {
		this.exSizeList = exSizeList;
	}

	/**
	 * @return dSizeMin
	 */
	public String getDisplaySizeMin() {
		return dSizeMin;
	}
	/**
	 * @param sizeMin セットする sizeMin
	 */
	public void setDisplaySizeMin(final String sizeMin) {
		// null is stored as "" so the display size is never null.
		dSizeMin = sizeMin;
		if (sizeMin == null) {
			dSizeMin = "";
		}
	}
	/**
	 * @return dSizeMax
	 */
	public String getDisplaySizeMax() {
		return dSizeMax;
	}
	/**
	 * @param sizeMax セットする sizeMax
	 */
	public void setDisplaySizeMax(final String sizeMax) {
		// null is stored as "" so the display size is never null.
		dSizeMax = sizeMax;
		if (sizeMax == null) {
			dSizeMax = "";
		}
	}

	/**
	 * セール開始判定.
	 * 開始前ならfalse 開始していたらtrue
	 *
	 * @return
	 */
	public Boolean isSalesStarted() {
		//現在の時間を設定
		String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date());
		// Both times must be in "yyyy-MM-dd HH:mm:ss"; the current time is formatted the same way
		// with Locale.JAPAN so the two strings can be compared by calcTimeDiffOfDateTimes.
		float calc = TimeSale.calcTimeDiffOfDateTimes(salesStartDate, currentTime);

		//タイムセール開始日時-現在の時間が0より大きい場合はセール開始前
		//それ以外の場合はセール開始している
		if (calc > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 商品画像のURL.
	 *
	 * @return 商品画像のURL
	 */
	public String getItemImageUrl() {
		//ホストから開始していたら頭のURLは不要
		if (itemImagePath.startsWith("http://") || itemImagePath.startsWith("https://")) {
			return this.itemImagePath;
		} else {
			return Urls.getBaseUrl() + this.itemImagePath;
		}
	}

	/**
	 * セール価格の表示条件.
	 * @return
	 */
	public boolean isPriceOff() {
		// Judged by ItemUtil through the ItemPriceCheckInterface getters, so changing those
		// getters changes this result.
		return ItemUtil.isDiscountSaleItem(this);
	}

	public String getSellingPriceLabel() {
		// Built from the tax-excluded low and high prices, not the tax-included ones.
		return Item.createSellingPriceLabel(this.sellingPriceLow, this.sellingPriceHigh);
	}
	/**
	 * 商品コード.
	 * @return itemCode
	 */
	public String getItemCode() {
		return itemCode;
	}
	/**
	 * 商品コード.
	 *
	 * @param itemCode セットする itemCode
	 */
	public void setItemCode(final String itemCode) {
		this.itemCode = itemCode;
	}
	/**
	 * 商品名.
	 *
	 * @return itemName
	 */
	public String getItemName() {
		return itemName;
	}
	/**
	 * 商品名.
	 *
	 * @param itemName セットする itemName
	 */
	public void setItemName(final String itemName) {
		this.itemName = itemName;
	}
	/**
	 * 商品画像パス.
	 *
	 * @return itemImagePath
	 */
	public String getItemImagePath() {
		return itemImagePath;
	}
	/**
	 * 商品画像パス.
	 *
	 * @param itemImagePath セットする itemImagePath
	 */
	public void setItemImagePath(final String itemImagePath) {
		this.itemImagePath = itemImagePath;
	}
	/**
	 * 商品URL.
	 *
	 * @return itemUrl
	 */
	public String getItemUrl() {
		return itemUrl;
	}
	/**
	 * 商品URL.
	 *
	 * @param itemUrl セットする itemUrl
	 */
	public void setItemUrl(final String itemUrl) {
		this.itemUrl = itemUrl;
	}
	/**
	 * 最安金額.
	 *
	 * @return sellingPriceLow
	 */
	@Override
	public int getSellingPriceLow() {
		return sellingPriceLow;
	}
	/**
	 * 最安金額.
	 *
	 * @param sellingPriceLow セットする sellingPriceLow
	 */
	public void setSellingPriceLow(final int sellingPriceLow) {
		this.sellingPriceLow = sellingPriceLow;
	}
	/**
	 * 最高金額.
	 *
	 * @return sellingPriceHigh
	 */
	@Override
	public int getSellingPriceHigh() {
		return sellingPriceHigh;
	}
	/**
	 * 最高金額.
	 *
	 * @param sellingPriceHigh セットする sellingPriceHigh
	 */
	public void setSellingPriceHigh(final int sellingPriceHigh) {
		this.sellingPriceHigh = sellingPriceHigh;
	}

	/**
	 * 最安金額(消費税込).
	 *
	 * @return sellingPriceLowIncludingTax
	 */
	@Override
	public int getSellingPriceLowIncludingTax() {
		return sellingPriceLowIncludingTax;
	}
	/**
	 * 最安金額(消費税込).
	 *
	 * @param sellingPriceLowIncludingTax セットする sellingPriceLowIncludingTax
	 */
	public void setSellingPriceLowIncludingTax(final int sellingPriceLowIncludingTax) {
		this.sellingPriceLowIncludingTax = sellingPriceLowIncludingTax;
	}
	/**
	 * 最高金額(消費税込).
	 *
	 * @return sellingPriceHighIncludingTax
	 */
	@Override
	public int getSellingPriceHighIncludingTax() {
		return sellingPriceHighIncludingTax;
	}
	/**
	 * 最高金額(消費税込).
	 *
	 * @param sellingPriceHighIncludingTax セットする sellingPriceHighIncludingTax
	 */
	public void setSellingPriceHighIncludingTax(final int sellingPriceHighIncludingTax) {
		this.sellingPriceHighIncludingTax = sellingPriceHighIncludingTax;
	}

	/**
	 * 最安割引率.
	 *
	 * @return discountRateLow
	 */
	@Override
	public int getDiscountRateLow() {
		return discountRateLow;
	}
	/**
	 * 最安割引率.
	 *
	 * @param discountRateLow セットする discountRateLow
	 */
	public void setDiscountRateLow(final int discountRateLow) {
		this.discountRateLow = discountRateLow;
	}
	/**
	 * 最高割引率.
	 *
	 * @return discountRateHigh
	 */
	@Override
	public int getDiscountRateHigh() {
		return discountRateHigh;
	}
	/**
	 * 最高割引率.
	 *
	 * @param discountRateHigh セットする discountRateHigh
	 */
	public void setDiscountRateHigh(final int discountRateHigh) {
		this.discountRateHigh = discountRateHigh;
	}

	/**
	 * ウォッチ登録フラグ.
	 *
	 * @return watchFlag
	 */
	public boolean isWatchFlag() {
		return watchFlag;
	}
	/**
	 * ウォッチ登録フラグ.
	 *
	 * @param watchFlag セットする watchFlag
	 */
	public void setWatchFlag(final boolean watchFlag) {
		this.watchFlag = watchFlag;
	}
	/**
	 * ウォッチ登録数.
	 *
	 * @return watchRegistCount
	 */
	public int getWatchRegistCount() {
		return watchRegistCount;
	}
	/**
	 * ウォッチ登録数.
	 *
	 * @param watchRegistCount セットする watchRegistCount
	 */
	public void setWatchRegistCount(final int watchRegistCount) {
		this.watchRegistCount = watchRegistCount;
	}
	/**
	 * セール開始日時.
	 *
	 * @return salesStartDate
	 */
	public String getSalesStartDate() {
		return salesStartDate;
	}
	/**
	 * セール開始日時.
	 *
	 * @param salesStartDate セットする salesStartDate
	 */
	public void setSalesStartDate(final String salesStartDate) {
		this.salesStartDate = salesStartDate;
	}
	/**
	 * セール終了日時.
	 *
	 * @return salesEndDate
	 */
	public String getSalesEndDate() {
		return salesEndDate;
	}
	/**
	 * セール終了日時.
	 *
	 * @param salesEndDate セットする salesEndDate
	 */
	public void setSalesEndDate(final String salesEndDate) {
		this.salesEndDate = salesEndDate;
	}
	/**
	 * 品切れ.
	 * @return soldOutFlag
	 */
	public boolean isSoldOutFlag() {
		return soldOutFlag;
	}
	/**
	 * 品切れ.
	 * @param soldOutFlag セットする soldOutFlag
	 */
	public void setSoldOutFlag(final boolean soldOutFlag) {
		this.soldOutFlag = soldOutFlag;
	}

	/**
	 * 販売区分.
	 * @return salesDivList
	 */
	@Override
	public List<String> getSalesDivList() {
		// May be null, since this list has no initial value, unlike the color and size lists.
		return salesDivList;
	}
	/**
	 * 販売区分.
	 * @param salesDivList セットする salesDivList
	 */
	public void setSalesDivList(final List<String> salesDivList) {
		this.salesDivList = salesDivList;
	}

	/**
	 * カラー.
	 */
	public static class ExColor implements Serializable {
		/** ID. */
		private String id = "";
		/**　名称. */
		private String nm = "";
		public String getId() {
			return id;
		}
		public void setId(final String id) {
			this.id = id;
		}
		public String getNm() {
			return nm;
		}
		public void setNm(final String nm) {
			this.nm = nm;
		}
	}

	/**
	 * サイズ.
	 */
	public static class ExSize implements Serializable {
		/** ID. */
		private String id = "";
		/**　名称. */
		private String nm = "";
		public String getId() {
			return id;
		}
		public void setId(final String id) {
			this.id = id;
		}
		public String getNm() {
			return nm;
		}
		public void setNm(final String nm) {
			this.nm = nm;
		}
	}
}

package jp.co.taltario.shoppingsearch.model.entity.timesale;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.model.entity.Facet;

/**
 * TimeSale 詳細データ.
 *
 */
public class TimeSaleItemDetail {

	/** 商品コード. */
	private String itemCode;
	/** 商品名. */
	private String itemName;
	/** 画像パス. */
	private String itemImagePath;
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
	/** セール開始日時. */
	private String salesStartDate;
	/** 原産国. */
	private String productionCountry;
	/** 商品説明. */
	private String description;
	/** 材質. */
	private String material;

	/** メイン画像情報. */
	private TimeSaleImageInfo mainImageInfo;
	/** 商品画像一覧(Main以外の画像). */
	private ArrayList<TimeSaleImageInfo> imageList = new ArrayList<TimeSaleImageInfo>();
	/** 商品画像一覧(色画像). */
	private ArrayList<TimeSaleImageInfo> colorImageList = new ArrayList<TimeSaleImageInfo>();

	/** サイズ. */
	private List<Facet> sizeFacetList;

	/**
	 * Throws if itemImagePath is null; an absolute http or https path is used as is, anything else
	 * gets the base URL in front.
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
	 * Shows the first and last size names as a range, so the list order decides the text:
	 * ["S","M","L"] gives "S - L", one entry gives just its name, and an empty list gives "".
	 */
	public String getSizeText() {
		String sizeText = "";
		// sizeFacetList has no initial value, so this throws until setSizeFacetList gives a list.
		if (!sizeFacetList.isEmpty()) {
			if (sizeFacetList.size() == 1) {
				sizeText = sizeFacetList.get(0).getName();
			} else {
				sizeText = sizeFacetList.get(0).getName()
						+ " - " 
						+ sizeFacetList.get(sizeFacetList.size() - 1).getName();
			}
		}
		return sizeText;
	}

	/**
	 * Joins color names with "," and no spaces, e.g. "Red,Blue"; an empty list gives "".
	 */
	public String getColorText() {
		String colorText = "";
		if (!colorImageList.isEmpty()) {
			// Uses plain string concatenation, which copies the text once for each color.
			for (int i = 0; i < colorImageList.size(); i++) {
				if (i > 0) {
					colorText += ",";
				}
				colorText += colorImageList.get(i).getName();
			}
		}
		return colorText;
	}
	/**
	 * @return itemCode
	 */
	public String getItemCode() {
		return itemCode;
	}

	/**
	 * @param itemCode セットする itemCode
	 */
	public void setItemCode(final String itemCode) {
		this.itemCode = itemCode;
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
	 * @return mainImageInfo
	 */
	public TimeSaleImageInfo getMainImageInfo() {
		return mainImageInfo;
	}

	/**
	 * @param mainImageInfo セットする mainImageInfo
	 */
	public void setMainImageInfo(final TimeSaleImageInfo mainImageInfo) {
		this.mainImageInfo = mainImageInfo;
	}

	/**
	 * 商品画像一覧(Main以外の画像).
	 * @return imageList
	 */
	public ArrayList<TimeSaleImageInfo> getImageList() {
		return imageList;
	}

	/**
	 * 商品画像一覧(Main以外の画像).
	 * @param imageList セットする imageList
	 */
	public void setImageList(final ArrayList<TimeSaleImageInfo> imageList) {
		this.imageList = imageList;
	}

	/**
	 * 商品画像一覧(色画像).
	 * @return colorImageList
	 */
	public ArrayList<TimeSaleImageInfo> getColorImageList() {
		return colorImageList;
	}

	/**
	 * 商品画像一覧(色画像).
	 * @param colorImageList セットする colorImageList
	 */
	public void setColorImageList(final ArrayList<TimeSaleImageInfo> colorImageList) {
		// The given list is kept as is, not copied, so later changes to it show up here.
		this.colorImageList = colorImageList;
	}

	/**
	 * サイズ.
	 * @return sizeFacetList
	 */
	public List<Facet> getSizeFacetList() {
		return sizeFacetList;
	}

	/**
	 * サイズ.
	 * @param sizeFacetList セットする sizeFacetList
	 */
	public void setSizeFacetList(final List<Facet> sizeFacetList) {
		this.sizeFacetList = sizeFacetList;
	}

	/**
	 * 最小割引率.
	 * @return discountRateLow
	 */
	public int getDiscountRateLow() {
		return discountRateLow;
	}

	/**
	 * 最小割引率.
	 * @param discountRateLow セットする discountRateLow
	 */
	public void setDiscountRateLow(final int discountRateLow) {
		this.discountRateLow = discountRateLow;
	}

	/**
	 * 最大割引率.
	 * @return discountRateHigh
	 */
	public int getDiscountRateHigh() {
		return discountRateHigh;
	}

	/**
	 * 最大割引率.
	 * @param discountRateHigh セットする discountRateHigh
	 */
	public void setDiscountRateHigh(final int discountRateHigh) {
		this.discountRateHigh = discountRateHigh;
	}

	/**
	 * 最安金額.
	 * @return sellingPriceLow
	 */
	public int getSellingPriceLow() {
		return sellingPriceLow;
	}

	/**
	 * 最安金額.
	 * @param sellingPriceLow セットする sellingPriceLow
	 */
	public void setSellingPriceLow(final int sellingPriceLow) {
		this.sellingPriceLow = sellingPriceLow;
	}

	/**
	 * 最大金額.
	 * @return sellingPriceHigh
	 */
	public int getSellingPriceHigh() {
		return sellingPriceHigh;
	}

	/**
	 * 最大金額.
	 * @param sellingPriceHigh セットする sellingPriceHigh
	 */
	public void setSellingPriceHigh(final int sellingPriceHigh) {
		this.sellingPriceHigh = sellingPriceHigh;
	}

	/**
	 * 最安金額(消費税込).
	 * @return sellingPriceLowIncludingTax
	 */
	public int getSellingPriceLowIncludingTax() {
		return sellingPriceLowIncludingTax;
	}

	/**
	 * 最安金額(消費税込).
	 * @param sellingPriceLowIncludingTax セットする sellingPriceLowIncludingTax
	 */
	public void setSellingPriceLowIncludingTax(final int sellingPriceLowIncludingTax) {
		this.sellingPriceLowIncludingTax = sellingPriceLowIncludingTax;
	}

	/**
	 * 最大金額(消費税込).
	 * @return sellingPriceHighIncludingTax
	 */
	public int getSellingPriceHighIncludingTax() {
		return sellingPriceHighIncludingTax;
	}

	/**
	 * 最大金額(消費税込).
	 * @param sellingPriceHighIncludingTax セットする sellingPriceHighIncludingTax
	 */
	public void setSellingPriceHighIncludingTax(final int sellingPriceHighIncludingTax) {
		this.sellingPriceHighIncludingTax = sellingPriceHighIncludingTax;
	}

	/**
	 * セール開始日時.
	 * @return salesStartDate
	 */
	public String getSalesStartDate() {
		return salesStartDate;
	}

	/**
	 * セール開始日時.
	 * @param salesStartDate セットする salesStartDate
	 */
	public void setSalesStartDate(final String salesStartDate) {
		this.salesStartDate = salesStartDate;
	}

	/**
	 * 原産国.
	 * @return productionCountry
	 */
	public String getProductionCountry() {
		return productionCountry;
	}


	/**
	 * 原産国.
	 * @param productionCountry セットする productionCountry
	 */
	public void setProductionCountry(final String productionCountry) {
		this.productionCountry = productionCountry;
	}

	/**
	 * 商品説明.
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 商品説明.
	 * @param description セットする description
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * 材質.
	 * @return material
	 */
	public String getMaterial() {
		return material;
	}

	/**
	 * 材質.
	 * @param material セットする material
	 */
	public void setMaterial(final String material) {
		this.material = material;
	}
}

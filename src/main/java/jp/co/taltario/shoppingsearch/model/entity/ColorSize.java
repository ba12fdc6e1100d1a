package jp.co.taltario.shoppingsearch.model.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 色・サイズ
 *
 */
public class ColorSize
		implements ItemInterface
		,ItemDiscountCheckInterface {

	/**
	 * 色
	 */
	private ColorFacet colorFacet;

	/**
	 * 商品管理コード
	 */
	private String storeItemCode;

	/**
	 * 品番
	 */
	private String itemCategoryId = "";

	/**
	 * サイズコード
	 */
	private String sizeId;

	/**
	 * サイズ（名称）
	 */
	private String sizeName;

	/**
	 * 商品コード
	 */
	private String itemCode;

	private String patternName;

	/**
	 * 税込価格
	 */
	private int sellingPriceIncludingTax;

	/**
	 * 特価
	 */
	private int sellingPrice;

	/**
	 * 売価
	 */
	private int basePrice;

	/**
	 * ＳＡＬ率
	 */
	private int discountRate;

	/**
	 * 在庫状況
	 */
	private String stock;

	/**
	 * 出荷予定（出荷可能時期）
	 */
	private String schedule;

	/**
	 * 品切れフラグ
	 */
	private boolean soldOut;

	/**
	 * リピートフラグ
	 */
	private boolean reFlg;

	/**
	 * 限定在庫フラグ
	 */
	private boolean limitedStockFlg;

	private boolean dFlg;
	private boolean bFlg;

	/**
	 * 日付必須フラグ
	 */
	private boolean shippingDtReqFlg;

	/**
	 * 出荷指図作成起算日
	 */
	private String shDtBme;

	/**
	 * 出荷可能時期の調整値(月数)の最小値
	 */
	private int shDtMin;

	/**
	 * 出荷可能時期の調整値(月数)の最大値
	 */
	private int shDtMax;

	/**
	 * 販売終了日(yyyyMMddHHmmss)
	 */
	private String saEdDt;

	/**
	 * 販売区分リスト
	 */
	private List<String> salesDivList = new ArrayList<String>();

	/**
	 * 色を取得します。
	 * @return 色
	 */
	public ColorFacet getColorFacet() {
		return colorFacet;
	}

	/**
	 * 色を設定します。
	 * @param colorFacet 色
	 */
	public void setColorFacet(ColorFacet colorFacet) {
		this.colorFacet = colorFacet;
	}

	/**
	 * 商品管理コードを取得します。
	 * @return 商品管理コード
	 */
	@Override
	public String getStoreItemCode() {
		return storeItemCode;
	}

	/**
	 * 商品管理コードを設定します。
	 * @param storeItemCode 商品管理コード
	 */
	public void setStoreItemCode(String storeItemCode) {
		this.storeItemCode = storeItemCode;
	}

	/**
	 * 品番を取得します。
	 * @return 品番
	 */
	@Override
	public String getItemCategoryId() {
		return itemCategoryId;
	}

	/**
	 * 品番を設定します。
	 * @param itemCategoryId 品番
	 */
	public void setItemCategoryId(String itemCategoryId) {
		this.itemCategoryId = itemCategoryId;
	}

	/**
	 * サイズコードを取得します。
	 * @return サイズコード
	 */
	public String getSizeId() {
		return sizeId;
	}

	/**
	 * サイズコードを設定します。
	 * @param sizeId サイズコード
	 */
	public void setSizeId(String sizeId) {
		this.sizeId = sizeId;
	}

	/**
	 * サイズ（名称）を取得します。
	 * @return サイズ（名称）
	 */
	public String getSizeName() {
		return sizeName;
	}

	/**
	 * サイズ（名称）を設定します。
	 * @param sizeName サイズ（名称）
	 */
	public void setSizeName(String sizeName) {
		this.sizeName = sizeName;
	}

	/**
	 * 商品コードを取得します。
	 * @return 商品コード
	 */
	public String getItemCode() {
		return itemCode;
	}

	/**
	 * 商品コードを設定します。
	 * @param itemCode 商品コード
	 */
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getPatternName() {
		return patternName;
	}

	public void setPatternName(String patternName) {
		this.patternName = patternName;
	}

	/**
	 * 税込価格を取得します。
	 * @return 税込価格
	 */
	public int getSellingPriceIncludingTax() {
		return sellingPriceIncludingTax;
	}

	/**
	 * 税込価格を設定します。
	 * @param sellingPriceIncludingTax 税込価格
	 */
	public void setSellingPriceIncludingTax(int sellingPriceIncludingTax) {
		this.sellingPriceIncludingTax = sellingPriceIncludingTax;
	}

	/**
	 * 特価を取得します。
	 * @return 特価
	 */
	public int getSellingPrice() {
		return sellingPrice;
	}

	/**
	 * 特価を設定します。
	 * @param sellingPrice 特価
	 */
	public void setSellingPrice(int sellingPrice) {
		this.sellingPrice = sellingPrice;
	}

	/**
	 * 売価を取得します。
	 * @return basePrice 売価
	 */
	public int getBasePrice() {
		return basePrice;
	}

	/**
	 * 売価を設定します。
	 * @param basePrice 売価
	 */
	public void setBasePrice(int basePrice) {
		this.basePrice = basePrice;
	}

	/**
	 * ＳＡＬ率を取得します。
	 * @return ＳＡＬ率
	 */
	public int getDiscountRate() {
		return discountRate;
	}

	/**
	 * ＳＡＬ率を設定します。
	 * @param discountRate ＳＡＬ率
	 */
	public void setDiscountRate(int discountRate) {
		this.discountRate = discountRate;
	}

	/**
	 * 在庫状況を取得します。
	 * @return 在庫状況
	 */
	public String getStock() {
		return stock;
	}

	/**
	 * 在庫状況を設定します。
	 * @param stock 在庫状況
	 */
	public void setStock(String stock) {
		this.stock = stock;
	}

	/**
	 * 出荷予定（出荷可能時期）を取得します。
	 * @return 出荷予定（出荷可能時期）
	 */
	public String getSchedule() {
		return this.schedule;
	}

	/**
	 * 出荷予定（出荷可能時期）を設定します。
	 * @param schedule 出荷予定（出荷可能時期）
	 */
	public void setSchedule(String schedule) {

		this.schedule = schedule;
	}

	/**
	 * 品切れフラグを取得します。
	 * @return 品切れフラグ
	 */
	public boolean isSoldOut() {
		return soldOut;
	}

	/**
	 * 品切れフラグを設定します。
	 * @param soldOut 品切れフラグ
	 */
	public void setSoldOut(boolean soldOut) {
		this.soldOut = soldOut;
	}

	/**
	 * リピートフラグを取得します。
	 * @return リピートフラグ
	 */
	public boolean isReFlg() {
		return reFlg;
	}

	/**
	 * リピートフラグを設定します。
	 * @param reFlg リピートフラグ
	 */
	public void setReFlg(boolean reFlg) {
		this.reFlg = reFlg;
	}

	/**
	 * 限定在庫フラグを取得します。
	 * @return 限定在庫フラグ
	 */
	public boolean isLimitedStockFlg() {
		return limitedStockFlg;
	}

	/**
	 * 限定在庫フラグを設定します。
	 * @param limitedStockFlg 限定在庫フラグ
	 */
	public void setLimitedStockFlg(boolean limitedStockFlg) {
		this.limitedStockFlg = limitedStockFlg;
	}


	public boolean isDFlg() {
		return dFlg;
	}

	public void setDFlg(boolean dFlg) {
		this.dFlg = dFlg;
	}

	public boolean isBFlg() {
		return bFlg;
	}

	public void setBFlg(boolean bFlg) {
		this.bFlg = bFlg;
	}

	/**
	 * Date必須フラグを取得します
	 * @return shippingDtReqFlg
	 */
	public boolean isShippingDtReqFlg() {
		return shippingDtReqFlg;
	}

	/**
	 * Date必須のFlagを設定します
	 * @param shippingDtReqFlg
	 */
	public void setShippingDtReqFlg(boolean shippingDtReqFlg) {
		this.shippingDtReqFlg = shippingDtReqFlg;
	}

	/**
	 * 出荷指図作成起算日を取得します
	 * @return shDtBme
	 */
	public String getShDtBme() {
		return shDtBme;
	}

	/**
	 * 出荷指図作成起算日を設定します
	 * @param shDtBme
	 */
	public void setShDtBme(String shDtBme) {
		this.shDtBme = shDtBme;
	}

	/**
	 * Date最小値を取得します
	 * @return shDtMin
	 */
	public int getShDtMin() {
		return shDtMin;
	}

	/**
	 * Date最小値を設定します
	 * @param shDtMin
	 */
	public void setShDtMin(int shDtMin) {
		this.shDtMin = shDtMin;
	}

	/**
	 * Date最大値を取得します
	 * @return shDtMax
	 */
	public int getShDtMax() {
		return shDtMax;
	}

	/**
	 * Date最大値を設定します
	 * @param shDtMax
	 */
	public void setShDtMax(int shDtMax) {
		this.shDtMax = shDtMax;
	}

	/**
	 * 販売区分を販売区分リストに追加する（null と重複は追加しない）
	 * @param saDiv 販売区分
	 */
	public void setSaDiv(String saDiv) {
		// 値があればsalesDivListリストに追加
		if (null != saDiv && !this.salesDivList.contains(saDiv)) {
			this.salesDivList.add(saDiv);
		}

	}

	/**
	 * このクラスでは何もしない。
	 */
	@Override
	public void setFavoriteStatus(boolean favoriteStatus) {
	}

	/**
	 * saEdDtをgetter
	 * @return saEdDt
	 */
	public String getSaEdDt() {
		return this.saEdDt;
	}

	/**
	 * saEdDtをDateに変換して返す
	 * @return saEdDTDate
	 */
	public Date getSaEdDtDate() {
		// A new formatter per call, because SimpleDateFormat keeps mutable state and is not
		// thread-safe to share.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyyMMddHHmmss",
				Locale.JAPAN);

		// 変換できない場合は現在日時を返す
		Date saEdDtDate = new Date();
		try {
			// parse reads only a leading match, e.g. "20240131235959" gives 31 Jan 23:59:59 local
			// time.
			saEdDtDate = sdf.parse(this.saEdDt);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return saEdDtDate;
	}

	/**
	 * saEdDtをsetter
	 * @param val saEdDt
	 */
	public void setSaEdDt(String val) {
		this.saEdDt = val;
	}

	/**
	 * パターン名取得メソッド
	 * @return
	 * 実際の画面に表示するパターン名
	 */
	public String getDisplayPatternName() {

		if (null != this.patternName) {
			// "%%%" in stored pattern names is a placeholder for a space; every occurrence is
			// replaced, e.g. "A%%%B" becomes "A B".
			return this.patternName.replace("%%%", " ");
		} else {
			return null;
		}

	}

	/* 
	 * 下限のＳＡＬ率
	 * このクラスでは最大値と最小値が同じとしておく。
	 */
	@Override
	public int getDiscountRateLow() {
		return this.discountRate;
	}

	/* 
	 * 上限のＳＡＬ率
	 * このクラスでは最大値と最小値が同じとしておく。
	 */
	@Override
	public int getDiscountRateHigh() {
		return this.discountRate;
	}

	@Override
	public List<String> getSalesDivList() {
		// The live list is returned, so callers' changes bypass the null and duplicate checks of
		// setSaDiv.
		return this.salesDivList;
	}
}

package jp.co.taltario.shoppingsearch.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.taltario.shoppingsearch.domain.impl.IsDiscountItemImpl;
import jp.co.taltario.shoppingsearch.domain.impl.IsOrderItemImpl;

/**
 * 商品詳細画面向けの商品情報です. Item と違い Serializable でも Cloneable でもなく, 価格表示には税抜と税込の両方を使います. dispTagMap
 * だけは初期値を持たないので, 設定前に isDiscountItem を呼ぶことはできません.
 */
public class ItemDetail implements ItemPriceCheckInterface {

    /**
     * 商品コード.
     */
    private String itemCode;
    /**
     * 商品名.
     */
    private String itemName;
    /**
     * 商品画像URL.
     */
    private String itemImagePath;
    /**
     * ブランドロゴ画像URL.
     */
    private String brandLogoPath;
    /**
     * メイン画像情報.
     */
    private ItemImageInfo mainImageInfo;
    /**
     * 商品画像情報リスト.
     */
    private ArrayList<ItemImageInfo> imageList = new ArrayList<ItemImageInfo>();
    /**
     * カラー別お写真一覧.
     */
    private ArrayList<ItemImageInfo> colorImageList = new ArrayList<ItemImageInfo>();
    /**
     * サイズファセットリスト.
     */
    private List<Facet> sizeFacetList;
    /**
     * 色ファセットリスト.
     */
    private List<Facet> colorFacetList;
    /**
     * 販売区分リスト.
     */
    private List<String> salesDivList;

    /**
     * 最低割引率.
     */
    private int discountRateLow;
    /**
     * 最高割引率.
     */
    private int discountRateHigh;

    /**
     * 最低販売価格(税抜).
     */
    private int sellingPriceLow;
    /**
     * 最高販売価格(税抜).
     */
    private int sellingPriceHigh;

    /**
     * 最低販売価格(税込).
     */
    private int sellingPriceLowIncludingTax;
    /**
     * 最高販売価格(税込).
     */
    private int sellingPriceHighIncludingTax;

    /**
     * 最低ルール価格.
     */
    private int rulePriceLow;
    /**
     * 最高ルール価格.
     */
    private int rulePriceHigh;

    /**
     * カテゴリID.
     */
    private String categoryId;
    /**
     * カテゴリ名.
     */
    private String categoryName;
    /**
     * 親カテゴリID.
     */
    private String parentCategoryId;
    /**
     * 親カテゴリ名.
     */
    private String parentCategoryName;

    /**
     * ショップID.
     */
    private String shopId;
    /**
     * 販売開始日.
     */
    private String salesStartDate;
    /**
     * 販売終了日.
     */
    private String salesEndDate;

    /**
     * 原産国名.
     */
    private String productionCountry;
    /**
     * 商品説明文.
     */
    private String description;
    /**
     * 品質表記.
     */
    private String material;
    /**
     * 洗濯表示.
     */
    private String washingComment;

    /**
     * サイズ表.
     */
    private List<Map<String, String>> sizeTableList;
    /**
     * サイズ表タイトル.
     */
    private List<String> sizeTableTitleList;
    /**
     * サイズ表注釈.
     */
    private String sizeRemark;

    /**
     * 最高ポイント付与数.
     */
    private int pointHigh;
    /**
     * 最低ポイント付与数.
     */
    private int pointLow;

    /**
     * 返品可否.
     */
    private boolean returnFlag;
    /**
     * 予約セール.
     */
    private boolean reservationFlag;
    /**
     * 再入荷.
     */
    private boolean restockFlag;
    /**
     * 直送フラグ
     */
    private boolean directFlag;
    /**
     * 新着フラグ
     */
    private boolean newFlag;

    /**
     * セール区分
     */
    private String saMeDiv = "";

    /**
     * VMD Tag
     */
    private Map<String, String> dispTagMap;

    /**
     * コンビニ受取フラグ
     * */
    private boolean convenienceStorePickUpFlag = false;

    /**
     * 元STOREからの割引掲載情報日付
     */
    private String discountSourceDate = "";

    /**
     * 値引商品かどうかを判定します.
     * @return 値引商品の場合 true
     */
    public boolean isDiscountItem() {
        // dispTagMap は宣言時に初期化されないため, setDispTagMap で設定しておくことが前提です. null のまま呼ぶと keySet で
        // NullPointerException になります. キーは新しいリストへ写すため, 判定中に Map が変わっても渡した値には影響しません.
        ArrayList<String> keysList = new ArrayList<String>(
                this.dispTagMap.keySet());
        // 判定には最高割引率, 販売区分リスト, VMD Tag のキー一覧だけを使います. 最低割引率や Tag の値は判定に入りません.
        IsDiscountItemImpl discountItemImpl = new IsDiscountItemImpl(
                this.discountRateHigh,
                this.salesDivList,
                keysList);
        return discountItemImpl.execute();
    }

    /**
     * 販売価格表示文字列を取得します.
     * @return String 販売価格表示文字列
     */
    public String getSellingPriceLabel() {
        int low = this.sellingPriceLow;
        int high = this.sellingPriceHigh;
        int lowWithTax = this.sellingPriceLowIncludingTax;
        int highWithTax = this.sellingPriceHighIncludingTax;
        String ret;
        // 税抜の最小値と最大値だけを検査します. どちらかが 0 以下のとき, または最小値が最大値を上回るときは定型文を返します. 税込の値は検査しないので, 0
        // のままでも税込欄にそのまま出ます.
        if (low <= 0 || high <= 0 || low > high) {
            ret = Item.PRICE_NOT_FOUND;
        } else {
            // 単一価格の例です. low=high=1000, lowWithTax=1100 なら "¥1,000（税込¥1,100）" になります.
            // 全角括弧を使うのはこの分岐だけです.
            if (low == high) {
                ret = "\u00A5"
                        + String.format(Locale.JAPANESE, "%1$,3d", low)
                        + "（税込\u00A5"
                        + String.format(Locale.JAPANESE, "%1$,3d", lowWithTax)
                        + "）";
            } else {
                // 範囲表示の例です. 1000〜2000, 税込 1100〜2200 なら "¥1,000〜¥2,000(税込¥1,100〜¥2,200)" になります.
                // こちらの括弧は半角です. 幅指定 3 のため, 3 桁未満の値は左が空白で埋まります.
                ret = "\u00A5"
                        + String.format(Locale.JAPANESE, "%1$,3d", low)
                        + "\u301C\u00A5"
                        + String.format(Locale.JAPANESE, "%1$,3d", high)
                        + "(税込\u00A5"
                        + String.format(Locale.JAPANESE, "%1$,3d", lowWithTax)
                        + "\u301C\u00A5"
                        + String.format(Locale.JAPANESE, "%1$,3d", highWithTax)
                        + ")";
            }
        }
        return ret;
    }

    /**
     * ポイント表示文字列を取得します.
     * @return String ポイント表示文字列
     */
    public String getPointLabel() {
        int low = this.pointLow;
        int high = this.pointHigh;
        String ret = "";
        // 両方が 0 のときだけ空文字を返します. 負の値も 0 でなければそのまま表示に使います.
        if (low != 0 || high != 0) {
            if (low == high) {
                // 例: low=high=50 なら "50ポイント獲得" になります.
                ret = high + "ポイント獲得";
            } else {
                // 例: low=10, high=30 なら "10〜30ポイント獲得" になります. 大小の順は確かめないので, low が high
                // より大きくてもその順で並びます.
                ret = low + "\u301C" + high + "ポイント獲得";
            }
        }
        return ret;
    }

    /**
     * 商品コードを取得します.
     * @return String 商品コード
     */
    public String getItemCode() {
        return this.itemCode;
    }

    /**
     * 商品コードを設定します.
     * @param itemcode 商品コード
     */
    public void setItemCode(final String itemcode) {
        this.itemCode = itemcode;
    }

    /**
     * 商品名を取得します.
     * @return String 商品名
     */
    public String getItemName() {
        return this.itemName;
    }

    /**
     * 商品名を設定します.
     * @param itemname 商品名
     */
    public void setItemName(final String itemname) {
        this.itemName = itemname;
    }

    /**
     * 商品画像パスを取得します.
     * @return String 商品画像パス
     */
    public String getItemImagePath() {
        return this.itemImagePath;
    }

    /**
     * 商品画像パスを設定します.
     * @param itemimagepath 商品画像パス
     */
    public void setItemImagePath(final String itemimagepath) {
        this.itemImagePath = itemimagepath;
    }

    /**
     * ブランドロゴ画像パスを取得します.
     * @return String ブランドロゴ画像パス
     */
    public String getBrandLogoPath() {
        return this.brandLogoPath;
    }

    /**
     * ブランドロゴ画像パスを設定します.
     * @param brandlogoimagepath ブランドロゴ画像パス
     */
    public void setBrandLogoPath(final String brandlogoimagepath) {
        this.brandLogoPath = brandlogoimagepath;
    }

    /**
     * メイン画像情報を取得します.
     * @return mainImageInfo  メイン画像情報
     */
    public ItemImageInfo getMainImageInfo() {
        return this.mainImageInfo;
    }
    /**
     * メイン画像情報を設定します.
     * @param mainImage  メイン画像情報
     */
    public void setMainImageInfo(final ItemImageInfo mainImage) {
        this.mainImageInfo = mainImage;
    }

    /**
     * 商品画像情報リストを取得します.
     * @return ArrayList 商品画像情報リスト
     */
    public ArrayList<ItemImageInfo> getImageList() {
        // 内部のリストをそのまま返します. 呼び出し側で変更すると, このエンティティの内容も変わります.
        return this.imageList;
    }

    /**
     * 商品画像情報リストを設定します.
     * @param imageinfolist 商品画像情報リスト
     */
    public void setImageList(
            final ArrayList<ItemImageInfo> imageinfolist) {
        // 渡されたリストの参照をそのまま保持します. null を渡すと初期化済みの空リストが失われます.
        this.imageList = imageinfolist;
    }

    /**
     * カラー別お写真一覧を取得します.
     * @return colorImageList
     */
    public ArrayList<ItemImageInfo> getColorImageList() {
        return this.colorImageList;
    }
    /**
     * カラー別お写真一覧を設定します.
     * @param colorImageList カラー別お写真一覧
     */
    public void setColorImageList(final ArrayList<ItemImageInfo> colorImageList) {
        this.colorImageList = colorImageList;
    }

    /**
     * サイズファセットリストを取得します.
     * @return List<Facet> サイズファセットリスト
     */
    public List<Facet> getSizeFacetList() {
        return this.sizeFacetList;
    }

    /**
     * サイズファセットリストを設定します.
     * @param sizefacetlist サイズファセットリスト
     */
    public void setSizeFacetList(
            final List<Facet> sizefacetlist) {

        this.sizeFacetList = sizefacetlist;
    }

    /**
     * 色ファセットリストを取得します.
     * @return List<Facet> 色ファセットリスト
     */
    public List<Facet> getColorFacetList() {
        return this.colorFacetList;
    }

    /**
     * 色ファセットリストを設定します.
     * @param colorfacetlist 色ファセットリスト
     */
    public void setColorFacetList(
            final List<Facet> colorfacetlist) {

        this.colorFacetList = colorfacetlist;
    }

    /**
     * 販売区分リストを取得します.
     * @return List<String> 販売区分リスト
     */
    @Override
    public List<String> getSalesDivList() {
        return this.salesDivList;
    }

    /**
     * 販売区分リストを設定します.
     * @param salesdivlist 販売区分リスト
     */
    public void setSalesDivList(
            final List<String> salesdivlist) {

        this.salesDivList = salesdivlist;
    }

    @Override
    public int getDiscountRateLow() {
        return this.discountRateLow;
    }

    /**
     * 最低割引率を設定します.
     * @param discountratelow 最低割引率
     */
    public void setDiscountRateLow(final int discountratelow) {
        this.discountRateLow = discountratelow;
    }

    @Override
    public int getDiscountRateHigh() {
        return this.discountRateHigh;
    }

    /**
     * 最高割引率を設定します.
     * @param discountratehigh 最高割引率
     */
    public void setDiscountRateHigh(final int discountratehigh) {
        this.discountRateHigh = discountratehigh;
    }

    @Override
    public int getSellingPriceLow() {
        return this.sellingPriceLow;
    }

    /**
     * 最低販売価格（税抜）を設定します.
     * @param sellingpricelow 最低販売価格
     */
    public void setSellingPriceLow(final int sellingpricelow) {
        this.sellingPriceLow = sellingpricelow;
    }

    @Override
    public int getSellingPriceHigh() {
        return this.sellingPriceHigh;
    }

    /**
     * 最高販売価格を設定します.
     * @param sellingpricehigh 最高販売価格
     */
    public void setSellingPriceHigh(final int sellingpricehigh) {
        this.sellingPriceHigh = sellingpricehigh;
    }

    @Override
    public int getSellingPriceLowIncludingTax() {
        return this.sellingPriceLowIncludingTax;
    }

    /**
     * 最低販売価格（税込）を設定します.
     * @param sellingpricelowincludingtax 最低販売価格（税込）
     */
    public void setSellingPriceLowIncludingTax(final int sellingpricelowincludingtax) {
        this.sellingPriceLowIncludingTax = sellingpricelowincludingtax;
    }

    @Override
    public int getSellingPriceHighIncludingTax() {
        return this.sellingPriceHighIncludingTax;
    }

    /**
     * 最高販売価格（税込み）を設定します.
     * @param sellingpricehighincludingtax 最高販売価格（税込み）
     */
    public void setSellingPriceHighIncludingTax(final int sellingpricehighincludingtax) {
        this.sellingPriceHighIncludingTax = sellingpricehighincludingtax;
    }

    /**
     * 最低ルール価格を取得します.
     * @return int 最低ルール価格
     */
    public int getRulePriceLow() {
        return this.rulePriceLow;
    }

    /**
     * 最低ルール価格を設定します.
     * @param rulepricelow 最低ルール価格
     */
    public void setRulePriceLow(final int rulepricelow) {
        this.rulePriceLow = rulepricelow;
    }

    /**
     * 最高ルール価格を取得します.
     * @return int 最高ルール価格
     */
    public int getRulePriceHigh() {
        return this.rulePriceHigh;
    }

    /**
     * 最高ルール価格を設定します.
     * @param rulepricehigh 最高ルール価格
     */
    public void setRulePriceHigh(final int rulepricehigh) {
        this.rulePriceHigh = rulepricehigh;
    }

    /**
     * カテゴリIDを取得します.
     * @return String カテゴリID
     */
    public String getCategoryId() {
        return this.categoryId;
    }

    /**
     * カテゴリIDを設定します.
     * @param categoryid カテゴリID
     */
    public void setCategoryId(final String categoryid) {
        this.categoryId = categoryid;
    }

    /**
     * カテゴリ名を取得します.
     * @return String カテゴリ名
     */
    public String getCategoryName() {
        return this.categoryName;
    }

    /**
     * カテゴリ名を設定します.
     * @param categoryname カテゴリ名
     */
    public void setCategoryName(final String categoryname) {
        this.categoryName = categoryname;
    }

    /**
     * 親カテゴリIDを取得します.
     * @return String 親カテゴリID
     */
    public String getParentCategoryId() {
        return this.parentCategoryId;
    }

    /**
     * 親カテゴリIDを設定します.
     * @param parentcategoryid 親カテゴリID
     */
    public void setParentCategoryId(final String parentcategoryid) {
        this.parentCategoryId = parentcategoryid;
    }

    /**
     * 親カテゴリ名を取得します.
     * @return String 親カテゴリ名
     */
    public String getParentCategoryName() {
        return this.parentCategoryName;
    }

    /**
     * 親カテゴリ名を設定します.
     * @param parentcategoryname 親カテゴリ名
     */
    public void setParentCategoryName(final String parentcategoryname) {
        this.parentCategoryName = parentcategoryname;
    }

    /**
     * ショップIDを取得します.
     * @return String ショップID
     */
    public String getShopId() {
        return this.shopId;
    }

    /**
     * ショップIDを設定します.
     * @param shopid ショップID
     */
    public void setShopId(final String shopid) {
        this.shopId = shopid;
    }

    /**
     * 販売開始日を取得します.
     * @return String 販売開始日
     */
    public String getSalesStartDate() {
        return this.salesStartDate;
    }

    /**
     * 販売開始日を設定します.
     * @param salesstartdate 販売開始日
     */
    public void setSalesStartDate(final String salesstartdate) {
        this.salesStartDate = salesstartdate;
    }

    /**
     * 販売終了日を取得します.
     * @return String 販売終了日
     */
    public String getSalesEndDate() {
        return this.salesEndDate;
    }

    /**
     * 販売終了日を設定します.
     * @param salesenddate 販売終了日
     */
    public void setSalesEndDate(final String salesenddate) {
        this.salesEndDate = salesenddate;
    }

    /**
     * 原産国名を取得します.
     * @return String 原産国名
     */
    public String getProductionCountry() {
        return this.productionCountry;
    }

    /**
     * 原産国名を設定します.
     * @param productioncountry 原産国名
     */
    public void setProductionCountry(final String productioncountry) {
        this.productionCountry = productioncountry;
    }

    /**
     * 商品説明文を取得します.
     * @return String 商品説明文
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 商品説明文を設定します.
     * @param description 商品説明文
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * 品質表記を取得します.
     * @return String 品質表記
     */
    public String getMaterial() {
        return this.material;
    }

    /**
     * 品質表記を設定します.
     * @param material 品質表記
     */
    public void setMaterial(final String material) {
        this.material = material;
    }

    /**
     * 洗濯表示を取得します.
     * @return String 洗濯表示
     */
    public String getWashingComment() {
        return this.washingComment;
    }

    /**
     * 洗濯表示を設定します.
     * @param washingcomment 洗濯表示
     */
    public void setWashingComment(final String washingcomment) {
        this.washingComment = washingcomment;
    }

    /**
     * サイズ表を取得します.
     * @return List<Map<String, String>> サイズ表
     */
    public List<Map<String, String>> getSizeTableList() {
        return this.sizeTableList;
    }

    /**
     * サイズ表を設定します.
     * @param sizetablelist サイズ表
     */
    public void setSizeTableList(
            final List<Map<String, String>> sizetablelist) {
        this.sizeTableList = sizetablelist;
    }

    /**
     * サイズ表タイトルリストを取得します.
     * @return List<String> サイズ表タイトルリスト
     */
    public List<String> getSizeTableTitleList() {
        return this.sizeTableTitleList;
    }

    /**
     * サイズ表タイトルリストを設定します.
     * @param sizetabletitlelist サイズ表タイトルリスト
     */
    public void setSizeTableTitleList(
            final List<String> sizetabletitlelist) {
        this.sizeTableTitleList = sizetabletitlelist;
    }

    /**
     * サイズ表注釈を取得します.
     * @return String サイズ表注釈
     */
    public String getSizeRemark() {
        return this.sizeRemark;
    }

    /**
     * サイズ表注釈を設定します.
     * @param sizeremark サイズ表注釈
     */
    public void setSizeRemark(final String sizeremark) {
        this.sizeRemark = sizeremark;
    }

    /**
     * 最高ポイントを設定します.
     * @param pointhigh 最高ポイント
     */
    public void setPointHigh(final int pointhigh) {
        this.pointHigh = pointhigh;
    }

    /**
     * 最高ポイントを取得します.
     * @return int 最高ポイント
     */
    public int getPointHigh() {
        return this.pointHigh;
    }

    /**
     * 最低ポイントを設定します.
     * @param pointlow 最低ポイント
     */
    public void setPointLow(final int pointlow) {
        this.pointLow = pointlow;
    }

    /**
     * 最低ポイントを取得します.
     * @return int 最低ポイント
     */
    public int getPointLow() {
        return this.pointLow;
    }

    /**
     * 返品可否を取得します.
     * @return boolean 返品可否
     */
    public boolean isReturnFlag() {
        return this.returnFlag;
    }

    /**
     * 返品可否を設定します.
     * @param returnflag 返品可否
     */
    public void setReturnFlag(final boolean returnflag) {
        this.returnFlag = returnflag;
    }

    /**
     * 予約購入可否を取得します.
     * @return boolean 予約購入可否
     */
    public boolean isReservationFlag() {
        return this.reservationFlag;
    }

    /**
     * 予約購入可否を設定します.
     * @param reservationflag 予約購入可否
     */
    public void setReservationFlag(final boolean reservationflag) {
        this.reservationFlag = reservationflag;
    }

    /**
     * 再入荷可否を取得します.
     * @return boolean 再入荷可否
     */
    public boolean isRestockFlag() {
        return this.restockFlag;
    }

    /**
     * 再入荷可否を設定します.
     * @param restockflag 再入荷可否
     */
    public void setRestockFlag(final boolean restockflag) {
        this.restockFlag = restockflag;
    }

    /**
     * 直送フラグを取得します.
     * @return boolean 直送フラグ
     */
    public boolean isDirectFlag() {
        return this.directFlag;
    }

    /**
     * 直送フラグを設定します.
     * @param directflag 直送フラグ
     */
    public void setDirectFlag(final boolean directflag) {
        this.directFlag = directflag;
    }

    /**
     * 新着フラグを取得します.
     * @return boolean 新着フラグ
     */
    public boolean isNewFlag() {
        return this.newFlag;
    }

    /**
     * 新着フラグを設定します.
     * @param newflag 新着フラグ
     */
    public void setNewFlag(final boolean newflag) {
        this.newFlag = newflag;
    }

    /**
     * 注文商品か否かの判定を行います.
     * @return 注文商品の場合 true
     */
    public boolean isOrderFlag() {
        // セール区分をそのまま判定クラスへ渡します. saMeDiv には取得用のメソッドがなく, 外から見えるのはこの判定結果だけです.
        IsOrderItemImpl orderItemImpl = new IsOrderItemImpl(
                this.saMeDiv);
        return orderItemImpl.execute();
    }

    /**
     * セール区分を設定します.
     * @param samediv セール区分
     */
    public void setSaMeDiv(final String samediv) {
        this.saMeDiv = samediv;
    }

    /**
     *VMD Tagを取得します.
     * @return dispTagMap
     */
    public Map<String, String> getDispTagMap() {
        return this.dispTagMap;
    }

    /**
     * VMD Tagを設定します.
     * @param dispTagMap VMD Tag
     */
    public void setDispTagMap(final Map<String, String> dispTagMap) {
        this.dispTagMap = dispTagMap;
    }

    /**
     * コンビニ受取可否フラグを取得します.
     * @return boolean コンビニ受取可否フラグ
     */
    public boolean isConvenienceStorePickUpFlag() {
        return convenienceStorePickUpFlag;
    }

    /**
     * コンビニ受取可否フラグを設定します.
     * @param convenienceStorePickUpFlag コンビニ受取可否フラグ
     */
    public void setConvenienceStorePickUpFlag(
            final boolean convenienceStorePickUpFlag) {
        this.convenienceStorePickUpFlag = convenienceStorePickUpFlag;
    }

    /**
     * 元STOREからの割引掲載情報日付を取得します.
     * @return String 元STOREからの割引掲載日付
     */
    public String getDiscountSourceDate() {
        return discountSourceDate;
    }

    /**
     * 元STOREからの割引掲載情報日付を設定します.
     * @param discountSourceDate 元STOREからの割引掲載日付
     */
    public void setDiscountSourceDate(final String discountSourceDate) {
        this.discountSourceDate = discountSourceDate;
    }

}

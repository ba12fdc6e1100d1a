/*
 * Holds one product-search condition (shop, category, facet selections, price and discount ranges,
 * keyword, sort, paging) and turns it into a request URL, a parameter map or readable text. getUrl
 * puts the base URL and paging in front of getConditionParamString, which emits parameters in a
 * fixed order, so equal conditions yield equal strings. isSameCondition, isColorSeparatedSearch
 * and hasExtendedCondition all work by inspecting that string, and convertToMap builds the same
 * parameters as a map. The areaId field switches between sale mode, where a non-root shop is sent
 * as a tag, and normal mode, where the shop's own area ID is sent.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.taltario.shoppingsearch.model.Urls;
import jp.co.taltario.shoppingsearch.util.StringUtil;

/**
 * 商品検索に必要な情報を管理するクラス.
 */
public class SearchCondition implements Serializable, Cloneable {

    private static final long serialVersionUID = 5284588451872618318L;

    /**
     * SALEショップ向けにエリアIDを指定する場合のID.
     */
    public static final String AREA_ID_SALE = "spsale";

    /** ショップ検索における検索件数上限. */
    public static final int ITEM_SEARCH_LIMIT = 60;

    /** デフォルトソートキー. オススメ順 */
    public static final String DEFAULT_SORT_KEY = "RCMD";

    /**
     * 価格範囲を示す記号.
     */
    public static final String PRICE_RANGE_MARK = "〜";

    /**
     * Label that getBreadcrumbPath returns when no shop is set; it is not final, so assigning it
     * anywhere changes every later breadcrumb.
     */
    public static String ALL_TEXT = "すべての商品";

    /** ソート情報マップ. */
    public static final Map<String, String> SORT_MAP;

    static {
        // A LinkedHashMap keeps insertion order, which getSortIndexWithKey depends on: a key's
        // index is its position in this list, e.g. "PRC:UP" is 3.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("RCMD", "オススメ順");
        map.put("NEW", "新着順");
        map.put("PROF", "売れ筋順");
        map.put("PRC:UP", "価格の低い順");
        map.put("PRC:DOWN", "価格の高い順");
        map.put("S10", "OFF率の高い順");
        map.put("REV:V", "レビュー評価順");
        map.put("REV:N", "レビュー件数順");
        map.put("FAVT", "お気に入り点数順");
        // Wrapped unmodifiable, so any put on SORT_MAP throws UnsupportedOperationException and
        // the order above is fixed.
        SORT_MAP = Collections.unmodifiableMap(map);
    }

    /** 一意識別UUID. */
    private String uuid;

    /** 検索結果ページ番号. */
    private int page;

    /** 検索件数. */
    private int limit;

    /** パンくず情報. */
    private List<Category> categoryBreadcrumbList;

    /** カテゴリ. */
    private Category category;

    /** ショップ. */
    private Shop shop;

    /** サイズファセットリスト. */
    private List<Facet> sizeFacetList;

    /** サイズグループファセットリスト. */
    private List<Facet> sizeGrFacetList;

    /** カラーファセットリスト. */
    private List<Facet> colorFacetList;

    /** ブランドファセットリスト. */
    private List<Facet> brandFacetList;

    /** タグファセットリスト. */
    private List<Facet> tagFacetList;

    /** 最小金額. */
    private int priceMin;

    /** 最大金額. */
    private int priceMax;

    /** 最小ディスカウント率. */
    private int discountRateMin;

    /** 最大ディスカウント率. */
    private int discountRateMax;

    /** キーワード. */
    private String keyword;

    /** ソートキー. */
    private String sortKey;

    /**
     * カタログ商品のみに絞るかどうか.
     */
    private boolean catalogFlag;

    /** 表示フラグ. */
    private boolean displayFlag;

    /** 検索条件名. */
    private String name;

    /**
     * Null by default; when equal to AREA_ID_SALE the condition is in sale mode, while any other
     * non-null value makes the builders send no area parameter at all.
     */
    private String areaId;

    /** 検索の複製. */
    @Override
    public SearchCondition clone() {
        try {
            // super.clone copies every field as is, so the copy keeps the same uuid and shares the
            // facet lists, shop and category with the original; only the breadcrumb list is
            // replaced below, so pushing or popping breadcrumbs on the copy leaves the original
            // alone. The breadcrumb list must not be null here.
            SearchCondition search = (SearchCondition) super.clone();
            search.categoryBreadcrumbList = new ArrayList<>();
            search.categoryBreadcrumbList.addAll(categoryBreadcrumbList);
            return search;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to be reached.
            throw new InternalError(e.toString());
        }
    }

    /**
     * コンストラクタ.
     */
    public SearchCondition() {
        // Each constructed instance gets a new random UUID; clones keep the UUID of their source.
        uuid = UUID.randomUUID().toString();
        // Defaults are page 1, limit 60, sort "RCMD", empty lists and an empty keyword, so the
        // builders never meet a null list; prices and rates stay 0, which every builder treats as
        // unset, and category, shop and areaId stay null.
        page = 1;
        limit = ITEM_SEARCH_LIMIT;
        categoryBreadcrumbList = new ArrayList<>();
        sizeFacetList = new ArrayList<>();
        sizeGrFacetList = new ArrayList<>();
        colorFacetList = new ArrayList<>();
        brandFacetList = new ArrayList<>();
        tagFacetList = new ArrayList<>();
        sortKey = DEFAULT_SORT_KEY;
        displayFlag = false;
        name = "マイ検索";
        keyword = "";
        catalogFlag = false;
    }

    /**
     * ショップの検索条件を生成する.
     * @param shop ショップ
     * @return 検索条件
     */
    public static SearchCondition createShopSearchCondition(Shop shop) {
        // The shop must be non-null because its ID is read here. Only the sale root shop switches
        // the condition into sale mode; any other shop leaves areaId null, so the builders send
        // that shop's own area ID instead.
        SearchCondition search = new SearchCondition();
        search.setLimit(ITEM_SEARCH_LIMIT);

        if (Shop.SALE_ROOT_SHOP_ID.equals(shop.getId())) {
            search.setAreaId(AREA_ID_SALE);
        }

        search.setShop(shop);
        return search;
    }

    /**
     * セール検索条件を生成する.
     * @return 検索条件
     */
    public static SearchCondition createSaleSearchCondition() {
        // Sale mode with no shop: the parameter string then holds "&areaid=spsale" followed by
        // whatever other filters are set.
        SearchCondition search = new SearchCondition();
        search.setLimit(ITEM_SEARCH_LIMIT);
        search.setAreaId(AREA_ID_SALE);
        return search;
    }

    /**
     * 検索条件をURLのパラメータ文字列に変換して取得する.
     *
     * @return URLのパラメータ文字列
     */
    public String getUrl() {
        // Uses the stored page and limit and always URL-encodes the keyword.
        return getUrl(true, page, limit);
    }

    /**
     * 検索条件をURLのパラメータ文字列に変換して取得する.
     *
     * @return URLのパラメータ文字列
     * @param encodeFlag エンコードするかどうかのフラグ
     * @param pageParam page指定
     * @param limitParam limit指定
     */
    public String getUrl(boolean encodeFlag, int pageParam, int limitParam) {
        StringBuilder sb = new StringBuilder();

        sb.append(Urls.getBaseUrl()).append("/api/v1/item/search/json");
        sb.append("?page=");

        // A non-positive page is sent as 1, e.g. pageParam 0 gives "?page=1"; a non-positive limit
        // leaves the limit parameter out entirely.
        if (pageParam > 0) {
            sb.append(pageParam);
        } else {
            sb.append("1");
        }

        if (limitParam > 0) {
            sb.append("&limit=").append(limitParam);
        }

        // Every condition parameter starts with '&', so they follow the page and limit directly.
        sb.append(getConditionParamString(encodeFlag));

        return sb.toString();
    }

    /**
     * 検索条件をマップに変換して取得する.
     *
     * @return 検索条件のMap
     */
    public Map<String, String> convertToMap() {
        // Mirrors getConditionParamString key for key, but in an unordered HashMap, with the
        // keyword left unencoded, and with the shop tag and tag facets gathered in tagList and
        // joined into one "ta" value at the end. Unlike the string form, shop.getId() is
        // dereferenced here, so a set shop must have a non-null ID.
        Map<String, String> paramMap = new HashMap<>();
        List<String> tagList = new ArrayList<>();

        paramMap.put("page", String.valueOf(page));
        paramMap.put("limit", String.valueOf(limit));

        if (areaId != null) {
            if (areaId.equals(AREA_ID_SALE)) {
                paramMap.put("areaid", AREA_ID_SALE);

                // In sale mode a shop other than the two root shops becomes the first tag, ahead
                // of the tag facets.
                if (shop != null && !shop.getId().equals(Shop.ROOT_SHOP_ID)
                        && !shop.getId().equals(Shop.SALE_ROOT_SHOP_ID)) {
                    tagList.add(shop.getId());
                }
            }

        } else {
            // Outside sale mode the shop is not a tag; its own area ID is sent, and only when it
            // is not a root shop and has one.
            if (shop != null && !shop.getId().equals(Shop.ROOT_SHOP_ID)
                    && !shop.getId().equals(Shop.SALE_ROOT_SHOP_ID)
                    && shop.getAreaId() != null) {
                paramMap.put("areaid", shop.getAreaId());
            }
        }

        if (!tagFacetList.isEmpty()) {
            for (Facet tagFacet : tagFacetList) {
                tagList.add(tagFacet.getId());
            }
        }

        if (category != null) {
            paramMap.put("it", category.getId());
        }

        if (!colorFacetList.isEmpty()) {
            paramMap.put("co", joinFacetId(colorFacetList));
            // "un" is sent whenever colors are selected; isColorSeparatedSearch detects a color
            // search by this pair in the string form.
            paramMap.put("un", "fku");
        }

        if (!sizeFacetList.isEmpty()) {
            paramMap.put("si", joinFacetId(sizeFacetList));
        }

        if (!sizeGrFacetList.isEmpty()) {
            paramMap.put("sig", joinFacetId(sizeGrFacetList));
        }

        if (!brandFacetList.isEmpty()) {
            paramMap.put("dbr", joinFacetId(brandFacetList));
        }

        if (priceMin > 0) {
            paramMap.put("pl2", String.valueOf(priceMin));
        }

        if (priceMax > 0) {
            paramMap.put("pu2", String.valueOf(priceMax));
        }

        if (discountRateMin > 0) {
            paramMap.put("dl", String.valueOf(discountRateMin));
        }

        if (discountRateMax > 0) {
            paramMap.put("du", String.valueOf(discountRateMax));
        }

        if (keyword != null && !keyword.isEmpty()) {
            paramMap.put("fr", this.keyword);
        }

        if (catalogFlag) {
            paramMap.put("ct", "0,1,2,3,4,5,6,7,8,9");
        }

        // The sort key is always present, even when it is the default.
        paramMap.put("so", sortKey);

        if (!tagList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < tagList.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(tagList.get(i));
            }

            paramMap.put("ta", sb.toString());
        }

        return paramMap;
    }

    /**
     * 検索条件をURLのパラメータ文字列に変換して取得する.
     *
     * @return URLのパラメータ文字列
     * @param encodeFlag エンコードするかどうかのフラグ
     */
    public String getConditionParamString(boolean encodeFlag) {
        StringBuilder sb = new StringBuilder();
        // Records whether a "ta" parameter has already been opened with the shop ID, so tag facets
        // are added to it after a comma instead of opening a second "ta". Example: sale mode, shop
        // "S1", tag facets t1 and t2 give "&areaid=spsale&ta=S1,t1,t2".
        boolean areaidAdd = false;

        if (areaId != null) {
            // Constants sit on the left of equals, so a null shop ID does not throw here.
            if (AREA_ID_SALE.equals(areaId)) {
                sb.append("&areaid=").append(AREA_ID_SALE);

                if (shop != null && !Shop.ROOT_SHOP_ID.equals(shop.getId())
                        && !Shop.SALE_ROOT_SHOP_ID.equals(shop.getId())) {
                    sb.append("&ta=").append(shop.getId());
                    areaidAdd = true;
                }
            }

        } else {
            // Outside sale mode the same root-shop exclusion applies, and only the shop's area ID
            // is sent, never a tag for the shop.
            if (shop != null && !Shop.ROOT_SHOP_ID.equals(shop.getId())
                    && !Shop.SALE_ROOT_SHOP_ID.equals(shop.getId())
                    && shop.getAreaId() != null) {
                sb.append("&areaid=").append(shop.getAreaId());
            }
        }

        if (!tagFacetList.isEmpty()) {
            if (!areaidAdd) {
                sb.append("&ta=");
            } else {
                sb.append(",");
            }
            sb.append(joinFacetId(tagFacetList));
        }

        if (category != null) {
            sb.append("&it=").append(category.getId());
        }

        if (!colorFacetList.isEmpty()) {
            sb.append("&co=").append(joinFacetId(colorFacetList)).append("&un=fku");
        }

        if (!sizeFacetList.isEmpty()) {
            sb.append("&si=").append(joinFacetId(sizeFacetList));
        }

        if (!sizeGrFacetList.isEmpty()) {
            sb.append("&sig=").append(joinFacetId(sizeGrFacetList));
        }

        if (!brandFacetList.isEmpty()) {
            sb.append("&dbr=").append(joinFacetId(brandFacetList));
        }

        if (priceMin > 0) {
            sb.append("&pl2=").append(String.valueOf(priceMin));
        }

        if (priceMax > 0) {
            sb.append("&pu2=").append(String.valueOf(priceMax));
        }

        if (discountRateMin > 0) {
            sb.append("&dl=").append(String.valueOf(discountRateMin));
        }

        if (discountRateMax > 0) {
            sb.append("&du=").append(String.valueOf(discountRateMax));
        }

        // A null or empty keyword adds nothing; with encodeFlag false the raw text is appended,
        // which is the form isSameCondition and isColorSeparatedSearch read.
        if (keyword != null && !keyword.isEmpty()) {
            sb.append("&fr=");

            if (encodeFlag) {
                sb.append(StringUtil.encodeUrl(this.keyword));
            } else {
                sb.append(this.keyword);
            }
        }

        if (catalogFlag) {
            sb.append("&ct=0,1,2,3,4,5,6,7,8,9");
        }

        // Sort is always the last parameter, so every result ends with "&so=" and the key.
        sb.append("&so=").append(sortKey);

        return sb.toString();
    }

    /**
     * 選択されているソート名を取得する.
     *
     * @return ソート名
     */
    public String getSortName() {
        // Keys missing from SORT_MAP are checked against two more keys that have labels but no map
        // entry, so getSortIndexWithKey returns -1 for those; any other key yields "".
        if (SORT_MAP.containsKey(sortKey)) {
            return SORT_MAP.get(sortKey);
        } else if ("NUM".equals(sortKey)) {
            return "売上点数順";
        } else if ("FAUT".equals(sortKey)) {
            return "お気に入り順";
        }
        return "";
    }

    /**
     * 検索条件画面などで使用するタイトルを取得する.
     *
     * @return タイトル
     */
    public String getCategoryDisplayTitle() {
        String title;
        // The most specific source wins: category name, then shop name, then the root shop label.
        if (category != null) {
            title = category.getDisplayName();

        } else if (shop != null) {
            title = shop.getDisplayName();

        } else {
            title = Shop.ROOT_SHOP_NAME;
        }

        return title;
    }

    /**
     * カテゴリをパンくずリストに追加する.
     *
     * @param category カテゴリ
     */
    public void addCategoryToBreadcrumbList(Category category) {
        // Duplicates are skipped by List.contains, so Category.equals decides what counts as a
        // duplicate; addCategoryAllToBreadcrumbList below does no such check.
        if (!categoryBreadcrumbList.contains(category)) {
            categoryBreadcrumbList.add(category);
        }
    }

    /**
     * カテゴリリストをパンくずリストに追加する.
     *
     * @param categoryList カテゴリリスト
     */
    public void addCategoryAllToBreadcrumbList(List<Category> categoryList) {
        categoryBreadcrumbList.addAll(categoryList);
    }

    /**
     * パンくずリストから末端のカテゴリを削除する.
     */
    public void popBackCategoryBreadcrumbList() {
        // Popping an empty list does nothing.
        int size = categoryBreadcrumbList.size();
        if (size > 0) {
            categoryBreadcrumbList.remove(size - 1);
        }
    }

    /**
     * パンくずリストのパス名を取得する.
     *
     * @return パンくずリストのパス名
     */
    public String getBreadcrumbPath() {
        String breadcrumb;
        // Example: a sale shop named "A" with breadcrumb [c1] gives "SALE A" after the first
        // prefix, "SALE A > c1" after the categories and "SALE > SALE A > c1" at the end; a normal
        // shop with no breadcrumb gives just its name.
        if (shop == null) {
            breadcrumb = ALL_TEXT;
        } else {
            String category = getCategoryBreadcrumbPath();
            breadcrumb = shop.getName();

            if (shop.isSale()) {
                breadcrumb = "SALE " + breadcrumb;
            }

            if (!category.isEmpty()) {
                breadcrumb =  breadcrumb + " > " + category;
            }

            if (shop.isSale()) {
                breadcrumb = "SALE > " + breadcrumb;
            }

        }
        return breadcrumb;
    }

    /**
     * {@link SearchCondition#SORT_MAP}を元に、指定の値（名称）に対応するキーを取得する.
     *
     * @param value ソート名値
     * @return ソートキー
     */
    public static String getSortKeyWithName(String value) {

        // Scans in insertion order and returns the first key whose label equals value; with no
        // match, including a null value, it returns null.
        for (Map.Entry<String, String> entry : SORT_MAP.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * {@link SearchCondition#SORT_MAP}を元に、指定のキーに対応するインデックスを取得する.
     *
     * @param key キー
     * @return ソートされているインデックス
     */
    public static int getSortIndexWithKey(String key) {
        // Counts entries in insertion order; absent keys, including "NUM" and "FAUT", give -1.
        int index = 0;
        for (Map.Entry<String, String> entry : SORT_MAP.entrySet()) {
            if (entry.getKey().equals(key)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * パンくずリストのカテゴリ名を表す文字列を取得する.
     *
     * @return パンくずリストのカテゴリ名を表す文字列
     */
    private String getCategoryBreadcrumbPath() {
        // Sale categories get "SALE " before their name; a null entry adds no name but keeps its
        // separator, so [c1, null, c2] gives "c1 >  > c2".
        String breadcrumb = "";

        for (int i = 0; i < categoryBreadcrumbList.size(); i++) {
            Category category = categoryBreadcrumbList.get(i);

            if (i > 0) {
                breadcrumb = breadcrumb + " > ";
            }

            if (category != null) {
                if (category.isSale()) {
                    breadcrumb = breadcrumb + "SALE " + category.getName();
                } else {
                    breadcrumb = breadcrumb + category.getName();
                }
            }
        }

        return breadcrumb;
    }

    /**
     * ファセット情報のIDを連結して取得する.
     *
     * @param facetList ファセットリスト
     * @return ファセットIDの文字列
     */
    public static String joinFacetId(List<Facet> facetList) {
        // Joins IDs with commas in list order, and an empty list gives "". Since order is kept,
        // the same facets in another order produce a different string and so count as a different
        // condition in isSameCondition.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < facetList.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(facetList.get(i).getId());
        }

        return sb.toString();
    }

    /**
     * ファセット情報の名称を連結して取得する.
     *
     * @param facetList ファセットリスト
     * @return ファセット名称の文字列
     */
    public static String joinFacetName(List<Facet> facetList) {
        // Same joining as joinFacetId but with display names, used for the text form.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < facetList.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(facetList.get(i).getName());
        }

        return sb.toString();
    }

    /**
     * 最小価格と最大価格を連結して取得する.
     *
     * @return 最小価格 〜 最大価格＋"円" の文字列
     */
    public String joinPriceMinMax() {
        // A bound of zero or less counts as open: with only a minimum the result is "<min>円〜",
        // with only a maximum "〜<max>円", and with neither "".
        String priceMinFormat = StringUtil.formatToNumberWithComma(priceMin);
        String priceMaxFormat = StringUtil.formatToNumberWithComma(priceMax);

        if (priceMin > 0 && priceMax > 0) {
            return priceMinFormat + "円" + PRICE_RANGE_MARK + priceMaxFormat + "円";

        } else if (priceMin > 0) {
            return priceMinFormat + "円" + PRICE_RANGE_MARK;

        } else if (priceMax > 0) {
            return PRICE_RANGE_MARK + priceMaxFormat + "円";
        } else {
            return "";
        }
    }

    /**
     * 最小ディスカウント率と最大ディスカウント率を連結して取得する.
     *
     * @return 最小ディスカウント率 〜 最大ディスカウント率＋"%OFF" の文字列
     */
    public String joinDiscountRateMinMax() {
        // Follows the same open-ended rules as joinPriceMinMax, with "%OFF" in place of 円 and the
        // same range mark.
        String discountRateMinFormat = StringUtil.formatToNumberWithComma(discountRateMin);
        String discountRateMaxFormat = StringUtil.formatToNumberWithComma(discountRateMax);

        if (discountRateMin > 0 && discountRateMax > 0) {
            return discountRateMinFormat + "%OFF" + PRICE_RANGE_MARK + discountRateMaxFormat + "%OFF";

        } else if (discountRateMin > 0) {
            return discountRateMinFormat + "%OFF" + PRICE_RANGE_MARK;

        } else if (discountRateMax > 0) {
            return PRICE_RANGE_MARK + discountRateMaxFormat + "%OFF";

        } else {
            return "";
        }
    }

    /**
     * 詳細な検索条件をテキスト形式で表す.
     *
     * @return 詳細な検索条件
     */
    public String extendConditionToString() {
        StringBuilder sb = new StringBuilder();
        // Writes the breadcrumb path, then one line per set filter; the sort name always ends the
        // text on its own line, even when it is "".
        sb.append(getBreadcrumbPath());

        // サイズ情報取得
        if (!getSizeFacetList().isEmpty()) {
            sb.append("\n");
            sb.append("サイズ:");
            sb.append(SearchCondition.joinFacetName(getSizeFacetList()));

        } else if (!getSizeGrFacetList().isEmpty()) {
            // Size-group facets are listed only when no individual sizes are selected, so at most
            // one size line appears.
            sb.append("\n");
            sb.append("サイズ:");
            sb.append(SearchCondition.joinFacetName(getSizeGrFacetList()));
        }

        // カラー情報取得
        if (!getColorFacetList().isEmpty()) {
            sb.append("\n");
            sb.append("カラー:");
            sb.append(SearchCondition.joinFacetName(getColorFacetList()));
        }

        // ブランド情報取得
        if (!getBrandFacetList().isEmpty()) {
            sb.append("\n");
            sb.append("ブランド:");
            sb.append(SearchCondition.joinFacetName(getBrandFacetList()));
        }

        // 金額（以上）情報取得
        if (priceMin > 0) {
            sb.append("\n");
            sb.append("価格:");
            sb.append(StringUtil.formatToNumberWithComma(priceMin));
            sb.append("円〜");
        }

        // 金額（以下）情報取得
        if (priceMax > 0) {
            // With both bounds set, the maximum is appended to the minimum's line, giving
            // "価格:<min>円〜<max>円" on one line.
            if (priceMin > 0) {
                sb.append(StringUtil.formatToNumberWithComma(priceMax));
                sb.append("円");
            } else {
                sb.append("\n");
                sb.append("価格:〜");
                sb.append(StringUtil.formatToNumberWithComma(priceMax));
                sb.append("円");
            }
        }

        // OFF率（以上）情報取得
        if (discountRateMin > 0) {
            sb.append("\n");
            sb.append("OFF率:");
            sb.append(StringUtil.formatToNumberWithComma(discountRateMin));
            sb.append("%〜");
        }

        // OFF率（以下）情報取得
        if (discountRateMax > 0) {
            // The OFF rate follows the same one-line rule as the price above.
            if (discountRateMin > 0) {
                sb.append(StringUtil.formatToNumberWithComma(discountRateMax));
                sb.append("%");
            } else {
                sb.append("\n");
                sb.append("OFF率:〜");
                sb.append(StringUtil.formatToNumberWithComma(discountRateMax));
                sb.append("%");
            }
        }

        // タグ情報取得
        if (!getTagFacetList().isEmpty()) {
            // Tag names are written with no label in front.
            sb.append("\n");
            sb.append(SearchCondition.joinFacetName(getTagFacetList()));
        }

        if (getKeyword() != null && !getKeyword().isEmpty()) {
            sb.append("\n");
            sb.append("キーワード:");
            sb.append(getKeyword());
        }

        // ソート情報
        sb.append("\n");
        sb.append(getSortName());

        return sb.toString();
    }

    /**
     * 2つの条件が完全に一致するかどうかを判定する.
     *
     * @param condition1 比較検索条件1
     * @param condition2 比較検索条件2
     * @return 一致ならTrue、不一致ならFalse
     */
    public static boolean isSameCondition(SearchCondition condition1, SearchCondition condition2) {
        // Compares the unencoded parameter strings, so page, limit, name, uuid and displayFlag are
        // ignored; both arguments must be non-null.
        String uri1 = condition1.getConditionParamString(false);
        String uri2 = condition2.getConditionParamString(false);
        return uri1.equals(uri2);
    }

    /**
     * ショップ・カテゴリ・キーワード・ソート以外の条件が設定されているかどうかを判定する.
     *
     * @return 設定なしならFalse、1件以上ならTrue
     */
    public boolean hasExtendedCondition() {
        // Works on a clone so the resets below leave this condition untouched; the clone shares
        // the facet lists but only reads them.
        SearchCondition search = this.clone();
        search.setShop(null);
        search.setCategory(null);
        search.setKeyword(null);
        search.setSortKey(DEFAULT_SORT_KEY);
        search.setLimit(1);
        search.setPage(1);

        // With shop, category and keyword cleared and limit and sort at fixed values, the
        // replacements strip those parts, and any '&' left means another filter remains. Example:
        // priceMin 3000 leaves "&pl2=3000", so the result is true; sale mode also counts because
        // "&areaid=spsale" stays.
        String uri = search.getUrl();

        uri = uri.replace("&limit=1", "");
        uri = uri.replace("&page=1", "");
        uri = uri.replace("&so=" + DEFAULT_SORT_KEY, "");

        if (uri.contains("&")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * SALEの検索条件を保有しているかどうか判定.
     *
     * @return SALEの検索条件を保持している場合はTRUE
     */
    public boolean hasSaleCondition() {
        // True only when areaId is exactly AREA_ID_SALE; the shop's own area ID is not consulted.
        if (areaId != null && AREA_ID_SALE.equals(areaId)) {
            return true;
        }
        return false;
    }

    /**
     * 色分け検索かどうか.
     *
     * @return 色分けであればTrue
     */
    public boolean isColorSeparatedSearch() {
        // The color branch is the one place that appends "&un=fku", so this is true when color
        // facets are selected.
        if (getConditionParamString(false).contains("&un=fku")) {
            return true;
        }
        return false;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    /**
     * The list getters return the live lists, so a caller adding facets changes this condition
     * directly, and any clone that shares the list as well.
     */
    public List<Facet> getSizeFacetList() {
        return sizeFacetList;
    }

    /**
     * Stores the reference as given; it must not be null because the builders call isEmpty on
     * every facet list.
     */
    public void setSizeFacetList(List<Facet> sizeFacetList) {
        this.sizeFacetList = sizeFacetList;
    }

    public List<Facet> getSizeGrFacetList() {
        return sizeGrFacetList;
    }

    public void setSizeGrFacetList(List<Facet> sizeGrFacetList) {
        this.sizeGrFacetList = sizeGrFacetList;
    }

    public List<Facet> getColorFacetList() {
        return colorFacetList;
    }

    public void setColorFacetList(List<Facet> colorFacetList) {
        this.colorFacetList = colorFacetList;
    }

    public List<Facet> getBrandFacetList() {
        return brandFacetList;
    }

    public void setBrandFacetList(List<Facet> brandFacetList) {
        this.brandFacetList = brandFacetList;
    }

    public List<Facet> getTagFacetList() {
        return tagFacetList;
    }

    public void setTagFacetList(List<Facet> tagFacetList) {
        this.tagFacetList = tagFacetList;
    }

    public int getPriceMin() {
        return priceMin;
    }

    /**
     * Zero or a negative value means no lower price bound in every builder.
     */
    public void setPriceMin(int priceMin) {
        this.priceMin = priceMin;
    }

    public int getPriceMax() {
        return priceMax;
    }

    public void setPriceMax(int priceMax) {
        this.priceMax = priceMax;
    }

    public int getDiscountRateMin() {
        return discountRateMin;
    }

    public void setDiscountRateMin(int discountRateMin) {
        this.discountRateMin = discountRateMin;
    }

    public int getDiscountRateMax() {
        return discountRateMax;
    }

    public void setDiscountRateMax(int discountRateMax) {
        this.discountRateMax = discountRateMax;
    }

    public List<Category> getCategoryBreadcrumbList() {
        return categoryBreadcrumbList;
    }

    public void setCategoryBreadcrumbList(List<Category> categoryBreadcrumbList) {
        this.categoryBreadcrumbList = categoryBreadcrumbList;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Null is allowed and is treated the same as an empty keyword.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Sent as-is in "so"; getSortName returns "" for keys it does not know.
     */
    public void setSortKey(String sort) {
        this.sortKey = sort;
    }

    public boolean isCatalogFlag() {
        return catalogFlag;
    }

    public void setCatalogFlag(boolean catalogFlag) {
        this.catalogFlag = catalogFlag;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isDisplayFlag() {
        return displayFlag;
    }

    public void setDisplayFlag(boolean displayFlag) {
        this.displayFlag = displayFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }
}

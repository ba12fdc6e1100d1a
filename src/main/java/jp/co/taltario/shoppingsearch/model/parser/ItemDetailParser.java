/*
 * Turns the item-information JSON response into entity objects for several screens: full item
 * detail, search-list rows, time-sale detail, image-only and category-only lookups, a per-color
 * SKU map for favorites, and a single SKU discount. Every public method is static and builds its
 * result fresh. Each one first checks that itemInfoXML.rcd is the text "200" and then reads from
 * itemInfoXML.item. A JSONException from a missing or mistyped required key is printed and turns
 * the whole result into null, or 0 for the discount lookup. The favorites parse joins SKU rows
 * with color facets and variation patterns, and sorts each color's SKUs using pattern-combination
 * strings built by the private recursive helper.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.ColorSizeComparator;
import jp.co.taltario.shoppingsearch.model.entity.ColorFacet;
import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.entity.Facet;
import jp.co.taltario.shoppingsearch.model.entity.ItemDetail;
import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;
import jp.co.taltario.shoppingsearch.model.entity.SizeFacet;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleImageInfo;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItemDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品詳細情報のAPIレスポンスをパースし<code>ItemDetail</code>に保存するユーティリティクラス。
 */
public class ItemDetailParser {

    /**
     * 商品詳細情報用のパーサ。商品詳細画面で使用する商品情報を返す。
     *
     * @param json JSON形式のレスポンス
     * @return {@code ItemDetail}
     */
    public static ItemDetail parseForItemDetail(final String json) {
        // The result object is created before parsing and only returned if the whole try block
        // finishes. Optional fields that are skipped are never set, so they keep whatever default
        // ItemDetail gives them.
        ItemDetail itemDetail = new ItemDetail();

        Map<String, ColorFacet> colorFacetMap = new LinkedHashMap<>();

        try {
            // Malformed JSON text makes this constructor throw JSONException, which the catch at
            // the end turns into a null return.
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            // The code is compared as a string, so any value other than "200" returns null before
            // any item field is read. A missing rcd or itemInfoXML key throws and also ends in
            // null.
            if (!"200".equals(itemInfo.getString("rcd"))) {
                // 存在しないか取得できなかった場合は何もしない
                return null;
            }

            JSONObject itemObject = itemInfo.getJSONObject("item");

            // 商品コード
            itemDetail.setItemCode(itemObject.getString("itCd"));

            // 商品名
            itemDetail.setItemName(itemObject.getString("itNm"));

            // カテゴリID
            itemDetail.setCategoryId(itemObject.getString("cId"));

            // カテゴリ名
            itemDetail.setCategoryName(itemObject.getString("cNm"));

            // 親カテゴリID
            itemDetail.setParentCategoryId(itemObject.getString("pcId"));

            // 親カテゴリ名
            itemDetail.setParentCategoryName(itemObject.getString("pcNm"));

            // 表示タグのマップと、"SH"で始まる最初のタグをショップIDとして取り出す
            JSONArray dispTagArray = itemObject.getJSONArray("dispTagList");
            // The map is keyed by tag id, so if an id repeats, the name from the later entry wins.
            // The shop ID is chosen during the same pass.
            HashMap<String, String> dispTagMap = new HashMap<>();
            for (int i = 0; i < dispTagArray.length(); i++) {
                JSONObject dispTagObj = dispTagArray.getJSONObject(i);
                String itempageDispTag = dispTagObj.getJSONObject("dispTag").getString("id");
                dispTagMap.put(itempageDispTag, dispTagObj.getJSONObject("dispTag").getString("nm"));
                if (itempageDispTag.startsWith("SH")) {
                    // Because the shop ID is set only while it is still null or empty, the first
                    // tag starting with "SH" wins. For tags "CT01", "SH12", "SH34" in that order,
                    // the shop ID becomes "SH12". With no such tag, the shop ID is never set.
                    if (itemDetail.getShopId() == null || itemDetail.getShopId().equals("")) {
                        itemDetail.setShopId(itempageDispTag);
                    }
                }
            }
            itemDetail.setDispTagMap(dispTagMap);

            // 販売方法区分
            String itemType = itemObject.getString("saMeDiv");
            itemDetail.setSaMeDiv(itemType);

            // メイン画像
            JSONArray mainImageArray = itemObject.getJSONArray("mainImgList");
            ItemImageInfo mainImageInfo;
            // Only the first element of mainImgList is used. An empty list leaves the main image
            // unset instead of failing.
            if (mainImageArray.length() > 0) {
                JSONObject mainImgInfo = mainImageArray.getJSONObject(0).getJSONObject("imgInfo");
                mainImageInfo = new ItemImageInfo();
                mainImageInfo.setAllImagePathWithLarge(mainImgInfo.getString("path"));
                mainImageInfo.setId(mainImgInfo.getString("id"));
                // isNull is true both for an absent key and for an explicit JSON null, so dcoNm
                // and comment are optional. path and id are read with getString and are required,
                // so a missing one aborts the parse.
                if (!mainImgInfo.isNull("dcoNm")) {
                    mainImageInfo.setDcoNm(mainImgInfo.getString("dcoNm"));
                }
                if (!mainImgInfo.isNull("comment")) {
                    mainImageInfo.setComment(mainImgInfo.getString("comment"));
                }
                itemDetail.setMainImageInfo(mainImageInfo);
            }

            // サブ画像
            JSONArray subImageArray = itemObject.getJSONArray("subImgList");
            // Sub images keep the response order. An empty subImgList gives an empty list rather
            // than null.
            ArrayList<ItemImageInfo> subImageInfoList = new ArrayList<>();
            for (int i = 0; i < subImageArray.length(); i++) {
                JSONObject subImgInfo = subImageArray.getJSONObject(i).getJSONObject("imgInfo");
                ItemImageInfo subImageInfo = new ItemImageInfo();
                subImageInfo.setAllImagePathWithLarge(subImgInfo.getString("path"));
                subImageInfo.setId(subImgInfo.getString("id"));
                if (!subImgInfo.isNull("dcoNm")) {
                    subImageInfo.setDcoNm(subImgInfo.getString("dcoNm"));
                }
                if (!subImgInfo.isNull("comment")) {
                    subImageInfo.setComment(subImgInfo.getString("comment"));
                }
                subImageInfoList.add(subImageInfo);
            }
            itemDetail.setImageList(subImageInfoList);

            // 色画像とカラーバリエーションも同時に処理
            JSONArray colorImageArray = itemObject.getJSONArray("coImgList");
            ArrayList<ItemImageInfo> colorImageInfoList = new ArrayList<>();
            List<Facet> colorFacetList = new ArrayList<>();
            // One pass fills two parallel lists, so index i of the color image list and index i of
            // the color facet list describe the same coImgList entry.
            for (int i = 0; i < colorImageArray.length(); i++) {
                JSONObject colorImgInfo = colorImageArray.getJSONObject(i).getJSONObject("imgInfo");
                ItemImageInfo colorImageInfo = new ItemImageInfo();
                colorImageInfo.setAllImagePathWithLarge(colorImgInfo.getString("path"));
                colorImageInfo.setId(colorImgInfo.getString("id"));
                if (!colorImgInfo.isNull("dcoNm")) {
                    colorImageInfo.setDcoNm(colorImgInfo.getString("dcoNm"));
                }
                if (!colorImgInfo.isNull("comment")) {
                    colorImageInfo.setComment(colorImgInfo.getString("comment"));
                }
                colorImageInfoList.add(colorImageInfo);

                ColorFacet colorFacet = new ColorFacet();
                colorFacet.setId(colorImgInfo.getString("id"));
                // Unlike the image above, the facet reads dcoNm with getString and no isNull
                // guard. A coImgList entry without dcoNm therefore throws, and the whole method
                // returns null.
                colorFacet.setName(colorImgInfo.getString("dcoNm"));
                colorFacet.setPath(colorImgInfo.getString("path"));
                colorFacetList.add(colorFacet);
            }
            itemDetail.setColorImageList(colorImageInfoList);
            itemDetail.setColorFacetList(colorFacetList);

            // サイズバリエーション
            JSONArray sizeFacetArray = itemObject.getJSONArray("sList");
            ArrayList<Facet> sizeFacetList = new ArrayList<>();
            // Size facets keep the order of sList. Each sInfo must carry both id and nm.
            for (int i = 0; i < sizeFacetArray.length(); i++) {
                JSONObject sizeFacet = sizeFacetArray.getJSONObject(i).getJSONObject("sInfo");
                SizeFacet facet = new SizeFacet();
                facet.setId(sizeFacet.getString("id"));
                facet.setName(sizeFacet.getString("nm"));
                sizeFacetList.add(facet);
            }
            itemDetail.setSizeFacetList(sizeFacetList);

            // サイズテーブル
            JSONObject msTableObject = itemObject.getJSONObject("msTable");
            // 補注
            String remark = msTableObject.getString("remark");
            // Android's org.json getString turns a JSON null into the text "null", which is why
            // that literal is filtered out here. In that case the remark is simply never set.
            if (remark != null && !"null".equals(remark)) {
                itemDetail.setSizeRemark(remark);
            }

            // サイズテーブルの各行のリスト (lineNoをキーに管理する)
            JSONArray infoListArray = msTableObject.getJSONArray("msInfoList");
            // This holds the lineNo of the row with the most entries. Its keys later become the
            // column titles for the whole table.
            String longSizeTableLineNo = null;
            // A TreeMap with String keys orders rows by lineNo text, not by response order. The
            // ordering is lexicographic, so "10" sorts before "2". A repeated lineNo replaces the
            // earlier row.
            Map<String, Map<String, String>> sizeTableAllMap = new TreeMap<>();
            for (int i = 0; i < infoListArray.length(); i++) {
                // サイズテーブルの各行の要素
                JSONArray msListArray = infoListArray.getJSONObject(i).getJSONArray("msList");
                // ０要素の行があればそれ以降の行は処理しない
                if (msListArray.length() == 0) {
                    // The first row with an empty msList ends the loop. Later rows are dropped
                    // even if they have data.
                    break;
                }
                Map<String, String> sizeTableMap = new LinkedHashMap<>();
                // "SIZE" is put first, so every row map begins with the row name, followed by
                // label→dtl pairs in response order. A repeated label overwrites its value but
                // keeps its first position, as LinkedHashMap does.
                sizeTableMap.put("SIZE", infoListArray.getJSONObject(i).getString("nm"));
                // それぞれのサイズの要素
                for (int j = 0; j < msListArray.length(); j++) {
                    sizeTableMap.put(msListArray.getJSONObject(j).getString("label"), msListArray
                            .getJSONObject(j).getString("dtl"));
                }
                String lineNo = infoListArray.getJSONObject(i).getString("lineNo");

                sizeTableAllMap.put(lineNo, sizeTableMap);
                // The first row is taken as longest, and later rows replace it only when strictly
                // larger. For example, rows "1" with 4 entries, "2" with 6 and "3" with 6 give
                // "2", because a tie keeps the earlier row.
                if (longSizeTableLineNo == null) {
                    longSizeTableLineNo = lineNo;
                } else {
                    // ２番目以降はすべての行を最も長い行と比較し要素数が最大のものを保持
                    if (sizeTableAllMap.containsKey(longSizeTableLineNo)
                            && sizeTableMap.size() > sizeTableAllMap.get(longSizeTableLineNo).size()) {
                        longSizeTableLineNo = lineNo;
                    }
                }
            }

            // サイズテーブルリスト
            List<Map<String, String>> tableList = new ArrayList<>();
            // Rows are copied in TreeMap key order, i.e. sorted by lineNo text.
            for (Map<String, String> mapData : sizeTableAllMap.values()) {
                tableList.add(mapData);
            }
            itemDetail.setSizeTableList(tableList);

            // サイズテーブルタイトルリスト
            List<String> titleList = new ArrayList<>();
            // Titles are read only when at least one row exists, since longSizeTableLineNo is
            // still null otherwise. They are the keys of the longest row, so the list starts with
            // "SIZE" and then that row's labels, e.g. ["SIZE", "着丈", "身幅"].
            if (sizeTableAllMap.size() > 0) {
                for (String mapKey : sizeTableAllMap.get(longSizeTableLineNo).keySet()) {
                    titleList.add(mapKey);
                }
            }
            itemDetail.setSizeTableTitleList(titleList);

            // 価格・割引率
            itemDetail.setSellingPriceLow(itemObject.getInt("spwl"));
            // All eight price and discount keys are required. getInt throws JSONException when a
            // key is missing or not a number, which discards the whole detail.
            itemDetail.setSellingPriceHigh(itemObject.getInt("spwh"));
            itemDetail.setSellingPriceLowIncludingTax(itemObject.getInt("spl"));
            itemDetail.setSellingPriceHighIncludingTax(itemObject.getInt("sph"));
            itemDetail.setRulePriceLow(itemObject.getInt("rpwl"));
            itemDetail.setRulePriceHigh(itemObject.getInt("rpwh"));
            itemDetail.setDiscountRateLow(itemObject.getInt("dcl"));
            itemDetail.setDiscountRateHigh(itemObject.getInt("dch"));

            // ポイントの最大値・最小値
            itemDetail.setPointHigh(itemObject.getInt("pth"));
            itemDetail.setPointLow(itemObject.getInt("ptl"));

            // 販売区分
            String salesDiv = itemObject.getString("saDiv");
            List<String> salesDivList = new ArrayList<>();

            // The comma-separated text becomes a list. "A,B" gives ["A", "B"], and an empty value
            // gives an empty list. String.split drops trailing empty pieces, so "A,B," also gives
            // two entries.
            if (salesDiv != null && !salesDiv.isEmpty()) {
                String[] salesDivArray = salesDiv.split(",");

                for (int num = 0; num < salesDivArray.length; num++) {
                    salesDivList.add(salesDivArray[num]);
                }
            }
            itemDetail.setSalesDivList(salesDivList);

            // 販売開始日
            itemDetail.setSalesStartDate(itemObject.getString("saStDt"));

            // 割引の参照日（一部の商品だけ返ってくる）
            if (itemObject.has("rmk1")) {
                // has() guards this optional key, so items without rmk1 leave the discount source
                // date unset.
                itemDetail.setDiscountSourceDate(itemObject.getString("rmk1"));
            }

            // 販売元ロゴパス
            String brandLogoPath = itemObject.getString("dBrLg");
            // 除外ブランドチェック
            String[] exclusionBrandList = ShoppingSearchApplication.getContext().getResources().getStringArray(
                    R.array.exclusion_brand_list);
            // A brand is excluded when any entry of the resource array occurs anywhere inside the
            // logo path. The first match stops the loop, and the logo path is then never set.
            boolean isShownBrand = true;
            for (String brand : exclusionBrandList) {
                if (brandLogoPath.contains(brand)) {
                    isShownBrand = false;
                    break;
                }
            }
            if (isShownBrand) {
                itemDetail.setBrandLogoPath(brandLogoPath);
            }

            // 商品詳細
            itemDetail.setDescription(itemObject.getString("desc"));
            // The description, country, material and washing texts are all required keys.
            itemDetail.setProductionCountry(itemObject.getString("cty"));
            itemDetail.setMaterial(itemObject.getString("mtr"));
            itemDetail.setWashingComment(itemObject.getString("wic"));

            // 特記事項
            // 返品不可
            itemDetail.setReturnFlag(itemObject.getBoolean("rpf"));
            // 予約
            itemDetail.setReservationFlag(itemObject.getBoolean("reFlg"));
            // 再入荷
            itemDetail.setRestockFlag(itemObject.getBoolean("raFlg"));
            // 直送
            itemDetail.setDirectFlag(itemObject.getBoolean("dFlg"));
            // ニュー
            itemDetail.setNewFlag(itemObject.getBoolean("nFlg"));
            // コンビニ受け取り
            itemDetail.setConvenienceStorePickUpFlag(itemObject.getBoolean("crfs"));

        } catch (JSONException e) {
            // Any JSONException in the steps above discards the partly filled object, so callers
            // get either a complete detail or null.
            e.printStackTrace();
            return null;
        }
        return itemDetail;
    }

    // 商品画像の情報のみを抽出する
    public static ItemDetail parseImageList(final String json) {
        // Fills only the item code, the name and the first main image path. This is lighter than
        // the full detail parse.
        ItemDetail itemDetail = new ItemDetail();
        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            if (!"200".equals(itemInfo.getString("rcd"))) {
                // 存在しないか取得できなかった場合は何もしない
                return null;
            }

            JSONObject itemObject = itemInfo.getJSONObject("item");

            // 商品コード
            itemDetail.setItemCode(itemObject.getString("itCd"));

            // 商品名
            itemDetail.setItemName(itemObject.getString("itNm"));

            // メイン画像
            JSONArray mainImageArray = itemObject.getJSONArray("mainImgList");
            if (mainImageArray.length() > 0) {
                JSONObject mainImgInfo = mainImageArray.getJSONObject(0).getJSONObject("imgInfo");
                // Only the path of mainImgList[0] is kept. An empty list leaves the image path
                // unset while the item is still returned.
                itemDetail.setItemImagePath(mainImgInfo.getString("path"));
            }

            // The return sits inside the try, so success returns here and any JSONException
            // returns null from the catch.
            return itemDetail;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 検索結果一覧画面用のパーサ。一定量の情報のみparseして返す。
     *
     * @param json JSON形式のレスポンス
     * @return {@code ItemDetail}
     */
    public static ItemDetail parseForItemList(final String json) {
        // Fills only what a search-result row needs: code, name, discount range, sales divisions,
        // sizes, colors, first image path and pre-tax price range.
        ItemDetail itemDetail = new ItemDetail();
        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            if (!"200".equals(itemInfo.getString("rcd"))) {
                // 存在しないか取得できなかった場合は何もしない
                return null;
            }

            JSONObject itemObject = itemInfo.getJSONObject("item");

            // 商品コード
            itemDetail.setItemCode(itemObject.getString("itCd"));

            // 商品名
            itemDetail.setItemName(itemObject.getString("itNm"));

            // 割引率
            itemDetail.setDiscountRateLow(itemObject.getInt("dcl"));
            // The low and high discount rates are both required integers.
            itemDetail.setDiscountRateHigh(itemObject.getInt("dch"));

            // 販売区分
            String salesDiv = itemObject.getString("saDiv");
            List<String> salesDivList = new ArrayList<>();

            // This uses the same comma split as the full detail parse, with the same handling of
            // empty and trailing pieces.
            if (salesDiv != null && !salesDiv.isEmpty()) {
                String[] salesDivArray = salesDiv.split(",");

                for (int num = 0; num < salesDivArray.length; num++) {
                    salesDivList.add(salesDivArray[num]);
                }
            }
            itemDetail.setSalesDivList(salesDivList);

            // サイズ
            JSONArray sizeFacetArray = itemObject.getJSONArray("sList");
            // Each sInfo must have id and nm, or the whole row parse returns null.
            ArrayList<Facet> sizeFacetList = new ArrayList<>();
            for (int i = 0; i < sizeFacetArray.length(); i++) {
                JSONObject sizeFacetInfo = sizeFacetArray.getJSONObject(i).getJSONObject("sInfo");
                SizeFacet facet = new SizeFacet();
                facet.setId(sizeFacetInfo.getString("id"));
                facet.setName(sizeFacetInfo.getString("nm"));
                sizeFacetList.add(facet);
            }
            itemDetail.setSizeFacetList(sizeFacetList);

            // カラー
            JSONArray colorImageArray = itemObject.getJSONArray("coImgList");
            // Only color facets are built here, with no color image list. As in the full parse,
            // each coImgList entry needs id, dcoNm and path.
            ArrayList<Facet> colorFacetList = new ArrayList<>();
            for (int i = 0; i < colorImageArray.length(); i++) {
                JSONObject colorImgInfo = colorImageArray.getJSONObject(i).getJSONObject("imgInfo");
                ColorFacet colorFacet = new ColorFacet();
                colorFacet.setId(colorImgInfo.getString("id"));
                colorFacet.setName(colorImgInfo.getString("dcoNm"));
                colorFacet.setPath(colorImgInfo.getString("path"));
                colorFacetList.add(colorFacet);
            }
            itemDetail.setColorFacetList(colorFacetList);

            // 画像パス
            JSONArray mainImageArray = itemObject.getJSONArray("mainImgList");
            // The row image is the first main image path. It is left unset when mainImgList is
            // empty.
            if (mainImageArray.length() > 0) {
                JSONObject mainImgInfo = mainImageArray.getJSONObject(0).getJSONObject("imgInfo");
                itemDetail.setItemImagePath(mainImgInfo.getString("path"));
            }
            // 価格
            itemDetail.setSellingPriceLow(itemObject.getInt("spwl"));
            // The pre-tax low and high selling prices are required.
            itemDetail.setSellingPriceHigh(itemObject.getInt("spwh"));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return itemDetail;
    }

    /**
     * タイムセール用のパーサ。一定量の情報のみparseして返す。
     *
     * @param json JSON形式のレスポンス
     * @return {@code TimeSaleItemDetail}
     */
    public static TimeSaleItemDetail parseForTimeSale(final String json) {
        // The time-sale result uses TimeSaleImageInfo, where dcoNm goes into the name and no
        // comment is read. It has no color facets, size table, flags or point values.
        TimeSaleItemDetail itemDetail = new TimeSaleItemDetail();
        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            if (!"200".equals(itemInfo.getString("rcd"))) {
                // 存在しないか取得できなかった場合は何もしない
                return null;
            }

            JSONObject itemObject = itemInfo.getJSONObject("item");

            // 商品コード
            itemDetail.setItemCode(itemObject.getString("itCd"));

            // 商品名
            itemDetail.setItemName(itemObject.getString("itNm"));

            // メイン画像
            JSONArray mainImageArray = itemObject.getJSONArray("mainImgList");
            TimeSaleImageInfo mainImageInfo;
            // Only the first main image is used, and dcoNm is optional here because of the isNull
            // check.
            if (mainImageArray.length() > 0) {
                JSONObject mainImgInfo = mainImageArray.getJSONObject(0).getJSONObject("imgInfo");
                mainImageInfo = new TimeSaleImageInfo();
                mainImageInfo.setAllImagePathWithLarge(mainImgInfo.getString("path"));
                mainImageInfo.setId(mainImgInfo.getString("id"));
                if (!mainImgInfo.isNull("dcoNm")) {
                    mainImageInfo.setName(mainImgInfo.getString("dcoNm"));
                }
                itemDetail.setMainImageInfo(mainImageInfo);
            }

            // サブ画像
            JSONArray subImageArray = itemObject.getJSONArray("subImgList");
            // Sub images keep the response order. An empty array gives an empty list.
            ArrayList<TimeSaleImageInfo> subImageInfoList = new ArrayList<>();
            for (int i = 0; i < subImageArray.length(); i++) {
                JSONObject subImgInfo = subImageArray.getJSONObject(i).getJSONObject("imgInfo");
                TimeSaleImageInfo subImageInfo = new TimeSaleImageInfo();
                subImageInfo.setAllImagePathWithLarge(subImgInfo.getString("path"));
                subImageInfo.setId(subImgInfo.getString("id"));
                if (!subImgInfo.isNull("dcoNm")) {
                    subImageInfo.setName(subImgInfo.getString("dcoNm"));
                }
                subImageInfoList.add(subImageInfo);
            }
            itemDetail.setImageList(subImageInfoList);

            // Color entries become image objects only, not facets. dcoNm is optional here, unlike
            // in the facet-building parsers.
            JSONArray colorImageArray = itemObject.getJSONArray("coImgList");
            ArrayList<TimeSaleImageInfo> colorImageInfoList = new ArrayList<>();
            for (int i = 0; i < colorImageArray.length(); i++) {
                JSONObject colorImgInfo = colorImageArray.getJSONObject(i).getJSONObject("imgInfo");
                TimeSaleImageInfo timeSaleImageInfo = new TimeSaleImageInfo();
                timeSaleImageInfo.setAllImagePathWithLarge(colorImgInfo.getString("path"));
                timeSaleImageInfo.setId(colorImgInfo.getString("id"));
                if (!colorImgInfo.isNull("dcoNm")) {
                    timeSaleImageInfo.setName(colorImgInfo.getString("dcoNm"));
                }
                colorImageInfoList.add(timeSaleImageInfo);
            }
            itemDetail.setColorImageList(colorImageInfoList);

            JSONArray sizeFacetArray = itemObject.getJSONArray("sList");
            // Size facets are built the same way as in the other parsers, in sList order.
            ArrayList<Facet> sizeFacetList = new ArrayList<>();
            for (int i = 0; i < sizeFacetArray.length(); i++) {
                JSONObject sizeFacet = sizeFacetArray.getJSONObject(i).getJSONObject("sInfo");
                SizeFacet facet = new SizeFacet();
                facet.setId(sizeFacet.getString("id"));
                facet.setName(sizeFacet.getString("nm"));
                sizeFacetList.add(facet);
            }
            itemDetail.setSizeFacetList(sizeFacetList);

            // 価格・割引率
            itemDetail.setSellingPriceLow(itemObject.getInt("spwl"));
            itemDetail.setSellingPriceHigh(itemObject.getInt("spwh"));
            // Tax-included prices are required here, just as in the full detail parse.
            itemDetail.setSellingPriceLowIncludingTax(itemObject.getInt("spl"));
            itemDetail.setSellingPriceHighIncludingTax(itemObject.getInt("sph"));
            itemDetail.setDiscountRateLow(itemObject.getInt("dcl"));
            itemDetail.setDiscountRateHigh(itemObject.getInt("dch"));

            // 販売開始日
            itemDetail.setSalesStartDate(itemObject.getString("saStDt"));

            // 商品詳細
            itemDetail.setDescription(itemObject.getString("desc"));
            // The description, country and material are required. The washing comment is not read
            // for time sales.
            itemDetail.setProductionCountry(itemObject.getString("cty"));
            itemDetail.setMaterial(itemObject.getString("mtr"));

        } catch (JSONException e) {
            // Any JSONException discards the partial time-sale object and returns null.
            e.printStackTrace();
            return null;
        }
        return itemDetail;
    }

    /**
     * カテゴリIDのみを取得するparser
     *
     * @param json JSON形式のレスポンス
     * @return {@code ItemDetail}
     */
    public static ItemDetail parseCategoryId(final String json) {
        // Returns only the code, the name and the category ID, for callers that need just the
        // category.
        ItemDetail itemDetail = new ItemDetail();
        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            // 取得できなかった場合は何もしない
            if (!"200".equals(itemInfo.getString("rcd"))) {
                // A non-"200" code returns null here, before item is read.
                return null;
            }

            JSONObject itemObject = itemInfo.getJSONObject("item");

            // 商品コード
            itemDetail.setItemCode(itemObject.getString("itCd"));
            // 商品名
            itemDetail.setItemName(itemObject.getString("itNm"));
            // カテゴリID
            itemDetail.setCategoryId(itemObject.getString("cId"));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return itemDetail;
    }

    /**
     * カラーごとのサイズ/バリエーションのマッピングを生成して返す
     *
     * @param json JSON形式のレスポンス
     * @return colorIdをキーにもつ{@code ColorSize}のリストのマップ
     */
    public static Map<String, List<ColorSize>> parseForFavoriteSelection(final String json) {
        // Colors are keyed by the SKU's dCoId in the order each color first appears in skuList,
        // which the LinkedHashMap keeps.
        Map<String, List<ColorSize>> colorSizeMap = new LinkedHashMap<>();

        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            if (!"200".equals(itemInfo.getString("rcd"))) {
                // A non-"200" code returns null rather than an empty map.
                return null;
            }

            JSONObject itemObject = itemInfo.getJSONObject("item");
            String itemCode = itemObject.getString("itCd");

            // 色情報は商品単位のリストなので、先に色IDをキーとしたマップにしておく
            JSONArray colorImageArray = itemObject.getJSONArray("coImgList");
            // Facets are indexed by color id so each SKU can find its color. A repeated id keeps
            // the later entry.
            Map<String, ColorFacet> colorFacetMap = new HashMap<>();
            for (int i = 0; i < colorImageArray.length(); i++) {
                JSONObject colorImgInfo = colorImageArray.getJSONObject(i).getJSONObject("imgInfo");
                ColorFacet colorFacet = new ColorFacet();
                colorFacet.setId(colorImgInfo.getString("id"));
                colorFacet.setName(colorImgInfo.getString("dcoNm"));
                colorFacet.setPath(colorImgInfo.getString("path"));
                colorFacetMap.put(colorFacet.getId(), colorFacet);
            }

            // 商品単位のフラグも取得
            boolean dFlg = itemObject.getBoolean("dFlg");
            // These two flags are item-level values copied onto every SKU below.
            boolean bFlg = itemObject.getBoolean("bFlg");

            // Maps a SKU code to its pattern name. A repeated saSkuCd keeps the later pattern.
            Map<String, String> skuCdPatternMap = new HashMap<>();
            JSONArray vPtList = itemObject.getJSONArray("vPtList");
            for (int i = 0; i < vPtList.length(); i++) {
                JSONObject vPt = vPtList.getJSONObject(i);
                skuCdPatternMap.put(vPt.getString("saSkuCd"), vPt.getString("pattern"));
            }

            // Maps a variation type label to its value labels in vTypeList order. That order
            // decides how combination strings are built and ordered, and a repeated type label
            // replaces its earlier list.
            Map<String, List<String>> skuComponentPatternMap = new LinkedHashMap<>();
            JSONArray vTypeList = itemObject.getJSONArray("vTypeList");
            for (int i = 0; i < vTypeList.length(); i++) {
                JSONObject vType = vTypeList.getJSONObject(i);
                JSONArray variList = vType.getJSONArray("variList");
                List<String> patterList = new ArrayList<>();
                for (int j = 0; j < variList.length(); j++) {
                    JSONObject vari = variList.getJSONObject(j);
                    patterList.add(vari.getString("variLabel"));
                }
                skuComponentPatternMap.put(vType.getString("vTypeLabel"), patterList);
            }

            JSONArray skuArray = itemObject.getJSONArray("skuList");
            for (int i = 0; i < skuArray.length(); i++) {
                // Each SKU becomes one ColorSize carrying the item code, category, size, pattern,
                // prices, stock and shipping fields.
                JSONObject skuInfo = skuArray.getJSONObject(i).getJSONObject("skuInfo");
                ColorSize colorSize = new ColorSize();
                colorSize.setStoreItemCode(skuInfo.getString("saSkuCd"));
                colorSize.setItemCode(itemCode);
                colorSize.setItemCategoryId(itemObject.getString("cId"));
                String dCoId = skuInfo.getString("dCoId");
                // An unknown dCoId leaves the facet null, but the SKU is still grouped under that
                // dCoId below.
                if (colorFacetMap.containsKey(dCoId)) {
                    // ColorFacetがない場合はnullのままにする
                    colorSize.setColorFacet(colorFacetMap.get(dCoId));
                }
                colorSize.setSizeId(skuInfo.getString("sId"));
                colorSize.setSizeName(skuInfo.getString("sNm"));

                // The pattern is looked up by the SKU code just set, so it must match a saSkuCd
                // from vPtList.
                String patternName = skuCdPatternMap.get(colorSize.getStoreItemCode());
                if (patternName != null) {
                    colorSize.setPatternName(patternName);
                } else {
                    // パターン名がAPIから返ってこない場合、サイズ名をパターン名として利用する
                    colorSize.setPatternName(colorSize.getSizeName());
                    // This warning logs the SKU code whenever the size name had to be used as the
                    // pattern name.
                    Log.w("NSSApp", "ItemDetailParser - parseForFavoriteSelection: パターン名がありません:"
                            + colorSize.getStoreItemCode());
                }

                colorSize.setSellingPriceIncludingTax(skuInfo.getInt("sp"));
                colorSize.setSellingPrice(skuInfo.getInt("spwt"));
                colorSize.setBasePrice(skuInfo.getInt("bpwt"));
                colorSize.setDiscountRate(skuInfo.getInt("dc"));
                colorSize.setSoldOut(skuInfo.getBoolean("sFlg"));
                colorSize.setDFlg(dFlg);
                colorSize.setBFlg(bFlg);
                colorSize.setReFlg(skuInfo.getBoolean("reFlg"));
                colorSize.setShDtBme(skuInfo.getString("shDtBme"));
                colorSize.setShDtMin(skuInfo.getInt("shDtMin"));
                colorSize.setShDtMax(skuInfo.getInt("shDtMax"));
                colorSize.setShippingDtReqFlg(skuInfo.getBoolean("shippingDtReqFlg"));
                colorSize.setLimitedStockFlg(skuInfo.getBoolean("limitedStockFlg"));
                colorSize.setSaEdDt(skuInfo.getString("saEdDt"));
                colorSize.setSaDiv(skuInfo.getString("saDiv"));

                // colorSizeMapへの追加
                if (colorSizeMap.containsKey(dCoId)) {
                    colorSizeMap.get(dCoId).add(colorSize);
                } else {
                    List<ColorSize> list = new ArrayList<>();
                    list.add(colorSize);
                    colorSizeMap.put(dCoId, list);
                }
            }

            // The combination list is built once and passed to a new comparator for each color's
            // list, so every color is sorted against the same list.
            List<String> allPatterns = createAllPatternList(skuComponentPatternMap);
            for (Map.Entry<String, List<ColorSize>> entry : colorSizeMap.entrySet()) {
                Collections.sort(entry.getValue(), new ColorSizeComparator(allPatterns));
            }
        } catch (JSONException e) {
            // Any JSONException, including a missing key on a single SKU, discards the whole map
            // and returns null.
            e.printStackTrace();
            return null;
        }
        return colorSizeMap;
    }

    // SKU情報から割引率のみを抜き出す(SKUコード指定)
    public static int parseSkuDiscount(final String json, String skuCode) {
        // A null code, or one shorter than 19 characters, is rejected before parsing. It is
        // logged, and 0 is returned.
        if (skuCode == null || skuCode.length() < 19) {
            Log.e("NSSApp", "ItemDetailParser - parseSku: skuCode is invalid. skuCode=" + skuCode);
            return 0;
        }

        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject itemInfo = rootObject.getJSONObject("itemInfoXML");

            // A non-"200" code returns 0, the same value as a zero discount.
            if (!"200".equals(itemInfo.getString("rcd"))) {
                // 存在しないか取得できなかった場合は何もしない
                return 0;
            }
            JSONObject itemObject = itemInfo.getJSONObject("item");
            JSONArray skuArray = itemObject.getJSONArray("skuList");
            // The first SKU whose saSkuCd equals skuCode decides the result. If none matches, the
            // loop ends and 0 is returned below.
            for (int i = 0; i < skuArray.length(); i++) {
                JSONObject skuInfo = skuArray.getJSONObject(i).getJSONObject("skuInfo");
                if (skuInfo.getString("saSkuCd").equals(skuCode)) {
                    return skuInfo.getInt("dc");
                }
            }
        } catch (JSONException e) {
            // A parse failure also yields 0, so callers see the same value for errors and for a
            // missing SKU.
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    // パターン名(「ブラック」「L」など)のリストから、すべてのパターン組み合わせ(「ブラック%%%L」)のリストを返す
    private static List<String> createAllPatternList(Map<String, List<String>> skuComponentPatternMap) {
        // Collects the value lists in map order and passes them to the recursive helper, returning
        // every combination joined with "%%%".
        ArrayList<String> allPatternList = new ArrayList<>();
        // パターン名リストのリストを作成
        List<List<String>> patternListOfList = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : skuComponentPatternMap.entrySet()) {
            patternListOfList.add(entry.getValue());
        }
        //再帰的にすべてのパターン組み合わせのリストを作成
        if (!patternListOfList.isEmpty()) {
            // The helper is called only for a non-empty list, because it reads index 0 straight
            // away. An empty map therefore yields an empty list.
            addAllPatternToListRecursive("", 0, patternListOfList, allPatternList);
        }
        return allPatternList;
    }

    /**
     * Builds combinations depth-first. nowPatternString holds the prefix chosen from lists 0 to
     * nowIndex-1, and each full combination is appended to allPatternList.
     */
    private static void addAllPatternToListRecursive(String nowPatternString, int nowIndex,
                                                     List<List<String>> patternListOfList, List<String> allPatternList) {
        // For lists ["ブラック", "ホワイト"] and ["S", "L"], the output order is "ブラック%%%S", "ブラック%%%L",
        // "ホワイト%%%S", "ホワイト%%%L". An empty inner list ends its branch, so no combinations are
        // produced through it.
        for (String pattern : patternListOfList.get(nowIndex)) {
            String nextPatternString = pattern;
            // The first level has an empty prefix, so no leading separator is added. Deeper levels
            // join with "%%%".
            if (!nowPatternString.isEmpty()) {
                nextPatternString = nowPatternString + "%%%" + nextPatternString;
            }

            // At the last list the finished string is recorded. Otherwise the recursion moves to
            // the next list with the extended prefix.
            if (nowIndex >= patternListOfList.size() - 1) {
                allPatternList.add(nextPatternString);
            } else {
                addAllPatternToListRecursive(nextPatternString, nowIndex + 1, patternListOfList, allPatternList);
            }
        }
    }
}

/*
 * One product image as read from the API: an ID, a colour name, a comment and two paths. Both
 * paths come from the API's large path, with the small one derived by swapping the size marker in
 * the file name. The extra-large path is derived on demand rather than stored.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * 商品画像情報Entity
 */
public class ItemImageInfo {

    /** 画像ID(カラー画像の場合はカラーID) */
    private String id;
    /** カラー名 */
    private String dcoNm;
    /** 画像コメント */
    private String comment = "";
    /** 小サイズ画像のパス */
    private String smallImagePath;
    /** 大サイズ画像のパス */
    private String largeImagePath;

    /**
     * APIの画像パス(大サイズ)から各サイズの画像パスを設定します。
     * The size is the "_l_" part of the file name, as in the "_l_" to "_m_" swaps of the list
     * screens: "_s_" is small, "_l_" large and "_ll_" extra large.
     * @param path 大サイズ画像のパス
     */
    public void setAllImagePathWithLarge(String path) {
        this.largeImagePath = path;
        // Every "_l_" is swapped; for example, "item_l_01.jpg" gives "item_s_01.jpg". A path
        // without the marker leaves both paths equal.
        this.smallImagePath = path.replace("_l_", "_s_");
    }

    /**
     * 大サイズ画像のパスを特大サイズ画像のパスに置き換えます。
     * @param largePath 大サイズ画像のパス
     * @return 特大サイズ画像のパス
     */
    public String replaceLargeImagePathToXLarge(String largePath) {
        // Works on the path passed in, not the stored one: "item_l_01.jpg" becomes
        // "item_ll_01.jpg".
        return largePath.replace("_l_", "_ll_");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDcoNm() {
        return dcoNm;
    }

    public void setDcoNm(String dcoNm) {
        this.dcoNm = dcoNm;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSmallImagePath() {
        return smallImagePath;
    }

    public String getLargeImagePath() {
        return largeImagePath;
    }
}

package jp.co.taltario.shoppingsearch.model.entity;

/**
 * 商品一覧向けのエンティティに共通する, カテゴリ, ストア用コード, お気に入り状態の操作を定めます.
 */
public interface ItemInterface {

    /**
     * 商品のカテゴリIDを取得します.
     * @return String 商品のカテゴリID
     */
    String getItemCategoryId();

    /**
     * ストア用の商品コードを取得します.
     * @return String ストア用の商品コード
     */
    String getStoreItemCode();

    /**
     * お気に入り登録有無状態を変更します.
     * @param isFavoriteStatus true:お気に入り登録済 false:お気に入り未登録
     */
    void setFavoriteStatus(boolean isFavoriteStatus);

}

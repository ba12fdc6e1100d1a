package jp.co.taltario.shoppingsearch.model.entity

/**
 * ホットワードに関するデータクラス
 *
 */
data class HotWord(
    /* ワード */
    var keyword: String,

    /* 商品コード（ワードに対する代表商品のものを設定） */
    var itemCode: String,

    /* 商品サムネイルへのパス */
    var itemImagePath: String,
)

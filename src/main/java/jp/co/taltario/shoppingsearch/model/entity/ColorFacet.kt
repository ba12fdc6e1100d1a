package jp.co.taltario.shoppingsearch.model.entity

/**
 * カラー絞り込み
 */
class ColorFacet : Facet() {

    /**
     * カラー画像のパス
     */
    var path: String? = null
}

package jp.co.taltario.shoppingsearch.model.entity

/**
 * サイズ絞り込み
 */
class SizeFacet : Facet()

package jp.co.taltario.shoppingsearch.model.entity

/**
 * 店舗データ
 */
data class ShopInfoWeb(
    val id: String,
    val name: String,
    val path: String,
    val areaId: String,
)

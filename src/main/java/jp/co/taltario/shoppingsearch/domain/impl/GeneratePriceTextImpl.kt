/*
 * Formats a price label from lower and upper step prices, both without and with tax. It picks one
 * of three forms: a single price, a lowest-only "from" price, or a lowest-to-highest range. It
 * then appends the limited-time marker when the injected check says so. Two flags decide whether a
 * line break comes before the tax part and before that marker.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import java.util.Locale

import jp.co.taltario.shoppingsearch.domain.GeneratePriceText
import jp.co.taltario.shoppingsearch.domain.IsLimitedTimeItem

class GeneratePriceTextImpl(
    private val spwl: Int, // 段階価格(税無し) Lower
    private val spwh: Int, // 段階価格(税無し) Upper
    private val spl: Int, // 段階価格(税込み) Lower
    private val sph: Int, // 段階価格(税込み) Upper
    private val isDisplayOnlyMinPrice: Boolean, // 段階価格の金額のみ表示フラグ(true:金額のみ表示)
    private val addLineBreakPrevTax: Boolean, // 軸項目出力の税区分文字列前への改行付加フラグ(true:改行付加)
    private val addLineBreakPrevLimitedTime: Boolean, // 軸項目出力の期間限定商品文字列前への改行付加フラグ(true:改行付加)
    private val isLimitedTimeItem: IsLimitedTimeItem // 期間限定商品判定
) : GeneratePriceText {
    /**
     * Zero, negative or reversed tax-exclusive bounds give a failure message instead of a price.
     */
    override fun execute(): String {
        // チェック
        if (spwl <= 0 || spwh <= 0 || spwl > spwh) return "価格の取得に失敗しました。"
        // 価格文字列の生成
        var tmpPriceStr: String
        // "%1$,3d" formats the first argument with grouping separators at a minimum width of
        // three, so 1234 becomes "1,234" and 5 becomes "  5".
        val spwlStr = String.format(Locale.JAPANESE, "%1$,3d", spwl)
        val spwhStr = String.format(Locale.JAPANESE, "%1$,3d", spwh)
        val splStr = String.format(Locale.JAPANESE, "%1$,3d", spl)
        val sphStr = String.format(Locale.JAPANESE, "%1$,3d", sph)
        // Equal tax-exclusive bounds count as a single price, and the tax-inclusive upper bound is
        // not shown.
        if (spwl == spwh) {
            // 単一の価格の場合
            tmpPriceStr = if (addLineBreakPrevTax) {
                "¥" + spwlStr + "\n" + "(税込¥" + splStr + ")"
            } else {
                "¥" + spwlStr + "(税込¥" + splStr + ")"
            }
        } else {
            // 段階価格の場合
            if (isDisplayOnlyMinPrice) {
                // 最安値のみの場合
                tmpPriceStr = if (addLineBreakPrevTax) {
                    "¥" + spwlStr + "〜" + "\n" + "(税込¥" + splStr + "〜)"
                } else {
                    "¥" + spwlStr + "〜(税込¥" + splStr + "〜)"
                }
            } else {
                // 最安値から最高値の場合
                tmpPriceStr = if (addLineBreakPrevTax) {
                    "¥" + spwlStr +
                            "〜¥" + spwhStr +
                            "\n" + "(税込¥" + splStr +
                            "〜¥" + sphStr + ")"
                } else {
                    "¥" + spwlStr +
                            "〜¥" + spwhStr +
                            "(税込¥" + splStr +
                            "〜¥" + sphStr + ")"
                }
            }
        }
        // 期間限定商品の場合
        if (isLimitedTimeItem.execute())
            // The marker is separated by a line break when the flag is set, otherwise by a space.
            tmpPriceStr = if (addLineBreakPrevLimitedTime) {
                "$tmpPriceStr\n期間限定"
            } else {
                "$tmpPriceStr 期間限定"
            }
        return tmpPriceStr
    }
}

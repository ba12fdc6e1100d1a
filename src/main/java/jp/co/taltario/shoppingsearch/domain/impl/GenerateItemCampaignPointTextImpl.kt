/*
 * Builds the in-app purchase point rebate text from a point range scaled by a multiplier.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.domain.GenerateItemCampaignPointText

class GenerateItemCampaignPointTextImpl(
    private val minPoint: Int,
    private val maxPoint: Int,
    private val multiplier: Int
) : GenerateItemCampaignPointText {

    override fun execute(): String {
        // Both ends are multiplied first; for example 5 and 10 with multiplier 2 give 10〜20, and a
        // zero multiplier gives empty text.
        val minPoint = minPoint * multiplier
        val maxPoint = maxPoint * multiplier
        if (minPoint == 0 && maxPoint == 0) {
            return ""
        }
        return if (minPoint == maxPoint) {
            "アプリからの購入でさらに${maxPoint}ポイント分後日還元 ＞"
        } else {
            "アプリからの購入でさらに${minPoint}〜${maxPoint}ポイント分後日還元 ＞"
        }
    }

}

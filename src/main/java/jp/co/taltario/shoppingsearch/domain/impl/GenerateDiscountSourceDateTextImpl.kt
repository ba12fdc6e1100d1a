/*
 * Turns a yyyyMMdd discount source date into a Japanese year-and-month label, only for items the
 * given IsDiscountItem accepts.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.co.taltario.shoppingsearch.domain.GenerateDiscountSourceDateText
import jp.co.taltario.shoppingsearch.domain.IsDiscountItem

class GenerateDiscountSourceDateTextImpl(
    private val isDiscountItem: IsDiscountItem,
    private val discountSourceDateString: String?
) : GenerateDiscountSourceDateText {

    override fun execute(): String {
        if (!isDiscountItem.execute()) {
            return ""
        }
        if (discountSourceDateString == null) {
            return ""
        }
        val srcFormat = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        var date: Date? = null
        try {
            // A parse failure is printed and leaves date null, which makes the result empty text.
            date = srcFormat.parse(discountSourceDateString)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return date?.let {
            // M prints the month without a leading zero, and the day from the input is dropped.
            val outputformat = SimpleDateFormat("yyyy年M月販売価格より", Locale.JAPANESE)
            outputformat.format(it)
        } ?: ""
    }

}

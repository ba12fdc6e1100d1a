/*
 * Orders `TimeSaleItem`s by `salesStartDate`, earliest first. Each date is parsed with the pattern
 * "yyyy-MM-dd HH:mm:ss" in the Japan locale.
 */
package jp.co.taltario.shoppingsearch.model.timesale

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem

class TimeSaleStartTimeComparator : Comparator<TimeSaleItem> {
    override fun compare(obj1: TimeSaleItem, obj2: TimeSaleItem): Int {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        // A date that fails to parse is logged and replaced by the current time. Such an item
        // therefore sorts as if it starts now, after an item that started yesterday.
        val date1: Date? = try {
            format.parse(obj1.salesStartDate)
        } catch (e: Exception) {
            e.printStackTrace()
            Date()
        }
        val date2: Date? = try {
            format.parse(obj2.salesStartDate)
        } catch (e: Exception) {
            e.printStackTrace()
            Date()
        }
        if (date1 != null && date2 != null && date1.before(date2)) {
            return -1
        }
        // Equal dates return 0, so items sharing a start date compare as equal.
        if (date1 == date2) {
            return 0
        }
        return 1
    }
}

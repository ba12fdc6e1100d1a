/*
 * Builds tracking event records, serializes a list of them into one JSON array and posts it over
 * HTTP, then reports the outcome. A ProbanceTrackingItemBuilder fills a ProbanceTrackingItem, and
 * the caller passes a list of items to request. The callback overload launches on the shared
 * main-thread scope and awaits the suspend overload. That overload runs on the IO dispatcher,
 * serializes each item with convertToJson and posts the array through the shared HTTP client. It
 * records failures to Crashlytics and returns the response body text, or null. cancel() stops
 * every job launched through that shared scope.
 */
package jp.co.taltario.shoppingsearch.api

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.taltario.shoppingsearch.api.client.ProbanceServerHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ProbanceTrackingApi {
	/**
	 * Uses the Main dispatcher, so listener callbacks run on the main thread; cancel() cancels
	 * only the children, so the scope can still launch later requests.
	 */
	private val scope = CoroutineScope(Dispatchers.Main)

	companion object {
		// A single process-wide instance, so cancel() on it affects every request started through
		// it.
		@JvmStatic
		val sharedInstance = ProbanceTrackingApi()
	}

	/**
	 * Every field, including numeric ones such as unit_price, is a String and is written as a JSON
	 * string. The fields are var so the builder can fill them in. app_div is "20" unless changed.
	 */
	data class ProbanceTrackingItem (
        var action: String = "" ,
        var ITEM_CODE_HIN: String = "",
        var ITEM_CODE_SKU: String = "",
		var ITEM_CODE_HIN_SKU: String = "",
        var unit_price: String = "",
        var quantity: String = "",
        var total_price: String = "",
        var item_category_id: String = "",
        var shop_name: String = "",
        var keyword: String = "",
        var app_div: String = "20",
        var shop_id: String = "",
        var page: String = "",
        var parameters: String = "",
        var event_date: String = "",
        var CUSTOMER_ID: String = ""
	) {

        /**
         * Builds the object by hand from a template; trimIndent strips the shared leading
         * indentation, and every value passes through jsonEscape.
         */
        fun convertToJson(): String {
			return """
                {
                    "action":"${jsonEscape(action)}",
                    "ITEM_CODE_HIN":"${jsonEscape(ITEM_CODE_HIN)}",
                    "ITEM_CODE_SKU":"${jsonEscape(ITEM_CODE_SKU)}",
                    "ITEM_CODE_HIN_SKU":"${jsonEscape(ITEM_CODE_HIN_SKU)}",
                    "unit_price":"${jsonEscape(unit_price)}",
                    "quantity":"${jsonEscape(quantity)}",
                    "total_price":"${jsonEscape(total_price)}",
                    "item_category_id":"${jsonEscape(item_category_id)}",
                    "shop_name":"${jsonEscape(shop_name)}",
                    "keyword":"${jsonEscape(keyword)}",
                    "app_div":"${jsonEscape(app_div)}",
                    "shop_id":"${jsonEscape(shop_id)}",
                    "page":"${jsonEscape(page)}",
                    "parameters":"${jsonEscape(parameters)}",
                    "event_date":"${jsonEscape(event_date)}",
                    "CUSTOMER_ID":"${jsonEscape(CUSTOMER_ID)}"
                }
            """.trimIndent()
		}

		// Escapes characters that would break the JSON string literal
		private fun jsonEscape(value: String): String {
			// The backslash is replaced first; otherwise the backslashes added for quotes would be
			// doubled again. For example, a"b becomes a\"b.
			return value.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t")
		}
	}

	interface CallbackListener {
		fun success()
		fun failed()
	}

	fun request(trackingItems: List<ProbanceTrackingItem>, listener: CallbackListener) {
		scope.launch {
			val responseString = request(trackingItems)
			// A response body longer than one character is treated as a failure
			responseString?.let {
				// An empty body "" or a single character counts as success, while a body such as
				// "OK" counts as failure. A null result counts as failure; it comes from a network
				// error, a non-2xx status or an unreadable body.
				if(it.length > 1) {
					listener.failed()
				} else {
					listener.success()
				}
			} ?: kotlin.run {
				listener.failed()
			}
		}
	}

	/**
	 * Returns the body text, or null on any failure; an empty list is sent as "[]".
	 */
	suspend fun request(trackingItems: List<ProbanceTrackingItem>): String? = withContext(Dispatchers.IO) {
		val mediaType = "application/json; charset=utf-8".toMediaType()
			// Two items give "[{...},{...}]", with the objects joined by commas and no spaces.
			val json = "[" + trackingItems.joinToString(separator = ",") { it.convertToJson() } + "]"

		val request = Request.Builder()
			.url("https://jp2.probance.jp/webtrax/data/rtflow.action?site=YOUR_SITE_ID&flow=apptrack")
			.post(RequestBody.create(mediaType, json))
			.build()

		var response: Response? = null
		try {
			// The blocking execute() is acceptable here because this block runs on the IO
			// dispatcher.
			response = ProbanceServerHttpClient.instance.newCall(request).execute()
		} catch (e: Exception) {
			// The exception is recorded and not rethrown, so response stays null and the function
			// returns null.
			FirebaseCrashlytics.getInstance().recordException(e)
		}
		response ?: return@withContext null

        // For a non-2xx status, the request description is logged and an Error carrying the HTTP
        // message is recorded; the body is not read.
        if (!response.isSuccessful) {
            val exception = Error(response.message)
            FirebaseCrashlytics.getInstance().log("E/ProbanceTrackingApi: HTTP Request Headers: $request")
            FirebaseCrashlytics.getInstance().recordException(exception)

            return@withContext null
        }
		// The body can be read only once; a read failure yields null instead of throwing.
		response.body?.let {
			try {
				it.string()
			} catch (e: Exception) {
				null
			}
		} ?: run {
			null
		}
	}

	fun cancel() {
		// A cancelled job never reaches the listener, so neither success() nor failed() is called
		// for it.
		scope.coroutineContext.cancelChildren()
	}


	/**
	 * The constructor sets the action, the customer and the date, and each setter returns this for
	 * chaining. build() returns the same mutable item, so setter calls made after build() still
	 * change it.
	 */
	class ProbanceTrackingItemBuilder(action: Action, customerId: String, eventDate: Date) {
		private val trackingItem = ProbanceTrackingItem()

		init {
			trackingItem.action = action.value

			trackingItem.CUSTOMER_ID = customerId
			// Formats in 24-hour time in the JVM's default time zone.
			val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE)
			trackingItem.event_date = dateFormatter.format(eventDate)
		}

		fun setItemCode(itemCode: String): ProbanceTrackingItemBuilder {
			// Every occurrence of "NNN" is removed, not just the leading one.
			val item = if (itemCode.startsWith("NNN")) {
				itemCode.replace("NNN", "")
			} else {
				itemCode
			}
			// With 18 characters, the first 12 become ITEM_CODE_HIN. With 12 characters,
			// ITEM_CODE_SKU is set to empty. Any other length leaves all three code fields as they
			// were.
			if(item.length == 18) {
				trackingItem.ITEM_CODE_HIN = item.substring(0..11)
				trackingItem.ITEM_CODE_SKU = item
				trackingItem.ITEM_CODE_HIN_SKU = item
			} else if(item.length == 12) {
				trackingItem.ITEM_CODE_HIN = item
				trackingItem.ITEM_CODE_SKU = ""
				trackingItem.ITEM_CODE_HIN_SKU = item
			}

			return this
		}

		fun setUnitPrice(unitPrice: String): ProbanceTrackingItemBuilder {
			trackingItem.unit_price = unitPrice
			return this
		}

		fun setQuantity(quantity: String): ProbanceTrackingItemBuilder {
			trackingItem.quantity = quantity
			return this
		}

		fun setTotalPrice(totalPrice: String): ProbanceTrackingItemBuilder {
			trackingItem.total_price = totalPrice
			return this
		}

		fun setItemCategoryId(categoryId: String): ProbanceTrackingItemBuilder {
			trackingItem.item_category_id = categoryId
			return this
		}

		fun setShopName(shopName: String): ProbanceTrackingItemBuilder {
			trackingItem.shop_name = shopName
			return this
		}

		fun setShopId(shopId: String): ProbanceTrackingItemBuilder {
			trackingItem.shop_id = shopId
			return this
		}

		fun setKeyword(keyword: String): ProbanceTrackingItemBuilder {
			trackingItem.keyword = keyword
			return this
		}

		fun setPage(page: Page): ProbanceTrackingItemBuilder {
			trackingItem.page = page.value
			return this
		}

		fun setParameters(parameters: String): ProbanceTrackingItemBuilder {
			trackingItem.parameters = parameters
			return this
		}

		fun build(): ProbanceTrackingItem {
			return trackingItem
		}

		/**
		 * The value string is what is sent as the action field.
		 */
		enum class Action(val value: String) {
			ADD_CART("cart"),
			ADD_FAVORITE("favorite"),
			REMOVE_FAVORITE("favorite"),
			SEARCH("search"),
			VIEW_ITEM("item_view"),
			PURCHASE("purchase"),
			APP_START("app_start"),
			VIEW_THUMBNAIL("thumbnail")
		}

		/**
		 * The value string is what is sent as the page field.
		 */
		enum class Page(val value: String) {
			TOP("Top"),
			THUMBNAIL("Thumbnail"),
			ITEM_DETAIL("ItemDetail"),
			CART("Cart"),
			FAVORITE("Favorite"),
			ORDER("Order"),
			OTHER("Other")
		}

	}
}

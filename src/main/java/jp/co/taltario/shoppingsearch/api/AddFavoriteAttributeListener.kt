/*
 * Receives the result of a user-attribute update and ignores both outcomes.
 */
package jp.co.taltario.shoppingsearch.api

internal class AddFavoriteAttributeListener : LpSetUserAttributeAPI.CallbackListener {
    override fun success(response: LpSetUserAttributeAPI.LeanplumResponse) {

    }

    override fun failed() {
    }

}

/*
 * Declares one no-argument operation that builds and returns a User.
 */
package jp.co.taltario.shoppingsearch.domain

import jp.co.taltario.shoppingsearch.model.entity.User

interface ConvertToUser {
    fun execute(): User
}

/*
 * Filter option data with an id, name, display order and selection flag; it is serializable and
 * cloneable.
 */
package jp.co.taltario.shoppingsearch.model.entity

import java.io.Serializable

open class Facet : Serializable, Cloneable {

    var id: String? = null

    /**
     * Takes the first two characters of id, or returns an empty string if id is null or shorter,
     * e.g. "AB12" gives "AB".
     */
    val idPrefix: String
        get() = id?.takeIf { it.length >= 2 }?.substring(0, 2) ?: ""

    var isSelected: Boolean = false
    var name: String? = null
    var order: Int = 0

    /**
     * Makes a shallow field copy; CloneNotSupportedException cannot occur because Facet implements
     * Cloneable.
     */
    public override fun clone(): Facet {
        return try {
            super.clone() as Facet
        } catch (e: CloneNotSupportedException) {
            throw InternalError(e.toString())
        }
    }

    companion object {
        private const val serialVersionUID = 6396146838436766392L
    }
}

/*
 * Holds a serializable breadcrumb list of categories that can be replaced after construction.
 */
package jp.co.taltario.shoppingsearch.model.entity

import java.io.Serializable

class CategoryHistory(var breadcrumbList: List<AbstractCategory>) : Serializable

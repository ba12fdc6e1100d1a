/*
 * A Facet subtype for brands that adds no fields or behavior.
 */
package jp.co.taltario.shoppingsearch.model.entity

class BrandFacet : Facet()

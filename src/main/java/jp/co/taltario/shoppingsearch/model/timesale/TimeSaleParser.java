/*
 * Declares a class with no fields or methods.
 */
package jp.co.taltario.shoppingsearch.model.timesale;

public class TimeSaleParser {
}

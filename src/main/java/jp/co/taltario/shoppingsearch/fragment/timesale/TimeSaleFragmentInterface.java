/*
 * Contract for time-sale fragments that can reload their shown items on request.
 */
package jp.co.taltario.shoppingsearch.fragment.timesale;

public interface TimeSaleFragmentInterface {
    void refresh();
}

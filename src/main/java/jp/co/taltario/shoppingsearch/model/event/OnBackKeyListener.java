/*
 * Single-method callback contract; implementers decide what onBackPressed does.
 */
package jp.co.taltario.shoppingsearch.model.event;

public interface OnBackKeyListener {

    void onBackPressed();
}

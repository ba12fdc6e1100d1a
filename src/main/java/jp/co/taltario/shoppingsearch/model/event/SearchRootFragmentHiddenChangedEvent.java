/*
 * Adds no state to RootFragmentHiddenChangedEvent; only its class type sets it apart.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class SearchRootFragmentHiddenChangedEvent extends RootFragmentHiddenChangedEvent {
    public SearchRootFragmentHiddenChangedEvent(boolean hidden) {
        super(hidden);
    }
}

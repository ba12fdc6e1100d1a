/*
 * Subtype of RootFragmentHiddenChangedEvent that adds no state; only its class distinguishes it.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class HomeRootFragmentHiddenChangedEvent extends RootFragmentHiddenChangedEvent {
    public HomeRootFragmentHiddenChangedEvent(boolean hidden) {
        super(hidden);
    }
}

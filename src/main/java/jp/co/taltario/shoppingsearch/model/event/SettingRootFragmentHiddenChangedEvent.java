/*
 * Passes hidden straight to the base class and adds no fields of its own.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class SettingRootFragmentHiddenChangedEvent extends RootFragmentHiddenChangedEvent {

    public SettingRootFragmentHiddenChangedEvent(boolean hidden) {
        super(hidden);
    }
}

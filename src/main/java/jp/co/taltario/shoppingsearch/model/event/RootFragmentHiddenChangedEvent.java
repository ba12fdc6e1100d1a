/*
 * Base holder of a read-only hidden flag. The no-argument constructor leaves it false, and
 * subclasses pass their own value through.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class RootFragmentHiddenChangedEvent {

    private boolean hidden;

    public RootFragmentHiddenChangedEvent() {
        hidden = false;
    }

    public RootFragmentHiddenChangedEvent(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}

/*
 * Wraps a single scrollUp flag, given at construction and replaceable through setScrollUp; it has
 * no other fields.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class TimeSaleScrollEvent {

    private boolean scrollUp;

    public TimeSaleScrollEvent(boolean scrollUp) {
        this.scrollUp = scrollUp;
    }

    public boolean isScrollUp() {
        return scrollUp;
    }

    public void setScrollUp(boolean scrollUp) {
        this.scrollUp = scrollUp;
    }

}

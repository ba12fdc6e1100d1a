/*
 * Holds one scrollUp flag, given at construction and changeable afterwards through setScrollUp; it
 * has no other state.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class HomeScrollEvent {

    private boolean scrollUp;

    public HomeScrollEvent(boolean scrollUp) {
        this.scrollUp = scrollUp;
    }

    public boolean isScrollUp() {
        return scrollUp;
    }

    public void setScrollUp(boolean scrollUp) {
        this.scrollUp = scrollUp;
    }

}

/*
 * Carries a badge string that is fixed at construction; it has a getter but no setter.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class CartBadgeChangeEvent {

    private String badge = "";

    public CartBadgeChangeEvent(String badge) {
        this.badge = badge;
    }

    public String getBadge() {
        return badge;
    }
}

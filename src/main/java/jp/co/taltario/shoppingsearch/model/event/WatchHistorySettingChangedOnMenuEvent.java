/*
 * Carries one available flag fixed by the constructor; a getter exposes it and there is no setter.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class WatchHistorySettingChangedOnMenuEvent {
    private boolean available;

    public WatchHistorySettingChangedOnMenuEvent(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}

/*
 * Carries a hidden flag plus optional start delay and duration ints, both of which stay 0 unless
 * set.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class HideTabEvent {

    private boolean hidden;
    /**
     * Left at 0 by the one-argument constructor.
     */
    private int startDelay;
    /**
     * No constructor sets this; only setDuration changes it from 0.
     */
    private int duration;

    public HideTabEvent(boolean hidden) {
        this.hidden = hidden;
    }

    public HideTabEvent(boolean hidden, int startDelay) {
        this.hidden = hidden;
        this.startDelay = startDelay;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

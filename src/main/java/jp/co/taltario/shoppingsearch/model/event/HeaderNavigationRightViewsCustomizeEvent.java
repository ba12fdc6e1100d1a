/*
 * Carries a list of views from sender to receiver; the list is held by reference, not copied.
 */
package jp.co.taltario.shoppingsearch.model.event;

import android.view.View;

import java.util.List;

public class HeaderNavigationRightViewsCustomizeEvent {

    private List<View> views;

    public List<View> getViews() {
        return views;
    }

    public void setViews(List<View> views) {
        this.views = views;
    }
}

/*
 * Gives subclasses a full-screen loading overlay placed on top of their own content, which they
 * can show, hide and query. Until initLoadingView has run, the show, hide and query methods do
 * nothing or report false.
 */
package jp.co.taltario.shoppingsearch.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.taltario.R;

public class BaseActivity extends AppCompatActivity {

    private View loadingView;

    /**
     * Call this after setContentView, because setContentView replaces the content views and would
     * drop the overlay. The overlay starts hidden and is sized to fill the content area.
     */
    protected void initLoadingView() {
        View view = getLayoutInflater().inflate(R.layout.view_loading, null);
        loadingView =  view;
        loadingView.setVisibility(View.GONE);

        ViewGroup.LayoutParams lp
                = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(view, lp);
    }

    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void dismissLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public boolean isLoadingViewVisible() {
        return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
    }
}

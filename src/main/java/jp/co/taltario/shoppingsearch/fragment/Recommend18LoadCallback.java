/*
 * Updates the home screen's recommendation section once RecommendListMaker reports whether
 * recommendations should show, working directly on HomeFragment's package-private views. When they
 * show, the header wording depends on whether watch history exists, and the inline header and the
 * expandable end view become visible. Otherwise both headers, that end view and
 * more_price_down_oshirase are hidden.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.view.View;
import android.widget.TextView;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.RecommendListMaker;

class Recommend18LoadCallback implements RecommendListMaker.OnLoadRecommendCallback {

    final HomeFragment homeFragment;

    @Override
    public void onLoadRecommend(boolean isDisplay) {
        if (isDisplay) {
            String headerText;
            // exists() on the watch-history maker selects between the two header strings.
            if (homeFragment.watchHistoryScrollViewMaker.exists()) {
                headerText = homeFragment.getString(R.string.home_section_header_recommend);
            } else {
                headerText = homeFragment.getString(R.string.home_section_header_recommend_without_history);
            }
            ((TextView) homeFragment.recommendHeader).setText(headerText);
            ((TextView) homeFragment.recommendFixedHeader).setText(headerText);
            // Only the fixed header's text is set here; its visibility is not changed in this
            // branch.
            homeFragment.recommendHeader.setVisibility(View.VISIBLE);
            homeFragment.findViewById(R.id.recommend_expandable_last_view).setVisibility(View.VISIBLE);
        } else {
            homeFragment.recommendHeader.setVisibility(View.GONE);
            homeFragment.recommendFixedHeader.setVisibility(View.GONE);
            homeFragment.findViewById(R.id.recommend_expandable_last_view).setVisibility(View.GONE);
            homeFragment.findViewById(R.id.more_price_down_oshirase).setVisibility(View.GONE);
        }
    }

    Recommend18LoadCallback(HomeFragment homeFragment) {
        super();
        this.homeFragment = homeFragment;
    }
}

/*
 * Logs a tap on a recommended item as a recommend / watch_item analytics event. The tapped
 * position is the label, so position 4 sends "4"; the item itself is unused.
 */
package jp.co.taltario.shoppingsearch.fragment;

import jp.co.taltario.shoppingsearch.model.RecommendListMaker;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;

class Recommend19ClickListener implements RecommendListMaker.OnRecommendClickListener {

    final HomeFragment homeFragment;

    @Override
    public void onItemClick(Item item, int position) {
        GoogleAnalyticsUtil.sendEvent(homeFragment.getShoppingSearchApplication(),
                "recommend", "watch_item", "" + position);
    }

    Recommend19ClickListener(HomeFragment homeFragment) {
        super();
        this.homeFragment = homeFragment;
    }
}

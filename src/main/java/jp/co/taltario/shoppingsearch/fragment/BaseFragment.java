/*
 * Base for content fragments shown inside a tab's root fragment in the main activity. Each
 * fragment signals "appeared" on onResume (only when it is the activity's current child) and when
 * its root fragment is shown. It signals "disappeared" on onPause and when the root fragment is
 * hidden. Each appearance posts an event carrying the header's right-side views, which subclasses
 * supply. It also drives header views that live in the activity layout (title, logo, back button,
 * keyword field), found through findCommonViewById. It pushes fragments onto the back stack with
 * paired slide animations.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.BaseActivity;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemSearchEventLabelImpl;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.event.HeaderNavigationRightViewsCustomizeEvent;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.view.KeywordAutoCompleteTextView;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment implements BaseRootFragment.RootFragmentHiddenChangedListener {
    /**
     * Never assigned in this class, yet setHeaderTitle and findViewById dereference it, so a
     * subclass must set it before either runs.
     */
    protected View rootView;

    @Override
    public void onResume() {
        super.onResume();
        // Only the activity's current child may announce itself, so a fragment resuming on a
        // background tab does not replace the header views of the visible one.
        if(isVisibleToUser()) {
            processFragmentAppeared();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called even when the fragment was never visible; the base implementation does nothing.
        processFragmentDisappeared();
    }

    public View getRootView() {
        return this.rootView;
    }

    public Boolean isVisibleToUser() {
        // Compares by reference with MainActivity's current child; a detached fragment (null
        // activity) or any other host activity gives false.
        if(this.getActivity() instanceof MainActivity
                && ((MainActivity) this.getActivity()).getCurrentChildFragment() == this) {
            return true;
        } else {
            return false;
        }
    }

    public ShoppingSearchApplication getShoppingSearchApplication() {
        // When detached, falls back to the static context, and the cast assumes that context is
        // the application object.
        if(this.getActivity() == null) {
            Log.e("NSSApp", "BaseFragment - getApplication: Activity is null. Class=" + this.getClass().getName());
            return (ShoppingSearchApplication) ShoppingSearchApplication.getContext();
        }
        return (ShoppingSearchApplication) getActivity().getApplication();
    }

    public void setHeaderTitle(String title) {
        // The header views are shared by all fragments, so only the visible fragment may change
        // them; otherwise a background fragment would overwrite the visible one's title.
        if (isVisibleToUser()) {
            View v = this.findCommonViewById(R.id.header_title);
            if (v != null) {
                ((TextView) v).setText(title);
            }

            // These two are looked up in this fragment's own rootView, unlike the activity-level
            // views found through findCommonViewById.
            View navigationHeader = this.rootView.findViewById(R.id.navigation_header);
            if (navigationHeader != null) {
                navigationHeader.setVisibility(View.GONE);
            }
            View keywordSearchLayout = this.rootView.findViewById(R.id.keyword_search_layout);
            if (keywordSearchLayout != null) {
                keywordSearchLayout.setVisibility(View.GONE);
            }

            v = this.findCommonViewById(R.id.top_taltario_logo);
            if (v != null) {
                // A null title shows the logo and hides the activity's navigation header; any
                // non-null title, including the empty string from resetHeaderTitle, hides the logo
                // and shows the navigation header.
                if (title == null) {
                    v.setVisibility(View.VISIBLE);
                    // Assumes navigation_header exists in the activity whenever top_taltario_logo
                    // does.
                    this.findCommonViewById(R.id.navigation_header).setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.GONE);
                    this.findCommonViewById(R.id.navigation_header).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called by BaseRootFragment when a tab is shown again: the empty title puts back the
     * navigation header instead of the logo, and the back button is re-enabled.
     */
    public void resetHeaderTitle() {
        setHeaderTitle("");
        setBackButtonEnabled(true);
    }

    protected void setBackButtonEnabled(boolean isEnabled) {
        // back_layout belongs to the activity, so enabling it replaces any listener set by another
        // fragment. Disabling uses INVISIBLE, which keeps its layout space.
        View v = this.findCommonViewById(R.id.back_layout);
        if (v != null) {
            if (isEnabled) {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pops only when this fragment manager has something to pop. It also
                        // dismisses any loading view, such as the one onKeywordAdded shows before
                        // navigating.
                        if (getFragmentManager() != null
                                && getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                            dismissLoadingView();
                        }
                    }
                });
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setOnBackClickListener(OnClickListener listener) {
        // Unlike findCommonViewById, there is no fallback here, so this throws if the fragment is
        // detached.
        View v = this.getActivity().findViewById(R.id.back_layout);
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    public boolean isBackButtonEnabled() {
        View v = this.findCommonViewById(R.id.back_layout);
        // Reflects the last setBackButtonEnabled call made by any fragment, since the view is
        // shared.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public void showLoadingView() {
        // Quietly does nothing when detached; otherwise the cast requires the host to extend
        // BaseActivity.
        if(this.getActivity() == null) {
            return;
        }

        ((BaseActivity) this.getActivity()).showLoadingView();
    }

    public void dismissLoadingView() {
        if(this.getActivity() == null) {
            return;
        }

        ((BaseActivity) this.getActivity()).dismissLoadingView();
    }

    /**
     * Searches only this fragment's rootView, never the activity; the generic return type lets
     * callers assign the result without a cast.
     */
    public <T extends View> T findViewById(int id) {
        return this.rootView.findViewById(id);
    }

    public View findCommonViewById(int id) {
        View v = null;
        Activity activity = this.getActivity();
        // When detached, the static context is used only if it is a MainActivity; otherwise the
        // result is null, which callers check.
        if(activity == null) {
            if(ShoppingSearchApplication.getContext() instanceof MainActivity) {
                activity = (Activity) ShoppingSearchApplication.getContext();
            }
        }
        if(activity != null) {
            v = activity.findViewById(id);
        }
        return v;
    }

    protected KeywordSearch newKeywordSearch(Shop selectedShop,
                                             Category selectedCategory) {

        // The search field is an activity-level view shared by every tab.
        KeywordAutoCompleteTextView etSearchKeyword = (KeywordAutoCompleteTextView) this.findCommonViewById(R.id.search_keyword);

        KeywordSearch.OnKeywordSearchCallback onKeywordSearchCallback = new KeywordSearch.OnKeywordSearchCallback() {
            @Override
            public void onKeywordAdded(SearchCondition condition) {
                // The loading view is shown before the null check, so a null condition returns
                // with the spinner showing and without navigating.
                showLoadingView();

                if(condition == null) {
                    return;
                }

                // The analytics label is built from the condition with the "keyword" type and sent
                // as category "search", action "item_search". Only then does the thumbnail result
                // replace the current tab's fragment.
                final GenerateItemSearchEventLabelImpl generateItemSearchEventLabel = new GenerateItemSearchEventLabelImpl("keyword", condition);
                final String label = generateItemSearchEventLabel.execute();
                GoogleAnalyticsUtil.sendEvent(BaseFragment.this.getShoppingSearchApplication(), "search", "item_search", label);

                ThumbnailFragment thumbnailFragment = ThumbnailFragment.newInstance(condition, "");
                ((MainActivity) getActivity()).replaceFragmentAtCurrentTab(thumbnailFragment);
            }
        };

        OnClickListener onHistoryIconClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchHistoryFragment searchHistoryFragment = new SearchHistoryFragment();
                ((MainActivity) getActivity()).replaceFragmentAtCurrentTab(searchHistoryFragment);
            }
        };

        return new KeywordSearch(etSearchKeyword, selectedShop, selectedCategory,
                onKeywordSearchCallback, onHistoryIconClickListener, this.getShoppingSearchApplication());
    }

    public void hideHeaderIconsArea() {
        if(this.getActivity() != null && this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).hideHeaderIconsArea();
        }
    }

    public void showHeaderIconsArea() {
        if(this.getActivity() != null && this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).showHeaderIconsArea();
        }
    }

    public Boolean canGoBackFragment() {
        // Same test the back button's click handler applies before popping.
        if(this.getFragmentManager() != null && this.getFragmentManager().getBackStackEntryCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The chain of overloads defaults to slide_in_right, a null tag and the fragment_layout
     * container.
     */
    public void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, R.anim.slide_in_right);
    }

    public void replaceFragment(Fragment fragment, int animResourceId) {
        replaceFragment(fragment, animResourceId, null);
    }

    public void replaceFragment(Fragment fragment, int animResourceId, String tag) {
        replaceFragment(fragment, animResourceId, tag, R.id.fragment_layout);
    }

    public void replaceFragment(Fragment fragment, int animResourceId, String tag, int layoutId) {
        // Uses the manager this fragment belongs to, so the new fragment replaces this one in its
        // parent container; fm is null and this throws if detached.
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // slide_in_right gets all four animations, so a pop reverses direction. slide_in_bottom
        // slides up on entry, gives the outgoing fragment no exit animation, and slides down on
        // pop. Any other id gets no custom animation at all.
        if(animResourceId == R.anim.slide_in_right) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else if(animResourceId == R.anim.slide_in_bottom) {
            ft.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        }

        // Every replace is added to the back stack so the back button and canGoBackFragment can
        // undo it; a null tag is accepted.
        ft.addToBackStack(tag);
        ft.replace(layoutId, fragment);
        ft.commit();
    }

    /**
     * Static, so shared by every instance; nothing in this class reads it.
     */
    private static boolean disableFragmentAnimations;
    public static boolean isDisableFragmentAnimations() {
        return disableFragmentAnimations;
    }
    public static void setDisableFragmentAnimations(boolean disableFragmentAnimations) {
        BaseFragment.disableFragmentAnimations = disableFragmentAnimations;
    }

    @Override
    public void onRootFragmentHiddenChanged(boolean hidden) {
        // Showing or hiding the tab's root fragment triggers the same hooks as resume and pause.
        if(!hidden) {
            processFragmentAppeared();
        } else {
            processFragmentDisappeared();
        }
    }

    /**
     * By default an appearing fragment posts an empty view list unless a subclass overrides this.
     */
    protected List<View> customizeHeaderNavigationRightViews() {
        return new ArrayList<>();
    }

    protected void processFragmentDisappeared() {}

    protected void processFragmentAppeared() {
        updateHeaderNavigationRightView();
    }

    public void updateHeaderNavigationRightView() {
        // Posted on the default EventBus; whichever subscriber handles this event type receives
        // the views.
        final HeaderNavigationRightViewsCustomizeEvent event = new HeaderNavigationRightViewsCustomizeEvent();
        event.setViews(customizeHeaderNavigationRightViews());
        EventBus.getDefault().post(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view; subclasses provide their own layout.
        return null;
    }
}

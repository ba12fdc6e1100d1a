/*
 * Container fragment for one tab, holding a child fragment stack in fragment_layout. It records
 * whether its own transition animation is running. When shown or hidden, it first resets the
 * header for the child currently in the container. It then forwards the hidden state to each child
 * fragment implementing the listener, and last to an optional external callback.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.taltario.R;

public class BaseRootFragment extends Fragment {
    /**
     * Package-private; BaseFragment implements it to receive the root fragment's hidden-state
     * changes.
     */
    interface RootFragmentHiddenChangedListener {
        void onRootFragmentHiddenChanged(boolean hidden);
    }

    public interface OnHiddenChangedCallback {
        void onHiddenChanged(boolean hidden);
    }

    /**
     * True from the start to the end of an animation built in onCreateAnimation; the setter lets
     * callers change it directly.
     */
    private boolean isTransitAnimationRunning;
    private OnHiddenChangedCallback onHiddenChangedCallback;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A zero nextAnim means no custom animation was requested, so the framework default
        // applies and the running flag stays unchanged.
        if(nextAnim == 0) {
            return null;
        }
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isTransitAnimationRunning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                isTransitAnimationRunning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isTransitAnimationRunning = false;
            }
        });

        return animation;
    }

    public boolean isTransitAnimationRunning() {
        return isTransitAnimationRunning;
    }

    public void setTransitAnimationRunning(boolean transitAnimationRunning) {
        isTransitAnimationRunning = transitAnimationRunning;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            // On show, the child in the container resets the header before any listener runs, so
            // the header starts with an empty title and back enabled.
            final Fragment childFragment = getChildFragmentManager().findFragmentById(R.id.fragment_layout);
            if(childFragment instanceof BaseFragment) {
                ((BaseFragment)childFragment).resetHeaderTitle();
            }
        }

        // Every fragment the child manager returns is notified, not only the one in
        // fragment_layout.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for(Fragment fragment : fragments) {
            if(fragment instanceof  RootFragmentHiddenChangedListener) {
                ((RootFragmentHiddenChangedListener) fragment).onRootFragmentHiddenChanged(hidden);
            }
        }

        // The external callback runs last, after header reset and child notifications.
        if(onHiddenChangedCallback != null) {
            onHiddenChangedCallback.onHiddenChanged(hidden);
        }
    }

    public OnHiddenChangedCallback getOnHiddenChangedCallback() {
        return onHiddenChangedCallback;
    }

    public void setOnHiddenChangedCallback(OnHiddenChangedCallback onHiddenChangedCallback) {
        this.onHiddenChangedCallback = onHiddenChangedCallback;
    }
}

/*
 * An ImageView that can fade in when revealed and carries a url and a task for callers to read and
 * set; the class itself never uses either field. show() always animates, while show(true) just
 * makes the view visible.
 */
package jp.co.taltario.shoppingsearch.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import jp.co.taltario.shoppingsearch.model.task.GetImageTask;

public class FadeInImageView extends AppCompatImageView {
    private String url;
    private GetImageTask task;

    public FadeInImageView(Context context) {
        super(context);
    }

    public FadeInImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public GetImageTask getTask() {
        return task;
    }

    public void setTask(GetImageTask task) {
        this.task = task;
    }

    /**
     * When isFirstScreen is false, alpha drops to 0 and then animates back to 1 over 200 ms with
     * deceleration. In both cases the view is finally made VISIBLE.
     */
    public void show(boolean isFirstScreen) {
        if (!isFirstScreen) {
            setAlpha(0.0f);
            ViewPropertyAnimator animate = animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator());

            animate.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                // A cancelled fade would otherwise leave the image partly transparent, so alpha is
                // forced back to full.
                @Override
                public void onAnimationCancel(Animator animation) {
                    setAlpha(1.0f);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animate.start();
        }

        setVisibility(VISIBLE);
    }

    /**
     * Always animates. The colour image loader calls this form once a bitmap arrives.
     */
    public void show() {
        show(false);
    }
}

/*
 * Shows a countdown as prefix + HH:MM:SS + suffix in a TextView and runs a callback at the end. It
 * writes only while the view still carries the tag it had at construction, so a view that has been
 * given a new tag is left alone.
 */
package jp.co.taltario.shoppingsearch.model.timesale;

import android.widget.TextView;

public class CountDownTimer extends android.os.CountDownTimer {
    private TextView timerText;
    private String prefix = "";
    private String suffix = "";
    private String tag = "";
    private FinishCallback callback;

    public CountDownTimer(TextView timerText, String prefix, String suffix, long millisTotal, long countDownInterval,
                          FinishCallback callback) {
        super(millisTotal, countDownInterval);
        this.timerText = timerText;
        this.prefix = prefix;
        this.suffix = suffix;
        // The view must already have a non-null tag here, or toString throws.
        this.tag = timerText.getTag().toString();
        this.callback = callback;
    }

    public interface FinishCallback {
        public void callback();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // For example, 3,725,000 ms gives 1 h, 62 % 60 = 2 m and 3,725 % 60 = 5 s, shown as
        // 01:02:05; hours are not wrapped.
        long h = millisUntilFinished / (60 * 60 * 1000);
        long m = (millisUntilFinished / (60 * 1000)) % 60;
        long s = (millisUntilFinished / 1000) % 60;
        String time = String.format("%02d:%02d:%02d", h, m, s);
        time = prefix + time + suffix;
        if(tag.equals(String.valueOf(timerText.getTag()))) {
            timerText.setText(time);
        }
    }

    @Override
    public void onFinish() {
        if(tag.equals(String.valueOf(timerText.getTag()))) {
            // The final text omits prefix and suffix, and the callback fires only while the tag
            // still matches.
            timerText.setText("00:00:00");
            callback.callback();
        }
    }

}

/*
 * A test helper that turns an API's listener call into a return value by polling an
 * AtomicReference while idling the main looper. Listeners store their result, or false on failure.
 * value waits until the reference is non-null, so a listener that stores null runs into the 20 s
 * limit.
 */
package jp.co.taltario.shoppingsearch.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Waits for an API's listener, which the APIs call on the main looper once their request on IO is done. */
final class Await {
    private Await() {
    }

    /** The customer info as the API hands it to its listener; fails the test if the API reports a failure. */
    static CustomerInfoApi.CustomerInfoResponse customerInfo() {
        AtomicReference<Object> answer = new AtomicReference<>();
        CustomerInfoApi.getSharedInstance().requestCustomerInfo(new CustomerInfoApi.GetCustomerInfoCallbackListener() {
            @Override
            public void success(CustomerInfoApi.CustomerInfoResponse response) {
                answer.set(response);
            }

            @Override
            public void failed() {
                answer.set(false);
            }
        });
        // A failure stores false, and this cast then throws, which fails the test.
        return (CustomerInfoApi.CustomerInfoResponse) value(answer);
    }

    static <T> T value(AtomicReference<T> answer) {
        long end = System.currentTimeMillis() + 20_000;
        // Each pass advances the looper by 50 ms so that queued listener calls run, and sleeps 10
        // ms of real time so the IO work can finish.
        while (answer.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the listener was not called within 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return answer.get();
    }
}

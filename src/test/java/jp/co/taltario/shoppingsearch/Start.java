/*
 * A JUnit entry point: the link, the run time (20 s by default) and the screenshot path come from
 * the system properties start.link, start.seconds and start.screenshot. It runs the app for the
 * whole time with no stop condition.
 */
package jp.co.taltario.shoppingsearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The app's start (see the README): launches it under Robolectric against the stand-ins, lets it go on by itself,
 * then prints the texts of the screen it reached and saves a screenshot. Run by name only; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The class's NATIVE graphics mode makes draw paint real pixels, so the screenshot shows the
     * screen.
     */
    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch(System.getProperty("start.link"));
        app.run(Duration.ofSeconds(Long.getLong("start.seconds", 20)));
        System.out.println("[app] screen: " + app.current().getClass().getName());
        for (String text : app.texts()) {
            System.out.println("[app] " + text);
        }
        String png = System.getProperty("start.screenshot");
        app.screenshot(png);
        System.out.println("[app] screenshot: " + png);
    }
}

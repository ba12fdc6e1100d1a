package jp.co.taltario.shoppingsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServers;

/**
 * Runs the app as a device would: starts the stand-in servers, launches the launcher activity that the manifest names
 * (with an optional link as the intent's data), lets the main looper and the background work run, and starts every
 * activity the app starts in its turn.
 */
public class AppDriver {
    private final List<Activity> activities = new ArrayList<>();

    public static AppDriver launch(String link) {
        StubServers.start();
        // A fresh process has a fresh EventBus: drop the static default one that an earlier test's activities (never
        // destroyed) are still registered with, so they do not take the events of this launch.
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppDriver driver = new AppDriver();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(query, 0).get(0);
        Intent intent = link == null || link.isEmpty() ? query : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        driver.start(intent);
        return driver;
    }

    /** Runs the app for up to the given time, until the condition holds; returns whether it did. */
    public boolean runUntil(Duration limit, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            followStartedActivities();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /** Runs the app for the given time. */
    public void run(Duration time) {
        runUntil(time, () -> false);
    }

    /** Runs the action with the background tasks (AsyncTask) that it starts held back, and returns them. */
    public static List<Runnable> holding(Runnable action) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            action.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return held;
    }

    /** Lets tasks that holding(...) held back run. */
    public static void release(List<Runnable> held) {
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }

    public Activity current() {
        return activities.get(activities.size() - 1);
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void followStartedActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    start(next);
                } else {
                    System.out.println("[app] hands on to another app: " + next);
                }
            }
        }
    }

    /** The texts shown on the current screen: the top activity and a dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public void screenshot(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

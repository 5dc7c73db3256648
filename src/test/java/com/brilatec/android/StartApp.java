package com.brilatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way Android does, under Robolectric: the application and the launcher
 * activity named in the manifest, then each activity the running screen starts. Saves a PNG of
 * every screen reached into target/screens/. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final long WAIT_FOR_NEXT_SCREEN_MS = 20000;
    private static final int MAX_SCREENS = 8;

    public static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File screens = SCREENS;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
            Activity activity = start(app, intent);
            idle(activity, 2500);
            save(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            intent = nextStarted(activity);
        }
    }

    public static Activity start(Application app, Intent intent) throws ClassNotFoundException {
        return open(app, intent).get();
    }

    /** Builds the activity the intent resolves to and runs it to resumed; returns its controller. */
    public static ActivityController<? extends Activity> open(Application app, Intent intent)
            throws ClassNotFoundException {
        String name = resolve(app, intent);
        System.out.println("Starting " + name + " for " + intent);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /** The name of the activity class the intent names or resolves to. */
    public static String resolve(Application app, Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /** Runs the main looper while the activity works, until it starts another one. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_FOR_NEXT_SCREEN_MS;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(activity, 50);
        }
        return null;
    }

    /** Runs the looper (drawing frames) until the condition holds or ms pass; returns whether it holds. */
    public static boolean until(Activity activity, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            idle(activity, 50);
        }
        return true;
    }

    /** Runs the main looper for about ms milliseconds of real time, its clock going along. */
    public static void idle(long ms) throws InterruptedException {
        idle(null, ms);
    }

    /** The same, drawing a frame of the activity's window every 10 ms, as the screen would. */
    public static void idle(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (activity != null) {
                frame(activity);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the window at the current time (animations run on the frames' drawing time). */
    static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A PNG of the screen, with dialogs drawn over it in turn: each dims what is under it and shows centred. */
    public static void save(Activity activity, File file, Dialog... dialogs) throws Exception {
        Bitmap bitmap = frame(activity);
        Canvas canvas = new Canvas(bitmap);
        for (Dialog dialog : dialogs) {
            View box = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            int saved = canvas.save();
            canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
            canvas.restoreToCount(saved);
        }
        write(bitmap, file);
    }

    /** A PNG of a dialog's window alone. */
    public static void save(Dialog dialog, File file) throws Exception {
        View root = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        write(bitmap, file);
    }

    static void write(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}

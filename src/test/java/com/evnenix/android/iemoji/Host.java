/*
 * Static helpers the tests share. They pump Robolectric's main looper in rounds with short
 * wall-clock sleeps, so work on real background threads can post results back, and they draw
 * activities offscreen. holdIo swaps RxJava's io scheduler for gated threads; the caller opens the
 * gate and resets the handler.
 */
package com.evnenix.android.iemoji;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evnenix.android.iemoji.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the runs share: the stand-in server for the app's hosts, waiting on the main looper while
 * the app's background work finishes, and pictures of what a screen shows.
 */
public final class Host {
    private Host() {
    }

    /** Starts the stand-in server once per JVM, serving the data the build copied to target/server. */
    public static StandInServer server() {
        try {
            return StandInServer.start(new File("target/server/data"), new File("target/server"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        waitUntil(condition, timeoutMs, Duration.ZERO);
    }

    /** As above, moving the main looper's clock by step each round (zero: the clock stays). */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs, Duration step) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idle runs only what is due now; idleFor also moves the looper clock by step, letting
            // delayed posts such as timers fire.
            if (step.isZero()) shadowOf(Looper.getMainLooper()).idle();
            else shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline, so even a timeoutMs of 0 gets one
            // round.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The 20 ms sleep gives background threads real time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for ms of wall-clock time, while background work goes on. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout has 5 s of slack, so idleFor(1000) ends when 1000 ms have passed rather than
        // failing at the deadline.
        waitUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** A slow network: each io task waits for the returned gate to open (reset the io handler after). */
    public static CountDownLatch holdIo() {
        CountDownLatch gate = new CountDownLatch(1);
        // Each io task gets a thread of its own that blocks on the gate. gate.countDown() releases
        // all waiting tasks, and later ones run at once. An interrupted thread drops its task.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(task -> new Thread(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        }).start()));
        return gate;
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        Bitmap bitmap = draw(activity);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Draws the activity's window into a bitmap, as a frame on screen would (running scrolls and decorations). */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window never laid out has width 0, and createBitmap rejects a zero size, so the window
        // is measured and laid out at 1080×1920 first.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // ARGB_8888 keeps transparency for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}

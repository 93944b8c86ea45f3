package com.evbetia.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evbetia.player.app.EntryActivity;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.util.Mp4Extractor;
import com.evbetia.stubs.StandIns;

import org.apache.commons.io.output.TeeOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the player runs on here: Robolectric's application and activities, driven the way a
 * user would (typing, pressing, waiting), with the clock of the main looper kept in step with the
 * real time that the app's background threads see.
 */
public class PlayerHost {

    public Activity current;

    /** A new device: the app of the current test, set up as App.onCreate sets it up. */
    public PlayerHost() {
        // the device's storage: 4 GB, half of it free
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        ShadowLog.stream = logStream(false);
        TestAppContext.get();
    }

    static OutputStream deviceLog;

    /**
     * The device's log goes to $DEVICE_LOG, where the device's logcat (stubs/bin) reads it, and to
     * standard output when shown.
     */
    static PrintStream logStream(boolean show) {
        String path = System.getenv("DEVICE_LOG");
        if (deviceLog == null && path != null) {
            try {
                deviceLog = new FileOutputStream(path, true);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (deviceLog == null) {
            return show ? System.out : null;
        }
        return new PrintStream(show ? new TeeOutputStream(System.out, deviceLog) : deviceLog, true);
    }

    /** Shows the app's log (logcat) on standard output. */
    public PlayerHost showLog() {
        ShadowLog.stream = logStream(true);
        return this;
    }

    /**
     * Starts the stand-in servers (stubs/) on this machine, trusts their certificate as the device
     * would trust an installed one, and points the app at them through its development server set.
     */
    public StandIns useStandIns() throws Exception {
        StandIns standIns = StandIns.start(new File("stubs/data"), new File("target/standins"));
        standIns.getTls().trustInJvm();
        prefs().edit().putString("serverConfiguration", "dev").putBoolean("sslEnabled", false).commit();
        return standIns;
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the launcher activity, as the device does when the user taps the app's icon. */
    public EntryActivity openEntry() {
        return (EntryActivity) launch(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class));
    }

    public Activity launch(Intent intent) {
        ComponentName c = intent.getComponent();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(c.getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
        return current;
    }

    /** Types text into the view of the current activity with the given id. */
    public void type(int id, String text) {
        EditText et = current.findViewById(id);
        et.setText(text);
    }

    public void click(int id) {
        View v = current.findViewById(id);
        v.performClick();
        idle(0);
    }

    /** Starts the activity that the current one (or the app) asked for, if any. */
    public boolean followStartedActivity() {
        Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            return false;
        }
        launch(next);
        return true;
    }

    /** Lets the given time pass, for the main looper and, in real time, for background threads. */
    public void idle(long millis) {
        long step = 50;
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < millis; t += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            updateSurfaces();
        }
    }

    /** Runs for the given time, following activity starts, until the condition holds. */
    public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            followStartedActivity();
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /** Draws the current screen into a PNG file. */
    public File screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        // A frame's drawing time, which view animations read; no frame of the device sets it here.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // The device's media: its player opens a video file with the file's real duration.
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) Mp4Extractor.getDuration(new File((String) ReflectionHelpers.getField(source, "dataSource"))), 0));
    }

    final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

    /** The device's compositor: a surface view in the window gets its surface, and loses it when it leaves. */
    void updateSurfaces() {
        for (SurfaceView view : new ArrayList<>(surfaces)) {
            if (!view.isAttachedToWindow() && surfaces.remove(view)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(view.getHolder());
                }
            }
        }
        if (current != null) {
            addSurfaces(current.getWindow().getDecorView());
        }
    }

    void addSurfaces(View view) {
        if (view instanceof SurfaceView && view.isAttachedToWindow() && surfaces.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Sends a touch of the screen at (x, y) to the current activity, as the device does. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        current.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Presses and releases a key with the given meta state (e.g. KeyEvent.META_CTRL_ON), as a keyboard does. */
    public void press(int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        current.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        current.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        idle(0);
    }

    /** Turns the device: the display takes the qualifiers (e.g. "w720dp-h1280dp-port"), the window its size, the activity the configuration. */
    public void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ((ShadowViewRootImpl) Shadow.extract(current.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
        current.onConfigurationChanged(current.getResources().getConfiguration());
        idle(0);
    }
}

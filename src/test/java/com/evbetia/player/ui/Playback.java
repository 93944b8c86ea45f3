package com.evbetia.player.ui;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.stubs.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A screen of the stand-in content server playing in the viewer, with the items it starts: their
 * labels and the (main looper) times their transitions begin and end.
 */
public class Playback extends PlayListener {

    public final PlayerHost host = new PlayerHost().showLog();
    public final StandIns standIns;
    public final List<String> labels = new ArrayList<>();
    public final List<Long> starting = new ArrayList<>();
    public final List<Long> started = new ArrayList<>();
    ScreenPresenter screen;

    public Playback() throws Exception {
        standIns = host.useStandIns();
    }

    /** Opens the entry screen, types the screen key and presses Start. */
    public Playback start(String screenKey) {
        host.openEntry();
        host.type(R.id.etScreenKey, screenKey);
        host.click(R.id.btOk);
        return this;
    }

    /** Runs for at most the given time until the condition holds, following the viewer's screen. */
    public boolean runUntil(long millis, BooleanSupplier condition) {
        return host.runUntil(millis, () -> listen() && condition.getAsBoolean());
    }

    /** Runs until the item with the label is the one that started last. */
    public boolean runUntilStarted(long millis, String label) {
        return runUntil(millis, () -> label.equals(last()));
    }

    public synchronized String last() {
        return labels.isEmpty() ? null : labels.get(labels.size() - 1);
    }

    public synchronized int count() {
        return labels.size();
    }

    public ViewerActivity viewer() {
        return host.current instanceof ViewerActivity ? (ViewerActivity) host.current : null;
    }

    private boolean listen() {
        ScreenPresenter current = viewer() != null ? viewer().getCurrentScreen() : null;
        if (current != null && current != screen) {
            screen = current;
            screen.addPlayListener(this);
        }
        return screen != null;
    }

    @Override
    public synchronized void onItemStarting(ScreenPresenter s, PlaylistPresenter p, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
        starting.add(SystemClock.uptimeMillis());
    }

    @Override
    public synchronized void onItemStarted(ScreenPresenter s, PlaylistPresenter p, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
        labels.add(item.getModel().getCreativeLabel());
        started.add(SystemClock.uptimeMillis());
    }

    /** The shown text view of the current activity whose text contains the text, or null. */
    public TextView text(String text) {
        for (TextView view : views(TextView.class)) {
            if (view.getText().toString().contains(text)) {
                return view;
            }
        }
        return null;
    }

    /** The shown views of the type in the current activity's window. */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(host.current.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Taps the middle of the view, as a finger on the screen does. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        host.tap(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }
}

package com.evbetia.player.model.widget;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.ViewerActivity;

import org.junit.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen of the stand-in data (stubs/data/screens/feeds-*) played by the player: the user types
 * its key and presses Start. The host has no OpenGL, so its settings turn accelerated rolling text
 * off unless a test asks for it.
 */
final class FeedScreens {

    static PlayerHost play(String screen, PlayerHost host, boolean skipIncompleteSlides) {
        SharedPreferences.Editor settings = host.prefs().edit();
        if (!host.prefs().contains("enableRollingTextAcceleration")) {
            settings.putBoolean("enableRollingTextAcceleration", false);
        }
        settings.putBoolean("skipIncokmpleteSlide", skipIncompleteSlides).commit();
        host.openEntry();
        host.type(R.id.etScreenKey, screen);
        host.click(R.id.btOk);
        return host;
    }

    /** The texts of the shown text views of the viewer. */
    static List<String> texts(PlayerHost host) {
        List<String> texts = new ArrayList<>();
        if (host.current instanceof ViewerActivity) {
            collect(host.current.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Lets the player run until all the parts are shown; fails with the texts shown if not in time. */
    static void waitFor(PlayerHost host, long millis, String... parts) {
        if (!host.runUntil(millis, () -> showsAll(host, parts))) {
            Assert.fail("not all of " + Arrays.toString(parts) + " shown in " + texts(host));
        }
    }

    /** True when a shown text is the given one. */
    static boolean showsText(PlayerHost host, String text) {
        for (String shown : texts(host)) {
            if (withoutSpace(shown).equals(withoutSpace(text))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every part is in the shown texts. White space is left out of the comparison:
     * formatted text on Android gets a tiny space before its last character.
     */
    static boolean showsAll(PlayerHost host, String... parts) {
        String all = withoutSpace(String.join("\n", texts(host)));
        for (String part : parts) {
            if (!all.contains(withoutSpace(part))) {
                return false;
            }
        }
        return true;
    }

    private static String withoutSpace(String text) {
        StringBuilder result = new StringBuilder();
        text.codePoints().filter(c -> !Character.isWhitespace(c)).forEach(result::appendCodePoint);
        return result.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

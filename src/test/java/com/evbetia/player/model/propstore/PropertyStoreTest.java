package com.evbetia.player.model.propstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.offline.OfflineFolder;
import com.evbetia.stubs.StandIns;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Screen property stores: the set named in the entry screen's parameter box is fetched from the
 * content server when the screen response marks it changed, and text widgets show its values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PropertyStoreTest {

    static final String STORE = "{\"status\":\"ok\",\"name\":\"store\",\"key\":\"shop-1\",\"dataHash\":\"shop-1-000000000%d\","
            + "\"modified\":1765843200000,\"data\":{\"product\":\"Deluxe pizza\",\"price\":\"%s\",\"opens\":1765872000000}}";

    PlayerHost host = new PlayerHost().showLog();

    @After
    public void stop() {
        StandIns.stop();
        AppContext.TEST_FORCE_UPDATE_SCREEN = false;
    }

    @Test
    public void textWidgetShowsTheStoreAndFollowsItsChangesAndErrors() throws Exception {
        File data = standIns();
        File store = new File(data, "propstore/store/shop-1.json");
        TestAppContext.get().getSharedStore().setContentParamsName("store");
        TestAppContext.get().getSharedStore().setContentParamsVisible(true);
        // the screen is checked every 2 s instead of every few minutes
        AppContext.TEST_FORCE_UPDATE_SCREEN = true;
        AppContext.TEST_FORCE_UPDATE_INTERVAL = 2000;

        host.openEntry();
        host.type(R.id.etScreenKey, "props-shop");
        EditText paramKey = host.current.findViewById(R.id.etParamKey);
        paramKey.setText("shop-1");
        paramKey.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.click(R.id.btOk);
        assertTrue(host.runUntil(20000, () -> OfflineFolder.shows(host, "Deluxe pizza: 12.50")));
        assertTrue(OfflineFolder.shows(host, "Opens Tue 08:00"));

        FileUtils.writeStringToFile(store, String.format(STORE, 2, "9,99"), StandardCharsets.UTF_8);
        assertTrue(host.runUntil(15000, () -> OfflineFolder.shows(host, "Deluxe pizza: 9.99")));

        // the server reports the store missing for a while: a warning, which ends once it is back
        String error = "Error updating property store[shop-1]\n, server error: no property store[shop-1]";
        File away = new File(data, "shop-1.json");
        FileUtils.moveFile(store, away);
        assertTrue(host.runUntil(15000, () -> toasts(error) > 0));
        FileUtils.moveFile(away, store);
        host.runUntil(5000, () -> false);
        int warnings = toasts(error);
        host.runUntil(8000, () -> false);
        assertEquals(warnings, toasts(error));
        assertTrue(OfflineFolder.shows(host, "Deluxe pizza: 9.99"));
    }

    @Test
    public void clickCountsOfTheScreenShowInTextWidgets() throws Exception {
        standIns();
        IPropertyStore prefs = TestAppContext.get().getEnvConf().getPreferences();
        prefs.putString("reporting.enabled", "true");
        prefs.putString("reporting.interval", "2000");
        prefs.putString("clicksupdate.interval", "2000");
        host.openEntry();
        host.type(R.id.etScreenKey, "clicks-shop");
        host.click(R.id.btOk);
        OfflineFolder.Started started = new OfflineFolder.Started();
        assertTrue(host.runUntil(20000, () -> started.listen(host) && "Like card".equals(started.last())));
        host.idle(1000);
        assertTrue(OfflineFolder.shows(host, "Likes: 0"));
        // two taps on the photo (a second apart), which reports its clicks as "likes"
        host.tap(100, 80);
        host.idle(1200);
        host.tap(100, 80);
        // reported when the card ends, counted by the analytics server, polled every 2 s
        assertTrue(host.runUntil(60000, () -> OfflineFolder.shows(host, "Likes: 2")));
    }

    /** Stand-ins on a copy of their data and a fresh work folder (reports); returns the copy. */
    File standIns() throws Exception {
        File data = new File("target/standin-o7/data");
        FileUtils.deleteDirectory(data.getParentFile());
        FileUtils.copyDirectory(new File("stubs/data"), data);
        StandIns.stop();
        StandIns.start(data, new File("target/standin-o7/work"));
        host.useStandIns();
        return data;
    }

    static int toasts(String text) {
        int count = 0;
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (text.equals(ReflectionHelpers.getField(Shadow.extract(toast), "text"))) {
                count++;
            }
        }
        return count;
    }
}

package com.evbetia.player.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceActivity;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.SettingsActivity;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.offline.OfflineFolder;
import com.evbetia.stubs.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * A screen that names a player configuration (confKey, confModified): the player fetches it from
 * the content server, applies its settings and restarts to use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RemoteConfigurationTest {

    /**
     * showLog makes the host print the player's log while the test runs.
     */
    PlayerHost host = new PlayerHost().showLog();

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void configurationOfTheScreenIsAppliedAfterARestart() throws Exception {
        IPropertyStore prefs = TestAppContext.get().getEnvConf().getPreferences();
        host.useStandIns();
        // The start alarm the player sets before killing itself has to fire on its own to bring
        // the player back.
        ShadowAlarmManager.setAutoSchedule(true);
        start("conf-lobby");

        // The restart shows up as the process being killed; the settings must already be stored by
        // then.
        assertTrue(host.runUntil(20000, () -> ShadowProcess.wasKilled(Process.myPid())));
        assertEquals("Lobby player", prefs.getString("playerName"));
        assertEquals("7", prefs.getString("imagePlayDuration"));
        // the start alarm the player set brings it back, playing at once
        assertTrue(host.runUntil(10000, () -> ShadowToast.showedToast("Configuration 'Lobby' has been applied")));
        assertTrue(host.current instanceof ViewerActivity);
        // The marker for a pending configuration restart is removed once the toast has been shown.
        assertNull(prefs.getString("__restartedConf"));

        host.launch(new Intent(host.current, SettingsActivity.class));
        String label = ((PreferenceActivity) host.current).findPreference("conf.label").getSummary().toString();
        // The settings screen's configuration row names the applied configuration at the start of
        // its summary.
        assertTrue(label, label.startsWith("'Lobby' "));
    }

    @Test
    public void disabledConfigurationChangesNothing() throws Exception {
        IPropertyStore prefs = TestAppContext.get().getEnvConf().getPreferences();
        host.useStandIns();
        start("conf-off");

        OfflineFolder.Started started = new OfflineFolder.Started();
        // The test waits until the screen is seen playing the "Colour bands" item, then idles
        // another second so that a restart, if one were triggered, would have time to happen.
        assertTrue(host.runUntil(20000, () -> started.listen(host) && started.labels.contains("Colour bands")));
        host.idle(1000);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(prefs.getString("playerName"));
        assertNull(prefs.getString(PlayerConfiguration.PREF_CONF_INFO));
    }

    /**
     * Types the screen key on the entry screen and presses OK, which stores it and starts playing.
     */
    void start(String screenKey) {
        host.openEntry();
        host.type(R.id.etScreenKey, screenKey);
        host.click(R.id.btOk);
    }
}

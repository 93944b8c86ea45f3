/*
 * Hosts the player's settings screen, loaded from an XML preference resource and stored in a
 * shared-preferences file that more than one process can read. onCreate wires click and change
 * listeners onto individual preferences and removes entries that do not apply. It then schedules a
 * pass that rewrites each preference's title to show its current value. While the activity is
 * resumed, every saved change comes back through onSharedPreferenceChanged into
 * updatePrefOnChange, which refreshes the title and pushes runtime effects to the app context.
 * preferenceTitles holds each preference's first-seen title so that repeated updates replace the
 * value suffix instead of stacking it.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.services.restore.UserInteractionListenerService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.CacheLocationPreference;
import com.evbetia.player.app.widgets.ColorPreference;
import com.evbetia.player.app.widgets.HourSchedulePreference;
import com.evbetia.player.app.widgets.IDialogClosablePreference;
import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.app.widgets.ServerPreference;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.DebugInfoUtil;
import com.evbetia.player.util.NetworkUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Player settings activity
 * 
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Maps a preference key to the title it had before any " (value)" suffix was added. Entries
     * are written once and never overwritten, so every later title rebuild starts from the same
     * base text.
     */
    private Map<String, String> preferenceTitles = new HashMap<String, String>();
    /**
     * Keys whose change re-evaluates the whole management-console group; created lazily on the
     * first change in updatePrefOnChange.
     */
    Set<String> managedConsoleKeys;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches on it to
     * turn startOnInactivity on afterwards.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1;
    /**
     * Shared application context used for runtime side effects such as console, logging and video
     * mode updates.
     */
    private IAndroidAppContext appContext = AndroidAppContext.getInstance();
    /**
     * Request code for the accessibility or general settings screen opened when the
     * overlay-permission screen cannot be launched.
     */
    private static final int START_ACCESSIBILITY_SERVICE = 2;
    /**
     * Same action string as the platform's overlay-permission settings screen, given here as a
     * literal.
     */
    private static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager prefManager = getPreferenceManager();
        // The preference manager must be pointed at the app's named preferences file before the
        // XML is inflated, so the widgets read and write that file rather than the default one.
        prefManager.setSharedPreferencesName(AndroidAppContext.getSharedPreferencesName(getApplicationContext()));
        // Multi-process mode asks the framework to reload the file when another process has
        // changed it, so values saved by other app processes show up here.
        prefManager.setSharedPreferencesMode(MODE_MULTI_PROCESS);
        
        // A failure while inflating the XML is logged, flushed and shown as a toast instead of
        // crashing the activity at this point.
        try {
            addPreferencesFromResource(R.xml.settings);            
        } catch (Throwable ex) {
            // forceFlush follows so the error reaches the log output even if the activity dies
            // shortly afterwards.
            AppContext.getInstance().getLogger().error(this, "failed to load settings XML for SettingsActivity", ex);
            AppContext.getInstance().getLogger().forceFlush();
            Toast.makeText(this, "Failed to load settings: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        // Returning true from this click listener marks the click as handled, so no further
        // default handling runs.
        findPreference("clearCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppContext.getInstance().getCacheManager().clearCacheDir()) {
                    Toast.makeText(getApplicationContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Error while clearing cache", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });        
        
        // The activity's root view is passed in, which lets the debug bundle capture what this
        // screen shows.
        findPreference("createDebugInfoZip").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createDebugInfoZip(SettingsActivity.this, getWindow().getDecorView().getRootView());
                return true;
            }
        }); 
        
        findPreference("openPrivacyPage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean ret = false;
                try {
                    // The privacy link string resource is parsed as an intent URI; if it cannot be
                    // parsed, the click returns false and nothing opens.
                    Intent browserIntent = Intent.parseUri(SettingsActivity.this.getString(R.string.privacyLink), 0);
                    SettingsActivity.this.startActivity(browserIntent);
                    ret = true;
                } catch (URISyntaxException e) {
                    // ignore
                }        
                return ret;
            }
        }); 
        
        
        Preference upgradeVersionPreference = findPreference("upgradeVersion");
        // When the app was installed from a market, the upgrade option is greyed out but keeps its
        // listener.
        if (AndroidUtil.isInstalledFromMarket(this)) {
            upgradeVersionPreference.setEnabled(false);            
        } 
        
        
        upgradeVersionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                
                boolean ret = true;
                
                // Any value other than "off" requires root; returning false rejects the new value,
                // so the stored setting stays unchanged.
                if (!"off".equals(newValue) && !AndroidUtil.checkRootAvailable()) {
                    Toast.makeText(SettingsActivity.this, "root is unavailable, cancelling", Toast.LENGTH_LONG).show();
                    ret = false;
                }

                return ret;
                
            }
        });   
        
        
        Preference startOnInactivityPreference = findPreference("startOnInactivity");
        
        // Turning this option on needs permission to draw over other apps. Turning it off, where
        // newValue is FALSE, is always accepted.
        startOnInactivityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                boolean changed = true;
                
                if(!Boolean.FALSE.equals(newValue)
                    && !AndroidUtil.canDrawOverlay(SettingsActivity.this))
                {
                    
                    // The permission screen is opened and the change is rejected for now.
                    // onActivityResult checks it once the user comes back.
                    try {
                        Intent intent = new Intent(ACTION_MANAGE_OVERLAY_PERMISSION, 
                                Uri.parse("package:" + SettingsActivity.this.getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
                        // Rejecting keeps the switch off until onActivityResult confirms the
                        // permission was actually granted.
                        changed = false;
                        
                    } catch (ActivityNotFoundException e) {
                        
                        // Without an overlay-permission screen, the interaction-listener service
                        // is used instead. If it is already running, changed stays true and the
                        // switch turns on directly.
                        if (!UserInteractionListenerService.isServiceRunning) {
                            
                            changed = false;
                            new AlertDialog.Builder(SettingsActivity.this)
                                .setMessage("To enable this feature please turn on Interaction Listener Service")
                                .setPositiveButton("Go to Settings",new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Falls back to the general settings screen if the
                                            // accessibility settings screen cannot be started.
                                            // Both use the same request code, so onActivityResult
                                            // handles them alike.
                                            startActivityForResult(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), START_ACCESSIBILITY_SERVICE);
                                        } catch (Exception e) {
                                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), START_ACCESSIBILITY_SERVICE);
                                        }
                                    }
                                })
                                .show();
                        }
                    } catch (Exception e) {
                        
                        // Any other failure launching the permission screen leaves the option off.
                        changed = false;
                    }
                }
                
                return changed;
            }
        });
        
                
        Preference cacheLocationPreference = findPreference("cacheLocation");
        
        // The new location is not stored here: returning false rejects it, and MoveCacheTask
        // writes it only after the files have been moved.
        cacheLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {                
                new MoveCacheTask().execute(newValue.toString());
                return false;
            }
        });
                
        PreferenceCategory advanced = (PreferenceCategory)findPreference("advanced");
        
        // Debug-only entries, including the whole management-console screen, are removed from the
        // advanced category unless the shared store reports debug mode.
        if (!AppContext.getInstance().getSharedStore().isDebug()) {
            advanced.removePreference(findPreference("webViewDebug"));
            advanced.removePreference(findPreference("disableSignatureVerification"));
            
            PreferenceScreen manageConsole = (PreferenceScreen)findPreference("manageConsoleScreen");
            advanced.removePreference(manageConsole);
            advanced.removePreference(findPreference("recordLogsEnabled"));
        }      
        
        PlayerConfiguration conf = new PlayerConfiguration(AppContext.getInstance());
        PlayerConfInfo confInfo = conf.getCurConfInfo();
        PreferenceCategory player = (PreferenceCategory)findPreference("player");
        
        // The last-configuration entry is shown only when a current configuration has a key. Its
        // summary then comes from the environment config, with "unknown" as the fallback.
        if (confInfo.getKey() == null) {
            player.removePreference(findPreference("conf.label"));
        } else {
            Preference pref = player.findPreference("conf.label");
            pref.setTitle("Last Configuration");
            pref.setSummary(AppContext.getInstance().getEnvConf().getString("conf.label", "unknown"));
        }
        
        // The embed-mode group appears only when embed mode is enabled in the shared store.
        if (!AppContext.getInstance().getSharedStore().isEmbedModeEnabled()) {
            advanced.removePreference(findPreference("embedModeGroup"));
        }
        
        // Title initialisation is posted 50 ms later through the decor view, so it runs after
        // onCreate has returned. It walks only the top-level entries; initSummary recurses into
        // categories.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                    Preference p = getPreferenceScreen().getPreference(i);
                    initSummary(p);
                }
            }
        }, 50);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch turns startOnInactivity on only if the required condition now holds: overlay
        // permission granted, or the listener service running. Otherwise the switch stays off.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE && AndroidUtil.canDrawOverlay(this)) {
            TwoStatePreference startOnInactivityPreference = (TwoStatePreference) findPreference("startOnInactivity");
            startOnInactivityPreference.setChecked(true);
        } else if (requestCode == START_ACCESSIBILITY_SERVICE && UserInteractionListenerService.isServiceRunning) {
            TwoStatePreference startOnInactivityPreference = (TwoStatePreference) findPreference("startOnInactivity");
            startOnInactivityPreference.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening is limited to the resumed state; onPause removes the registration, so changes
        // made while paused are not reflected until initSummary runs again.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume so the preferences file does not keep a reference to a paused
        // activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);   
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Handling is posted 50 ms later, and any error is logged instead of thrown.
        // findPreference may return null for keys not on this screen, which updatePrefOnChange
        // tolerates.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePrefOnChange(sharedPreferences, findPreference(key));
                } catch (Throwable ex) {
                    AppContext.logger().wtf(this, "error updating preferences", ex);
                }
            }
        }, 50);
    }
    
    /**
     * Fills in titles recursively. Categories are walked immediately, while the children of a
     * nested PreferenceScreen are initialised only when that screen is clicked.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); ++i) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            // The click listener returns false so the framework still opens the nested screen
            // after its children's titles are refreshed.
            if (p instanceof PreferenceScreen) {
                PreferenceScreen screen = (PreferenceScreen)p;
                screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        PreferenceScreen screen = (PreferenceScreen)preference;
                        final int prefCount = screen.getPreferenceCount();
                        for (int i = 0; i < prefCount; ++i) {
                            initSummary(screen.getPreference(i));
                        }
                        return false;
                    }
                });
            }
            // Records the unsuffixed title on the first visit only. A later visit would otherwise
            // store a title that already carries a value suffix.
            if (!preferenceTitles.containsKey(p.getKey())) {
                preferenceTitles.put(p.getKey(), p.getTitle().toString());
            }
            
            // Console entries get their titles from updateManagedConsolePrefSummary, which checks
            // the whole group together. Player id and name show their values from the player info
            // rather than from the preference.
            if (!"manageConsoleEnable".equals(p.getKey()) 
                    && !"manageConsoleScreen".equals(p.getKey())) 
            {
                if ("playerId".equals(p.getKey()))
                {   
                    p.setTitle(getOriginTitle(p) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerId());
                } 
                else if ("playerName".equals(p.getKey()))
                {                    
                    p.setTitle(getOriginTitle(p) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
                } 
                else 
                {                    
                    updatePrefSummary(p);
                    // Preferences with custom dialogs refresh their title when the dialog closes,
                    // because not every dialog close saves a changed value.
                    if(p instanceof IDialogClosablePreference) {
                        IDialogClosablePreference mp = (IDialogClosablePreference)p;
                        mp.setOnDialogCloseListener(new Preference.OnPreferenceClickListener() {                                   
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                updatePrefSummary(preference);
                                return true;
                            }
                        });
                    }
                }
                
            } else {
                updateManagedConsolePrefSummary(true);
            }
        }
    }
    
    /**
     * Returns the cached base title, caching the current title on first use. If this runs after a
     * suffix was applied, the suffixed text becomes the base.
     */
    private CharSequence getOriginTitle(Preference p) {
        CharSequence title = preferenceTitles.get(p.getKey());
        if (title == null) {
            title = p.getTitle();
            preferenceTitles.put(p.getKey(), title.toString());
        }
        return title;
    }
    
    /**
     * Runs after a saved change. The first chain refreshes titles and, for some keys, applies side
     * effects. The second chain applies runtime switches read back from the saved preferences.
     */
    private void updatePrefOnChange(SharedPreferences sharedPreferences, Preference p) {
        // Built on first use; the four console keys all route to one group refresh followed by
        // enabling or disabling the console.
        if (managedConsoleKeys == null) {
            managedConsoleKeys = new HashSet<>(Arrays.asList(
                    "manageConsoleEnable",
                    "manageConsoleUser",
                    "manageConsolePassword",
                    "manageConsolePort"));
        }
        if (p != null) {
            String key = p.getKey();
            if (managedConsoleKeys.contains(key)) {
                updateManagedConsolePrefSummary(false);                
                boolean isConsoleEnabled = sharedPreferences.getBoolean("manageConsoleEnable", false);
                appContext.enableManageConsole(isConsoleEnabled, true);
            } else if ("playerId".equals(p.getKey())) {
                // A player id change only produces a toast here; the title keeps showing the id
                // from the player info.
                Toast.makeText(getApplicationContext(), "Player ID can not be changed, discarding", Toast.LENGTH_LONG).show();
            } else if ("playerName".equals(p.getKey())) {
                // The new name is stored in the player info first, and the title is then rebuilt
                // from what the player info returns.
                String playerName = ((EditTextPreference)p).getText();
                AppContext.getInstance().getPlayerInfo().setPlayerName(playerName);
                p.setTitle(getOriginTitle(p) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else if ("videoTransitionsMode".equals(key)) {
                appContext.updateVideoTransitionMode();
                updatePrefSummary(p);                               
            }
            else if ("videoLoopMode".equals(key)) {
                appContext.updateVideoLoopMode();
                updatePrefSummary(p);
            }
            else {
                updatePrefSummary(p);                
            }   
                
            // These keys fall through to the default title update above and also apply their
            // effect at once, for example turning debug logging on or off in the logger.
            if ("recordLogsEnabled".equals(key)) {                    
                boolean isLogEnabled = sharedPreferences.getBoolean(key, false);
                appContext.enableLogRecording(isLogEnabled, true);
            } else if ("restartKeepAlive".equals(key)) {
                boolean isKeepAliveEnabled = sharedPreferences.getBoolean(key, false);
                appContext.enableRestartKeepAlive(isKeepAliveEnabled, true);
            } else if ("keepScreenOn".equals(key)) {
                boolean isKeepScreenOn = sharedPreferences.getBoolean(key, false);
                appContext.keepScreenOn(isKeepScreenOn);
            } else if ("logDebug".equals(key)) {
                appContext.getLogger().setDebug(sharedPreferences.getBoolean(key, false));
            } else if ("logFilesCount".equals(key) || "logTotalSize".equals(key)) {                
                appContext.getLogger().updateFromContext(appContext);                
            }
            
        }
    }
    
    /**
     * Builds the title as "base (value)". The value text depends on the preference type and, for a
     * few keys, is replaced by a value computed in the app context. A null value leaves only the
     * base title.
     */
    private void updatePrefSummary(Preference p) {
            
        CharSequence title = getOriginTitle(p);
        if (title == null) {
            return;
        }
        
        String value = null;
        // The branches are tested in order and the first match wins, so a subclass of an earlier
        // type is shown as that type.
        if (p instanceof ListPreference) {
            CharSequence entry = ((ListPreference)p).getEntry();
            if (entry != null) {
                value = entry.toString();
            }
        } else if (p instanceof EditTextPreference) {
            value = ((EditTextPreference)p).getText();
        } else if (p instanceof TwoStatePreference) {
            if (((TwoStatePreference)p).isChecked()) {
                value = "on";
            } else {
                value = "off";
            }
        } else if (p instanceof ColorPreference) {
            value = ((ColorPreference)p).getColorLabel();
        } else if (p instanceof MultiSelectListPreference) {
            @SuppressWarnings("deprecation")    
            MultiSelectListPreference mp = (MultiSelectListPreference)p;
            
            // Entry values are mapped to their display titles so the selected set, which holds
            // values, can be shown by title.
            Map<String, String> valueToTitle = new HashMap<String, String>();
            CharSequence [] titles = mp.getEntries();
            CharSequence [] values = mp.getEntryValues();
            for (int i = 0; i < values.length; ++i) {
                valueToTitle.put(values[i].toString(), titles[i].toString());
            }
            
            Set<String> selected = mp.getValues();
            StringBuilder valueText = new StringBuilder();
            // An empty selection leaves value null, so only the base title is shown. The set is
            // iterated in its own order, not sorted.
            if (selected.size() > 0) {
                int showCount = Math.min(selected.size(), 4);
                boolean notFirst = false;
                for (String selValue: selected) {
                    if (notFirst) {
                        valueText.append(", ");
                    } else {
                        notFirst = true;
                    }
                    valueText.append(valueToTitle.get(selValue));
                    // Counting down from at most 4 and stopping below zero means six selected
                    // values show five titles, then ", ... ".
                    if (--showCount < 0) {
                        break;
                    }
                }            
                if (showCount < 0) {
                    valueText.append(", ... ");
                }
                value = valueText.toString();
            }
        } else if (p instanceof HourSchedulePreference) {
            @SuppressWarnings("deprecation")    
            HourSchedulePreference hp = (HourSchedulePreference)p;
            
            Map<String, String> valueToTitle = new HashMap<String, String>();
            CharSequence [] titles = hp.getEntries();
            CharSequence [] values = hp.getEntryValues();
            for (int i = 0; i < values.length; ++i) {
                valueToTitle.put(values[i].toString(), titles[i].toString());
            }
            
            Set<String> selected = hp.getValues();
            // An empty schedule is replaced with a single "00:30" entry and stored back, so at
            // least one hour is always selected after the title is built.
            if (selected.isEmpty()) {
                Set<String> s = new HashSet<String>(1);
                s.add("00:30");
                hp.setValues(s);
                selected = hp.getValues();
            }
            StringBuilder valueText = new StringBuilder();
            if (selected.size() > 0) {
                // Sorted through a TreeSet so zero-padded times list in order, for example "09:00"
                // before "10:30".
                Set<String> selected1 = new TreeSet<String>(selected);
                int showCount = Math.min(selected1.size(), 4);
                boolean notFirst = false;
                for (String selValue: selected1) {
                    if (notFirst) {
                        valueText.append(", ");
                    } else {
                        notFirst = true;
                    }
                    valueText.append(valueToTitle.get(selValue));
                    if (--showCount < 0) {
                        break;
                    }
                }            
                if (showCount < 0) {
                    valueText.append(", ... ");
                }
                value = valueText.toString();
            }
        } else if (p instanceof ILabeledPreference) {
            value = ((ILabeledPreference)p).getValueLabel();
        } else if (p instanceof ServerPreference) {
            value = ((ServerPreference)p).getModel().getValue();
        }
                
        // These key checks override the type-based value above, showing a derived figure instead.
        if ("syncFrequency".equals(p.getKey())) {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            // The update interval in milliseconds is shown in minutes with up to two decimals; for
            // example, 90000 ms gives 1.5, with the decimal separator of the default locale.
            value = decimalFormat.format(AppContext.getInstance().getScreenUpdateInterval() / (60.f * 1000.f));
        } else if ("startOnInactivityInterval".equals(p.getKey())) {
            // Shown in whole seconds; for example, 300000 ms gives "300".
            value = Long.toString(AppContext.getInstance().getSharedStore().getStartOnInactivityInterval() / 1000);
        } else if ("videoTransitionsMode".equals(p.getKey())) {
            // In AUTO mode the effective mode is shown instead; for example, an enum name ONE_TWO
            // becomes "Auto : One two". Otherwise, the entry label is cut before its first '-'.
            if (value == null || "AUTO".equals(((ListPreference)p).getValue())) {
                StringBuilder valStr = new StringBuilder();
                valStr.append(AndroidAppContext.getInstance().getVideoTransitionMode()
                        .toString()
                        .toLowerCase(Locale.getDefault())
                        .replace('_', ' '));
                valStr.setCharAt(0, Character.toUpperCase(valStr.charAt(0)));
                valStr.insert(0, "Auto : ");
                value = valStr.toString();                
            } else {
                // A dash at index 0 is kept, because the cut needs a positive index; "Fast -
                // smooth" becomes "Fast ".
                int dividerIdx = value.indexOf('-');
                if (dividerIdx > 0) {
                    value = value.substring(0, dividerIdx);
                }
            }
        } else if ("videoLoopMode".equals(p.getKey())) {
            if (value == null || "AUTO".equals(((ListPreference)p).getValue())) {
                StringBuilder valStr = new StringBuilder();
                String modeLabel = AndroidAppContext.getInstance().getVideoLoopMode()
                        .toString()
                        .toLowerCase(Locale.getDefault())
                        .replace('_', '/');
                valStr.append(modeLabel);
                // Underscores become '/', and the letter after the first slash is capitalised; for
                // example, A_B becomes "Auto : A/B". Without a slash, indexOf gives -1, so divIdx
                // is 0 and the branch is skipped.
                int divIdx = modeLabel.indexOf('/') + 1;
                if (divIdx > 0) {
                    valStr.setCharAt(divIdx, Character.toUpperCase(valStr.charAt(divIdx)));
                }                
                valStr.setCharAt(0, Character.toUpperCase(valStr.charAt(0)));
                valStr.insert(0, "Auto : ");
                value = valStr.toString();                
            } else {
                int dividerIdx = value.indexOf('-');
                if (dividerIdx > 0) {
                    value = value.substring(0, dividerIdx);
                }
            }
        }
        
        if (value != null) {
            p.setTitle(title + " (" + value + ")");
        } else {
            p.setTitle(title);
        }
    }
    
    /**
     * Rebuilds the console screen, user and password titles from their base titles, and may
     * uncheck the enable switch. init is true during first-time initialisation and skips the
     * content refresh.
     */
    private void updateManagedConsolePrefSummary(boolean init) {        
        boolean enabled = false;
        
        PreferenceScreen manageScreen = (PreferenceScreen)getPreferenceScreen().findPreference("manageConsoleScreen");
        TwoStatePreference manageEnabled = (TwoStatePreference)manageScreen.findPreference("manageConsoleEnable");
        EditTextPreference manageUser = (EditTextPreference)manageScreen.findPreference("manageConsoleUser");
        EditTextPreference managePassword = (EditTextPreference)manageScreen.findPreference("manageConsolePassword");
        EditTextPreference managePort = (EditTextPreference)manageScreen.findPreference("manageConsolePort");
        
        CharSequence screenTitle = getOriginTitle(manageScreen);
        CharSequence userTitle = getOriginTitle(manageUser);
        CharSequence passwordTitle = getOriginTitle(managePassword);
        
        // With the switch on, the console counts as enabled only if user and password are both set
        // and a port is chosen. Otherwise the switch is unchecked below.
        if (manageEnabled.isChecked()) {
            boolean isUserEmpty = manageUser.getText().isEmpty();           
            boolean isPasswordEmpty = managePassword.getText().isEmpty();           
            // A missing user is reported first. The missing-password toast then shows only when
            // the user is present, so a single toast appears.
            if (isUserEmpty) {
                screenTitle += " (off, missing user!)";
                userTitle += " (missing user!)";
                Toast.makeText(getApplicationContext(), "Please enter user", Toast.LENGTH_LONG).show();
            } else {
                userTitle += " (" + manageUser.getText() + ")";
            }
            if (isPasswordEmpty) {
                passwordTitle += " (missing password!)";
                if (!isUserEmpty) {
                    screenTitle += " (off, missing password!)";
                    Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_LONG).show();
                }
            } else {                
                passwordTitle += " (****)";                
            }
            // Text that does not parse, or is outside 1024..49151, falls back to the shared
            // store's default port with a toast. For example, "80" or "abc" both become the
            // default.
            int port = 0;
            try {
                port = Integer.parseInt(managePort.getText());
                if (port < 1024 || port > 49151) {
                    throw new RuntimeException();                   
                }                
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Invalid port value '" + managePort.getText() + "', should be 1025..49151. Using default " + SharedStore.PREF_MANAGE_CONSOLE_DEFPORT, Toast.LENGTH_LONG).show();
                port = SharedStore.PREF_MANAGE_CONSOLE_DEFPORT.intValue();                 
            }
            
            // The chosen port is written back into the text field, and its title shows the local
            // host name with that port. "devicehost" is used when no local address is found.
            if (port > 0) {
                managePort.setText(Integer.toString(port));
                String host = NetworkUtil.instance().getLocalIpAddress().first;
                if (!host.isEmpty()) {
                    host = NetworkUtil.instance().getHostName(host);                    
                }
                else {                    
                    host = "devicehost";
                }
                managePort.setTitle(getOriginTitle(managePort) + " (http//" + host + ":" + port + ")");
            }
            
            
            // Only when both credentials are present can the port decide between "(on)" and a bind
            // failure. With a credential missing, the screen title keeps the earlier "missing"
            // note.
            if (!isUserEmpty && !isPasswordEmpty) {
                if (port > 0) {
                    screenTitle += " (on)";
                    enabled = true;
                } else {
                    screenTitle += " (off, can't bind to port)";
                }
            }         
            manageEnabled.setChecked(enabled);
        } else {
            screenTitle += " (off)";
        }
        
        manageScreen.setTitle(screenTitle);
        manageUser.setTitle(userTitle);
        managePassword.setTitle(passwordTitle);
        
        // After a user change, onContentChanged makes the activity redraw the retitled entries.
        // During init the list has not been shown with the old titles.
        if (!init) {
            onContentChanged();
        }
        
        // When enabled, the full console group is written with commit, which returns only after
        // the file is saved. Readers of the shared file then see a consistent set.
        if (enabled) {
            SharedPreferences.Editor edit = manageScreen.getSharedPreferences().edit();
            edit.putBoolean("manageConsoleEnable", enabled);
            edit.putString("manageConsoleUser", manageUser.getText());
            edit.putString("manageConsolePassword", managePassword.getText());
            edit.putString("manageConsolePort", managePort.getText());
            // commit() is fully synchronous
            edit.commit();
        }
    }
    
    /**
     * Moves the cache to the chosen storage off the UI thread while a non-cancelable progress
     * dialog blocks the screen, then stores the location only if the move finished.
     */
    private class MoveCacheTask extends AsyncTask<String, Void, Void> {
        Throwable exception = null;
        /**
         * Created with the task's construction; the task is built in the preference listener, so
         * the dialog is made on the UI thread.
         */
        ProgressDialog progress = new ProgressDialog(SettingsActivity.this);
        
        @Override
        protected void onPreExecute() {
            progress.setTitle("Moving");
            progress.setMessage("Wait while moving old cache files to the new location...");
            progress.setCancelable(false);
            progress.show();
        }
        
        /**
         * Runs on a worker thread. Any failure, including a wrong parameter count, is kept in
         * exception, so onPostExecute can report it on the UI thread.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                if (params.length != 1) {
                    throw new RuntimeException("params size should be exactly 1");
                }
                String newStorage = params[0];
                IAndroidAppContext appContext = AndroidAppContext.getInstance();
                // The cache is moved before the new location is saved, so a failed move leaves the
                // stored location unchanged.
                appContext.getCacheManager().moveCacheDir(appContext.getCacheDirectory(newStorage));
                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                edit.putString("cacheLocation", newStorage);
                edit.commit();                
            } catch (Throwable ex) {
                exception = ex;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed in both outcomes. On success, the preference reloads its
            // persisted value so the display shows the new location.
            progress.dismiss();
            if (exception != null) {                
                Toast.makeText(SettingsActivity.this, "Failed to move cache directory: " + exception.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                ((CacheLocationPreference)findPreference("cacheLocation")).onSetInitialValue(true, null);
            }
        }        
    }
    
    /**
     * Static so other activities can create the bundle with their own view. The zip is built from
     * the wrapped view and handed to the callback once ready.
     */
    public static void createDebugInfoZip(final Activity activity, final View view) {
        IView bridge = new ViewBridge(view);
        DebugInfoUtil.getDebugInfoZip(bridge, new DebugInfoUtil.ZipCallback() {               
            @Override
            public void act(File zip) throws Exception { 
                // The zip File goes to the bug report screen as an intent extra; File is
                // serializable, so it can travel in the intent.
                Intent intent = new Intent(activity, BugReportActivity.class);
                intent.putExtra("com.evbetia.player.ZIP", zip);
                activity.startActivity(intent);                 
            }
        });        
    }  
}

/*
 * Start screen of the player, which keeps a screen key and launches ViewerActivity with it. The
 * key can be typed in a text field or, when the user service reports a login, picked from a
 * server-loaded list shown in a drop-down popup. onCreate first applies preference overrides
 * passed as an intent extra, then wires the views, and may start playing at once on a fast or
 * upgrade restart or when autostart is set. onResume calls initLogin, which binds the user and
 * content services and re-registers login listeners; the popup depends on the contentService set
 * there. The autostart flag, screen key and parameter key live in the shared store, which the
 * checkboxes, text fields and startPlay all read and write.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.LoginBox;

import de.akquinet.android.androlog.Log;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class EntryActivity extends Activity {
	/**
	 * Cleared once onCreate has taken the automatic-start branch for this instance.
	 */
	private boolean firstStart = true;
	/**
	 * Intent action that opens this screen without the automatic start; a pending fast restart
	 * still plays.
	 */
	public static final String ACTION_SHOW_NO_AUTOSTART = "view.noautostart";
	private EditText etScreenKey;
	private EditText etParamKey;
	private Button btChooseScreen;
	private EditText etScreenKeyLabel;
	private ViewGroup screenKeyInputPane;
	private ViewGroup screenKeySelectPane;
	private Button btOk;
	private ImageView logoImage;
	/**
	 * Set in onResume; onPause saves the parameter field only while this is true.
	 */
	private boolean isParamKeyVisible;
	/**
	 * Non-null only while the screen-list popup is showing; dismissal paths reset it and
	 * selectScreenView together.
	 */
	private PopupWindow selectScreenPopup;
	private LinearLayout selectScreenView;
	private LoginBox loginBox;
	/**
	 * Screen last picked from the list, or rebuilt from profile properties in initLogin;
	 * endKeyEdit shows its full label only while the typed key still equals its key.
	 */
	ScreenEntity lastSelectedScreen;
	/**
	 * Assigned in initLogin during onResume, so the popup code can rely on it once the screen is
	 * resumed.
	 */
	AppContentService contentService;
	UserService userService;

	/**
	 * Receives the result of contentService.listScreens(); showSelectScreenPopup registers it just
	 * before the request, and both callbacks deregister it first so one request fills the popup
	 * once.
	 */
	IServiceResultListener<List<ScreenEntity>> screenListListener = new IServiceResultListener<List<ScreenEntity>>() {
		@Override
		public void onResult(AbstractHttpService.AsyncRequestToken request, final List<ScreenEntity> screens) {
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenView.removeAllViews();
			final ListView listView = new ListView(selectScreenView.getContext());
			final ArrayAdapter<ScreenEntity> arrayAdapter = new ArrayAdapter<ScreenEntity>(selectScreenView.getContext(),
					R.layout.white_listviewitem,
					screens);
			listView.setAdapter(arrayAdapter);
			listView.setBackgroundColor(Color.WHITE);
			listView.setCacheColorHint(Color.WHITE);
			listView.setFocusable(true);
			listView.setClickable(true);
			// find selected element by key
			String curKey = etScreenKey.getText().toString();
			// Stays -1 when the typed key is not in the list, leaving no row preselected; a key
			// matching the third entry gives 2, and the list scrolls to that row.
			int selKeyIndex = -1;
			for (int i = 0; i < screens.size(); i++) {
				if (curKey.equals(screens.get(i).key)) {
					selKeyIndex = i;
					break;
				}
			}
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setSelected(true);
			if (selKeyIndex >= 0) {
				listView.setSelection(selKeyIndex);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A picked row stores its key and label through setSelectedScreen and then
					// closes the popup.
					if (position >= 0) {
						setSelectedScreen(screens.get(position));
						dismissSelectScreenPopup();
					}
				}
			});

			selectScreenView.addView(listView);
		}

		@Override
		public void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorMessage) {
			// Also called directly by showSelectScreenPopup with a null token when listScreens
			// throws, so the failure shows inside the popup instead of the loading label.
			ILogger logger = getAppContext().getLogger();
			if (logger.isDebug(this)) {
				logger.debug(this, errorMessage, ex);
			}

			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenView.removeAllViews();
			TextView errorLabel = new TextView(selectScreenView.getContext());
			errorLabel.setGravity(Gravity.CENTER);
			errorLabel.setText(errorMessage);
			errorLabel.setTextSize(13);
			errorLabel.setTextColor(Color.RED);
			selectScreenView.addView(errorLabel);
		}
	};
	/**
	 * Registered on both the logged-in and logged-out listener lists, so either change refreshes
	 * the choose-screen button.
	 */
	Runnable onLoginChanged = new Runnable() {
		@Override
		public void run() {
			setupUser();
		}
	};
	/**
	 * Raw "player.preferences" string last applied; an identical repeat is skipped, and an intent
	 * without the extra resets this to null so the same string is applied again later.
	 */
	String lastOverrideParameters = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These steps run before super.onCreate and setContentView, so overridePreferences sees no
		// views yet; its null checks cover that case.
		App.cancelStartAlarm();
		IAndroidAppContext appContext = getAppContext();
		appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(getApplicationContext());
		overridePreferences(getIntent());
		AppContext.logger().info(this, "onCreate action=" + getIntent().getAction());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);
		final CheckBox autoStart = (CheckBox) findViewById(R.id.cbAutoStart);
		// The checkbox mirrors the stored flag, and every change is written straight back to the
		// shared store.
		autoStart.setChecked(getSharedStore().isAutoStart());
		autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getSharedStore().setAutoStart(isChecked);
			}
		});

		final View autoStartFrame = findViewById(R.id.cbAutoStartFrame);
		autoStartFrame.setClickable(true);
		// Toggling on ACTION_DOWN lets a touch anywhere in the row flip the checkbox; returning
		// true consumes the rest of the gesture.
		autoStartFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean newChecked = !autoStart.isChecked();
					autoStart.setChecked(newChecked);
					result = true;
					v.performClick();
				}
				else {
					result = v.performClick();
				}
				return result;
			}
		});

		final CheckBox forceNotifications = (CheckBox) findViewById(R.id.cbForceNotifications);
		boolean isForceNotifications = getSharedStore().isForceNotifications();
		forceNotifications.setChecked(isForceNotifications);
		forceNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getSharedStore().setForceNotifications(isChecked);
			}
		});

		final View forceNotificationsFrame = findViewById(R.id.cbForceNotificationsFrame);
		forceNotificationsFrame.setClickable(true);
		forceNotificationsFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean newChecked = !forceNotifications.isChecked();
					forceNotifications.setChecked(newChecked);
					result = true;
					v.performClick();
				}
				else {
					result = v.performClick();
				}
				return result;
			}
		});


		// INVISIBLE keeps the row's space in the layout while hiding it outside debug
		// configuration.
		if (!appContext.getEnvConf().isDebug()) {
			forceNotificationsFrame.setVisibility(View.INVISIBLE);
		}

		displayAppVersion();

		loginBox = (LoginBox) findViewById(R.id.loginBox);
		screenKeyInputPane = (ViewGroup) findViewById(R.id.screenKeyInputPane);
		screenKeySelectPane = (ViewGroup) findViewById(R.id.screenKeySelectPane);
		etScreenKey = (EditText) findViewById(R.id.etScreenKey);
		etScreenKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		etScreenKeyLabel = (EditText) findViewById(R.id.etScreenKeyLabel);
		etScreenKeyLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		btChooseScreen = (Button) findViewById(R.id.btChooseScreen);
		Button btEditReturn = (Button) findViewById(R.id.btEditReturn);
		Button btEditKey = (Button) findViewById(R.id.btEditKey);
		btEditKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startKeyEdit();
			}
		});

		btEditReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endKeyEdit();
			}
		});

		// The popup opens on ACTION_UP; returning false lets the button still handle the touch
		// normally.
		btChooseScreen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showSelectScreenPopup();
				}
				return false;
			}
		});
		etScreenKey.setText(getSharedStore().getScreenKey());

		// Any editor action, whatever its actionId, leaves text input mode.
		etScreenKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				endKeyEdit();
				return true;
			}
		});

		// Gaining focus also opens the soft keyboard for the key field.
		etScreenKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					etScreenKey.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etScreenKey, 1);
				}
			}
		});

		etScreenKeyLabel.setLongClickable(true);
		etScreenKeyLabel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startKeyEdit();
				return true;
			}
		});

		// On ACTION_UP: with the text pane already visible only the key field is refocused; when
		// not logged in the label switches to text input; when logged in the screen list popup is
		// toggled. Returning false keeps long-click detection working.
		etScreenKeyLabel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {

					if(screenKeyInputPane.getVisibility() == View.VISIBLE) {
						etScreenKey.post(new Runnable() {
							@Override
							public void run() {
								etScreenKey.requestFocus();
							}
						});
					}
					else if(!userService.isLoggedIn()) {
						screenKeySelectPane.setVisibility(View.GONE);
						screenKeyInputPane.setVisibility(View.VISIBLE);
						etScreenKey.selectAll();
						etScreenKey.requestFocus();
						// The posted requestFocus runs after the layout pass that applies the
						// visibility change, when the field can actually take focus.
						etScreenKey.post(new Runnable() {
							@Override
							public void run() {
								etScreenKey.requestFocus();
							}
						});
					}
					else {
						showSelectScreenPopup();
					}
				}
				return false;
			}
		});

		btOk = (Button) findViewById(R.id.btOk);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A manual start never marks a fast restart.
				startPlay(false);
			}
		});

		Button btClear = (Button) findViewById(R.id.btClear);
		btClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local lookup resolves to the same view as the etScreenKey field.
				EditText etScreenKey = (EditText) findViewById(R.id.etScreenKey);
				etScreenKey.setText("");
			}
		});

		logoImage = (ImageView) findViewById(R.id.logoImageView);
		logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlay(false);
			}
		});

		View.OnClickListener settingsLauncher = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSettingsActivity();
			}
		};
		View btSettings = findViewById(R.id.btSettings);
		btSettings.setOnClickListener(settingsLauncher);
		etParamKey = (EditText) findViewById(R.id.etParamKey);
		// The parameter key is saved on an editor action, on focus loss and again in onPause.
		etParamKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				getAppContext().getSharedStore().setContentParamsKey(v.getText().toString());
				return true;
			}
		});
		etParamKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					getAppContext().getSharedStore().setContentParamsKey(((EditText) v).getText().toString());
				}
			}
		});

		// Posted to the decor view so screen services start after onCreate has returned, on the
		// main thread.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				getAppContext().initScreenServices();
			}
		});


		// Both calls read and reset their flags, so each restart request is acted on once.
		boolean isFastRestart = appContext.clearFastRestart();
		boolean isUpgradeRestart = appContext.clearUpgradeRestart();
		if (AppContext.logger().isDebug(this)) {
			if (isFastRestart) {
				AppContext.logger().debug(this, "EntryActivity fast restart requested by configuration");
			}
			else {
				AppContext.logger().debug(this, "EntryActivity fast restart requested: false");
			}
		}

		// A fast restart always plays; an upgrade restart or autostart plays unless the intent
		// action is ACTION_SHOW_NO_AUTOSTART. Example: autostart on, action view.noautostart, no
		// fast restart gives no playback.
		if (isFastRestart || isUpgradeRestart || (getSharedStore().isAutoStart() && firstStart)) {
			firstStart = false;
			if (isFastRestart || !ACTION_SHOW_NO_AUTOSTART.equals(getIntent().getAction())) {
				startPlay(isFastRestart);
			}
		}

		// Installs a process-wide default handler that logs and reports the error, asks for a fast
		// start with delay 2000, then kills this process; each step is wrapped so a failure in
		// reporting still reaches the restart and the kill.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						// catch global exception, report it and exit
						try {
							Log.wtf(this, "uncaught global exception", ex);
							System.out.println("killing process due to uncaught exception");
							AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", ex);
						}
						catch (Throwable e) {
							// ignore log error
						}
						try {
							App.requestFastStart(EntryActivity.this.getApplicationContext(), 2000);
						}
						catch (Throwable e) {
							System.out.println("request restart failed");
						}
						Process.killProcess(Process.myPid());
					}
				});
			}
		});
	}

	/**
	 * Writes the package version name into the version label; failures are logged at debug and
	 * leave the label as the layout had it.
	 */
	private void displayAppVersion() {
		try {
			String packageName = getPackageName();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			TextView versionTextView = (TextView) findViewById(R.id.version);
			String versionText = " " + packageInfo.versionName;

			// In debug or for a package name containing "signagetest", a short name is appended;
			// for example "com.foo.android.player" becomes " dev (foo)".
			if (getSharedStore().isDebug() || packageName.contains("signagetest")) {
				String playerName = packageName.replace("com.", "").replace(".android.player", "").replace(".player", "");
				versionText += " dev (" + playerName + ")";
			}
			versionTextView.setText(getString(R.string.versionLabel, versionText));
		}
		catch (Exception e) {
			AppContext.logger().debug(this, "can't extract package info");
		}
	}

	/**
	 * The listener is removed before selectScreenView is nulled, so a late list result cannot
	 * reach a view that is gone.
	 */
	private void dismissSelectScreenPopup() {
		if (selectScreenPopup != null) {
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenPopup.dismiss();
			selectScreenPopup = null;
			selectScreenView = null;
		}
	}

	/**
	 * Works as a toggle: a second call closes an open popup. It opens only while the select pane
	 * is visible, not during text input.
	 */
	private void showSelectScreenPopup() {
		if (selectScreenPopup != null) {
			dismissSelectScreenPopup();
		}
		else {
			if (screenKeySelectPane.getVisibility() != View.VISIBLE) {
				return;
			}

			Context ctx = screenKeySelectPane.getContext();
			selectScreenView = new LinearLayout(ctx);
			selectScreenView.setOrientation(LinearLayout.VERTICAL);

			ProgressBar progressBar = new ProgressBar(ctx);
			progressBar.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
			selectScreenView.addView(progressBar);
			TextView loadingLabel = new TextView(ctx);
			loadingLabel.setGravity(Gravity.CENTER);
			loadingLabel.setText("Loading screen list...");
			loadingLabel.setTextColor(Color.BLACK);
			selectScreenView.addView(loadingLabel);

			selectScreenView.setBackgroundColor(Color.WHITE);
			selectScreenView.setGravity(Gravity.CENTER);
			selectScreenView.setPadding(0, 20, 0, 20);
			selectScreenView.requestFocus();
			// Created with width 0 and then sized to the label, so the drop-down lines up under
			// it; the popup is focusable.
			selectScreenPopup = new PopupWindow(selectScreenView, 0, LinearLayout.LayoutParams.WRAP_CONTENT, true);
			selectScreenPopup.setWidth(etScreenKeyLabel.getWidth());
			selectScreenPopup.setOutsideTouchable(true);
			selectScreenPopup.setTouchable(true);
			selectScreenPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			// Covers dismissals that bypass dismissSelectScreenPopup, such as the back key, and
			// clears the same state.
			selectScreenPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					contentService.getScreenListListeners().removeListener(screenListListener);
					selectScreenPopup = null;
					selectScreenView = null;
				}
			});

			// A press outside the content bounds closes the popup; for example x = -5 or y above
			// the content height dismisses and consumes the event.
			selectScreenPopup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result;
					if (event.getAction() == MotionEvent.ACTION_DOWN &&
							(event.getX() < 0 ||
									event.getX() > selectScreenView.getWidth() ||
									event.getY() < 0 ||
									event.getY() > selectScreenView.getHeight())
							) {
						dismissSelectScreenPopup();
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
			});

			// The listener is registered before the request is issued, so the result always has a
			// receiver.
			contentService.getScreenListListeners().addListener(screenListListener);
			selectScreenPopup.showAsDropDown(etScreenKeyLabel, 0, -4);
			try {
				contentService.listScreens();
			}
			catch (Exception ex) {
				getAppContext().getLogger().error(this, "Error " + ex.getMessage(), ex);
				screenListListener.onError(null, ex, "Error " + ex.getMessage());
			}
		}
	}

	/**
	 * Null is ignored. The key goes to the shared store, and key plus name go to the user profile
	 * so initLogin can restore the full label later.
	 */
	private void setSelectedScreen(ScreenEntity entity) {
		if (entity != null) {
			lastSelectedScreen = entity;
			IAppContext appContext = getAppContext();
			appContext.getSharedStore().setScreenKey(entity.key);
			appContext.getUserProfileProperties().putString("selscreen.key", entity.key);
			appContext.getUserProfileProperties().putString("selscreen.name", entity.name);
			etScreenKey.setText(entity.key);
			etScreenKeyLabel.setText(entity.getLabel());
		}
	}

	private void startKeyEdit() {
		screenKeySelectPane.setVisibility(View.GONE);
		screenKeyInputPane.setVisibility(View.VISIBLE);
		etScreenKey.selectAll();
		etScreenKey.requestFocus();
	}

	/**
	 * Hides the keyboard and returns to the label view; the typed key is not saved here but by
	 * startPlay.
	 */
	private void endKeyEdit() {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(etScreenKey.getWindowToken(), 0);

		screenKeySelectPane.setVisibility(View.VISIBLE);
		screenKeyInputPane.setVisibility(View.GONE);
		etScreenKeyLabel.requestFocus();
		// The trimmed typed key decides the label: matching lastSelectedScreen shows its stored
		// label, anything else a label derived from the key alone.
		if (lastSelectedScreen == null || !etScreenKey.getText().toString().trim().equals(lastSelectedScreen.key)) {
			etScreenKeyLabel.setText(ScreenEntity.getKeyLabel(etScreenKey.getText().toString().trim()));
		}
		else {
			etScreenKeyLabel.setText(lastSelectedScreen.getLabel());
		}
	}

	/**
	 * Applies key=value pairs from the "player.preferences" extra; semicolons become newlines so
	 * Properties parses "screeenkey=abc;startAtBoot=true" as two entries, and unknown keys are
	 * ignored.
	 */
	private void overridePreferences(Intent intent) {
		String overrideParams;
		if (intent.getExtras() != null) {
			overrideParams = intent.getExtras().getString("player.preferences");
		}
		else {
			overrideParams = null;
		}
		if (overrideParams == null) {
			getAppContext().getLogger().trace(this, "overridePreferences: no extra params, skip");
			lastOverrideParameters = null;
		}
		else {
			IAppContext appContext = AppContext.getInstance();
			ILogger logger = appContext.getLogger();
			if (lastOverrideParameters != null && lastOverrideParameters.equals(overrideParams)) {
				getAppContext().getLogger().trace(this, "overridePreferences: parameters did not change (got '" + overrideParams + "')");
			}
			else {
				lastOverrideParameters = overrideParams;
				getAppContext().getLogger().trace(this, "overridePreferences: got parameters '" + lastOverrideParameters + "'");
				try {
					overrideParams = overrideParams.replace(';', '\n');
					Properties props = new Properties();
					props.load(new StringReader(overrideParams));
					for (Map.Entry<Object, Object> propEntry : props.entrySet()) {
						String key = propEntry.getKey().toString();
						String value = propEntry.getValue().toString();
						if (key.equals("screeenkey")) {
							logger.info(this, "overriding preference screen key = " + value);
							appContext.getSharedStore().setScreenKey(value);
							// Null when called from onCreate before the layout is set; otherwise the
							// field is what startPlay stores and plays.
							if (etScreenKey != null) {
								etScreenKey.setText(value);
								etScreenKeyLabel.setText(ScreenEntity.getKeyLabel(value));
							}
						}
						else if (key.equals("startAtBoot")) {
							boolean isStartAtBoot = Boolean.parseBoolean(value);
							logger.info(this, "overriding preference autostart = " + isStartAtBoot);
							final CheckBox autoStart = (CheckBox) findViewById(R.id.cbAutoStart);
							appContext.getSharedStore().setAutoStart(isStartAtBoot);
							if (autoStart != null) {
								autoStart.setChecked(getSharedStore().isAutoStart());
							}
						}
						else if (key.equals("recordLogsEnabled")) {
							boolean logEnabled = Boolean.parseBoolean(value);
							appContext.enableLogRecording(logEnabled, false);
						}
					}
				}
				catch (Exception ex) {
					// A parse error is only logged; pairs applied before the exception stay
					// applied.
					logger.warn(this, "error parsing override parameters " + ex);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		getAppContext().getLogger().trace(this, "onNewIntent " + intent.getAction());
		overridePreferences(intent);
		boolean isFastRestart = AndroidAppContext.getInstance().clearFastRestart();
		if (AppContext.logger().isDebug(this) && isFastRestart) {
			AppContext.logger().debug(this, "EntryActivity onNewIntent: fast restart requested by configuration");
		}
		if (isFastRestart || "startPlay".equals(intent.getAction())) {
			startPlay(isFastRestart);
		}
	}

	/**
	 * Runs on every resume but rebinds only when no user service is held or the app context now
	 * returns a different instance; listeners move from the old instance to the new, and a fresh
	 * content service is created.
	 */
	private void initLogin() {
		IAppContext appContext = getAppContext();
		if (userService == null || appContext.getUserService() != userService) {
			if (userService != null) {
				userService.getLoggedInListeners().removeListener(onLoginChanged);
				userService.getLoggedOutListeners().removeListener(onLoginChanged);
			}
			loginBox.init(appContext);
			userService = appContext.getUserService();
			contentService = appContext.createAppContentService();
			userService.validateServer();
			setupUser();
			userService.getLoggedInListeners().addListener(onLoginChanged);
			userService.getLoggedOutListeners().addListener(onLoginChanged);

			String key = appContext.getSharedStore().getScreenKey();
			String lastKey = appContext.getUserProfileProperties().getString("selscreen.key");
			String lastKeyLabel = null;
			// The profile name is trusted only when the stored key equals the profile key and is
			// not blank. Example: store "k1", profile "k1" named "Lobby" rebuilds
			// lastSelectedScreen; store "k2" falls back to getKeyLabel("k2").
			if (StringUtils.equals(key, lastKey) && !StringUtils.isBlank(lastKey)) {
				lastKeyLabel = appContext.getUserProfileProperties().getString("selscreen.name");
			}
			if (StringUtils.isBlank(lastKeyLabel)) {
				lastKeyLabel = ScreenEntity.getKeyLabel(key);
			}
			else {
				lastSelectedScreen = new ScreenEntity();
				lastSelectedScreen.key = lastKey;
				lastSelectedScreen.name = lastKeyLabel;
				lastKeyLabel = lastSelectedScreen.getLabel();
			}
			etScreenKey.setText(key);
			etScreenKeyLabel.setText(lastKeyLabel);
		}
		// Called even without a rebind, so the button reflects a login change made while paused.
		setupUser();
	}

	private void setupUser() {
		// The choose button is shown only while logged in, matching the label tap, which opens the
		// list only then.
		boolean isLoggedIn = userService.isLoggedIn();
		btChooseScreen.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		IAppContext appContext = getAppContext();
		SharedStore sharedStore = appContext.getSharedStore();

		// The parameter box shows only when enabled and given a non-blank name; for name "Store"
		// the label reads "Store:" and the hint "NO Store". Otherwise isParamKeyVisible is forced
		// false so onPause skips saving.
		ViewGroup paramKeyBox = (ViewGroup) findViewById(R.id.paramKeyBox);
		TextView tvParamKey = (TextView) findViewById(R.id.tvParamKey);
		etParamKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		isParamKeyVisible = sharedStore.isContentParamsVisible();
		String paramsLabel = sharedStore.getContentParamsName();
		if (isParamKeyVisible && !StringUtils.isBlank(paramsLabel)) {
			tvParamKey.setText(paramsLabel + ":");
			etParamKey.setText(appContext.getSharedStore().getContentParamsKey());
			etParamKey.setHint("NO " + paramsLabel);
			paramKeyBox.setVisibility(View.VISIBLE);
		}
		else {
			paramKeyBox.setVisibility(View.GONE);
			isParamKeyVisible = false;
		}
		super.onResume();
		getAppContext().getLogger().trace(this, "onResume");
		initLogin();
	}

	@Override
	protected void onPause() {
		if (isParamKeyVisible) {
			getAppContext().getSharedStore().setContentParamsKey(etParamKey.getText().toString());
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The user service is held by the app context, so the listeners are removed here to stop
		// it calling into a destroyed activity.
		if (userService != null) {
			userService.getLoggedInListeners().removeListener(onLoginChanged);
			userService.getLoggedOutListeners().removeListener(onLoginChanged);
		}
		super.onDestroy();
	}

	private void startSettingsActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * An empty key only shows a toast. Otherwise the key is saved and ViewerActivity started; with
	 * dismiss-start-screen set, CLEAR_TOP is added and this activity finishes first.
	 */
	private void startPlay(boolean fastRestart) {
		AppContext.logger().info(this, "startPlay");
		if (etScreenKey.getText() != null && !etScreenKey.getText().toString().isEmpty()) {
			getSharedStore().setScreenKey(etScreenKey.getText().toString());
			Intent intent = new Intent(this, ViewerActivity.class);
			if (getSharedStore().isDismissStartScreen()) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
			}
			if (fastRestart) {
				if (AppContext.logger().isDebug(this)) {
					AppContext.logger().debug(this, "EntryActivity startPlay: setting fast restart action for viewer");
				}
				// Marks both the intent and the app-wide flag that clearFastRestart later reads
				// and resets.
				ViewerActivity.setFastRestart(intent);
				AndroidAppContext.getInstance().setFastRestart();
			}
			startActivity(intent);
		} else {
			Toast.makeText(this, "Please enter screen key", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private SharedStore getSharedStore() {
		return getAppContext().getSharedStore();
	}

	/**
	 * Looked up on each call instead of cached, so the context's current services are always used.
	 */
	private IAndroidAppContext getAppContext() {
		return AndroidAppContext.getInstance();
	}

}

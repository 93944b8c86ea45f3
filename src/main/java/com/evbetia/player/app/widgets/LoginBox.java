/*
 * Shows either a login form or the logged-in user's name with a logout button, chosen by whether
 * the user service returns a user. init must run after the layout is inflated, since it looks up
 * the child views by id; it unhooks the listeners from any earlier user service, wires the
 * buttons, registers on the new service and shows the current state. A login hides the controls
 * behind the progress view until showLoginState runs again from the login result, a login error,
 * or a logged-in or logged-out event, and restores them.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.app.service.user.UserService;

/**
 * Login and logout controls of the entry screen. The child views (login pane with name, password,
 * login button and progress, logout pane with user name and logout button) are declared inside
 * this view in the layout.
 */
public class LoginBox extends LinearLayout {

	UserService userService;
	View loginPane;
	View loginControls;
	View loginProgress;
	View logoutPane;
	EditText loginNameInput;
	EditText loginPasswordInput;
	TextView userNameLabel;

	/**
	 * The listeners are kept in fields: the user service holds them only weakly.
	 */
	final IServiceResultListener<User> loginListener = new IServiceResultListener<User>() {
		@Override
		public void onResult(AbstractHttpService.AsyncRequestToken request, User result) {
			showLoginState();
		}

		@Override
		public void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorMessage) {
			showLoginState();
			Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	final Runnable loginChangeListener = new Runnable() {
		@Override
		public void run() {
			showLoginState();
		}
	};

	public LoginBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Binds the controls to the user service of the context; may be called again when the user
	 * service has changed.
	 */
	public void init(IAppContext appContext) {
		// A repeated init detaches the listeners from the previous service first; otherwise its
		// events would keep refreshing this view next to those of the new service.
		if (userService != null) {
			userService.getLoginListeners().removeListener(loginListener);
			userService.getLoggedInListeners().removeListener(loginChangeListener);
			userService.getLoggedOutListeners().removeListener(loginChangeListener);
		}
		userService = appContext.getUserService();
		// The views are looked up again on each init; a missing id gives null here and a failure
		// on first use.
		loginPane = findViewById(R.id.loginPane);
		loginControls = findViewById(R.id.loginControls);
		loginProgress = findViewById(R.id.LoginProgress);
		logoutPane = findViewById(R.id.logoutPane);
		loginNameInput = (EditText) findViewById(R.id.loginNameInput);
		loginPasswordInput = (EditText) findViewById(R.id.loginPasswordInput);
		userNameLabel = (TextView) findViewById(R.id.userNameLabel);

		findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// The keyboard's done action on the password field logs in like the login button;
		// returning true consumes it, and other actions keep their default handling.
		loginPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userService.logout();
			}
		});
		userService.getLoginListeners().addListener(loginListener);
		// The same runnable serves the logged-in and logged-out events, so either change switches
		// the panes.
		userService.getLoggedInListeners().addListener(loginChangeListener);
		userService.getLoggedOutListeners().addListener(loginChangeListener);
		// Shows the current user at once, without waiting for an event.
		showLoginState();
	}

	private void login() {
		String name = loginNameInput.getText().toString().trim();
		// The name is trimmed, so a whitespace-only name counts as empty and is never sent; the
		// password is sent as typed.
		if (name.isEmpty()) {
			Toast.makeText(getContext(), "Please enter user name", Toast.LENGTH_LONG).show();
			return;
		}
		// Controls stay hidden and the progress shown until showLoginState runs from one of the
		// listeners.
		loginControls.setVisibility(View.GONE);
		loginProgress.setVisibility(View.VISIBLE);
		userService.login(name, loginPasswordInput.getText().toString());
	}

	private void showLoginState() {
		User user = userService.getUser();
		loginControls.setVisibility(View.VISIBLE);
		loginProgress.setVisibility(View.GONE);
		loginPane.setVisibility(user == null ? View.VISIBLE : View.GONE);
		logoutPane.setVisibility(user == null ? View.GONE : View.VISIBLE);
		if (user != null) {
			userNameLabel.setText(user.loginName);
			// The password is cleared once a user is logged in, so it is not shown again when the
			// login pane returns after logout; the name is kept.
			loginPasswordInput.setText("");
		}
	}
}

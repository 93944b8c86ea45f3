/*
 * Screen for a bug-report zip passed in the launching intent, which lets the user upload it with
 * credentials and a description, or skip the upload and just see the local file path. Submit runs
 * login-and-upload on an AsyncTask behind a progress dialog that cannot be dismissed by hand. On
 * success it shows the returned report id and link; on an exception it shows a screen
 * notification. Cancel hides the form and shows only the local path. The keyboard's send action on
 * the password field routes into the same submit handler.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.util.DebugInfoUtil;

import java.io.File;

public class BugReportActivity extends Activity {

  /**
   * onCreate reads this extra with getSerializableExtra and casts it to File; both handlers call
   * zip.toString(), so the extra has to be present.
   */
  public static final String EXTRA_ZIP = "com.evbetia.player.ZIP";
  /**
   * Created once when the class loads, wrapping the shared app logger under this class's name.
   */
  private static final ObjectLogger logger = new ObjectLogger(AppContext.logger(), BugReportActivity.class.getName());

  private File zip;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.bug_report);
    this.zip = (File) getIntent().getSerializableExtra(EXTRA_ZIP);

    final LinearLayout submitLayout = (LinearLayout) findViewById(R.id.sendLayout);
    final Button submitButton = (Button) findViewById(R.id.submitButton);
    final Button cancelButton = (Button) findViewById(R.id.cancelButton);
    final EditText userEditText = (EditText) findViewById(R.id.userEditText);
    final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
    final EditText descriptionTextView = (EditText) findViewById(R.id.descriptionEditText);
    final LinearLayout dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
    final LinearLayout onlineDataLayout = (LinearLayout) findViewById(R.id.onlineDataLayout);
    final EditText reportIdEditText = (EditText) findViewById(R.id.reportIdEditText);
    final EditText reportLinkEditText = (EditText) findViewById(R.id.reportLinkEditText);
    final EditText localFileEditText = (EditText) findViewById(R.id.localFileEditText);

    // Not cancelable, so it stays up until onPostExecute dismisses it.
    final ProgressDialog progress = new ProgressDialog(this);
    progress.setTitle("Uploading");
    progress.setMessage("Please wait for the files to be uploaded...");
    progress.setCancelable(false);

    // IME send on the password field triggers performClick, so a keyboard submit takes exactly the
    // button's path.
    passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          submitButton.performClick();
          handled = true;
        }
        return handled;
      }
    });

    // Skipping the upload hides both the form and the online fields, leaving the data area with
    // only the local zip path.
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard(cancelButton);
        localFileEditText.setText(BugReportActivity.this.zip.toString());
        submitLayout.setVisibility(View.GONE);
        onlineDataLayout.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
      }
    });

    submitButton.setOnClickListener(new View.OnClickListener() {
      // Written in doInBackground and read in onPostExecute; it belongs to the listener, is never
      // cleared, and so keeps the most recent failure from any click.
      Throwable failException = null;

      @Override
      public void onClick(View v) {
        hideKeyboard(submitButton);
        progress.show();
        new AsyncTask<Void, Void, DebugInfoUtil.BugReportData>() {
          @Override
          protected DebugInfoUtil.BugReportData doInBackground(Void... urls) {
            DebugInfoUtil.BugReportData reportData = null;
            try {
              reportData = DebugInfoUtil.loginAndUploadZip(userEditText.getText().toString(),
                passwordEditText.getText().toString(), BugReportActivity.this.zip, descriptionTextView.getText().toString());
            } catch (Throwable ex) {
              logger.error("failed to login/upload debug zip to server", ex);
              failException = ex;
            }
            return reportData;
          }

          @Override
          protected void onPostExecute(DebugInfoUtil.BugReportData reportData) {
            progress.dismiss();
            if (reportData == null) {
              if (failException != null) {
                Platform.UI.showScreenNotification(new ViewBridge(submitButton),
                        failException.getClass().getSimpleName() + ": " + failException.getMessage());
              }
            } else {
                // Unlike cancel, the success path leaves onlineDataLayout alone, so the id and
                // link fields can show next to the local path.
                reportIdEditText.setText(reportData.getId());
                reportLinkEditText.setText(reportData.getLink());
                localFileEditText.setText(BugReportActivity.this.zip.toString());
                submitLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
          }
        }.execute();
      }
    });
  }

  /**
   * Closes the soft keyboard attached to the given view's window, doing nothing when the service
   * is unavailable.
   */
  private void hideKeyboard(View view) {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null) {
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }
  }

}

/*
 * Reacts to boot-completed and package-replaced broadcasts by scheduling an immediate app start,
 * if auto-start is on, and starting the management console service, if it is enabled. A boot
 * always qualifies. A package replacement qualifies only when keep-alive is enabled, the
 * replacement is not an upgrade restart and the package is not signed with the Android debug
 * certificate. The debug-signature check runs only when the shared store reports debug, and its
 * result is cached in a static field for the life of the process.
 */
package com.evbetia.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.services.ManageConsoleService;
import com.evbetia.player.app.store.SharedStore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class BootReceiver extends BroadcastReceiver {
  /**
   * Subject of the certificate that the Android build tools generate for the default debug
   * keystore.
   */
  private static final X500Principal DEBUG_DN = new X500Principal( "CN=Android Debug,O=Android,C=US" );

  /**
   * null means not yet computed; after the first call it holds the cached answer.
   */
  private static Boolean isDebuggable = null;

  @Override
  public void onReceive(Context context, Intent intent) {
    IAndroidAppContext appContext = AndroidAppContext.getInstance();
    SharedStore sharedStore = appContext.getSharedStore();
    ILogger logger = appContext.getLogger();
    boolean restartEnabled = false;
    logger.debug(this, "boot receiver action " + intent.getAction());

    // restartEnabled becomes true only for a package replacement that is neither debug-signed nor
    // an upgrade restart.
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) && !isDebuggable(context)) {
      if (!appContext.isUpgradeRestart()) {
        restartEnabled = true;
      }
    }

    // Boot always passes this check; a replacement also needs keep-alive to be enabled.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
        (restartEnabled && sharedStore.isRestartKeepAlive())) {
      if (sharedStore.isAutoStart()) {
        App.requestFastStart(context.getApplicationContext(), 0);
      }
      if (sharedStore.isManageConsoleEnabled()) {
        logger.info(this, "boot receiver restarting man console");
        ManageConsoleService.getRuntimeClient().start(context, false, false);
      }
    }
  }

  /**
   * Release builds skip the signature scan and cache false; debug builds compare each signing
   * certificate's subject with the debug subject.
   */
  private boolean isDebuggable(Context ctx) {
    if (isDebuggable == null) {
      SharedStore sharedStore = AppContext.sharedStore();
      if (!sharedStore.isDebug()) {
        isDebuggable = false;
      } else {
        boolean debuggable = false;

        try {
          PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
            PackageManager.GET_SIGNATURES);
          Signature signatures[] = pinfo.signatures;
          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          // The loop stops at the first debug-signed certificate; if none matches, the last
          // comparison leaves false.
          for (int i = 0; i < signatures.length; i++) {
            ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
            debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
            if (debuggable)
              break;
          }
        } catch (PackageManager.NameNotFoundException e) {
          //debuggable variable will remain false
        } catch (CertificateException e) {
          //debuggable variable will remain false
        }
        // A missing package or an unparsable certificate falls through to here with false, and
        // that value is cached too.
        isDebuggable = debuggable;
      }
    }
    return isDebuggable;
  }
}

package com.evbetia.stubs;

import com.evbetia.stubs.bugreport.BugReportStandIn;
import com.evbetia.stubs.collector.ReportCollectorStandIn;
import com.evbetia.stubs.feeds.FtpStandIn;
import com.evbetia.stubs.server.AppServerStandIn;
import com.evbetia.stubs.server.ContentServerStandIn;
import com.evbetia.stubs.tls.StandInTls;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stands in for the player's servers, which the "dev" server set of assets/conf/env.properties
 * points at: starts on 127.0.0.1 the content server (http, CONTENT_PORT), the app server (https,
 * APP_PORT), the report/monitor collector (http, COLLECTOR_PORT), the bug-report server (https,
 * BUG_REPORT_PORT) and, when the data has FTP accounts, the FTP server (FtpStandIn.PORT). They
 * read &lt;dataDir&gt; (stubs/data: users, screens, creatives, ..) and write to
 * &lt;workDir&gt;: collector/ (report rows), bugreports/ (uploaded zips), tls/ (the certificate, see
 * StandInTls; a JVM that talks to the https servers calls {@code getTls().trustInJvm()}).
 * Standalone: {@code StandIns <dataDir> <workDir>}.
 */
public class StandIns {

	public static final int CONTENT_PORT = 18080;
	public static final int APP_PORT = 18443;
	public static final int COLLECTOR_PORT = 18090;
	public static final int BUG_REPORT_PORT = 18444;

	static StandIns running;

	final StandInTls tls;
	final ContentServerStandIn contentServer;
	final AppServerStandIn appServer;
	final ReportCollectorStandIn collector;
	final BugReportStandIn bugReportServer;
	final FtpStandIn ftpServer;

	StandIns(File dataDir, File workDir) throws IOException, GeneralSecurityException {
		tls = new StandInTls(new File(workDir, "tls"));
		SSLServerSocketFactory sslFactory = tls.serverContext().getServerSocketFactory();
		contentServer = new ContentServerStandIn(CONTENT_PORT, dataDir);
		appServer = new AppServerStandIn(APP_PORT, dataDir, sslFactory);
		collector = new ReportCollectorStandIn(COLLECTOR_PORT, new File(workDir, "collector"));
		contentServer.setCollector(collector);
		bugReportServer = new BugReportStandIn(BUG_REPORT_PORT, dataDir, new File(workDir, "bugreports"), sslFactory);
		ftpServer = new FtpStandIn(FtpStandIn.PORT, dataDir);
	}

	/**
	 * Starts the stand-ins, unless they run already; returns the running ones.
	 */
	public static synchronized StandIns start(File dataDir, File workDir) throws IOException, GeneralSecurityException {
		if (running == null) {
			// Each Robolectric sandbox loads this class anew: stop the ones another sandbox left
			// running, found through the JVM-wide system properties, before taking the ports.
			Object other = System.getProperties().get(StandIns.class.getName());
			if (other instanceof Runnable) {
				((Runnable) other).run();
			}
			StandIns standIns = new StandIns(dataDir, workDir);
			standIns.contentServer.start();
			System.out.println("content server stand-in on http://127.0.0.1:" + CONTENT_PORT + "/, data in " + dataDir);
			standIns.appServer.start();
			System.out.println("app server stand-in on https://127.0.0.1:" + APP_PORT + "/, data in " + dataDir);
			standIns.collector.start();
			System.out.println("report collector stand-in on http://127.0.0.1:" + COLLECTOR_PORT + "/, rows in "
					+ new File(workDir, "collector"));
			standIns.bugReportServer.start();
			System.out.println("bug-report server stand-in on https://127.0.0.1:" + BUG_REPORT_PORT + "/, reports in "
					+ new File(workDir, "bugreports"));
			standIns.ftpServer.start();
			System.out.println("ftp server stand-in on ftp://127.0.0.1:" + FtpStandIn.PORT + "/, data in " + dataDir);
			running = standIns;
			System.getProperties().put(StandIns.class.getName(), (Runnable) StandIns::stop);
		}
		return running;
	}

	/**
	 * Stops the running stand-ins, if any.
	 */
	public static synchronized void stop() {
		if (running != null) {
			running.contentServer.stop();
			running.appServer.stop();
			running.collector.stop();
			running.bugReportServer.stop();
			running.ftpServer.stop();
			running = null;
			System.getProperties().remove(StandIns.class.getName());
		}
	}

	public StandInTls getTls() {
		return tls;
	}

	public ContentServerStandIn getContentServer() {
		return contentServer;
	}

	public AppServerStandIn getAppServer() {
		return appServer;
	}

	public BugReportStandIn getBugReportServer() {
		return bugReportServer;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: StandIns <dataDir> <workDir>");
			System.exit(2);
		}
		start(new File(args[0]), new File(args[1]));
		System.out.println("certificate: " + running.tls.getKeyStoreFile() + " (PKCS12)");
		// the HTTPS servers run on daemon threads
		Thread.currentThread().join();
	}
}

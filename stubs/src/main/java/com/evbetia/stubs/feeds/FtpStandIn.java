package com.evbetia.stubs.feeds;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;

/**
 * Stands in for the FTP server of an FTP widget (FtpService: port 21, login, passive mode,
 * MLSD/MLST with LIST as fallback, binary RETR with REST): Apache FtpServer on 127.0.0.1, with the
 * accounts of &lt;dataDir&gt;/feeds/ftp/users.json [{"name","password"}], each reading, and only
 * reading, its folder &lt;dataDir&gt;/feeds/ftp/&lt;name&gt;/. Passive data connections use PASSIVE_PORTS.
 * The player always connects to port 21, which only root may bind.
 */
public class FtpStandIn {

	public static final int PORT = 21;
	public static final String PASSIVE_PORTS = "18100-18119";

	final FtpServer server;
	final boolean hasAccounts;

	public FtpStandIn(int port, File dataDir) throws IOException {
		File ftpDir = new File(dataDir, "feeds/ftp");
		File usersFile = new File(ftpDir, "users.json");
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (JsonElement entry : usersFile.isFile()
				? JsonParser.parseString(FileUtils.readFileToString(usersFile, StandardCharsets.UTF_8)).getAsJsonArray()
				: new JsonArray()) {
			JsonObject account = entry.getAsJsonObject();
			BaseUser user = new BaseUser();
			user.setName(account.get("name").getAsString());
			user.setPassword(account.get("password").getAsString());
			user.setHomeDirectory(new File(ftpDir, user.getName()).getAbsolutePath());
			user.setAuthorities(List.of(new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			try {
				users.save(user);
			} catch (FtpException ex) {
				throw new IOException(ex);
			}
		}
		DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
		dataConnection.setPassiveAddress("127.0.0.1");
		dataConnection.setPassivePorts(PASSIVE_PORTS);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.addListener("default", listener.createListener());
		server = factory.createServer();
		hasAccounts = usersFile.isFile();
	}

	/**
	 * Starts the server, unless the data has no accounts (a data folder without feeds/ftp).
	 */
	public void start() throws IOException {
		if (!hasAccounts) {
			return;
		}
		try {
			server.start();
		} catch (FtpException ex) {
			throw new IOException("can't start the FTP server on port " + PORT, ex);
		}
	}

	public void stop() {
		if (!server.isStopped()) {
			server.stop();
		}
	}
}

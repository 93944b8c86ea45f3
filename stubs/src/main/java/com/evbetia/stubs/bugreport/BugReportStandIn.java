package com.evbetia.stubs.bugreport;

import com.evbetia.stubs.server.HttpsStandIn;
import com.evbetia.stubs.server.StandInUsers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Stands in for the bug-report server (env "signage.backend.bugreport") that BugReportActivity
 * uploads the debug zip to over HTTPS (DebugInfoUtil.loginAndUploadZip):
 * <ul>
 * <li>POST /api/auth/in {"username","password"} (plain password): checked against the users file
 * (StandInUsers) -> 200 with {@code Set-Cookie: BRSESSION=<token>; ...}, or 401</li>
 * <li>POST /bugreport/submit?description=.. with that cookie, multipart part "binaryFile" (the zip)
 * -> the zip is kept as &lt;reportsDir&gt;/&lt;id&gt;.zip and the description as &lt;id&gt;.txt;
 * 200 {"id":"&lt;id&gt;","link":"https://127.0.0.1:&lt;port&gt;/bugreport/&lt;id&gt;.zip"}; 401 without a session</li>
 * <li>GET /bugreport/&lt;id&gt;.zip -> the kept zip</li>
 * </ul>
 */
public class BugReportStandIn extends HttpsStandIn {

	public static final String LOGIN_URI = "/api/auth/in";
	public static final String SUBMIT_URI = "/bugreport/submit";
	public static final String REPORT_PATH = "/bugreport/";
	public static final String SESSION_COOKIE = "BRSESSION";

	final StandInUsers users;
	final File reportsDir;
	/** session token -> login name */
	final Map<String, String> sessions = new ConcurrentHashMap<>();

	public BugReportStandIn(int port, File dataDir, File reportsDir, SSLServerSocketFactory sslFactory) {
		super(port, sslFactory);
		users = new StandInUsers(dataDir);
		this.reportsDir = reportsDir;
	}

	/**
	 * The kept zip of that report id.
	 */
	public File getReport(String id) {
		return new File(reportsDir, id + ".zip");
	}

	@Override
	protected Response answer(IHTTPSession session, Map<String, String> files) throws IOException {
		String uri = session.getUri();
		if (LOGIN_URI.equals(uri)) {
			return login(files.get("postData"));
		} else if (SUBMIT_URI.equals(uri)) {
			String token = session.getCookies().read(SESSION_COOKIE);
			@SuppressWarnings("deprecation")
			String description = session.getParms().get("description");
			return submit(token == null ? null : sessions.get(token), files.get("binaryFile"), description);
		} else if (uri.startsWith(REPORT_PATH) && uri.endsWith(".zip")) {
			return report(uri.substring(REPORT_PATH.length(), uri.length() - ".zip".length()));
		}
		return notFound();
	}

	Response login(String body) throws IOException {
		JsonObject credentials = JsonParser.parseString(String.valueOf(body)).getAsJsonObject();
		String loginName = credentials.get("username").getAsString();
		if (users.check(loginName, DigestUtils.sha256Hex(credentials.get("password").getAsString())) == null) {
			return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"error\":\"invalid user name or password\"}");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, loginName);
		JsonObject result = new JsonObject();
		result.addProperty("username", loginName);
		Response response = newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
		response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Secure; HttpOnly");
		return response;
	}

	Response report(String id) throws IOException {
		File zip = getReport(id);
		if (id.isEmpty() || id.contains("/") || id.startsWith(".") || !zip.isFile()) {
			return notFound();
		}
		return newFixedLengthResponse(Response.Status.OK, "application/zip", new FileInputStream(zip), zip.length());
	}

	Response submit(String loginName, String zipTempFile, String description) throws IOException {
		if (loginName == null) {
			return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "not logged in");
		}
		if (zipTempFile == null) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no binaryFile part");
		}
		String id = UUID.randomUUID().toString().substring(0, 8);
		FileUtils.copyFile(new File(zipTempFile), getReport(id));
		FileUtils.writeStringToFile(new File(reportsDir, id + ".txt"),
				"user: " + loginName + "\ndescription: " + description + "\n", StandardCharsets.UTF_8);
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		result.addProperty("link", "https://127.0.0.1:" + getListeningPort() + REPORT_PATH + id + ".zip");
		return newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
	}
}

package com.evbetia.stubs.server;

import com.evbetia.stubs.feeds.WeatherStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Stands in for the application server (env "signage.backend.app.ssl") that UserService and
 * AppContentService reach over HTTPS. Their parameters come as an urlencoded form in the body:
 * <ul>
 * <li>Server/user/sslLogin (username, password = lowercase hex SHA-256): checked against the users
 * file (StandInUsers) -> {"result":"ok","message","envType","serverTime","user":{"loginName",
 * "companyKey"}} with the session cookie {@code Set-Cookie: _nvs.dev="<token>"; ...}, or
 * {"result":"error","message"}</li>
 * <li>Server/screen/screens (_nvusc = base64 of the session token, _nc_token = base64 of
 * "u=<login>&ts=..&tk=..") -> {"result":"ok","screenList":[{"key","name"}]} of the screens in
 * &lt;dataDir&gt;/screens/&lt;key&gt;.json (key = file name, name = its "name"), or an error result when
 * the session is unknown</li>
 * <li>PlayerBackend/weather/forecast (GET) -> WeatherStandIn</li>
 * <li>HEAD / -> 200 with a Date header</li>
 * </ul>
 * Sessions live as long as this server.
 */
public class AppServerStandIn extends HttpsStandIn {

	public static final String LOGIN_URI = "/Server/user/sslLogin";
	public static final String SCREENS_URI = "/Server/screen/screens";
	public static final String SESSION_COOKIE = "_nvs.dev";
	public static final String SCREENS_DIR = "screens";

	static final Gson GSON = new Gson();

	final File dataDir;
	final StandInUsers users;
	/** session token -> login name */
	final Map<String, String> sessions = new ConcurrentHashMap<>();

	public AppServerStandIn(int port, File dataDir, SSLServerSocketFactory sslFactory) {
		super(port, sslFactory);
		this.dataDir = dataDir;
		users = new StandInUsers(dataDir);
	}

	@Override
	protected Response answer(IHTTPSession session, Map<String, String> files) throws IOException {
		@SuppressWarnings("deprecation")
		Map<String, String> params = session.getParms();
		if ("/".equals(session.getUri())) {
			return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
		} else if (LOGIN_URI.equals(session.getUri())) {
			return login(params.get("username"), params.get("password"));
		} else if (SCREENS_URI.equals(session.getUri())) {
			return screens(params.get("_nvusc"), params.get("_nc_token"));
		} else if (WeatherStandIn.FORECAST_URI.equals(session.getUri())) {
			return json(WeatherStandIn.forecast(dataDir, params));
		}
		return notFound();
	}

	Response login(String loginName, String passwordSha256) throws IOException {
		StandInUsers.Account account = loginName == null ? null : users.check(loginName, passwordSha256);
		if (account == null) {
			return error("invalid user name or password");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, account.loginName);
		JsonObject user = new JsonObject();
		user.addProperty("loginName", account.loginName);
		user.addProperty("companyKey", account.companyKey);
		JsonObject result = new JsonObject();
		result.addProperty("result", "ok");
		result.addProperty("message", "logged in");
		result.addProperty("envType", "dev");
		result.addProperty("serverTime", String.valueOf(System.currentTimeMillis()));
		result.add("user", user);
		Response response = json(result);
		response.addHeader("Set-Cookie", SESSION_COOKIE + "=\"" + token + "\"; Path=/; Secure; HttpOnly");
		return response;
	}

	Response screens(String sessionParam, String clientToken) throws IOException {
		String loginName = sessionParam == null ? null
				: sessions.get(new String(Base64.getDecoder().decode(sessionParam), StandardCharsets.UTF_8));
		if (loginName == null || clientToken == null
				|| !new String(Base64.getDecoder().decode(clientToken), StandardCharsets.UTF_8).startsWith("u=" + loginName + "&")) {
			return error("not logged in");
		}
		JsonArray screenList = new JsonArray();
		File[] files = new File(dataDir, SCREENS_DIR).listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				JsonObject screen = JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonObject();
				String key = FilenameUtils.getBaseName(file.getName());
				JsonObject entry = new JsonObject();
				entry.addProperty("key", key);
				entry.addProperty("name", screen.has("name") ? screen.get("name").getAsString() : key);
				screenList.add(entry);
			}
		}
		JsonObject result = new JsonObject();
		result.addProperty("result", "ok");
		result.add("screenList", screenList);
		return json(result);
	}

	static Response error(String message) {
		JsonObject result = new JsonObject();
		result.addProperty("result", "error");
		result.addProperty("message", message);
		return json(result);
	}

	static Response json(JsonElement body) {
		return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", GSON.toJson(body));
	}
}

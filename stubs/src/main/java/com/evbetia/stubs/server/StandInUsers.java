package com.evbetia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Stands in for the user accounts of the app server and the bug-report server: the users file
 * &lt;dataDir&gt;/users.json, a list of {"loginName", "companyKey", "passwordSha256" (lowercase hex of
 * the SHA-256 of the password)}. It is read on every check, so edits apply at once.
 */
public class StandInUsers {

	public static final String USERS_FILE = "users.json";

	static final Gson GSON = new Gson();

	public static class Account {
		public String loginName;
		public String companyKey;
		public String passwordSha256;
	}

	final File usersFile;

	public StandInUsers(File dataDir) {
		usersFile = new File(dataDir, USERS_FILE);
	}

	/**
	 * The account of that login and password hash, or null when there is none.
	 */
	public Account check(String loginName, String passwordSha256) throws IOException {
		List<Account> accounts = GSON.fromJson(FileUtils.readFileToString(usersFile, StandardCharsets.UTF_8),
				new TypeToken<List<Account>>() {}.getType());
		for (Account account : accounts) {
			if (account.loginName.equals(loginName) && account.passwordSha256.equals(passwordSha256)) {
				return account;
			}
		}
		return null;
	}
}

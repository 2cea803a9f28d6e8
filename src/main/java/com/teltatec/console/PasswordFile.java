package com.teltatec.console;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The HSM password file, hsmpasswd.txt in the data directory, as the hsmpass utility writes it:
 * the password Base64-encoded (UTF-8) on one line.
 */
public class PasswordFile {

	private static final String HSM_PASSWORD_FILE = "hsmpasswd.txt";

	/**
	 * @param dataDir the data directory that holds hsmpasswd.txt.
	 * @param required whether a missing, unreadable or empty file is an error.
	 * @return the password, or null when it can't be read and isn't required.
	 * @throws IllegalStateException naming the file, when the password is required and can't be read.
	 */
	public static String getAndDeobfuscateHSMPassword(String dataDir, boolean required) {
		File file = new File(dataDir, HSM_PASSWORD_FILE);
		Exception cause = null;
		String password = null;
		try {
			String encoded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			password = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			cause = e;
		}
		if (password == null || password.isEmpty()) {
			if (required) {
				throw new IllegalStateException("Unable to read the HSM password from " + file.getAbsolutePath(), cause);
			}
			return null;
		}
		return password;
	}
}

/*
 * Logs into the HSM through a slot manager from LunaFactory, using the password from PasswordFile,
 * and marks secret keys as extractable; if no slot manager can be created, startup halts.
 */
package org.teltatec;

import com.teltatec.console.PasswordFile;
import com.teltatec.crypto.luna.AbstractLunaFactory;
import com.teltatec.crypto.luna.LunaFactory;
import com.teltatec.crypto.luna.type.LunaManagerType;

import java.io.File;

public class LunaStarter  extends HSMStarter {

	@Override
	public void start(File dataDir) {
		RunPF.logMessage("Luna mode detected");
		RunPF.logMessage("Login to Luna");
		// When the data directory is missing, no login is attempted: the method only logs the path
		// and returns, and startup goes on.
		if (dataDir.exists()) {
			// log when a Luna HSM is detected
			if (LunaFactory.isLuna()) {
				RunPF.logMessage("Running Luna");						
	        }
			// print warning if JDK version is not 1.8
			if (!System.getProperty("java.version").startsWith("1.8.")) {
				RunPF.logError("Starting in Luna mode with a JDK other than 1.8 is not supported. Please use JDK 1.8.");
			}
 
			AbstractLunaFactory lunaFactory = LunaFactory.getInstance();
			LunaManagerType lunaMgr = null;
			if (lunaFactory != null) {
				// Stays null when the factory itself is null, which falls through to the halt
				// below.
				lunaMgr = lunaFactory.createLunaSlotManager();
			}
			if (lunaMgr != null) {
				lunaMgr.login(PasswordFile.getAndDeobfuscateHSMPassword(dataDir.getAbsolutePath(), true));
	            lunaMgr.setSecretKeysExtractable(true);
			} else {
				RunPF.logErrorAndHaltStartup("LunaTokenManager not available");
			}
		} else {
			RunPF.logMessage("directory doesn't exist " + dataDir.getAbsolutePath());
		}
	}
}

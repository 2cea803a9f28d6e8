/*
 * Checks the prerequisites for this HSM mode without logging in. The password file must exist in
 * the data directory. When the NFAST_KMLOCAL variable is set, it must point at the
 * ncipher-kmdata-local directory inside that data directory, and that directory must not be empty.
 * Failed checks halt the JVM; a JDK other than 1.8 only logs an error.
 */
package org.teltatec;

import java.io.File;
import java.util.Map;

public class NCipherStarter  extends HSMStarter{
	@Override
	public void start(File dataDir) throws Exception {
		RunPF.logMessage("nCipher mode detected");
		// print warning if JDK version is not 1.8
		if (!System.getProperty("java.version").startsWith("1.8.")) {
			RunPF.logError("Staring in nCipher mode with a JDK other than 1.8 is not supported. Please use JDK 1.8.");
		}

		// test for hsmpasswd.txt file
		File hsmpassFile = new File(dataDir,"hsmpasswd.txt");
		if (!hsmpassFile.exists()) {
			RunPF.logErrorAndHaltStartup("The hsmpass.txt was not found."
					+ "  Please run the hsmpass utility located in <pf_install>/bin."
					+ "  See PingFederate documentation for further instructions on using this utility with the Thales nShield Connect HSM.");
		}

		Map<String, String> env = System.getenv();
		String nfastKmLocal = env.get("NFAST_KMLOCAL");
		// Unset and empty are treated alike: in both cases none of the directory checks run.
		if (nfastKmLocal != null && !nfastKmLocal.equals("")) {
			RunPF.logMessage("NFAST_KMLOCAL = " + nfastKmLocal);
			String expectedNfastKmLocalDirectoryName = "ncipher-kmdata-local";
			File expectedNfastKmLocalDirectory = new File(dataDir,
					expectedNfastKmLocalDirectoryName);
			// Canonical paths resolve ., .. and symbolic links, so
			// /pf/data/../data/ncipher-kmdata-local matches when the data directory is /pf/data;
			// an IOException from getCanonicalPath propagates out of start.
			String expectedNfastKmLocalDirectoryPath = expectedNfastKmLocalDirectory
					.getCanonicalPath();

			File nfastKmLocalFile = new File(nfastKmLocal);
			if (!nfastKmLocalFile.isDirectory()) {
				RunPF.logErrorAndHaltStartup(
						"The value for environment variable NFAST_KMLOCAL is not a directory or the directory does not exist. "
						+ "Please set the value to " + expectedNfastKmLocalDirectoryPath + ". "
						+ "Then, if needed, create the directory and move all nCipher security world files to it.");
			} else {
				// Comparing canonical forms rather than the raw strings accepts any relative or
				// indirect spelling of the same directory.
				if (!nfastKmLocalFile.getCanonicalPath().equals(expectedNfastKmLocalDirectoryPath)) {
					RunPF.logErrorAndHaltStartup(
							"The value for environment variable NFAST_KMLOCAL is not set to the " + expectedNfastKmLocalDirectoryName + " directory within this instance of PingFederate. "
									+ "Value should be set to " + expectedNfastKmLocalDirectoryPath + ".");
				}

				// Reaching here means NFAST_KMLOCAL resolved to this same directory, so listing
				// the expected path lists the configured one; list returns null on an I/O error,
				// which is handled like an empty directory.
				String[] files = expectedNfastKmLocalDirectory.list();
				if (files == null || files.length == 0) {
					RunPF.logErrorAndHaltStartup("The " + expectedNfastKmLocalDirectoryName + " directory is empty." 
							+ "  Please move all nCipher security world files to " + expectedNfastKmLocalDirectoryPath + ".");
				}
			}
		} else {
			RunPF.logMessage("NFAST_KMLOCAL environment variable not used.");
		}
	}
}

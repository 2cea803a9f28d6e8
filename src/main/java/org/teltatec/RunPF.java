/*
 * Acts as the launcher's entry point and runs once, in a fixed order. It opens the append-mode
 * init.log boot log under pf.home and loads the file named by the run.properties system property.
 * It then normalises those values, copies them into the system properties and halts on non-numeric
 * ports. Next it starts the HSM mode chosen by pf.hsm.mode, derives directory and authentication
 * properties, and finally passes args to Jetty's start Main. The logging helpers share the static
 * bootLog stream with the HSM starters, so bootLog must be open before any logMessage call.
 */
package org.teltatec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.start.Main;

/**
 * This program is used to run PingFederate. It prepares the system
 * properties and then launches the server through the Jetty start Main.
 */
public class RunPF {

	/**
	 * Name of the system property holding the path of the properties file, not the file name
	 * itself.
	 */
	private static final String RUN_PROPS = "run.properties";

	/**
	 * Read with a default of off, which HSMStarter.getInstance turns into no starter.
	 */
	private final static String FIPS_KEY = "pf.hsm.mode";

	// HSM modes handled by the switch statement in HSMStarter;
	// they should be lowercase
	protected static final String LUNA_MODE = "luna";
    protected static final String NCIPHER_MODE = "ncipher";
	protected static final String AWS_CLOUDHSM_MODE = "awscloudhsm";

	private static final String KEY_PREF_IPV4_STACK = "java.net.preferIPv4Stack";
	private static String VERSION_KEY = "pingfederate.version";

	private static final String PF_AUTHENTICATION_PROPERTY = "pf.console.authentication";
	private static final String PF_AUTHENTICATION_ADMIN_API_PROPERTY = "pf.admin.api.authentication";
	private static final String PF_AUTHENTICATION_PROPERTY_CERT = "cert";
	private static final String PF_AUTHENTICATION_CERT = "pf.admin.authentication.cert";
	private static final String PF_ENGINE_PREFER_IPV4_PROPERTY = "pf.engine.prefer_ipv4";
	private static final String PF_RUNTIME_CONTEXT_PATH_PROPERTY = "pf.runtime.context.path";
	protected static final String PF_HOME = "pf.home";
	private static final String PF_LOG_DIR = "pf.log.dir";
	private static final String PF_OPERATIONAL_MODE = "pf.operational.mode";
	private static final String PF_OPERATIONAL_MODE_STANDALONE = "STANDALONE";
	private static final String PF_OPERATIONAL_MODE_CLUSTERED_CONSOLE = "CLUSTERED_CONSOLE";	
	private static final String PF_OPERATIONAL_MODE_CLUSTERED_DUAL = "CLUSTERED_DUAL";
	private static final String PF_OPERATIONAL_MODE_CLUSTERED_ENGINE = "CLUSTERED_ENGINE";
	
	private static final String PF_SERVER_DEFAULT_DIR = "pf.server.default.dir";
	private static final String PF_SERVER_DATA_DIR = "pf.server.data.dir";

	/**
	 * Opened first in main and closed just before Jetty starts; logMessage needs it open, while
	 * logError writes to it only when non-null.
	 */
	private static PrintStream bootLog;
	private static final String BOOT_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
	/**
	 * Kept in static fields so the Jersey loggers, and the SEVERE level set on them, are not
	 * garbage-collected; java.util.logging holds loggers only weakly.
	 */
	private static Logger jerseyPackagesResourceConfigLogger;
	private static Logger jerseyScanningResourceConfigLogger;
	private static Logger jerseyWebApplicationImplLogger;

	// Legacy JBoss system property names.
	private static final String PF_JBOSS_HOME = "pf.jboss.home";
	private static final String JBOSS_HOME_DIR = "jboss.home.dir";
	private static final String JBOSS_SERVER_LOG_DIR = "jboss.server.log.dir";
	private static final String JBOSS_SERVER_HOME_DIR = "jboss.server.home.dir";
	private static final String JBOSS_SERVER_DATA_DIR = "jboss.server.data.dir";

	
	public static void main(String[] args) throws Exception {
		
		// Must come first, because every logMessage below writes to bootLog; if the log file
		// cannot be opened, the IOException ends main.
		bootLog = getBootLogPrintStream();
		
		// An unset property and a blank one both mean no file, so loading is skipped and only the
		// defaults below apply.
		String runPropsFile = System.getProperty(RUN_PROPS,"").trim();
		Properties properties = new Properties();
		if(runPropsFile.length() > 0) {
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(runPropsFile);
				properties.load(inStream);
			} catch(IOException e) {
				// A load failure is not fatal: startup continues with whatever properties were
				// read before it.
				attentionGetter("Warning: Unable to load " + runPropsFile + ": " + e.getMessage());
			} finally {
				closeInputStream(inStream);
			}
		}
		else {
			attentionGetter("Warning: No system property set for " + RUN_PROPS);
		}

		// Default application properties to standalone operational mode.
		String pfOperationalMode = properties.getProperty(PF_OPERATIONAL_MODE, PF_OPERATIONAL_MODE_STANDALONE).trim();
		// Case is ignored, so "clustered_engine" is accepted and kept as written.
		if (!PF_OPERATIONAL_MODE_STANDALONE.equalsIgnoreCase(pfOperationalMode)
				&& !PF_OPERATIONAL_MODE_CLUSTERED_CONSOLE.equalsIgnoreCase(pfOperationalMode)
				&& !PF_OPERATIONAL_MODE_CLUSTERED_ENGINE.equalsIgnoreCase(pfOperationalMode)
				&& !PF_OPERATIONAL_MODE_CLUSTERED_DUAL.equalsIgnoreCase(pfOperationalMode)) {
			// E.g. a value of clustered is replaced, and STANDALONE is written back into the
			// properties so that the system property matches.
			logMessage(pfOperationalMode + " is not a valid operational mode. Defaulting to "
					+ PF_OPERATIONAL_MODE_STANDALONE);
			pfOperationalMode = PF_OPERATIONAL_MODE_STANDALONE;
			properties.setProperty(PF_OPERATIONAL_MODE, pfOperationalMode);
		}
		logMessage(PF_OPERATIONAL_MODE + ": " + pfOperationalMode);

		// Adjust the port properties based on the current operational mode.
		if (PF_OPERATIONAL_MODE_CLUSTERED_ENGINE.equalsIgnoreCase(pfOperationalMode)) {
			logMessage("Startup PingFederate Engine only...");
			// -1 replaces the configured port and still parses as an integer in
			// validatePortProperty.
			properties.put("pf.admin.https.port", "-1");
		} else if (PF_OPERATIONAL_MODE_CLUSTERED_CONSOLE.equalsIgnoreCase(pfOperationalMode)) {
			logMessage("Startup PingFederate Admin Console only...");
			properties.put("pf.http.port", "-1");
			properties.put("pf.https.port", "-1");
			properties.put("pf.secondary.https.port", "-1");
		}

		// Strip out whitespace on all property values
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			// Values loaded from a file are strings; replacing an existing key's value during
			// iteration leaves the set of keys unchanged.
			String propertyValue = (String)entry.getValue();
			if (propertyValue != null) {
				properties.put(entry.getKey(), propertyValue.trim());
			}
		}

		String contextPath = properties.getProperty(PF_RUNTIME_CONTEXT_PATH_PROPERTY);
		if (contextPath != null) {
			// Worked examples: app/ becomes app and then /app; /app/ becomes /app; a lone / is
			// kept; an empty value becomes /.
			if (!contextPath.equals("/") && contextPath.endsWith("/")) { 
				contextPath = contextPath.substring(0, contextPath.length()-1);
			}
			if (!contextPath.startsWith("/")) {
				contextPath = "/" + contextPath;
			}
			properties.setProperty(PF_RUNTIME_CONTEXT_PATH_PROPERTY, contextPath);
		}
		// Copied in bulk after all normalisation, so file values override system properties of the
		// same name given on the command line.
		System.getProperties().putAll(properties);
		logMessage("Set " + properties.size() + " system properties from " + runPropsFile);

		// Runs after the copy because it reads the ports from the system properties; a port
		// missing there also halts, since parseInt throws NumberFormatException for null.
		validatePortProperties();

		String logDir = System.getProperty(PF_LOG_DIR);
		if (logDir == null || "".equals(logDir)) {
			// Only the system property is filled in; the boot log is already open under
			// pf.home/log whatever this value is.
			System.setProperty(PF_LOG_DIR, System.getProperty(PF_HOME) + File.separator + "log");
		}

		if (System.getProperty(KEY_PREF_IPV4_STACK) == null) {
			// An explicit java.net.preferIPv4Stack wins; otherwise pf.engine.prefer_ipv4 decides,
			// defaulting to true.
			System.setProperty(KEY_PREF_IPV4_STACK, System.getProperty(PF_ENGINE_PREFER_IPV4_PROPERTY, "true"));
		}
		
		File dataDir = new File(System.getProperty(PF_HOME, ".") + "/server/default/data");
		// Uses the first argument as the home directory only when the pf.home-based path does not
		// exist; the fallback path itself is not checked.
		if (!dataDir.exists() && args.length > 0) {
			dataDir = new File(args[0] + "/server/default/data");
		}

		String fipsKey = System.getProperty(FIPS_KEY, "off");
		// Throws for an unknown mode name, which ends main before Jetty starts.
		HSMStarter starter = HSMStarter.getInstance(fipsKey);
		if (starter != null) {
			// The configuration check runs before start, so a conflicting hivemodule.xml halts
			// startup before any HSM login.
			starter.testConfiguration();
			starter.start(dataDir);
		}

		boolean certAuthn =
				PF_AUTHENTICATION_PROPERTY_CERT.equalsIgnoreCase(System.getProperty(PF_AUTHENTICATION_PROPERTY)) ||
				PF_AUTHENTICATION_PROPERTY_CERT.equalsIgnoreCase(System.getProperty(PF_AUTHENTICATION_ADMIN_API_PROPERTY));
		// Stored as the string true or false; certificate authentication on either the console or
		// the admin API makes it true.
		System.setProperty(PF_AUTHENTICATION_CERT, Boolean.toString(certAuthn));

		// create $PF_HOME/server/default/tmp if it doesn't exist
		File tempDir = new File(System.getProperty(PF_HOME, ".") + "/server/default/tmp");
		if (!tempDir.exists()) {
			logMessage("Creating temp directory: " + tempDir.getCanonicalPath());
			// mkdir creates only the tmp level, so server/default must already exist for it to
			// succeed.
			tempDir.mkdir();
		}

		version();

		// The stream was opened without autoflush, so closing it here writes out the buffered boot
		// messages; later logMessage calls no longer reach init.log.
		bootLog.close();

		if(Boolean.parseBoolean(System.getProperty("disable.jersey.loggers", "true"))) {
			jerseyPackagesResourceConfigLogger = Logger.getLogger("com.sun.jersey.api.core.PackagesResourceConfig");
			jerseyPackagesResourceConfigLogger.setLevel(Level.SEVERE);
			jerseyScanningResourceConfigLogger = Logger.getLogger("com.sun.jersey.api.core.ScanningResourceConfig");
			jerseyScanningResourceConfigLogger.setLevel(Level.SEVERE);
			jerseyWebApplicationImplLogger = Logger.getLogger("com.sun.jersey.server.impl.application.WebApplicationImpl");
			jerseyWebApplicationImplLogger.setLevel(Level.SEVERE);
		}

		// Order matters: initLegacySystemProperties copies pf.server.data.dir, which this call
		// sets first.
		initPingFederateSystemProperties();
		initLegacySystemProperties();

		Main.main(args);
		
	}

	private static void initPingFederateSystemProperties() {
		// Always overwrites any value from run.properties, e.g. pf.home /opt/pf gives
		// /opt/pf/server/default/data.
		System.setProperty(PF_SERVER_DATA_DIR, System.getProperty(PF_HOME) + File.separator + "server"
				+ File.separator + "default" + File.separator + "data");
	}

	private static void initLegacySystemProperties() {
		System.setProperty(JBOSS_HOME_DIR, System.getProperty(PF_HOME));
		System.setProperty(JBOSS_SERVER_LOG_DIR,
				System.getProperty(PF_HOME) + File.separator + "server" + File.separator + "default" + File.separator + "log");
		System.setProperty(PF_JBOSS_HOME, System.getProperty(PF_HOME));
		System.setProperty(JBOSS_SERVER_HOME_DIR, System.getProperty(PF_SERVER_DEFAULT_DIR));
		System.setProperty(JBOSS_SERVER_DATA_DIR, System.getProperty(PF_SERVER_DATA_DIR));
	}

	// reads the build version from the bundled pom.properties into a system property
	private static void version() {
		InputStream is = null;
		try {
			is = RunPF.class.getResourceAsStream("/META-INF/maven/pingfederate/pf-startup/pom.properties");
			Properties pomProps = new Properties();
		    pomProps.load(is);

		    String version = pomProps.getProperty("version");
		    System.setProperty(VERSION_KEY, version);
		} catch (Exception e) {
			logError("Problem reading version " + e);
		} finally {
			closeInputStream(is);
		}
	}

	private static void closeInputStream(InputStream is) {
		// Null-safe, so callers can pass a stream that was never opened; a close failure is
		// logged, not thrown.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				logError("Problem  closing  stream " + e);
			}
		}
	}
	
	// writes a message to stderr, with more lines and apparent emphasis
	static void attentionGetter(String msg) {
		logError("!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!-!");
		logError("     " + msg);
		logError("!-----------------------------------------------------------------------!");
	}
	
	/**
	 * This method gets the Boot Log as a stream to print to.
	 *
	 * @return the PrintStream Object.
	 * @throws IOException - if there was a problem actually getting the boot log.
	 */
	private static PrintStream getBootLogPrintStream() throws IOException {
		// pf.log.dir is not set yet at this point, so the directory is always pf.home/log; with
		// pf.home unset, File treats the null parent as absent and uses a relative log directory.
		File logDirFile = new File(System.getProperty(PF_HOME), "log");

		if (!logDirFile.exists()) {
			// A creation failure is only logged; the FileOutputStream below then throws
			// FileNotFoundException.
			if (!logDirFile.mkdirs()) {
				logError("Unable to create directory at " + logDirFile.getAbsolutePath());
			}
		}
		File bootLogFile = new File(logDirFile.getPath(), "init.log");
		if (!bootLogFile.exists()) {
			if (!bootLogFile.createNewFile()) {
				logError("Unable to create file at " + bootLogFile.getAbsolutePath());
			}
		}

		// Append mode keeps the entries from earlier starts; there is no autoflush, and the
		// encoding is UTF-8.
		return new PrintStream(new FileOutputStream(bootLogFile, true), false, "UTF-8");
	}

	/**
	 *
	 * This method writes a message to the boot log.
	 *
	 * @param message to write to the boot log.
	 */
	protected static void logMessage(String message) {
		message = getTimeString() + " " + message;
		bootLog.println(message);
	}

	/**
	 * This method logs an error message to stderr, and writes message
	 * to the boot log.
	 *
	 * @param message error message to print out and log.
	 */
	protected static void logError(String message) {
		message =  getTimeString() + " ERROR: " + message;
		System.err.println(message);
		// the boot log is not open yet while it is being created
		if (bootLog != null) {
			bootLog.println(message);
		}
	}

	/**
	 * @return a time string (in format yyyy-MM-dd HH:mm:ss,SSS).
	 */
	private static String getTimeString() {
		// A new formatter on each call, so no SimpleDateFormat instance is shared between callers.
		return (new SimpleDateFormat (BOOT_LOG_DATE_FORMAT)).format(new Date());
	}

	protected static void logErrorAndHaltStartup(String message) {
		logError(message);
		// halt ends the JVM at once with status 1 and skips shutdown hooks, so this call never
		// returns to its caller.
		Runtime.getRuntime().halt(1);
	}
	
	private static void validatePortProperties() {
		validatePortProperty("pf.admin.https.port");
		validatePortProperty("pf.http.port");
		validatePortProperty("pf.https.port");
		validatePortProperty("pf.secondary.https.port");
	}
	
	private static void validatePortProperty(String propertyKey) {
		// Values were trimmed before being copied, so surrounding whitespace does not fail
		// parsing, but a value such as 80a or an empty string halts with status 1.
		String port = System.getProperty(propertyKey);
		try {
			Integer.parseInt(port);
		} catch(NumberFormatException nfe) {
			logError(propertyKey + " is not numeric: " + port);
			Runtime.getRuntime().halt(1); 
		}
	}
}

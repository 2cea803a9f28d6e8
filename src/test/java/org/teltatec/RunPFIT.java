/*
 * Integration tests that copy the sample install under stubs/pf-home into a fresh temporary
 * folder, start bin/run.sh with bash against it, and check what the run printed, logged and set as
 * system properties. Each test first edits the copy through set, hsm, password and write, then
 * calls either starts, which polls the output until Jetty reports it has started, or halts, which
 * expects exit code 1 within 60 seconds. A started server stays in the process field until stop
 * destroys it. systemProperties asks jcmd for the properties of the running server JVM, so it only
 * works after starts.
 */
package org.teltatec;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts bin/run.sh on a copy of the sample install, as a user does, and reads what it printed and wrote.
 */
public class RunPFIT {

	/**
	 * Ends with a slash so names can be appended directly, as in DATA + "hsmpasswd.txt".
	 */
	private static final String DATA = "server/default/data/";

	/**
	 * A new folder for each test, so every test gets its own copy of the install and its own
	 * output files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File home;
	/**
	 * Kept for the whole test, so entries such as NFAST_KMLOCAL also apply to every later run in
	 * the same test.
	 */
	private final Map<String, String> env = new HashMap<>();
	/**
	 * Non-null only while a server started by starts may still be running; halts clears it.
	 */
	private Process process;

	@Before
	public void copySampleInstall() throws IOException {
		home = new File(temp.getRoot(), "pf-home");
		Path sample = Paths.get("stubs/pf-home");
		// Files.walk lists each directory before its entries, so Files.copy creates the directory,
		// empty, before its files are copied into it.
		try (Stream<Path> paths = Files.walk(sample)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path relative = sample.relativize(path);
				// Leaves out old logs and the tmp directory, so the checks see only this run's log
				// and test that the script creates tmp itself.
				if (!relative.startsWith("log") && !relative.startsWith(Paths.get("server/default/tmp"))) {
					Files.copy(path, home.toPath().resolve(relative.toString()));
				}
			}
		}
		env.put("PF_HOME", home.getPath());
	}

	@After
	public void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}

	@Test
	public void startsServerWithRunPropertiesAsSystemProperties() throws Exception {
		starts();
		assertThat(read("log/init.log"), containsString("pf.operational.mode: STANDALONE"));
		assertThat(read("log/init.log"), containsString("system properties from " + home + "/bin/run.properties"));
		assertTrue(new File(home, "server/default/tmp").isDirectory());
		String properties = systemProperties();
		assertThat(properties, containsString("pf.https.port=9031"));
		assertThat(properties, containsString("pf.server.data.dir=" + home + "/server/default/data"));
		assertThat(properties, containsString("jboss.server.home.dir=" + home + "/server/default"));
		assertThat(properties, containsString("jboss.server.data.dir=" + home + "/server/default/data"));
		// project.version must be passed to the test JVM as a system property.
		assertThat(properties, containsString("pingfederate.version=" + System.getProperty("project.version")));
	}

	@Test
	public void engineModeClosesOnlyTheAdminPort() throws Exception {
		set("pf.operational.mode=clustered_engine  ");
		starts();
		String properties = systemProperties();
		assertThat(properties, containsString("pf.operational.mode=clustered_engine"));
		assertThat(properties, containsString("pf.admin.https.port=-1"));
		assertThat(properties, containsString("pf.https.port=9031"));
	}

	@Test
	public void consoleModeClosesOnlyTheRuntimePorts() throws Exception {
		set("pf.operational.mode=CLUSTERED_CONSOLE");
		starts();
		String properties = systemProperties();
		assertThat(properties, containsString("pf.admin.https.port=9999"));
		assertThat(properties, containsString("pf.https.port=-1"));
	}

	@Test
	public void unknownModeFallsBackToStandalone() throws Exception {
		set("pf.operational.mode=CLUSTERED");
		starts();
		assertThat(read("log/init.log"), containsString("CLUSTERED is not a valid operational mode. Defaulting to STANDALONE"));
		assertThat(systemProperties(), containsString("pf.operational.mode=STANDALONE"));
	}

	@Test
	public void derivesSystemProperties() throws Exception {
		// Drops the sample's HSM mode line, so this run has no pf.hsm.mode at all.
		write("bin/run.properties", read("bin/run.properties").replace("pf.hsm.mode=OFF", ""));
		set("pf.runtime.context.path=pf/  \npf.admin.api.authentication=Cert\npf.engine.prefer_ipv4=false\npf.https.port=9031  ");
		starts();
		String properties = systemProperties();
		// The newline after each expected value checks that trailing spaces were removed, not just
		// that the value starts the right way.
		assertThat(properties, containsString("pf.runtime.context.path=/pf\n"));
		assertThat(properties, containsString("pf.https.port=9031\n"));
		assertThat(properties, containsString("pf.admin.authentication.cert=true"));
		assertThat(properties, containsString("java.net.preferIPv4Stack=false"));
		assertThat(properties, containsString("pf.log.dir=" + home + "/log"));
	}

	@Test
	public void refusesBadRunProperties() throws Exception {
		new File(home, "bin/run.properties").delete();
		String output = halts();
		assertThat(output, containsString("Warning: Unable to load " + home + "/bin/run.properties"));
		assertThat(output, containsString("pf.admin.https.port is not numeric: null"));

		// Each halts starts a new run, so this file fully replaces the deleted one.
		write("bin/run.properties", "pf.hsm.mode=off\npf.admin.https.port=1\npf.http.port=2\npf.https.port=2a\npf.secondary.https.port=4");
		assertThat(halts(), containsString("pf.https.port is not numeric: 2a"));

		set("pf.https.port=3\npf.hsm.mode=tpm");
		assertThat(halts(), containsString("Unrecognized HSM Mode"));
	}

	@Test
	public void softwareWiringStopsHsmModeBeforeLogin() throws Exception {
		set("pf.hsm.mode=Luna");
		password("changeit");
		assertThat(halts(), containsString("configured properly in " + home + "/server/default/conf/META-INF/hivemodule.xml"));
		assertThat(read("log/init.log"), not(containsString("Luna mode detected")));
	}

	@Test
	public void lunaLogsInAndStartsServer() throws Exception {
		hsm("luna");
		password("changeit");
		starts();
		assertThat(read("log/init.log"), containsString("Luna mode detected"));
		assertThat(read("log/init.log"), containsString("Running Luna"));
	}

	@Test
	public void lunaHaltsWithoutLoginOrLibrary() throws Exception {
		hsm("luna");
		// Nothing has written hsmpasswd.txt yet, so the password is required but missing.
		assertThat(halts(), containsString("Unable to read the HSM password from " + home + "/" + DATA + "hsmpasswd.txt"));

		password("secret");
		assertThat(halts(), containsString("Luna login refused"));

		password("changeit");
		// Points the library path at a folder with no Luna library in it.
		env.put("HSM_LIB", temp.getRoot().getPath());
		assertThat(halts(), containsString("LunaTokenManager not available"));
	}

	@Test
	public void lunaWithoutDataDirectoryGoesOn() throws Exception {
		hsm("luna");
		// Moving the data directory away must not stop the run; only a warning is logged.
		assertTrue(new File(home, DATA).renameTo(new File(home, "data")));
		starts();
		assertThat(read("log/init.log"), containsString("directory doesn't exist " + home + "/server/default/data"));
	}

	@Test
	public void ncipherHaltsOnEachMissingPrerequisite() throws Exception {
		hsm("ncipher");
		assertThat(halts(), containsString("The hsmpass.txt was not found."));

		password("changeit");
		File kmdata = new File(home, DATA + "ncipher-kmdata-local");
		env.put("NFAST_KMLOCAL", kmdata.getPath());
		assertThat(halts(), containsString("NFAST_KMLOCAL is not a directory"));

		assertTrue(kmdata.mkdir());
		env.put("NFAST_KMLOCAL", home.getPath());
		assertThat(halts(), containsString("NFAST_KMLOCAL is not set to the ncipher-kmdata-local directory"));

		// The same directory with a trailing slash is accepted, and the run gets as far as finding
		// the directory empty.
		env.put("NFAST_KMLOCAL", kmdata.getPath() + "/");
		assertThat(halts(), containsString("The ncipher-kmdata-local directory is empty."));
	}

	@Test
	public void ncipherStartsWithSecurityWorld() throws Exception {
		hsm("ncipher");
		password("changeit");
		// One file is enough to make the directory non-empty.
		write(DATA + "ncipher-kmdata-local/world", "world");
		env.put("NFAST_KMLOCAL", home + "/" + DATA + "ncipher-kmdata-local");
		starts();
		assertThat(read("log/init.log"), containsString("NFAST_KMLOCAL = "));
	}

	@Test
	public void cloudHsmLogsInAndStartsServer() throws Exception {
		hsm("awscloudhsm");
		password("changeit");
		starts();
		String log = read("log/init.log");
		assertThat(log, containsString("(CloudHSM JCE Client Version 3.4.0)"));
		assertThat(log, containsString("partition: PARTITION_1"));
		assertThat(log, containsString("user: crypto_user"));
		assertThat(log, containsString("Login successful. Running AWS CloudHSM."));
	}

	@Test
	public void cloudHsmUnknownPartitionGoesOnWithoutLogin() throws Exception {
		hsm("awscloudhsm");
		password("changeit");
		set("stub.hsm.partition=PARTITION_2");
		starts();
		assertThat(read("log/init.log"), not(containsString("Login successful")));
	}

	@Test
	public void cloudHsmHaltsOnEachBadPrerequisite() throws Exception {
		hsm("awscloudhsm");
		assertThat(halts(), containsString("The hsmpass.txt was not found."));

		password("secret");
		assertThat(halts(), containsString("AWS CloudHSM unavailable: detected invalid credentials."));

		password("changeit");
		String config = DATA + "config-store/com.teltatec.crypto.AWSCloudHSM.xml";
		// A configuration with a partition but no crypto user.
		write(config, "<config><item name=\"Partition\">PARTITION_1</item></config>");
		assertThat(halts(), containsString("cannot find partition or the crypto user."));

		// Malformed XML that cannot be read.
		write(config, "<config>");
		assertThat(halts(), containsString("CloudHSM unavailable: cannot read configuration."));
	}

	private void set(String lines) throws IOException {
		// The leading newline keeps the added lines from joining the file's last line.
		write("bin/run.properties", read("bin/run.properties") + "\n" + lines + "\n");
	}

	private void hsm(String mode) throws IOException {
		set("pf.hsm.mode=" + mode);
		// Replaces the sample's hivemodule.xml with an empty module, unlike the run in the
		// software-wiring test.
		write("server/default/conf/META-INF/hivemodule.xml", "<module/>");
	}

	private void password(String password) throws IOException {
		// Matches what PasswordFile reads: UTF-8 bytes, Base64, one line; the reader trims the
		// newline.
		write(DATA + "hsmpasswd.txt", Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + "\n");
	}

	private void write(String path, String content) throws IOException {
		File file = new File(home, path);
		// Creates missing parent directories so nested paths such as config-store/... can be
		// written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return read(new File(home, path));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private File run() throws IOException {
		File output = temp.newFile();
		// Standard error goes into the same file, so halts and starts see error messages together
		// with normal output.
		ProcessBuilder builder = new ProcessBuilder("bash", "bin/run.sh").redirectErrorStream(true).redirectOutput(output);
		builder.environment().putAll(env);
		process = builder.start();
		return output;
	}

	private String halts() throws Exception {
		File output = run();
		// Waits up to 60 seconds; a run that is still going fails the test, and any exit code
		// other than 1 fails too.
		assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		// The process has exited, so stop has nothing to destroy, and the next run in the same
		// test can start cleanly.
		process = null;
		return read(output);
	}

	private void starts() throws Exception {
		File output = run();
		// 600 polls 100 ms apart allow the server about 60 seconds to start.
		for (int i = 0; i < 600; i++) {
			// Read before the liveness check, so a failure message includes everything printed up
			// to the exit.
			String printed = read(output);
			if (!process.isAlive()) {
				fail("exited with " + process.exitValue() + ": " + printed);
			} else if (printed.contains("oejs.Server:main: Started @")) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Jetty did not start");
	}

	private String systemProperties() throws Exception {
		File output = temp.newFile();
		// Runs jcmd from the test JVM's own Java home and selects the server by the RunPF main
		// class name.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", RunPF.class.getName(), "VM.system_properties")
				.redirectErrorStream(true).redirectOutput(output).start().waitFor();
		return read(output);
	}
}

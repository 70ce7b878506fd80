/*
 * Runs CrowdClient end to end against a server started in a separate JVM from
 * stubs/CrowdServer.java, seeded with stubs/crowd-data.xml, on a free port. Each test calls doWork
 * with arguments as a user would type them, captures standard output and standard error, and
 * checks the exit code, so the expected strings show how XML answers are flattened into text. The
 * server keeps its data in memory for the whole class, so userManagement removes the user it adds
 * to leave the seed data unchanged for the other tests.
 */
package org.ellaria.crowd.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of CrowdClient as a user types it, against the Crowd server stand-in started as
 * the README does.
 */
public class CrowdClientTest {
	private static Process server;
	private static String url;
	/**
	 * The client from the latest run call, kept so a test can reach its user helper after a login.
	 */
	private CrowdClient client;
	private String error;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed so the server
		// process can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://localhost:" + port;
		// The java launcher runs the single source file directly; the server's output is discarded
		// and its errors appear with the test's own.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/CrowdServer.java", "" + port, "stubs/crowd-data.xml").redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Polls until the port accepts a connection: 301 attempts with 100 ms sleeps between them,
		// about 30 seconds, before the last error is rethrown.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception exception) {
				if (tries == 300) {
					throw exception;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** Runs the client on the arguments; returns what it printed and keeps what went to stderr. */
	private String run(int exitCode, String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		// The streams are replaced before the client is constructed because CliClient copies
		// System.out into its out field at that moment.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			client = new CrowdClient();
			assertEquals(exitCode, client.doWork(args).value());
		} finally {
			// Restored in finally so a failed exit-code assertion does not leave the streams
			// captured for later tests.
			System.setOut(stdout);
			System.setErr(stderr);
		}
		error = err.toString();
		return out.toString();
	}

	/** Runs the action on the stand-in, logged in as its user; later options override. */
	private String remote(int exitCode, String... args) {
		// --action comes last, so the first of args is its value; e.g. remote(2,
		// "getDirectoryList", "--password", "wrong") replaces the password since doWork keeps the
		// last value.
		List<String> all = new ArrayList<>(List.of("--server", url, "--user", "admin", "--password",
				"secret", "--action"));
		all.addAll(List.of(args));
		return run(exitCode, all.toArray(new String[0]));
	}

	@Test
	public void help() {
		String help = run(0, "--help");
		assertTrue(help.startsWith("Usage: crowd"));
		assertTrue(help.contains("--userPassword: User password"));
		assertTrue(help.contains("getGroupList: Get a list of groups"));
		assertFalse(help.contains("addUser"));
	}

	@Test
	public void loginAndLogout() {
		assertEquals("No explicit login step is needed!\n\n", run(0, "--action", "login", "--verbose"));
		// logout gives an empty result, so only the newline added by println is expected.
		assertEquals("\n", run(0, "--action", "logout"));
	}

	@Test
	public void getDirectoryList() {
		assertEquals("List of directories:\ndirectory\n  name: main\n  description: Staff accounts\n"
				+ "directory\n  name: partners\n  description: Partner accounts\n\n",
				remote(0, "getDirectoryList"));
	}

	@Test
	public void getDirectory() {
		assertEquals("Information for directory partners:\nname: partners\ndescription: Partner accounts\n\n",
				remote(0, "getDirectory", "--directory", "partners"));
	}

	@Test
	public void getUserList() {
		// --userId works as a substring search here: "ob" matches two users but not the third.
		String some = remote(0, "getUserList", "--directory", "main", "--userId", "ob");
		assertTrue(some.startsWith("List of users in directory main:\nuser\n  username: bob\n"));
		assertTrue(some.contains("username: robert") && !some.contains("carol"));
		String all = remote(0, "getUserList", "--directory", "main");
		assertTrue(all.contains("bob") && all.contains("carol") && all.contains("robert"));
	}

	@Test
	public void getUser() {
		assertEquals("Information for user carol in directory main:\nusername: carol\nfirstName: Carol\n"
				+ "lastName: King\nemailAddress: carol@example.com\ngroup\n  name: developers\n"
				+ "  description: Software developers\ngroup\n  name: admins\n  description: Administrators\n\n",
				remote(0, "getUser", "--directory", "main", "--userId", "carol"));
	}

	@Test
	public void getGroupList() {
		assertEquals("List of groups in directory main:\ngroup\n  name: admins\n  description: Administrators\n\n",
				remote(0, "getGroupList", "--directory", "main", "--group", "adm"));
	}

	@Test
	public void getGroup() {
		assertEquals("Information for group developers in directory main:\nname: developers\n"
				+ "description: Software developers\nmembers\n  user: bob\n  user: carol\n\n",
				remote(0, "getGroup", "--directory", "main", "--group", "developers"));
	}

	@Test
	public void resultToFile() throws Exception {
		File file = File.createTempFile("crowd", ".txt");
		file.deleteOnExit();
		// With --file only the message line is printed, and the file holds the result without its
		// heading, as standardFinish writes it.
		assertEquals("Information for directory main written to file " + file + "\n",
				remote(0, "getDirectory", "--directory", "main", "--file", file.toString()));
		assertEquals("name: main\ndescription: Staff accounts\n", Files.readString(file.toPath()));
	}

	@Test
	public void userManagement() throws Exception {
		remote(0, "login");
		// The helper's calls go straight to the server outside doWork, so failures throw rather
		// than becoming exit codes.
		CrowdUserHelper helper = client.getUserHelper("partners");
		assertTrue(helper.hasUser("erin"));
		assertFalse(helper.hasUser("ann"));
		assertTrue(helper.hasGroup("resellers"));
		assertFalse(helper.hasGroup("developers"));
		// The full name is expected to split at its first space, the first word becoming firstName
		// and the rest lastName, as the next assertion checks.
		helper.addUserService("ann", "pw", "ann@example.com", "Ann Marie Lee");
		assertTrue(helper.hasUser("ann"));
		assertTrue(remote(0, "getUser", "--directory", "partners", "--userId", "ann")
				.contains("firstName: Ann\nlastName: Marie Lee\nemailAddress: ann@example.com\n"));
		helper.removeUserService("ann");
		assertFalse(helper.hasUser("ann"));
	}

	@Test
	public void clientErrors() {
		run(1, "--action", "bogus");
		// The rejected action is expected in upper case in the message on standard error.
		assertEquals("Invalid action specified: BOGUS.  Use --help for more information.\n", error);
		run(1, "--action", "getUser", "--directory", "main");
		assertTrue(error.contains("--userId"));
	}

	@Test
	public void remoteErrors() {
		// One case for each REMOTE_ERROR cause: a 401 from wrong credentials, a 404 whose body the
		// message includes, and a refused connection.
		remote(2, "getDirectoryList", "--password", "wrong");
		assertTrue(error.contains("status 401"));
		remote(2, "getUser", "--directory", "main", "--userId", "nobody");
		assertTrue(error.contains("status 404: HTTP Status 404"));
		remote(2, "getDirectoryList", "--server", "http://localhost:1");
		assertTrue(error.contains("Connection refused"));
	}
}

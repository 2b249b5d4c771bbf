/*
 * Starts a throwaway database server as a child process for one test and hands out what a JDBC
 * client needs to reach it. Each start method makes a temporary folder and picks a port. It then
 * runs a setup command through run, which waits and fails on a non-zero exit, and launches the
 * server through start. Finally awaitStart polls until a connection succeeds and creates the
 * database "ledger". After that, getUrl, getDriver and getUser describe "ledger", and execute runs
 * statements in it. The instance owns the process and the folder until close, so it belongs in a
 * try-with-resources block.
 */
package com.calnolio.summa.parser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A MariaDB or PostgreSQL server of Debian's packages for a test: a new database folder, started
 * on a free port on 127.0.0.1, stopped and removed by close. As root, PostgreSQL runs as the user
 * postgres (it refuses root); MariaDB runs as root.
 */
public final class TestDatabase implements AutoCloseable {

	/**
	 * When the JVM runs as root, the PostgreSQL processes run under this account, and initdb makes
	 * it the superuser, so it is also the JDBC user.
	 */
	private static final String POSTGRES_USER = "postgres";

	/**
	 * Holds the data directory, the server's "log" and the setup commands' "setup.log", and for
	 * MariaDB also its socket and pid file; close deletes all of it.
	 */
	private final Path folder;
	/**
	 * Used in the JDBC URLs and in awaitStart's error message.
	 */
	private final int port;
	/**
	 * awaitStart checks this process on each retry, so a server that dies during startup fails at
	 * once with its log instead of waiting out all attempts.
	 */
	private final Process process;
	/**
	 * The URL of "ledger", used by execute; startup connects through a separate admin URL because
	 * "ledger" does not exist yet.
	 */
	private final String url;
	private final String driver;
	private final String user;

	private TestDatabase(Path folder, int port, Process process, String url, String driver, String user) {
		this.folder = folder;
		this.port = port;
		this.process = process;
		this.url = url;
		this.driver = driver;
		this.user = user;
	}

	/** A MariaDB server with an empty database "ledger"; user root without password. */
	public static TestDatabase startMariaDB() throws Exception {
		Path folder = Files.createTempDirectory("mariadb");
		int port = freePort();
		// Creates the system tables in folder/data and sets password authentication for root,
		// which the connections here use with an empty password.
		run(folder, List.of("mariadb-install-db", "--no-defaults", "--datadir=" + folder.resolve("data"), "--user=root",
				"--auth-root-authentication-method=normal", "--skip-test-db", "--skip-name-resolve"));
		// Keeping the socket and pid file inside the folder stops parallel instances from clashing
		// on system default paths; no binary log and a small buffer pool keep startup light.
		Process process = start(folder, List.of(mariadbd(), "--no-defaults", "--datadir=" + folder.resolve("data"), "--port=" + port,
				"--bind-address=127.0.0.1", "--socket=" + folder.resolve("socket"), "--pid-file=" + folder.resolve("pid"), "--user=root",
				"--skip-name-resolve", "--skip-log-bin", "--innodb-buffer-pool-size=16M"));
		TestDatabase db = new TestDatabase(folder, port, process, "jdbc:mariadb://127.0.0.1:" + port + "/ledger", "org.mariadb.jdbc.Driver",
				"root");
		// The admin URL names no database; the first connection that succeeds both proves the
		// server is up and creates "ledger".
		db.awaitStart("jdbc:mariadb://127.0.0.1:" + port + "/", "CREATE DATABASE ledger");
		return db;
	}

	/** A PostgreSQL server with an empty database "ledger"; user postgres without password. */
	public static TestDatabase startPostgreSQL() throws Exception {
		Path folder = Files.createTempDirectory("postgresql");
		int port = freePort();
		boolean root = "root".equals(System.getProperty("user.name"));
		if (root) {
			// initdb and the server run as postgres and must write into a folder that root
			// created, so ownership is handed over first.
			run(folder, List.of("chown", POSTGRES_USER, folder.toString()));
		}
		String bin = postgresBin();
		// --auth=trust lets every local connection in without a password, which matches the empty
		// password passed by execute and awaitStart; --no-sync skips flushing the new cluster to
		// disk.
		run(folder, asUser(root, List.of(bin + "/initdb", "-D", folder.resolve("data").toString(), "-U", POSTGRES_USER, "--auth=trust",
				"-E", "UTF8", "--no-sync")));
		// -k moves the Unix socket into the temporary folder and -h binds TCP to loopback only;
		// fsync=off trades durability for speed in a database that is deleted afterwards.
		Process process = start(folder, asUser(root, List.of(bin + "/postgres", "-D", folder.resolve("data").toString(), "-p",
				String.valueOf(port), "-h", "127.0.0.1", "-k", folder.toString(), "-c", "fsync=off")));
		TestDatabase db = new TestDatabase(folder, port, process, "jdbc:postgresql://127.0.0.1:" + port + "/ledger", "org.postgresql.Driver",
				POSTGRES_USER);
		// Connects to the default "postgres" database, since "ledger" is only created by this
		// call.
		db.awaitStart("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "CREATE DATABASE ledger");
		return db;
	}

	public String getUrl() {
		return url;
	}

	public String getDriver() {
		return driver;
	}

	public String getUser() {
		return user;
	}

	/** Runs the statements in the database "ledger". */
	public void execute(String... statements) throws SQLException {
		// Opens a new connection for each call. Statements run in the given order; the first one
		// that fails throws and the rest are skipped, while those before it stay applied under
		// JDBC's default autocommit.
		try (Connection connection = DriverManager.getConnection(url, user, ""); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Waiting for the process to end before deleting keeps the server from still holding
		// files; on interrupt the flag is restored and the folder is still removed.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try (Stream<Path> files = Files.walk(folder)) {
			// In reverse order, each path comes before its parent directory, so every directory is
			// empty by the time it is deleted; the results of delete are ignored.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Makes up to 300 attempts 100 ms apart, about 30 seconds in all. On timeout it stops the
	 * server, removes the folder and rethrows the last connection error.
	 */
	private void awaitStart(String adminUrl, String setup) throws Exception {
		SQLException last = null;
		for (int i = 0; i < 300; i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException("database on port " + port + " stopped: " + Files.readString(folder.resolve("log")));
			}
			try (Connection connection = DriverManager.getConnection(adminUrl, user, ""); Statement statement = connection.createStatement()) {
				statement.execute(setup);
				return;
			} catch (SQLException e) {
				last = e;
				Thread.sleep(100);
			}
		}
		close();
		throw last;
	}

	/**
	 * Prefixes "runuser -u postgres --" only when running as root; otherwise it returns the
	 * command unchanged.
	 */
	private static List<String> asUser(boolean root, List<String> command) {
		if (!root) {
			return command;
		}
		List<String> result = new ArrayList<>(List.of("runuser", "-u", POSTGRES_USER, "--"));
		result.addAll(command);
		return result;
	}

	private static String mariadbd() {
		// Prefers the absolute path because /usr/sbin may not be on PATH; otherwise it falls back
		// to a PATH lookup.
		return Files.exists(Path.of("/usr/sbin/mariadbd")) ? "/usr/sbin/mariadbd" : "mariadbd";
	}

	private static String postgresBin() throws IOException {
		try (Stream<Path> versions = Files.list(Path.of("/usr/lib/postgresql"))) {
			// Keeps the version folders whose bin holds initdb and takes the greatest path, e.g.
			// .../16/bin over .../15/bin.
			return versions.map(v -> v.resolve("bin")).filter(b -> Files.exists(b.resolve("initdb"))).max(Comparator.naturalOrder())
					.orElseThrow(() -> new IOException("no PostgreSQL under /usr/lib/postgresql")).toString();
		}
	}

	private static Process start(Path folder, List<String> command) throws IOException {
		// Does not wait; combined stdout and stderr go to "log", which awaitStart reads when the
		// server has died.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(folder.resolve("log").toFile()).start();
	}

	private static void run(Path folder, List<String> command) throws IOException, InterruptedException {
		// Each call overwrites "setup.log", so a failure message shows only the output of the
		// command that failed.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(folder.resolve("setup.log").toFile()).start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException(command.get(0) + " failed: " + Files.readString(folder.resolve("setup.log")));
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket is closed again before the server
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

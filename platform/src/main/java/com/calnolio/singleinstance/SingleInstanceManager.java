/*
 * Makes one running program the receiver for its installation and lets later starts hand over
 * their parameters. initSingleInstance binds a loopback server socket, writes its port to the port
 * file, and then starts a daemon thread that runs acceptLoop. sendToRunningInstance reads that
 * file, connects, and writes the parameters followed by an empty line. destroy closes the socket,
 * which ends the loop, and then deletes the file.
 */
package com.calnolio.singleinstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the running program as the single instance of an installation: it listens on a
 * loopback port whose number it writes to a file in the installation directory. A later start
 * sends its parameters there, one per line, ended by an empty line.
 */
public final class SingleInstanceManager {

	public static final String PORT_FILE_NAME = "singleinstance.port";

	private SingleInstanceManager() {
	}

	@NotNull
	public static SingleInstance initSingleInstance(@NotNull File installationDir, @NotNull Consumer<Throwable> errorHandler)
			throws IOException {
		return initSingleInstance(installationDir.toPath(), errorHandler);
	}

	@NotNull
	public static SingleInstance initSingleInstance(@NotNull Path installationDir, @NotNull Consumer<Throwable> errorHandler)
			throws IOException {
		// Port 0 lets the system pick a free port. Binding to loopback accepts connections from
		// the same machine only.
		ServerSocket serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Path portFile = installationDir.resolve(PORT_FILE_NAME);
		try {
			Files.writeString(portFile, Integer.toString(serverSocket.getLocalPort()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// If the port file can't be written, the socket is closed so no port stays bound, and
			// a close failure is attached to the original exception.
			try {
				serverSocket.close();
			} catch (IOException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
		Instance instance = new Instance(serverSocket, portFile, errorHandler);
		Thread thread = new Thread(instance::acceptLoop, "single instance");
		thread.setDaemon(true);
		thread.start();
		return instance;
	}

	/**
	 * Hands the parameters to the instance running for the installation.
	 *
	 * @return false if none is running
	 */
	public static boolean sendToRunningInstance(@NotNull Path installationDir, @NotNull String[] parameters) {
		Path portFile = installationDir.resolve(PORT_FILE_NAME);
		try {
			// A missing file, a non-number in it or a refused connection all lead to the catch and
			// give false.
			int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).trim());
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
				for (String parameter : parameters) {
					out.println(parameter);
				}
				out.println();
			}
			return true;
		} catch (IOException | NumberFormatException e) {
			return false;
		}
	}

	private static final class Instance implements SingleInstance {

		private final ServerSocket serverSocket;
		private final Path portFile;
		private final Consumer<Throwable> errorHandler;
		private final List<SingleInstanceListener> listeners = new CopyOnWriteArrayList<>();

		Instance(ServerSocket serverSocket, Path portFile, Consumer<Throwable> errorHandler) {
			this.serverSocket = serverSocket;
			this.portFile = portFile;
			this.errorHandler = errorHandler;
		}

		void acceptLoop() {
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					List<String> parameters = new ArrayList<>();
					// Stops at the empty line or at end of stream, so a sender that closes without
					// the empty line still has its lines delivered.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						parameters.add(line);
					}
					String[] array = parameters.toArray(new String[0]);
					// Listeners run on the accept thread. The copy-on-write list lets other
					// threads add or remove listeners while it iterates.
					listeners.forEach(l -> l.activated(array));
				} catch (SocketException e) {
					// closed by destroy
				} catch (IOException | RuntimeException e) {
					errorHandler.accept(e);
				}
			}
		}

		@Override
		public void addSingleInstanceListener(SingleInstanceListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeSingleInstanceListener(SingleInstanceListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void destroy() throws IOException {
			// Closing first makes the blocked accept throw, and the loop then sees the socket
			// closed and ends.
			serverSocket.close();
			Files.deleteIfExists(portFile);
		}
	}
}

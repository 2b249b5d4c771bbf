package com.calnolio.lisa.web.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

/**
 * A local server socket on a random free port of the factory's range, reachable from this machine
 * only; each accepted connection is served by the factory's task in its own thread.
 */
public class ServerSocketEntrance {

	private final ServerSocketTaskFactory factory;
	private volatile ServerSocket serverSocket;

	public ServerSocketEntrance(@NotNull ServerSocketTaskFactory factory) {
		this.factory = factory;
	}

	/** Opens the socket and starts accepting; false if no port of the range could be opened. */
	public synchronized boolean start() {
		if (serverSocket != null) {
			return true;
		}
		int min = factory.getMinPort();
		int max = factory.getMaxPort();
		for (int i = 0; i < Math.max(1, factory.getMaxRetries()); i++) {
			int port = min + ThreadLocalRandom.current().nextInt(max - min + 1);
			try {
				serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				break;
			} catch (IOException e) {
				// port in use: try another one
			}
		}
		if (serverSocket == null) {
			return false;
		}
		Thread acceptor = new Thread(this::acceptLoop, "ServerSocketEntrance:" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return true;
	}

	/** The port listened on, or -1 when not started. */
	public int getPort() {
		ServerSocket s = serverSocket;
		return s == null ? -1 : s.getLocalPort();
	}

	/** Stops accepting; running tasks finish on their own. */
	public synchronized void close() {
		ServerSocket s = serverSocket;
		serverSocket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private void acceptLoop() {
		ServerSocket s = serverSocket;
		while (s != null && !s.isClosed()) {
			try {
				Socket socket = s.accept();
				Thread task = new Thread(factory.getTask(socket), "ServerSocketTask:" + s.getLocalPort());
				task.setDaemon(true);
				task.start();
			} catch (SocketException e) {
				return; // closed
			} catch (IOException e) {
				if (s.isClosed()) {
					return;
				}
			}
		}
	}
}

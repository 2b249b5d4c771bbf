package com.calnolio.lisa.web.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import com.calnolio.lisa.web.shared.HTTPRequest;
import com.calnolio.lisa.web.shared.HTTPResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Serves one connection of a {@link ServerSocketEntrance}: reads an HTTP request, answers it with
 * {@link #createHTTPResponse(HTTPRequest)}, and repeats while the response keeps the connection alive.
 */
public abstract class AbstractServerSocketTask implements Runnable {

	private final Socket socket;

	protected AbstractServerSocketTask(@NotNull Socket socket) {
		this.socket = socket;
	}

	/** The answer to the request. */
	protected abstract HTTPResponse createHTTPResponse(HTTPRequest request);

	@Override
	public void run() {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			boolean keepAlive = true;
			while (keepAlive) {
				HTTPRequest request = HTTPRequest.read(in);
				HTTPResponse response;
				try {
					response = createHTTPResponse(request);
				} catch (RuntimeException e) {
					response = new HTTPResponse("500 Internal Server Error");
					response.setContentTextPlain(String.valueOf(e.getMessage()));
				}
				response.write(out);
				keepAlive = response.isKeepAliveConnection() && response.getContentHandler() != null
						&& response.getContentHandler().getContentLength() >= 0;
			}
		} catch (IOException e) {
			// connection closed or broken: nothing more to serve
		}
	}
}

package com.calnolio.summa.client.misc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The Excel add-in's local socket serves its transit servlets to the add-in alone: a request a web page in the
 * user's browser sends there carries an Origin and is answered as unauthorized, without reaching a servlet.
 */
class ExcelSocketTaskTest {

	@Test
	void aTransitRequestOfABrowserPageIsAnsweredUnauthorized() throws IOException {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			Thread task = new Thread(new ExcelSocketTask.Factory().getTask(server.accept()));
			task.setDaemon(true);
			task.start();
			String body = "servlet:672:method:submit:x";
			OutputStream out = client.getOutputStream();
			out.write(("POST /transit HTTP/1.1\r\nHost: 127.0.0.1:" + server.getLocalPort() + "\r\nOrigin: http://example.org\r\n"
					+ "Content-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			client.shutdownOutput();
			client.setSoTimeout(20000);
			String answer = new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(answer.startsWith("HTTP/1.1 401 Unauthorized"), answer);
		}
	}
}

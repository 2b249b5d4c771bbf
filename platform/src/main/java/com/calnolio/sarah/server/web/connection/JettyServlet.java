/*
 * Connects the servlet container to the server's own request types. service turns each servlet
 * request into an access request through createAccessRequest, passes it to executeRequest, and
 * copies the status, headers and body of the resulting HTTPResponse onto the servlet response.
 * Subclasses supply parsing and execution, and executeRequest sits between them as an override
 * point that by default just delegates. A refused authentication is answered by
 * createAuthenticationExceptionResponse. Any other runtime exception is logged as fatal and
 * answered with a plain-text 500. An IOException from parsing is not caught and leaves service.
 */
package com.calnolio.sarah.server.web.connection;

import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.web.shared.AccessRequest;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPMessageContentHandler;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP servlet of the server: each request is parsed into an access request, executed, and the
 * resulting response is written back.
 */
public abstract class JettyServlet<R extends AccessRequest> extends HttpServlet {

	/**
	 * HttpServlet is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Parses the request; a request that cannot be served throws.
	 */
	protected abstract R createAccessRequest(@NotNull HttpRequest request, @NotNull HTTPExecutionContext context)
			throws LNAuthenticateException, IOException;

	/**
	 * Must not return null: service writes the result unconditionally, and write dereferences it
	 * at once.
	 */
	protected abstract HTTPResponse doExecuteRequest(R request, HTTPExecutionContext context);

	/**
	 * Hook around execution for subclasses; the default adds nothing.
	 */
	protected HTTPResponse executeRequest(R request, HTTPExecutionContext context) {
		return doExecuteRequest(request, context);
	}

	/**
	 * The response to a request refused before it could be parsed or authenticated.
	 */
	protected HTTPResponse createAuthenticationExceptionResponse(@Nullable R request, LNAuthenticateException e) {
		// Since e is an authentication exception, createDefaultErrorResponse picks 401, and the
		// body carries e's own message data.
		return createDefaultErrorResponse(e, e.getMessageData());
	}

	@Override
	protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// A new context per call, handed to both parsing and execution, so whatever parsing stores
		// in it is seen by execution.
		HTTPExecutionContext context = new HTTPExecutionContext();
		HTTPResponse response;
		try {
			R request = createAccessRequest(new HttpRequest(servletRequest), context);
			response = executeRequest(request, context);
		} catch (LNAuthenticateException e) {
			// Of the calls in the try block, only createAccessRequest declares this exception, so
			// there is no parsed request and null is passed.
			response = createAuthenticationExceptionResponse(null, e);
		} catch (RuntimeException e) {
			// Failures thrown while parsing or executing are logged. With null message data, the
			// body falls back to the exception's message data and the status is 500.
			Logger.fatal(e);
			response = createDefaultErrorResponse(e, null);
		}
		// Reached after success and after both handled failures, so each of these paths writes a
		// response.
		write(response, servletResponse);
	}

	private static void write(HTTPResponse response, HttpServletResponse servletResponse) throws IOException {
		servletResponse.setStatus(response.getStatusCode());
		// Each value of a field is added separately with addHeader, so a field with two values
		// gives two header lines instead of the last one winning.
		for (Map.Entry<String, List<String>> field : response.getHTTPHeader().getFields().entrySet()) {
			for (String value : field.getValue()) {
				servletResponse.addHeader(field.getKey(), value);
			}
		}
		HTTPMessageContentHandler content = response.getContentHandler();
		// Without a content handler, only status and headers are sent and no output stream is
		// opened.
		if (content != null) {
			long length = content.getContentLength();
			// A negative length means the length is unknown: no Content-Length is set, and framing
			// is left to the container.
			if (length >= 0) {
				servletResponse.setContentLengthLong(length);
			}
			// Closing the stream after writing completes the response body.
			try (OutputStream out = servletResponse.getOutputStream()) {
				content.writeContent(out);
			}
		}
	}

	protected HTTPResponse createDefaultResponse(@NotNull String status, @Nullable Data message) {
		HTTPResponse response = new HTTPResponse(status);
		// A null message gives an empty plain-text body, not a missing one.
		response.setContentTextPlain(message == null ? "" : DisplayDataFormatContextManager.toDisplayString(message));
		return response;
	}

	protected HTTPResponse createDefaultErrorResponse(@Nullable Data message) {
		// Always 500, whatever the message says.
		return createDefaultResponse("500 Internal Server Error", message);
	}

	/**
	 * The error response for the exception: a refused authentication is answered as 401, any
	 * other error as 500. Without a message, the exception's message is sent.
	 */
	protected HTTPResponse createDefaultErrorResponse(@NotNull Exception e, @Nullable Data message) {
		// Example: an LNAuthenticateException with a null message gets text from
		// LNException.getMessageDataFrom(e) and status 401, while an IllegalStateException with a
		// given message keeps that message and gets 500.
		Data text = message != null ? message : ln.base_data.exception.LNException.getMessageDataFrom(e);
		return createDefaultResponse(e instanceof LNAuthenticateException ? "401 Unauthorized" : "500 Internal Server Error", text);
	}

	protected HTTPResponse createDefaultErrorResponse(@NotNull LNAuthenticateException e) {
		// Gives the same response as createAuthenticationExceptionResponse, without the request
		// argument.
		return createDefaultErrorResponse(e, e.getMessageData());
	}
}

package com.calnolio.lisa.web.shared;

import com.calnolio.permission.SecurityManager;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A body produced while it is sent: the executor writes it in chunks directly to the connection,
 * so its length is not known in advance.
 */
public class ChunkedHTTPMessageOutputContentHandler implements HTTPMessageContentHandler {

	/**
	 * Produces the body by writing to the given stream.
	 */
	public interface ChunkExecutor {
		void execute(OutputStream out) throws IOException;
	}

	@NotNull
	private final ChunkExecutor executor;
	@NotNull
	private final HTTPExecutionContext context;

	public ChunkedHTTPMessageOutputContentHandler(@NotNull ChunkExecutor executor, @NotNull HTTPExecutionContext context) {
		this.executor = executor;
		this.context = context;
	}

	/**
	 * The context of the request whose response this body is.
	 */
	@NotNull
	public HTTPExecutionContext getContext() {
		return context;
	}

	@Override
	public long getContentLength() {
		return -1;
	}

	/**
	 * Runs the executor as the user the request was authenticated as: with the context's security
	 * manager on the thread, as while the request was executed.
	 */
	@Override
	public void writeContent(OutputStream out) throws IOException {
		SecurityManager previous = SecurityManager.getIfPresent();
		if (context.getSecurityManager() != null) {
			SecurityManager.attachSecurityManager(context.getSecurityManager());
		}
		try {
			executor.execute(out);
		} finally {
			SecurityManager.restoreToThread(previous);
		}
		out.flush();
	}
}

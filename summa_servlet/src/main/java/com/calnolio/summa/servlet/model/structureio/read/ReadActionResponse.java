/*
 * Response for read actions whose body is streamed in chunks. It keeps the chunk executor and
 * execution context given to its constructor and, when asked for content, wraps them in a chunked
 * output handler.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.lisa.web.shared.ChunkedHTTPMessageOutputContentHandler;
import com.calnolio.lisa.web.shared.ChunkedHTTPMessageOutputContentHandler.ChunkExecutor;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.HTTPMessageContentHandler;
import com.calnolio.summa.servlet.web.action.ActionResponse;

public class ReadActionResponse extends ActionResponse {

	private final ChunkExecutor chunkExecutor;
	private final HTTPExecutionContext executionContext;

	public ReadActionResponse(HTTPKerberosSupport kerberosSupport,
			ChunkExecutor chunkExecutor,
			HTTPExecutionContext executionContext) {
		super(kerberosSupport, false);
		this.chunkExecutor = chunkExecutor;
		this.executionContext = executionContext;
	}

	@Override
	protected HTTPMessageContentHandler getContentHandler() {
		// A new handler is built on each call, always over the same executor and context.
		return new ChunkedHTTPMessageOutputContentHandler(chunkExecutor, executionContext);
	}

}

package com.calnolio.sarah.database.model.tree.rql;

import ln.base_data.text.URIPathSegment;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;

/**
 * The execution states of an executable element (an assistant, a statement folder), as REST
 * resources below EXECUTION_STATUS_RESOURCE. The constants match those of the model's execution
 * state by name; each one's path segment is its name.
 */
public enum ExecutionStatus implements Resource {
	OK, ERROR, ABORTED, RUNNING, NOT_RUNNING, EMPTY;

	public static final ExecutionStatusResource EXECUTION_STATUS_RESOURCE = new ExecutionStatusResource();

	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(name());
	}

	@Override
	public Resource getParentResource() {
		return EXECUTION_STATUS_RESOURCE;
	}

	/** The directory of the execution states, below the model root. */
	public static final class ExecutionStatusResource implements Resource {

		private static final URIPathSegment SEGMENT = URIPathSegment.valueOf("XF");

		private ExecutionStatusResource() {
		}

		@Override
		public URIPathSegment getPathSegment() {
			return SEGMENT;
		}

		@Override
		public Resource getParentResource() {
			return (Resource) Transaction.current().getIMDB().getRoot();
		}

		/** The state with the segment as name; null for an unknown one. */
		@Child
		public ExecutionStatus getChild(URIPathSegment segment) {
			for (ExecutionStatus status : values()) {
				if (status.name().equals(segment.stringValue())) {
					return status;
				}
			}
			return null;
		}
	}
}

package com.calnolio.lisa.locale.rql;

import ln.base_data.text.URIPathSegment;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;

/**
 * The ways of writing negative numbers a user may choose, as REST resources below
 * NEGATIVE_NUMBER_FORMAT_RESOURCE. The constants match those of
 * {@link ln.base_locale.UINegativeNumberFormat} by name; each one's path segment is its name.
 */
public enum NegativeNumberFormat implements Resource {
	/** -1.234,56 */
	MINUS_SIGN,
	/** (1.234,56) */
	BRACKETED;

	public static final NegativeNumberFormatResource NEGATIVE_NUMBER_FORMAT_RESOURCE = new NegativeNumberFormatResource();

	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(name());
	}

	@Override
	public Resource getParentResource() {
		return NEGATIVE_NUMBER_FORMAT_RESOURCE;
	}

	/** The directory of the negative number formats, below the model root. */
	public static final class NegativeNumberFormatResource implements Resource {

		private static final URIPathSegment SEGMENT = URIPathSegment.valueOf("ZOP");

		private NegativeNumberFormatResource() {
		}

		@Override
		public URIPathSegment getPathSegment() {
			return SEGMENT;
		}

		@Override
		public Resource getParentResource() {
			return (Resource) Transaction.current().getIMDB().getRoot();
		}

		/** The format with the segment as name; null for an unknown one. */
		@Child
		public NegativeNumberFormat getChild(URIPathSegment segment) {
			for (NegativeNumberFormat format : values()) {
				if (format.name().equals(segment.stringValue())) {
					return format;
				}
			}
			return null;
		}
	}
}

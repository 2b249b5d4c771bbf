package com.calnolio.lisa.locale.rql;

import com.calnolio.lisa.locale.UIDateFormat;

import ln.base_data.text.URIPathSegment;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;

/**
 * The date formats a user may choose, as REST resources below DATE_FORMAT_RESOURCE. The
 * constants match those of {@link UIDateFormat} by name; each one's path segment is its name.
 */
public enum DateFormat implements Resource {
	DD_MM_YYYY_DOTTED, DD_MM_YY_DOTTED, YYYY_MM_DD_DASHED, DD_MM_YYYY_SLASHED, MM_DD_YYYY_SLASHED;

	public static final DateFormatResource DATE_FORMAT_RESOURCE = new DateFormatResource();

	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(name());
	}

	@Override
	public Resource getParentResource() {
		return DATE_FORMAT_RESOURCE;
	}

	/** The directory of the date formats, below the model root. */
	public static final class DateFormatResource implements Resource {

		private static final URIPathSegment SEGMENT = URIPathSegment.valueOf("VOP");

		private DateFormatResource() {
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
		public DateFormat getChild(URIPathSegment segment) {
			for (DateFormat format : values()) {
				if (format.name().equals(segment.stringValue())) {
					return format;
				}
			}
			return null;
		}
	}
}

package com.calnolio.lisa.locale.rql;

import ln.base_data.text.URIPathSegment;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;

/**
 * The number formats (grouping and decimal separator) a user may choose, as REST resources below
 * NUMBER_FORMAT_RESOURCE. The constants match those of {@link ln.base_locale.UINumberFormat} by
 * name; each one's path segment is its name.
 */
public enum NumberFormat implements Resource {
	DOT_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR('.', ','),
	COMMA_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR(',', '.'),
	SPACE_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR(' ', ','),
	APOSTROPHE_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR('\'', '.');

	public static final NumberFormatResource NUMBER_FORMAT_RESOURCE = new NumberFormatResource();

	private final char groupingSeparator;
	private final char decimalSeparator;

	NumberFormat(char groupingSeparator, char decimalSeparator) {
		this.groupingSeparator = groupingSeparator;
		this.decimalSeparator = decimalSeparator;
	}

	public char groupingSeparator() {
		return groupingSeparator;
	}

	public char decimalSeparator() {
		return decimalSeparator;
	}

	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(name());
	}

	@Override
	public Resource getParentResource() {
		return NUMBER_FORMAT_RESOURCE;
	}

	/** The directory of the number formats, below the model root. */
	public static final class NumberFormatResource implements Resource {

		private static final URIPathSegment SEGMENT = URIPathSegment.valueOf("SOP");

		private NumberFormatResource() {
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
		public NumberFormat getChild(URIPathSegment segment) {
			for (NumberFormat format : values()) {
				if (format.name().equals(segment.stringValue())) {
					return format;
				}
			}
			return null;
		}
	}
}

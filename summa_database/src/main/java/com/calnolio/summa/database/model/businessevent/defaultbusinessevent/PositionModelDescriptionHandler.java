/*
 * Keeps two persistent maps of free-text descriptions for a position model: one keyed by row
 * index, one keyed by a row/column Coordinate. put and get for value descriptions build the
 * Coordinate key from the same arguments in the same order, so a description is found again only
 * with the same row and column pair. ValueCommentWrapper pairs a comment with a financial-section
 * flag. Coordinate supplies value-based equality and hashing so that two separately created keys
 * with equal indices hit the same map entry.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;

@Persistent
public final class PositionModelDescriptionHandler extends DefaultPersistentObject {
	/**
	 * A later put for the same row index replaces the earlier description; get returns null for a
	 * row never described.
	 */
	private PersistentMap<Integer, String> rowDescriptions = new PersistentHashMap<>();
	private PersistentMap<Coordinate, String> valueDescriptions = new PersistentHashMap<>();

	void putRowDescription(int rowIndex, String description) {
		rowDescriptions.put(rowIndex, description);
	}

	String getRowDescription(int rowIndex) {
		return rowDescriptions.get(rowIndex);
	}


	void putValueDescription(int rowIndex, int columnIndex, String description) {
		valueDescriptions.put(new Coordinate(rowIndex, columnIndex), description);
	}

	String getValueDescription(int rowIndex, int columnIndex) {
		return valueDescriptions.get(new Coordinate(rowIndex, columnIndex));
	}

	/**
	 * A value comment together with the flag whether it is shown in the financial section.
	 */
	@Persistent
	public static final class ValueCommentWrapper extends DefaultPersistentObject {
		private String comment;
		private boolean showInFinancialSection;

		/**
		 * Only the one-argument constructor below is called in this file, so instances created
		 * through it start with the flag false.
		 */
		private ValueCommentWrapper(String comment, boolean showInFinancialSection) {
			super();
			this.comment = comment;
			this.showInFinancialSection = showInFinancialSection;
		}

		public ValueCommentWrapper(String comment) {
			this(comment, false);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ValueCommentWrapper that = (ValueCommentWrapper) o;
			if (showInFinancialSection != that.showInFinancialSection) return false;
			// Null-safe comparison: two wrappers with null comments are equal if their flags
			// match.
			return comment != null ? comment.equals(that.comment) : that.comment == null;
		}

		@Override
		public int hashCode() {
			// Follows the equals fields; a null comment hashes to 0, so a null comment with the
			// flag set gives 31 * 0 + 1 = 1.
			int result = comment != null ? comment.hashCode() : 0;
			result = 31 * result + (showInFinancialSection ? 1 : 0);
			return result;
		}

		public String getComment() {
			return comment;
		}

		public boolean isShowInFinancialSection() {
			return showInFinancialSection;
		}
	}

	@Persistent
	public static final class Coordinate extends DefaultPersistentObject {
		private int columnIndex;
		private int rowIndex;

		Coordinate(int columnIndex, int rowIndex) {
			this.columnIndex = columnIndex;
			this.rowIndex = rowIndex;
		}

		/**
		 * Both indices must match, which is what lets a freshly built key find an existing map
		 * entry.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Coordinate that = (Coordinate) o;
			if (columnIndex != that.columnIndex) return false;
			return rowIndex == that.rowIndex;
		}

		@Override
		public int hashCode() {
			// Combines the fields as 31 * rowIndex + columnIndex, e.g. rowIndex 2 and columnIndex
			// 3 give 65; equal objects therefore hash equally.
			int result = rowIndex;
			result = 31 * result + columnIndex;
			return result;
		}

		int getRowIndex() {
			return rowIndex;
		}

		int getColumnIndex() {
			return columnIndex;
		}
	}
}

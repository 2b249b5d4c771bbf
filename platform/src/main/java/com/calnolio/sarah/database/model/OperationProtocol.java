package com.calnolio.sarah.database.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The operation protocol of a model: what the server did with it (started on it, wrote it to the data folder), in
 * the order it happened. It is kept with the model as its "OperationProtocol" part.
 */
public final class OperationProtocol {

	/** One operation: when it happened and what it was. */
	public static final class Entry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long time;
		private final String text;

		public Entry(long time, @NotNull String text) {
			this.time = time;
			this.text = text;
		}

		/** The time of the operation in milliseconds since 1970. */
		public long getTime() {
			return time;
		}

		@NotNull
		public String getText() {
			return text;
		}
	}

	private final List<Entry> entries = new ArrayList<>();

	/** Adds the operation as done now. */
	public void add(@NotNull String text) {
		add(new Entry(System.currentTimeMillis(), text));
	}

	public synchronized void add(@NotNull Entry entry) {
		entries.add(entry);
	}

	/** The operations in the order they happened. */
	@NotNull
	public synchronized List<Entry> getEntries() {
		return new ArrayList<>(entries);
	}
}

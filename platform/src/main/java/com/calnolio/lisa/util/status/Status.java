package com.calnolio.lisa.util.status;

import java.io.Serializable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A progress report of a running job: where it comes from, its kind (the type byte: 1 error,
 * 2 done, 3 running), a title, a message and, where known, how far the job has come.
 */
public final class Status implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE_ERROR = 1;
	public static final byte TYPE_FINISHED = 2;
	public static final byte TYPE_RUNNING = 3;

	private final String source;
	private final byte type;
	private final Data title;
	private final Data message;
	private final int current;
	private final int total;

	public Status(@Nullable String source, @Nullable Data message, byte type) {
		this(source, type, null, message, -1, -1);
	}

	public Status(byte type, @Nullable Data title, @Nullable Data message) {
		this(null, type, title, message, -1, -1);
	}

	/** A running job that has done current of total steps. */
	public Status(@Nullable String source, @Nullable Data title, int current, int total, @Nullable Data message) {
		this(source, TYPE_RUNNING, title, message, current, total);
	}

	/** A running job without known progress: its status text and, optionally, a progress text. */
	public Status(@Nullable Data statusText, @Nullable Data progressText) {
		this(null, TYPE_RUNNING, statusText, progressText, -1, -1);
	}

	private Status(String source, byte type, Data title, Data message, int current, int total) {
		this.source = source;
		this.type = type;
		this.title = title;
		this.message = message;
		this.current = current;
		this.total = total;
	}

	@Nullable
	public String getSource() {
		return source;
	}

	public byte getType() {
		return type;
	}

	@Nullable
	public Data getTitle() {
		return title;
	}

	@Nullable
	public Data getMessage() {
		return message;
	}

	/** Steps done, or -1 where the progress isn't known. */
	public int getCurrent() {
		return current;
	}

	/** Steps in all, or -1 where the progress isn't known. */
	public int getTotal() {
		return total;
	}

	/** The same as {@link #getType()}. */
	public byte getStatusType() {
		return type;
	}

	/** The text telling what is going on: the title, or the message where there is none. */
	@Nullable
	public Data getStatusText() {
		return title != null ? title : message;
	}

	/** The text shown with the progress: the message. */
	@Nullable
	public Data getProgressText() {
		return message;
	}

	/** The same as {@link #getCurrent()}. */
	public int getValue() {
		return current;
	}

	/** The same as {@link #getTotal()}. */
	public int getMaxValue() {
		return total;
	}

	public boolean hasProgress() {
		return total > 0 && current >= 0;
	}

	@NotNull
	@Override
	public String toString() {
		return "Status[" + source + ", " + type + ", " + title + ", " + message
				+ (hasProgress() ? ", " + current + "/" + total : "") + "]";
	}
}

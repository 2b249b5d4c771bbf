package com.calnolio.lisa.util;

import ln.base_data.Data;

/**
 * Input failed validation. Tells which tab and which field (or key) hold the fault, where known.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String tabID;
	private final Object key;
	private final Data<?> messageData;

	public ValidationException(Data<?> message) {
		this(null, null, message);
	}

	public ValidationException(String tabID, Object key, Data<?> message) {
		super(message == null ? null : message.toString());
		this.tabID = tabID;
		this.key = key;
		this.messageData = message;
	}

	public String getTabID() {
		return tabID;
	}

	public Object getKey() {
		return key;
	}

	public Data<?> getMessageData() {
		return messageData;
	}
}

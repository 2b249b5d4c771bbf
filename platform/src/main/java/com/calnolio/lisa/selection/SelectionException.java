package com.calnolio.lisa.selection;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a value may not be selected; the message tells the user why.
 */
public class SelectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public SelectionException(@NotNull Data messageData) {
		this.messageData = messageData;
	}

	@NotNull
	public Data getMessageData() {
		return messageData;
	}

	@Override
	public String getMessage() {
		return DisplayDataFormatContextManager.toDisplayString(messageData);
	}
}

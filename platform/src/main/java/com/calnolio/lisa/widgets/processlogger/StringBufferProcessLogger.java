package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortController;

import ln.base_data.i18n.UIText;

/**
 * A process log kept in memory only, e.g. to be shown when something went wrong; {@link #toString()} gives it as
 * text.
 */
public class StringBufferProcessLogger extends ProcessLogElement {

	public StringBufferProcessLogger() {
		super(UIText.DE("Protokoll"), new UserAbortController(false));
	}

	@Override
	public String toString() {
		return toText();
	}
}

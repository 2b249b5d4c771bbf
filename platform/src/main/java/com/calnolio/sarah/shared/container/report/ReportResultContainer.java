package com.calnolio.sarah.shared.container.report;

import java.io.Serializable;

/**
 * The result of a report run, sent to the client.
 */
public abstract class ReportResultContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the report was made (false where it failed). */
	public boolean isSuccessful() {
		return true;
	}
}

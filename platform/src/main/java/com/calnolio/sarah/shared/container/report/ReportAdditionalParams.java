package com.calnolio.sarah.shared.container.report;

import java.io.Serializable;

/**
 * The values a user gives for one run of a report (beyond its stored configuration).
 */
public abstract class ReportAdditionalParams implements Serializable {

	private static final long serialVersionUID = 1L;
}

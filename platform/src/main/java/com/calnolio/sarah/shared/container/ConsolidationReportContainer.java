package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A report created for an element of a consolidation (e.g. by an assistant): its name, the object
 * id of the element and the serialized report.
 */
public final class ConsolidationReportContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String reportName;
	private final long identifiableId;
	@NotNull
	private final byte[] reportData;

	public ConsolidationReportContainer(@NotNull String reportName, long identifiableId, @NotNull byte[] reportData) {
		this.reportName = Objects.requireNonNull(reportName, "reportName");
		this.identifiableId = identifiableId;
		this.reportData = Objects.requireNonNull(reportData, "reportData").clone();
	}

	@NotNull
	public String getReportName() {
		return reportName;
	}

	/**
	 * The object id of the element the report belongs to.
	 */
	public long getIdentifiableId() {
		return identifiableId;
	}

	@NotNull
	public byte[] getReportData() {
		return reportData.clone();
	}

	@Override
	public String toString() {
		return "ConsolidationReportContainer[" + reportName + ", " + identifiableId + "]";
	}
}

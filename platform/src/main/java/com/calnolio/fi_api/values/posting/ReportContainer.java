/*
 * Immutable pair of a report name and its content bytes, attached to a posting in the map given to
 * PostingApi.post; both parts are required.
 */
package com.calnolio.fi_api.values.posting;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.string.Name;

import org.jetbrains.annotations.NotNull;

/**
 * A report attached to a posting: its name and its serialized content.
 */
public final class ReportContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Name reportName;
	@NotNull
	private final IByteList reportData;

	public ReportContainer(@NotNull Name reportName, @NotNull IByteList reportData) {
		this.reportName = Objects.requireNonNull(reportName, "reportName");
		this.reportData = Objects.requireNonNull(reportData, "reportData");
	}

	@NotNull
	public Name getReportName() {
		return reportName;
	}

	@NotNull
	public IByteList getReportData() {
		return reportData;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReportContainer other && reportName.equals(other.reportName) && reportData.equals(other.reportData);
	}

	@Override
	public int hashCode() {
		// Hashes by name only, which stays consistent with equals because equal containers share a
		// name; the byte content never affects the hash.
		return reportName.hashCode();
	}

	@Override
	public String toString() {
		// Prints only the name and leaves the byte content out.
		return "ReportContainer[" + reportName + "]";
	}
}

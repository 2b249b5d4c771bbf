// Stand-in: the report document engine, which defines the serialized report format, is not part of
// this build. Nothing in the project produces or defines that format (the server only passes the
// bytes on), so every report fails to read with a ReportSerializationException, which all callers handle.
package com.calnolio.fi_report.serialization;

import com.calnolio.base.collection.list.IByteList;

import org.jetbrains.annotations.NotNull;

public final class ReportSerializationFactory {

	private ReportSerializationFactory() {
	}

	/** Reads a serialized report. */
	@NotNull
	public static Object fromData(@NotNull IByteList data) throws ReportSerializationException {
		throw new ReportSerializationException("Reports of " + data.size()
				+ " bytes cannot be read: the report engine is not part of this installation");
	}
}

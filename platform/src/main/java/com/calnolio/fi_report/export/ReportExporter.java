// Stand-in: the report document engine, which renders reports into files, is not part of this
// build. The exporter keeps its targets but refuses to write, with a ReportSerializationException
// that all callers handle.
package com.calnolio.fi_report.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.string.Name;
import com.calnolio.fi_report.Report;
import com.calnolio.fi_report.ReportUIContext;
import com.calnolio.fi_report.serialization.ReportSerializationException;

import org.jetbrains.annotations.NotNull;

/**
 * Exports a report into each configured directory, as each configured type.
 */
public final class ReportExporter {

	@NotNull
	private final List<ExportConfig> configs;

	private ReportExporter(@NotNull List<ExportConfig> configs) {
		this.configs = Collections.unmodifiableList(configs);
	}

	@NotNull
	public static ReportExporter of(@NotNull ISet<ExportConfig> configs) {
		List<ExportConfig> list = new ArrayList<>();
		for (ExportConfig config : configs) {
			list.add(config);
		}
		return new ReportExporter(list);
	}

	@NotNull
	public List<ExportConfig> getConfigs() {
		return configs;
	}

	/** Writes the report as {@code fileName} into every configured target. */
	public void execute(@NotNull ReportUIContext context, @NotNull Report report, @NotNull Name fileName) throws IOException {
		throw new ReportSerializationException("'" + fileName.value + "' cannot be exported to " + configs
				+ ": the report engine is not part of this installation");
	}
}

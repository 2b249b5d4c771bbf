/*
 * Adds nothing to AbstractReportConfig: its three constructors pass a report node, a log
 * constructor element or an instance constructor element straight on to the superclass.
 */
package com.calnolio.sarah.database.model.export;

import com.calnolio.sarah.database.report.AbstractReportConfig;
import com.calnolio.sarah.database.report.ReportNode;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the settings of a report that exports data.
 */
public abstract class AbstractExportConfig extends AbstractReportConfig {

	protected AbstractExportConfig(@NotNull ReportNode<?> reportNode) {
		super(reportNode);
	}

	protected AbstractExportConfig(LogConstructorElement element) {
		super(element);
	}

	protected AbstractExportConfig(InstanceConstructorElement element) {
		super(element);
	}
}

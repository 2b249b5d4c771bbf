// Stand-in: the report document engine (format, layout, rendering) is not part of this build.
// No Report is ever made: ReportSerializationFactory.fromData refuses every report's bytes.
package com.calnolio.fi_report;

import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.document.element.component.Component;
import com.calnolio.fi_api.common.NamedRef;

import org.jetbrains.annotations.NotNull;

/**
 * A report document as assistants produce it.
 */
public interface Report {

	/** The report's view; the handler is called when the user asks to split up a shown value. */
	@NotNull
	Component getReportComponent(@NotNull SplitUpHandler splitUpHandler, @NotNull ReportUIContext context);

	/** Opens the split-up of the value the report shows for the given dimension elements and months. */
	@FunctionalInterface
	interface SplitUpHandler {
		void showSplitUp(@NotNull NamedRef account, @NotNull NamedRef organisationElement, @NotNull NamedRef dataLevel,
				@NotNull NamedRef adjustmentLevel, @NotNull NamedRef transactionCurrency, @NotNull NamedRef reportingCurrency,
				@NotNull NamedRef partner, @NotNull MonthOfYearInterval timerange);
	}
}

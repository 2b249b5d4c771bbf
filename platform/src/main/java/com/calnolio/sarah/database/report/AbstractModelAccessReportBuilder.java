package com.calnolio.sarah.database.report;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.model.attribute.Attributable;

import ln.base_data.text.NameData;

import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import org.jetbrains.annotations.NotNull;

/**
 * A report run that only reads the model: the result is built from the model in the transaction
 * of the run (see doGenerate).
 */
public abstract class AbstractModelAccessReportBuilder extends ReportBuilder {

	protected AbstractModelAccessReportBuilder(long reportNodeOID) {
		super(reportNodeOID);
	}

	@NotNull
	@Override
	public ReportResultContainer generate(@NotNull ProcessLogger logger, @NotNull ReportAdditionalParams additionalParams) {
		return doGenerate(additionalParams);
	}

	/** The object's name in the language of the user interface. */
	@NotNull
	protected static NameData<?> translate(@NotNull Attributable attributable) {
		return ModelLocaleManager.getInstance().translate(attributable.getObjectID(), attributable.getNameData(),
				UILocaleManager.getTranslationService());
	}

	/** Builds the result from the model. */
	@NotNull
	protected abstract ReportResultContainer doGenerate(@NotNull ReportAdditionalParams additionalParams);
}

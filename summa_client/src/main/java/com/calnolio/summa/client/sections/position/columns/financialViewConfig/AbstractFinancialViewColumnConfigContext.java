/*
 * Base context that pairs a view configuration with one column configuration of a financial view.
 * It supplies the column headline, sparkline settings and print description. Subclasses supply
 * only the default headline through doGetHeadline, and getHeadline decides whether that default is
 * used.
 */
package com.calnolio.summa.client.sections.position.columns.financialViewConfig;

import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFinancialViewColumnConfigContext {

	private ClarkAppFrameViewConfig viewConfig;
	private AbstractFinancialViewColumnConfig financialViewColumnConfig;


	protected AbstractFinancialViewColumnConfigContext(final ClarkAppFrameViewConfig viewConfig, final AbstractFinancialViewColumnConfig financialViewColumnConfig){
		this.viewConfig = viewConfig;
		this.financialViewColumnConfig = financialViewColumnConfig;
	}

	@NotNull
	protected abstract UIText doGetHeadline(final PeriodDimObject actuallyUsedPeriodDimObjectToRender);

	/**
	 * A manual headline set on the column configuration takes precedence and is wrapped as global
	 * text. Only when it is null does the subclass's doGetHeadline run.
	 */
	@NotNull
	public UIText getHeadline(final PeriodDimObject actuallyUsedPeriodDimObjectToRender) {
		 if (getFinancialViewColumnConfig().getManualHeadline() != null){
			 return UIText.GLOBAL(getFinancialViewColumnConfig().getManualHeadline());
		 }

		return doGetHeadline(actuallyUsedPeriodDimObjectToRender);
	}

	public AbstractFinancialViewColumnConfig getFinancialViewColumnConfig() {
		return financialViewColumnConfig;
	}

	/**
	 * Reads from the column configuration that was passed to the constructor, so a null
	 * configuration would fail here.
	 */
	public SparklineConfig getSparkLineConfig() {
		return financialViewColumnConfig.getSparklineConfig();
	}

	/**
	 * The base implementation returns null. Subclasses may override it to give a printed section
	 * header text.
	 */
	public String getPrintingSectionHeaderColumnDescription() {
		return null;
	}


	public final ClarkAppFrameViewConfig getViewConfig() {
		return viewConfig;
	}
}

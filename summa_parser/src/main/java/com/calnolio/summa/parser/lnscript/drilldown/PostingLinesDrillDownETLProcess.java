/*
 * Runs a posting-lines drill-down script as an ETL process marked with IS_DRILLDOWN_POSTING. When
 * the base class configures the data provider, the technical posting ID of the first context is
 * written into the script variable LN_TechnicalPostingID.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;

import java.util.LinkedHashMap;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class PostingLinesDrillDownETLProcess extends AbstractScriptETLProcess {

	public PostingLinesDrillDownETLProcess(LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contextList) throws ETLEngineExecutionException {
		super(contextList, SystemVariableType.IS_DRILLDOWN_POSTING);
	}

	public static void setLNVariableValues(PostingLinesDrillDownProcessContext context) {
		DOMVariableDataProvider domDataProvider = context.getDataProvider();
		// The value change handler is switched off while the variable is written, and the finally
		// block switches it back on even if updateValue throws, so the provider is never left with
		// its handler disabled.
		domDataProvider.disableValueChangeHandler(false);
		try {
			updateValue(domDataProvider, "LN_TechnicalPostingID", context.getTechnicalPostingID());	
		} finally {
			domDataProvider.enableValueChangeHandler();
		}
	}

	@Override
	protected PostingLinesDrillDownProcessContext getContext() {
		// Only the first context is used; the cast fails if it is not a
		// PostingLinesDrillDownProcessContext.
		return (PostingLinesDrillDownProcessContext) super.getFirstContext();
	}

	@Override
	protected void configureDataProvider(SystemVariableType action) throws ETLEngineExecutionException {
		setLNVariableValues(getContext());
	}

	@Override
	protected DOMVariableDataProvider getDataProvider() {
		return getContext().getDataProvider();
	}
}

package calnolio.api.dashboard.fidataaccess.engines.drilldown;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.ExternalBookingBuilder;

/**
 * An engine that runs a drill-down script: the script's transformers hand the rows they find to
 * the engine's builder (account rows) or helper (posting header).
 */
public interface LNScriptDrillDownEngine extends calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine
{
	/** What the drill-down loads. */
	enum ExecutionType
	{
		/** the rows of an account */
		ACCOUNT_ROWS,
		/** one posting: its header and its lines */
		POSTING
	}


	ExternalBookingBuilder getBuilder();


	/** The helper for the posting header; only for {@link ExecutionType#POSTING}. */
	DrillDownHeaderHelper getHelper();


	/** Whether values are shown with the opposite sign. */
	boolean isInvertValues();


	ExecutionType getExecutionType();
}

/*
 * Produces facts output for a general ledger, optionally followed by the facts of each of its
 * sub-ledgers. One FinancialPositionModelFactsHandler built for the ledger itself supplies the
 * column layout and the first block of rows. When includeSubLedgers is set, a new handler with the
 * same request and column set is created for each sub-ledger. Each writes to the same
 * RowOutputHandler in iterator order.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GeneralLedgerFactsHandler implements ReadFactsHandler {
	private final GeneralLedger generalLedger;
	private final ActionAccessRequest actionAccessRequest;
	private final Set<String> requestedColumns;
	private final boolean includeSubLedgers;
	private final FinancialPositionModelFactsHandler positionHandler;

	public GeneralLedgerFactsHandler(GeneralLedger generalLedger, ActionAccessRequest actionAccessRequest, Set<String> requestedColumns, boolean includeSubLedgers) {
		this.generalLedger = generalLedger;
		this.actionAccessRequest = actionAccessRequest;
		this.requestedColumns = requestedColumns;
		this.includeSubLedgers = includeSubLedgers;
		positionHandler = new FinancialPositionModelFactsHandler(generalLedger, actionAccessRequest, requestedColumns);
	}

	@Override
	public Map<String, DataType> getColumnsForOutput() {
		// The column layout comes from the ledger's handler alone, so sub-ledger rows are written
		// under the same columns.
		return positionHandler.getColumnsForOutput();
	}

	@Override
	public void fillOutput(RowOutputHandler outputHandler) throws IOException, LNActionException {
		writeOutput(outputHandler);
	}

	private void writeOutput(RowOutputHandler outputHandler) throws IOException, LNActionException {
		// The ledger's own rows always come before any sub-ledger rows.
		positionHandler.fillOutput(outputHandler);
		if (includeSubLedgers){
			Iterator<SubLedger> subLedgers =  generalLedger.getSubLedgers();
			while (subLedgers.hasNext()) {
				SubLedger subLedger = subLedgers.next();
				// A separate handler is built per sub-ledger with the same request and requested
				// columns, so every sub-ledger is read with the same settings.
				FinancialPositionModelFactsHandler factsHandler = new FinancialPositionModelFactsHandler(subLedger, actionAccessRequest, requestedColumns);
				factsHandler.fillOutput(outputHandler);
			}
		}
	}
}

package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import ln.imdb.string.ModelKey;

/**
 * Reads cell values: the facts of the requested category, with the same parameters (category,
 * filter, additionalColumns, version) as readFacts.
 */
public class ReadCellValuesActionService implements
		ActionService<ReadCellValuesActionRequest, ReadActionResponse> {

	@Override
	public ReadActionResponse executeRequest(String username, String database, ModelKey modelKey,
			ReadCellValuesActionRequest request, HTTPExecutionContext executionContext)
			throws LNActionException {
		ReadFactsActionRequest factsRequest = new ReadFactsActionRequest(request.getActionAccessRequest(), request.isZipMode());
		return new ReadFactsActionService().executeRequest(username, database, modelKey, factsRequest, executionContext);
	}
}

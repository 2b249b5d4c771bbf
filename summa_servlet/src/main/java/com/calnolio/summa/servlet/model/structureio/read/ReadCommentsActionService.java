/*
 * Reads comments by running the read-facts flow with the category fixed to "Comment".
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.model.structureio.columnhandler.ReadFactsExecutor;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.List;
import java.util.Set;

import ln.imdb.string.ModelKey;

public class ReadCommentsActionService extends ReadFactsActionService {

	@Override
	protected ReadFactsExecutor createReadFactsExecutor(String database, ModelKey modelKey,
			String category, List<String> filters, Set<String> additionalColumns, ActionAccessRequest accessRequest) throws LNActionException {
		// The category from the URL is dropped here, although executeRequest has already required
		// it to be present; filters, columns and the access request pass through unchanged.
		return super.createReadFactsExecutor(database, modelKey, "Comment", filters, additionalColumns, accessRequest);
	}
	
}

/*
 * Deletes facts from the model using data read from the request body. It resolves the encoding,
 * opens the input stream and insists on both the category and id URL parameters. It then hands
 * everything to DeleteFactsExecutor and answers with a WriteActionResponse built from the request.
 */
package com.calnolio.summa.servlet.model.structureio.delete;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.summa.servlet.model.structureio.columnhandler.DeleteFactsExecutor;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsActionService;
import com.calnolio.summa.servlet.model.structureio.write.ChangeStructureActionService;
import com.calnolio.summa.servlet.model.structureio.write.WriteActionResponse;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.io.InputStream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

public class DeleteFactsActionService implements ActionService<DeleteFactsActionRequest, WriteActionResponse> {

	@Override
	public WriteActionResponse executeRequest(String username, String database,
			ModelKey modelKey, DeleteFactsActionRequest request,
			HTTPExecutionContext executionContext)
			throws LNActionException {
		ActionAccessRequest accessRequest = request.getActionAccessRequest();
		
		String encoding = ChangeStructureActionService.evaluateEncoding(accessRequest);
		
		InputStream inputStream;
		try {
			// An IOException here is rethrown as an internal LNActionException.
			inputStream = accessRequest.getInputStream();
		} catch (IOException e) {
			throw LNActionException.createInternalError(e);
		}
		
		String category = accessRequest
				.getURLPropertyValue(ReadFactsActionService.URL_PROPERTY_CATEGORY);
		// Never changed below, so the executor always receives false from this method.
		boolean byCategory = false;
		// Runs after the stream is opened; a request missing either category or id fails with a
		// German message naming both parameters.
		if (category == null || accessRequest.getURLPropertyValue("id") == null) {
			throw LNActionException.createInternalError(UIText
					.textDE(
							"Die Parameter '%1' und '%2' sind verpflichtend! Bitte geben Sie beide an.")
					.param("%1", (Data) Text.valueOf("category")).param("%2", (Data) Text.valueOf("id"))
					.build());
		}

		// The whole URL property map is passed, so the executor reads id, category and any other
		// parameters itself; this service always passes null as the fourth argument.
		DeleteFactsExecutor.executeDeleteFacts(modelKey, encoding, inputStream,
				null, username, database,
				accessRequest.getURLProperties(), byCategory);

		return new WriteActionResponse(request);
	}

}

/*
 * Writes uploaded facts by resolving the character set with
 * ChangeStructureActionService.evaluateEncoding, which defaults to UTF-8 and gives a bad request
 * for an unknown name. It then opens the request body and hands it, together with the URL
 * properties, to WriteFactsExecutor.executeImportFacts.
 */
package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.summa.servlet.model.structureio.columnhandler.WriteFactsExecutor;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.io.InputStream;

import ln.imdb.string.ModelKey;

/**
 * Writes the facts of the uploaded file (in the layout the category's handlers read) in one write access,
 * with the permissions of the requesting user checked.
 */
public class WriteFactsActionService implements ActionService<WriteFactsActionRequest, WriteActionResponse> {

	@Override
	public WriteActionResponse executeRequest(String username, String database, ModelKey modelKey,
			WriteFactsActionRequest request, HTTPExecutionContext executionContext) throws LNActionException {
		ActionAccessRequest accessRequest = request.getActionAccessRequest();
		// Checked before the stream is opened, so an unknown encoding fails without touching the
		// body.
		String encoding = ChangeStructureActionService.evaluateEncoding(accessRequest);
		InputStream inputStream;
		try {
			// An IOException from opening the body is reported as an internal error.
			inputStream = accessRequest.getInputStream();
		} catch (IOException e) {
			throw LNActionException.createInternalError(e);
		}
		// All URL properties are passed on unchanged.
		WriteFactsExecutor.executeImportFacts(modelKey, encoding, inputStream, null, username, database,
				accessRequest.getURLProperties(), false);
		return new WriteActionResponse(request);
	}
}

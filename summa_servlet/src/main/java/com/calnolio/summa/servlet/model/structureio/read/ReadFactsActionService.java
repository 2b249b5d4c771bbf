/*
 * Validates the URL parameters of a read-facts call and returns a ReadActionResponse whose chunked
 * output is driven by a ReadFactsExecutor. The checks run in order: the optional version, parsing
 * of additional columns, the required category, and then the filters. Subclasses change only how
 * the executor is created.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ReadFactsExecutor;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.string.ModelKey;

public class ReadFactsActionService implements
		ActionService<ReadFactsActionRequest, ReadActionResponse> {

	/**
	 * Public so the delete service reads the same parameter name.
	 */
	public static final String URL_PROPERTY_CATEGORY = "category";
	private static final String filterParameter = "filter";
	
	private static final String additionalColumnsParameter = "additionalColumns";

	@Override
	public ReadActionResponse executeRequest(String username, String database, ModelKey modelKey,
			ReadFactsActionRequest request, HTTPExecutionContext executionContext)
			throws LNActionException {
		ActionAccessRequest accessRequest = request.getActionAccessRequest();
		
		String version = accessRequest.getURLPropertyValue("version");
		// Version is optional; when present it must equal
		// ReadStructureActionResourceController.CURRENT_VERSION, so version=1 passes and version=2
		// is rejected.
		if (version != null && !Util.equals(version, ReadStructureActionResourceController.CURRENT_VERSION)) {
			throw LNActionException.createInternalError((Data) Text.valueOf(
					"invalid version '" + version + "' was used!"));
		}
		
		String category = accessRequest
				.getURLPropertyValue(URL_PROPERTY_CATEGORY);
		
		String additionalColumns = accessRequest.getURLPropertyValue(
				additionalColumnsParameter);
		Set<String> additionalColumnSet;
		if (additionalColumns != null) {
			// Splits on commas into a set, so "a,b,a" becomes {a, b}; an empty value yields a set
			// holding one empty string.
			additionalColumnSet = new HashSet<String>(
					Arrays.asList(additionalColumns.split(",")));
		} else {
			additionalColumnSet = Collections.emptySet();
		}

		// Checked after the version, so a wrong version is reported before a missing category.
		if (category == null) {
			throw LNActionException.createInternalError(UIText
					.textDE(
							"Der Parameter '%1' ist verpflichtend! Bitte geben Sie ihn an.")
					.param("%1", (Data) Text.valueOf(URL_PROPERTY_CATEGORY)).build());
		}

		// Uses the multi-value lookup for filter, unlike the single-value lookups above.
		List<String> filters = accessRequest.getURLPropertyValues(filterParameter);
		// The executor is created before the response, so its parameter checks can fail the
		// request with an LNActionException here.
		return new ReadActionResponse(request.getHttpKerberosSupport(), 
				createReadFactsExecutor(database, modelKey, category, filters, additionalColumnSet, accessRequest), executionContext);
	}

	/**
	 * Create the read-facts executor for the given parameters.
	 * @return the executor
	 */
	protected ReadFactsExecutor createReadFactsExecutor(String database,
			ModelKey modelKey, String category,
			List<String> filters, Set<String> additionalColumns,
			ActionAccessRequest accessRequest) throws LNActionException {
		// Overridable hook; ReadCommentsActionService overrides it to force the category.
		return ReadFactsExecutor.checkParameterAndCreateExecutor(database, modelKey, 
				category, filters, additionalColumns, accessRequest);
	}

}

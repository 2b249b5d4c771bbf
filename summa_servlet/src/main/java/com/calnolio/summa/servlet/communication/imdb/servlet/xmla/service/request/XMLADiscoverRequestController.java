/*
 * Routes XMLA discover requests to handlers, choosing by request type. The constructor fills one
 * map with a fixed set of handlers, keyed by each handler's schema rowset name in lower case.
 * handleRequest and getRequestHandler lower-case the incoming type before the lookup, so matching
 * ignores case. An unmatched type in handleRequest becomes an LNXMLAInfoException, while
 * getRequestHandler simply returns null. Errors raised by the chosen handler's executeRequest are
 * rethrown unchanged.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request;

import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XMLADiscoverResponse;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DBSchemaCatalogsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DBSchemaColumnsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DBSchemaProviderTypesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DBSchemaTablesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverDatasourceRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverEnumeratorsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverInstancesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverKeywordsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverLiteralsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverPropertiesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverSchemaRowsetRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverXMLMetaDataRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaActionsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaCubesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaDimensionsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaFunctionsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaHierarchiesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaKPIsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaLevelsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaMeasureGroupDimensionsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaMeasureGroupsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaMeasuresRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaMembersRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaPropertiesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.MDSchemaSetsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverAccountAssignmentsRequest;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverAccountingAreasRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverBusinessEventsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverFinancialPositionModelsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverLNUsersRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverTimeLevelsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverTreeNodesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverTreesRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverValuationLevelsRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.DiscoverValueholderRequestHandler;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Processes and routes discover requests to the registered {@link DiscoverRequestHandler}s.
 */
public class XMLADiscoverRequestController {
	
	/**
	 * Keys are lower-cased schema rowset names. If two handlers report the same name, the later
	 * put replaces the earlier handler but keeps the entry's first insertion position.
	 */
	private final Map<String, DiscoverRequestHandler> handlers;
	
	public XMLADiscoverRequestController() {
		// LinkedHashMap keeps iteration in registration order, which getAllRequestHandler exposes.
		this.handlers = new LinkedHashMap<String, DiscoverRequestHandler>();
		
		// The order of these calls is the order in which getAllRequestHandler returns the
		// handlers.
		registerHandler(new DiscoverDatasourceRequestHandler());
		registerHandler(new DiscoverPropertiesRequestHandler());
		// Receives this controller while the map is still being filled: at this point only the two
		// handlers above are registered. Lookups it makes after the constructor returns see the
		// full set.
		registerHandler(new DiscoverSchemaRowsetRequestHandler(this));
		registerHandler(new DiscoverEnumeratorsRequestHandler());
		registerHandler(new DiscoverKeywordsRequestHandler());
		registerHandler(new DiscoverLiteralsRequestHandler());
		registerHandler(new DBSchemaCatalogsRequestHandler());
		registerHandler(new DiscoverXMLMetaDataRequestHandler());
		registerHandler(new DiscoverInstancesRequestHandler());
		registerHandler(new MDSchemaCubesRequestHandler());
		registerHandler(new MDSchemaDimensionsRequestHandler());
		registerHandler(new MDSchemaHierarchiesRequestHandler());
		registerHandler(new MDSchemaLevelsRequestHandler());
		registerHandler(new MDSchemaMeasuresRequestHandler());
		registerHandler(new MDSchemaMembersRequestHandler());
		registerHandler(new MDSchemaPropertiesRequestHandler());
		registerHandler(new MDSchemaSetsRequestHandler());
		registerHandler(new MDSchemaActionsRequestHandler());
		registerHandler(new MDSchemaFunctionsRequestHandler());
		registerHandler(new MDSchemaKPIsRequestHandler());
		registerHandler(new MDSchemaMeasureGroupsRequestHandler());
		registerHandler(new MDSchemaMeasureGroupDimensionsRequestHandler());
		registerHandler(new DBSchemaTablesRequestHandler());
		registerHandler(new DBSchemaColumnsRequestHandler());
		registerHandler(new DBSchemaProviderTypesRequestHandler());
		registerHandler(new DiscoverLNUsersRequestHandler());
		registerHandler(new DiscoverTimeLevelsRequestHandler());
		registerHandler(new DiscoverValuationLevelsRequestHandler());
		registerHandler(new DiscoverAccountingAreasRequestHandler());
		registerHandler(new DiscoverFinancialPositionModelsRequestHandler());
		registerHandler(new DiscoverValueholderRequestHandler());
		registerHandler(new DiscoverBusinessEventsRequestHandler());
		registerHandler(new DiscoverTreesRequestHandler());
		registerHandler(new DiscoverTreeNodesRequestHandler());
		// Every handler is created once here and then shared by all requests this controller
		// routes.
		registerHandler(new DiscoverAccountAssignmentsRequest());
	}
	
	/**
	 * Retrieves all handlers.
	 */
	public Collection<DiscoverRequestHandler> getAllRequestHandler() {
		// Returns the map's live values view rather than a copy, in registration order; removing
		// through it would also remove the entry from the map.
		return handlers.values();
	}
	
	public DiscoverRequestHandler getRequestHandler(String requestType) {
		// Lower-casing the argument makes "ABC" and "abc" find the same entry. An unregistered
		// type yields null, and a null argument throws NullPointerException.
		return handlers.get(requestType.toLowerCase());
	}
	
	private void registerHandler(final DiscoverRequestHandler handler)  {
		// Lower-casing at registration pairs with the lower-casing in both lookups; without it,
		// any name that contains upper-case letters could never be found.
		handlers.put(handler.getSchemaRowsetName().toLowerCase(), handler);
	}
	
	/**
	 * Routes discover requests to the corresponding handler.
	 * 
	 * @param request processed request.
	 * @param cache current LNOLAPCache.
	 * @return corresponding response of handler.
	 * @throws LNXMLAException the requested request type is invalid, not supported, or a passthrough of the internal
	 *             handler.
	 */
	public XMLADiscoverResponse handleRequest(final XMLADiscoverRequest request, final LNOLAPCache cache)
			throws LNXMLAException {
		// The request type is matched case-insensitively, the same way as in getRequestHandler.
		final DiscoverRequestHandler reqHandler = handlers.get(request.getRequestType().toLowerCase());
		try {
			// A missing handler is not an error at this point; control falls out of the try block
			// to the unknown-request exception below.
			if (reqHandler != null)
				return reqHandler.executeRequest(request, cache);
		} catch (LNXMLAException e) {
			// Handler exceptions are rethrown as they are, so their messages and codes reach the
			// client unchanged.
			throw passThrough(e);
		}
		
		// Reached only when no handler matched. The message quotes the request type in its
		// original case, not the lower-cased key.
		throw new LNXMLAInfoException(
				"unknown request: '" + request.getRequestType() + "'!",
				(byte) 4, "0xE000000B");
	}
	
	/**
	 * Returns its argument as is so that call sites read "throw passThrough(e)".
	 */
	private static LNXMLAException passThrough(LNXMLAException e) {
		return e;
	}
	
}

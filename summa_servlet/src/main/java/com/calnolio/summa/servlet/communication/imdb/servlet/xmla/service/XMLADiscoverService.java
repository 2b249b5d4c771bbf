/*
 * Serves XMLA discover requests against an OLAP cache. Before delegating the request to the
 * injected controller, it copies a LocaleIdentifier request property, if present, into the
 * settings for that cache.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service;

import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.olap.xmla.XMLAResponse;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.XMLADiscoverRequestController;

/**
 * Handles discover requests.
 *
 */
public class XMLADiscoverService extends XMLAService {

    public static final String providerName = "LNFOS XMLA Provider";
    private final XMLADiscoverRequestController requestController;

    public XMLADiscoverService(XMLADiscoverRequestController requestController) {
        this.requestController = requestController;
    }

    @Override
    public XMLAResponse executeRequest(XMLARequest request, LNOLAPCache cache, HTTPExecutionContext context)
            throws LNXMLAException {
        XMLADiscoverRequest discoverRequest = (XMLADiscoverRequest) request;
        if (discoverRequest.getProperties().containsKey("LocaleIdentifier")) {
            // The property is read as a string and parsed as a decimal integer; a non-numeric
            // value throws NumberFormatException before the controller is called.
            getSettings(cache).setLocaleIdentifier(Integer.parseInt((String) discoverRequest.getProperties().get("LocaleIdentifier")));
        }
        return requestController.handleRequest(discoverRequest, cache);
    }
}

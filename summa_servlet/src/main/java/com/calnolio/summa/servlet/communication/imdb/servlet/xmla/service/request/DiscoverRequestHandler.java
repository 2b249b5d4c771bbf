package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XMLADiscoverResponse;
import com.calnolio.lisa.web.soap.SOAPBodyElement;
import com.calnolio.lisa.web.soap.SOAPConstants;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Helper class which implements the handling of Discover-Service requests.
 */
public abstract class DiscoverRequestHandler {
	
	/**
	 * Gets the name of the schema rowset.
	 * The request will be received based on this name.
	 */
	public abstract String getSchemaRowsetName();
	
	/**
	 * Gets the UUID of the schema rowset.
	 */
	public abstract String getUUID();
	
	/**
	 * Gets a description of the content of the schema rowset.
	 */
	public abstract String getDescription();
	
	/**
	 * Gets a list of all restrictions, which could be processed by the schema rowset.
	 * The list should be empty if there are no restrictions.
	 */
	public abstract List<Restriction> getRestrictions();
	
	/**
	 * Creates a completely prepared schema rowset element.
	 * @throws LNXMLAInfoException informing the client, if the schema element couldn't be initiated.
	 */
	protected abstract LNElement getSchemaElement() throws LNXMLAInfoException;
	
	/**
	 * Fills the schema rowset element with data.
	 * 
	 * @param element root element of the schema data.
	 * @param request Discovery request for retrieving data.
	 * @param catalog name of catalog OR null if not applicable
	 */
	protected abstract void doFillData(LNElement element, XMLADiscoverRequest request, LNOLAPCache cache,
			@Nullable String catalog) throws LNXMLAException;
	
	/**
	 * Specifies, weather the transaction should be opened against AS.
	 * By default, the transaction is opened, but for some specific requests this may be unnecessary and even undesired.
	 * 
	 * @return true or false for opening a transaction. 
	 */
	protected boolean openTransaction() {
		// Subclasses that return false get doFillData called without catalog access and with a
		// null catalog.
		return true;
	}
	
	
	/**
	 * Restriction names are checked before any element is built or any transaction is opened, so
	 * an unknown restriction fails early. The response nests DiscoverResponse, then return, then
	 * root.
	 */
	public final XMLADiscoverResponse executeRequest(final XMLADiscoverRequest request, final LNOLAPCache cache)
			throws LNXMLAException {
		final XMLADiscoverResponse response = new XMLADiscoverResponse(request);
		
		// pretest: do the provided restrictions match the expected ones?
		final List<Restriction> expectedRestrictions = this.getRestrictions();
		// Names are lowercased, so variants that differ only in case collapse into one entry.
		final Set<String> expectedRestrictionNames = new HashSet<String>();
		for (Restriction restr : expectedRestrictions) {
			// normalize case: restriction names should be interpreted case insensitive
			expectedRestrictionNames.add(restr.getName().toLowerCase());
		}
		
		// Only names are checked here, and their values are left to doFillData. A request without
		// restrictions always passes.
		for (String actualName : request.getRestrictions().keySet()) {
			try {
				if (!expectedRestrictionNames.contains(actualName.toLowerCase())) {
					throw new LNXMLAInfoException(
							"restriction '" + actualName + "' not allowed for request '" + this.getSchemaRowsetName()
									+ "'!", (byte) 4, "0xE000000E");
				}
			} catch (LNXMLAException e) {
				throw passThrough(e);
			}
		}
		
		// create response structure
		final LNElement respElem = new LNElement("DiscoverResponse", XMLAConstants.XMLA_NAMESPACE);
		final LNElement returnElem = new LNElement("return", XMLAConstants.XMLA_NAMESPACE);
		
		final LNElement rootElem = new LNElement("root",
				XMLAConstants.XMLA_ROWSET_NAMESPACE);
		try {
			rootElem.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace2);
			rootElem.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace1);
			
			// The schema element is added before fillData writes rows into the same root, so it
			// comes first among root's children.
			if (request.showSchema())
				rootElem.addChild(this.getSchemaElement());
		} catch (LNXMLAException e) {
			throw passThrough(e);
		}
		
		try {
			if (request.showData())
				fillData(rootElem, request, cache);
		} catch (LNXMLAException e) {
			throw passThrough(e);
		}
		
		returnElem.addChild(rootElem);
		respElem.addChild(returnElem);
		
		response.getSoapBody().addElement(new SOAPBodyElement(respElem));
		
		return response;
	}
	
	/**
	 * Helper method which will open/ close the transaction and decide which catalogue will be used.
	 */
	protected final void fillData(final LNElement element, final XMLADiscoverRequest request, final LNOLAPCache cache)
			throws LNXMLAException {
		// Only this branch looks up a catalog, and only for this branch is doFillData given a
		// catalog name.
		if (openTransaction()) {
			
			// retrieve requested catalog name -- might be null
			final String catalogName = XMLAService.getCatalogName(request, request.getRestrictions());
			
			// Inside this callback, an LNXMLAException from doFillData is wrapped in an
			// IllegalStateException, so callers receive that unchecked exception instead of an
			// LNXMLAException. The access is labelled with the runtime subclass name, for example
			// "...MDSchemaCubesRequestHandler.fillData". The catalog name may be null here.
			XMLAService.getCatalog(catalogName, cache).executeAccess(getClass().getName() + ".fillData", () -> {
				try {
					doFillData(element, request, cache, catalogName);
				} catch (LNXMLAException e) {
					throw new IllegalStateException(e);
				}
			});
			
		} else {
			doFillData(element, request, cache, null);
		}
	}

	private static LNXMLAException passThrough(LNXMLAException e) {
		return e;
	}
	
}

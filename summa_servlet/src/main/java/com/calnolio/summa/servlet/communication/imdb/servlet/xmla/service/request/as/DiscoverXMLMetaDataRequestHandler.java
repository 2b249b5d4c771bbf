/*
 * Answers DISCOVER_XML_METADATA with a rowset schema whose row holds a single METADATA field of
 * type xmlDocument, a sequence that accepts any content. doFillData adds exactly one row with no
 * fields. It does so whatever the request, cache or catalog, and it reads no restrictions because
 * none are declared.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.DiscoverRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;

import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class DiscoverXMLMetaDataRequestHandler extends DiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_XML_METADATA";
	}

	@Override
	public String getUUID() {
		return "3444B255-171E-4CB9-AD98-19E57888A75F";
	}

	@Override
	public String getDescription() {
		return "Returns an XML document describing a requested object. The rowset that is returned always consists of one row and one column.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		// With no restrictions, DISCOVER_SCHEMA_ROWSETS reports a RestrictionsMask of 2^0 - 1 = 0
		// for this rowset.
		return Collections.emptyList();
	}

	@Override
	protected LNElement getSchemaElement() {

		XSDElement schema = new XSDElement("schema");
		schema.addRowsetSchemaAttributes();

		// The root element and UUID definition come first, before the xmlDocument type that the
		// row type refers to.
		schema.addChild(XMLAEntity.getRootElement());
		schema.addChild(XMLAEntity.getUUIDDefinition());

		/* definition of xmlDocument */
		XSDElement complexType = new XSDElement("complexType");
		complexType.addName("xmlDocument", false);
		XSDElement tmp = new XSDElement("sequence");
		XSDElement xsdAny = new XSDElement("any");
		tmp.addChild(xsdAny);
		complexType.addChild(tmp);

		schema.addChild(complexType);

		/* definition of row type */
		XSDElement rowType = new XSDElement("complexType");
		rowType.addName("row", false);

		XSDElement sequence = new XSDElement("sequence");
		XSDElement metaData = new XSDElement();
		metaData.addName("METADATA", true);
		// Refers by name to the xmlDocument complex type defined above, so the two names must stay
		// equal.
		metaData.addType("xmlDocument");

		sequence.addChild(metaData);

		rowType.addChild(sequence);
		schema.addChild(rowType);

		return schema;
	}

	@Override
	protected void doFillData(LNElement data, XMLADiscoverRequest req, LNOLAPCache cache, @Nullable String catalogName)
			throws LNXMLAException {
		// The row stays empty: no METADATA child is written, so the client gets one row without a
		// document.
		LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);

		data.addChild(row);
	}

	@Override
	protected boolean openTransaction() {
		// Returns false; doFillData reads nothing from the cache.
		return false;
	}
}

/*
 * Answers the DISCOVER_SCHEMA_ROWSETS request by listing the rowsets that the controller's request
 * handlers provide. getSchemaElement describes the row layout in XSD. doFillData writes one row
 * for each handler, or a single row for the handler named by a SchemaName restriction. Each row is
 * built from that handler's own name, UUID, restrictions and description, so the listing follows
 * whatever handlers the controller returns.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAFatalException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.DiscoverRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.XMLADiscoverRequestController;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;

import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class DiscoverSchemaRowsetRequestHandler extends DiscoverRequestHandler {

	/**
	 * Source of the handlers being listed; both the lookup by rowset name and the full list go
	 * through it.
	 */
	private final XMLADiscoverRequestController controller;

	public DiscoverSchemaRowsetRequestHandler(XMLADiscoverRequestController controller) {
		this.controller = controller;
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_SCHEMA_ROWSETS";
	}

	@Override
	public String getUUID() {
		return "EEA0302B-7922-4992-8991-0E605D0E5593";
	}

	@Override
	public String getDescription() {
		return "Returns the names, values, and other information of all supported RequestTypes enumeration values, and any additional provider-specific enumeration values.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		// SchemaName is the only restriction accepted, so this rowset's own RestrictionsMask is
		// 2^1 - 1 = 1.
		return Collections.singletonList(new Restriction("SchemaName", "xsd:string"));
	}

	@Override
	protected LNElement getSchemaElement() {
		XSDElement schema = new XSDElement("schema");
		schema.addRowsetSchemaAttributes();

		// At the end the schema gets its children in this order: root element, UUID definition,
		// xmlDocument type, row type.
		XSDElement root = XMLAEntity.getRootElement();

		/* definition of xmlDocument */
		XSDElement xmlDocDef = new XSDElement("complexType");
		xmlDocDef.addName("xmlDocument", false);
		XSDElement tmp = new XSDElement("sequence");
		xmlDocDef.addChild(tmp);
		XSDElement xsdAny = new XSDElement("any");
		tmp.addChild(xsdAny);

		/* rowset elements */
		XSDElement sequence = new XSDElement("sequence");
		XSDElement schemaName = new XSDElement("SchemaName", "xsd:string");
		XSDElement schemaGuid = new XSDElement("SchemaGuid", "uuid", true);

		// restrictions
		XSDElement restriction = new XSDElement();
		// Restrictions may occur any number of times, including none, because createSchemaRow adds
		// one child per Restriction returned by the handler, and a handler with an empty list adds
		// none.
		restriction.addMaxOccurs("unbounded");
		restriction.addMinOccurs("0");
		restriction.addName("Restrictions");

		XSDElement complexType = new XSDElement("complexType");

		XSDElement restrictionSequence = new XSDElement("sequence");
		XSDElement c1 = new XSDElement("Name", "xsd:string", true);
		XSDElement c2 = new XSDElement("Type", "xsd:string", true);

		restrictionSequence.addChild(c1);
		restrictionSequence.addChild(c2);

		complexType.addChild(restrictionSequence);
		restriction.addChild(complexType);

		// description and mask
		XSDElement desc = new XSDElement("Description", "xsd:string", true);

		XSDElement mask = new XSDElement("RestrictionsMask", "xsd:unsignedLong", true);

		// append and finish types
		sequence.addChild(schemaName);
		sequence.addChild(schemaGuid);
		sequence.addChild(restriction);
		sequence.addChild(desc);
		sequence.addChild(mask);

		XSDElement rowType = new XSDElement("complexType");
		rowType.addName("row", false);
		rowType.addChild(sequence);

		schema.addChild(root);
		schema.addChild(XMLAEntity.getUUIDDefinition());
		schema.addChild(xmlDocDef);
		schema.addChild(rowType);

		return schema;
	}

	@Override
	protected void doFillData(LNElement data, XMLADiscoverRequest req, LNOLAPCache cache, @Nullable String catalogName)
			throws LNXMLAException {

		/* look for "SchemaName" restriction to return particular rowset */
		if (req.getRestrictions().containsKey("SchemaName")) {

			// The restriction value names the rowset to describe; if the controller resolves it to
			// no handler, the request ends with a fatal error instead of an empty rowset.
			String param = (String) req.getRestrictions().get("SchemaName");
			DiscoverRequestHandler specific = controller.getRequestHandler(param);

			if (specific != null) {
				addSchemaRow(data, specific);
			} else {
				throw new LNXMLAFatalException("unknown schema rowset: " + param, (byte) 4, "0xE000000B");
			}
		}

		/* else add information about all supported */
		else {

			// Without the restriction, every handler from the controller gets a row, in the order
			// the controller yields them.
			for (DiscoverRequestHandler handler : controller.getAllRequestHandler()) {
				addSchemaRow(data, handler);
			}
		}
	}

	@Override
	protected boolean openTransaction() {
		// Rows here come from handler metadata only, and doFillData reads neither the cache nor
		// the catalog.
		return false;
	}

	// incorporate the info provided by a request handler into the data rowset
	private static void addSchemaRow(LNElement data, DiscoverRequestHandler handler) {
		// Takes the four values from the handler and appends the resulting row to the rowset
		// element.
		data.addChild(createSchemaRow(handler.getSchemaRowsetName(), handler.getRestrictions(),
				handler.getDescription(), handler.getUUID()));
	}
	
	private static LNElement createSchemaRow(String name, List<Restriction> restrictions, String description, String uuid) {
		// create row and elements
		LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);

		// add field "SchemaName"
		row.addChild(new XMLASchemaRowElement("SchemaName", name));

		// add field "SchemaGuid"
		row.addChild(new XMLASchemaRowElement("SchemaGuid", uuid));

		// add "Restrictions" fields
		for (Restriction res : restrictions) {
			row.addChild(res.getRestrictionElement());
		}

		// A null description leaves the Description field out of the row instead of writing an
		// empty one.
		if (description != null) {
			// add "Description" field
			row.addChild(new XMLASchemaRowElement("Description", description));
		}

		// add "RestrictionsMask" field (one bit per restriction)
		row.addChild(new XMLASchemaRowElement("RestrictionsMask",
				Integer.toString((int) Math.pow(2, restrictions.size()) - 1)));

		// The mask written above is 2^n - 1 for n restrictions: five restrictions give 31, nine
		// give 511, and none gives 0.
		return row;
	}
}

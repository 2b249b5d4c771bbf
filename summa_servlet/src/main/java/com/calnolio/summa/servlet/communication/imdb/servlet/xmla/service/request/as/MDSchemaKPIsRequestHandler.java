/*
 * Answers MDSCHEMA_KPIS discover requests with an empty rowset. Unlike the handlers built on
 * column lists, it extends DiscoverRequestHandler directly and builds its XSD schema by hand in
 * getSchemaElement. That schema holds the shared root element from XMLAEntity and a complexType
 * named row, whose sequence lists the KPI columns. doFillData adds no rows, and openTransaction
 * returns false.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.DiscoverRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;

import java.util.Arrays;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaKPIsRequestHandler extends DiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "MDSCHEMA_KPIS";
	}

	@Override
	public String getUUID() {
		return "2AE44109-ED3D-4842-B16F-B694D1CB0E3F";
	}

	@Override
	public String getDescription() {
		return "Describes the key performance indicators (KPIs) within a database.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		// SCHEMA_NAME and the other restrictions are advertised, but doFillData returns no rows,
		// so no restriction changes the answer.
		return Arrays.asList(
			new Restriction("CATALOG_NAME", "xsd:string"),
			new Restriction("SCHEMA_NAME", "xsd:string"),
			new Restriction("CUBE_NAME", "xsd:string"),
			new Restriction("KPI_NAME", "xsd:string"),
			new Restriction("CUBE_SOURCE", "xsd:unsignedShort")
		);
	}

	@Override
	protected LNElement getSchemaElement() {
		final XSDElement schemaElement = new XSDElement("schema");
		schemaElement.addRowsetSchemaAttributes();
		final XSDElement rootElement = XMLAEntity.getRootElement();
		final XSDElement sequenceElement = new XSDElement("sequence");
		// Each child follows the Column pattern of name, XSD type and a trailing true, which every
		// KPI field carries except CUBE_NAME.
		sequenceElement.addChild(new XSDElement("CATALOG_NAME", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("SCHEMA_NAME", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("CUBE_NAME", "xsd:string"));
		sequenceElement.addChild(new XSDElement("KPI_NAME", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_CAPTION", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_DESCRIPTION", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("MEASUREGROUP_NAME", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_DISPLAY_FOLDER", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_GOAL", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_STATUS", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_TREND", "xsd:string", true));
		sequenceElement.addChild(new XSDElement("KPI_VALUE", "xsd:string", true));
		final XSDElement rowTypeElement = new XSDElement("complexType");
		// Naming the complexType row makes the sequence above describe each row of the rowset.
		rowTypeElement.addName("row");
		rowTypeElement.addChild(sequenceElement);

		schemaElement.addChild(rootElement);
		schemaElement.addChild(rowTypeElement);
		return schemaElement;
	}

	@Override
	protected void doFillData(LNElement schemaElement, XMLADiscoverRequest xmlaRequest, LNOLAPCache database, @Nullable String catalogName) throws LNXMLAException {
		// no rows are returned
	}

	@Override
	protected boolean openTransaction() {
		return false;
	}

}

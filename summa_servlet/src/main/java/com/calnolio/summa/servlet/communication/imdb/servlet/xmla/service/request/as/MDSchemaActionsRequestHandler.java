/*
 * Declares the MDSCHEMA_ACTIONS rowset: its name, UUID, description, nine restrictions and twelve
 * columns, with the columns handed to AbstractDiscoverRequestHandler through getColumns.
 * doFillData writes nothing, so the rowset returned has no rows whatever the restrictions or
 * catalog.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;

import java.util.Arrays;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaActionsRequestHandler extends AbstractDiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "MDSCHEMA_ACTIONS";
	}

	@Override
	public String getUUID() {
		return "A07CCD08-8148-11D0-87BB-00C04FC33942";
	}

	@Override
	public String getDescription() {
		return "Describes the actions that may be available to the client application.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		// Nine restrictions give a RestrictionsMask of 2^9 - 1 = 511 in DISCOVER_SCHEMA_ROWSETS.
		// This list differs from the columns: CUBE_SOURCE is only a restriction, while
		// ACTION_CAPTION, DESCRIPTION, CONTENT and APPLICATION are only columns.
		return Arrays.asList(
				new Restriction("CATALOG_NAME", "xsd:string"),
				new Restriction("SCHEMA_NAME", "xsd:string"),
				new Restriction("CUBE_NAME", "xsd:string"),
				new Restriction("ACTION_NAME", "xsd:string"),
				new Restriction("ACTION_TYPE", "xsd:int"),
				new Restriction("COORDINATE", "xsd:string"),
				new Restriction("COORDINATE_TYPE", "xsd:int"),
				new Restriction("INVOCATION", "xsd:int"),
				new Restriction("CUBE_SOURCE", "xsd:unsignedShort"));
	}

	@Override
	protected List<Column> getColumns() {
		// Twelve columns in the order they are declared; CUBE_NAME, ACTION_TYPE, COORDINATE,
		// COORDINATE_TYPE and DESCRIPTION use the two-argument Column constructor, and the rest
		// pass true as a third argument.
		return Arrays.asList(
				new Column("CATALOG_NAME", "xsd:string", true),
				new Column("SCHEMA_NAME", "xsd:string", true),
				new Column("CUBE_NAME", "xsd:string"),
				new Column("ACTION_NAME", "xsd:string", true),
				new Column("ACTION_TYPE", "xsd:int"),
				new Column("COORDINATE", "xsd:string"),
				new Column("COORDINATE_TYPE", "xsd:int"),
				new Column("ACTION_CAPTION", "xsd:string", true),
				new Column("DESCRIPTION", "xsd:string"),
				new Column("CONTENT", "xsd:string", true),
				new Column("APPLICATION", "xsd:string", true),
				new Column("INVOCATION", "xsd:int", true));
	}

	/**
	 * Leaves data untouched, so no rows are produced for any request, cache or catalog.
	 */
	@Override
	protected void doFillData(LNElement data, XMLADiscoverRequest req, LNOLAPCache cache, @Nullable String catalogName) throws LNXMLAException {
	}

	@Override
	protected boolean openTransaction() {
		return false;
	}
}

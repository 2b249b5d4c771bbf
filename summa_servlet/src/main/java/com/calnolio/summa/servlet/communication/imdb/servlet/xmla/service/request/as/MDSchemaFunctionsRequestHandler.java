/*
 * Answers MDSCHEMA_FUNCTIONS discover requests with an empty rowset. It declares the rowset name,
 * UUID, description and the column layout of a function row, and advertises no restrictions.
 * doFillData adds no rows, and openTransaction returns false.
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

public class MDSchemaFunctionsRequestHandler extends AbstractDiscoverRequestHandler {

	@Override
	public String getSchemaRowsetName() {
		return "MDSCHEMA_FUNCTIONS";
	}

	@Override
	public String getUUID() {
		return "A07CCD07-8148-11D0-87BB-00C04FC33942";
	}

	@Override
	public String getDescription() {
		return "Describes the functions that are available to client applications connected to the database.";
	}

	@Override
	public List<Restriction> getRestrictions() {
		return Arrays.asList();
	}

	@Override
	public List<Column> getColumns() {
		return Arrays.asList(
			new Column("FUNCTION_NAME", "xsd:string", true),
			new Column("DESCRIPTION", "xsd:string", true),
			new Column("PARAMETER_LIST", "xsd:string"),
			new Column("RETURN_TYPE", "xsd:int"),
			new Column("ORIGIN", "xsd:int"),
			new Column("INTERFACE_NAME", "xsd:string", true),
			new Column("LIBRARY_NAME", "xsd:string", true),
			new Column("DLL_NAME", "xsd:string", true),
			new Column("HELP_FILE", "xsd:string", true),
			new Column("HELP_CONTEXT", "xsd:int", true),
			new Column("OBJECT", "xsd:string", true),
			new Column("CAPTION", "xsd:string")
		);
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

/*
 * Supplies the metadata of the MDSCHEMA_MEASUREGROUP_DIMENSIONS schema rowset to
 * AbstractDiscoverRequestHandler through overrides: the rowset name, its identifier string, a
 * description, the six restrictions a client may filter on and the eleven columns of a result row.
 * The handler keeps no fields, and each list getter builds a new list on every call.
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

public class MDSchemaMeasureGroupDimensionsRequestHandler extends AbstractDiscoverRequestHandler {
    @Override
    public String getSchemaRowsetName() {
        return "MDSCHEMA_MEASUREGROUP_DIMENSIONS";
    }

    @Override
    public List<Restriction> getRestrictions() {
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"), //
                new Restriction("SCHEMA_NAME", "xsd:string"), //
                new Restriction("CUBE_NAME", "xsd:string"), //
                new Restriction("MEASUREGROUP_NAME", "xsd:string"), //
                new Restriction("DIMENSION_UNIQUE_NAME", "xsd:string"), //
                new Restriction("DIMENSION_VISIBILITY", "xsd:unsignedShort"));
    }

    @Override
    public List<Column> getColumns() {
        // Columns come in two forms: CATALOG_NAME, SCHEMA_NAME, MEASUREGROUP_NAME, DIMENSION_PATH
        // and DIMENSION_GRANULARITY pass true as a third constructor argument, while the other six
        // use the two-argument constructor.
        return Arrays.asList(new Column("CATALOG_NAME", "xsd:string", true), //
                new Column("SCHEMA_NAME", "xsd:string", true), //
                new Column("CUBE_NAME", "xsd:string"), //
                new Column("MEASUREGROUP_NAME", "xsd:string", true), //
                new Column("MEASUREGOUP_CARDINALITY", "xsd:string"), //
                new Column("DIMENSION_UNIQUE_NAME", "xsd:string"), //
                new Column("DIMENSION_CARDINALITY", "xsd:string"), //
                new Column("DIMENSION_IS_VISIBLE", "xsd:boolean"), //
                new Column("DIMENSION_IS_FACT_DIMENSION", "xsd:boolean"), //
                new Column("DIMENSION_PATH", "xsd:string", true), //
                new Column("DIMENSION_GRANULARITY", "xsd:string", true));
    }

    @Override
    public String getUUID() {
        return "A07CCD33-8148-11D0-87BB-00C04FC33942";
    }

    @Override
    public String getDescription() {
        return "Enumerates the dimensions of measure groups.";
    }

    @Override
    protected void doFillData(final LNElement root, final XMLADiscoverRequest request, final LNOLAPCache cache,
            @Nullable final String catalogName) throws LNXMLAException {
    }

    @Override
    protected boolean openTransaction() {
        return false;
    }
}

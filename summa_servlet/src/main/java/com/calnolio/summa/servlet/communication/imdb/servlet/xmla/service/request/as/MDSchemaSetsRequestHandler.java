/*
 * Describes the MDSCHEMA_SETS discover rowset: its name, identifier, description, seven
 * restriction definitions and seven column definitions. doFillData appends nothing, so every
 * request gets an empty rowset regardless of restrictions, catalog or cache contents.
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

public class MDSchemaSetsRequestHandler extends AbstractDiscoverRequestHandler {
    @Override
    public String getSchemaRowsetName() {
        return "MDSCHEMA_SETS";
    }

    @Override
    public String getUUID() {
        return "A07CCD0B-8148-11D0-87BB-00C04FC33942";
    }

    @Override
    public String getDescription() {
        return "Describes any sets that are currently defined in a database, including session-scoped sets.";
    }

    @Override
    public List<Restriction> getRestrictions() {
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"), new Restriction("SCHEMA_NAME", "xsd:string"), new Restriction("CUBE_NAME", "xsd:string"), new Restriction("SET_NAME", "xsd:string"), new Restriction("SCOPE", "xsd:int"), new Restriction("HIERARCHY_UNIQUE_NAME", "xsd:string"), new Restriction("CUBE_SOURCE", "xsd:unsignedShort"));
    }

    @Override
    public List<AbstractDiscoverRequestHandler.Column> getColumns() {
        // CUBE_NAME and SET_NAME use the two-argument Column constructor, unlike the other five
        // columns.
        return Arrays.asList(new AbstractDiscoverRequestHandler.Column[]{new AbstractDiscoverRequestHandler.Column("CATALOG_NAME", "xsd:string", true), new AbstractDiscoverRequestHandler.Column("SCHEMA_NAME", "xsd:string", true), new AbstractDiscoverRequestHandler.Column("CUBE_NAME", "xsd:string"), new AbstractDiscoverRequestHandler.Column("SET_NAME", "xsd:string"), new AbstractDiscoverRequestHandler.Column("SCOPE", "xsd:int", true), new AbstractDiscoverRequestHandler.Column("DIMENSIONS", "xsd:string", true), new AbstractDiscoverRequestHandler.Column("SET_CAPTION", "xsd:string", true)});
    }

    /**
     * The parent element is left unchanged, and the request and olapCache are not read.
     */
    @Override
    protected void doFillData(LNElement parent, XMLADiscoverRequest request, LNOLAPCache olapCache, @Nullable String catalogName) throws LNXMLAException {
    }

    /**
     * This handler reports false from the openTransaction hook, and doFillData does not touch the
     * cache.
     */
    @Override
    protected boolean openTransaction() {
        return false;
    }
}

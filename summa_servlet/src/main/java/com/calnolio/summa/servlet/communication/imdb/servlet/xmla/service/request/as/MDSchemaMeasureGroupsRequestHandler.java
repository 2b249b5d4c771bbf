/*
 * Supplies the metadata of the MDSCHEMA_MEASUREGROUPS schema rowset to
 * AbstractDiscoverRequestHandler: the rowset name, an identifier string, a description, four
 * restrictions and seven columns, with each list built anew on every call.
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

public class MDSchemaMeasureGroupsRequestHandler extends AbstractDiscoverRequestHandler {
    @Override
    public String getSchemaRowsetName() {
        return "MDSCHEMA_MEASUREGROUPS";
    }

    @Override
    public List<Restriction> getRestrictions() {
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"), //
                new Restriction("SCHEMA_NAME", "xsd:string"), //
                new Restriction("CUBE_NAME", "xsd:string"), //
                new Restriction("MEASUREGROUP_NAME", "xsd:string"));
    }

    @Override
    public List<Column> getColumns() {
        // CATALOG_NAME, SCHEMA_NAME, MEASUREGROUP_NAME and DESCRIPTION pass true as the third
        // constructor argument; CUBE_NAME, IS_WRITE_ENABLED and MEASUREGROUP_CAPTION use the
        // two-argument form.
        return Arrays.asList(new Column("CATALOG_NAME", "xsd:string", true), //
                new Column("SCHEMA_NAME", "xsd:string", true), //
                new Column("CUBE_NAME", "xsd:string"), //
                new Column("MEASUREGROUP_NAME", "xsd:string", true), //
                new Column("DESCRIPTION", "xsd:string", true), //
                new Column("IS_WRITE_ENABLED", "xsd:boolean"), //
                new Column("MEASUREGROUP_CAPTION", "xsd:string"));
    }

    @Override
    public String getUUID() {
        return "E1625EBF-FA96-42FD-BEA6-DB90ADAFD96B";
    }

    @Override
    public String getDescription() {
        return "Describes the measure groups within a database.";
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

/*
 * Answers the DBSCHEMA_CATALOGS discover request by listing each catalog held in the OLAP cache as
 * one row. The schema comes from the inherited column list. doFillData walks cache.getCatalogs()
 * and builds each row through createCatalogRow inside that catalog's executeAccess call.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ln.modeling.cube.Catalog;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class DBSchemaCatalogsRequestHandler extends AbstractDiscoverRequestHandler {

    @Override
    public String getSchemaRowsetName() {
        return "DBSCHEMA_CATALOGS";
    }

    @Override
    public String getUUID() {
        return "C8B52211-5CF3-11CE-ADE5-00AA0044773D";
    }

    @Override
    public String getDescription() {
        return "Identifies the physical attributes associated with catalogs accessible" +
                " from the database management system (DBMS).";
    }

    @Override
    public List<Restriction> getRestrictions() {
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"));
    }

    @Override
    protected List<Column> getColumns() {
        // CATALOG_NAME and DATE_MODIFIED are marked optional; DESCRIPTION and ROLES use the
        // two-argument constructor, so they are neither optional nor repeatable.
        return Arrays.asList(
                new Column("CATALOG_NAME", "xsd:string", true),
                new Column("DESCRIPTION", "xsd:string"),
                new Column("ROLES", "xsd:string"),
                new Column("DATE_MODIFIED", "xsd:dateTime", true));
    }

    @Override
    protected void doFillData(final LNElement data, XMLADiscoverRequest request, LNOLAPCache cache, @Nullable String restrictions) throws LNXMLAException {
        // An empty catalog collection leaves the data element without any rows.
        Collection<Catalog> catalogs = cache.getCatalogs();
        for (final Catalog catalog : catalogs) {
            // The name and description are read before executeAccess is entered, while the
            // DATE_MODIFIED timestamp is read inside the lambda; all captured locals are final, as
            // the lambda requires.
            final String description = catalog.getDescription();
            final String name = catalog.getNameAsString();
            catalog.executeAccess("DBSchemaCatalogsRequestHandler.fillData", () -> {
                data.addChild(createCatalogRow(name, description, catalog.getLastTimeStamp()));
            });
        }
    }

    @Override
    protected boolean openTransaction() {
        return false;
    }

    /**
     * Builds one row whose four children follow the same order as getColumns; each argument is
     * handed straight to setText.
     */
    private static LNElement createCatalogRow(String name, String description, String dateModified) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);

        LNElement catalogName = new LNElement("CATALOG_NAME", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        catalogName.setText(name);

        LNElement catalogDescription = new LNElement("DESCRIPTION", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        catalogDescription.setText(description);

        LNElement roles = new LNElement("ROLES", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        // ROLES always carries the fixed text *, not a per-catalog value.
        roles.setText("*");

        LNElement dateModifiedElement = new LNElement("DATE_MODIFIED", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        dateModifiedElement.setText(dateModified);

        row.addChild(catalogName);
        row.addChild(catalogDescription);
        row.addChild(roles);
        row.addChild(dateModifiedElement);

        return row;
    }
}

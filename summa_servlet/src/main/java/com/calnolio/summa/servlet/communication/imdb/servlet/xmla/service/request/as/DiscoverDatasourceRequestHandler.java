/*
 * Answers DISCOVER_DATASOURCES with one fixed row that describes this server as a single data
 * source. The column names are shared constants, used alike by the restrictions, the schema
 * columns and the row elements, so renaming a constant changes all three together. doFillData
 * reads neither the cache nor the request; it passes fixed values to createDataSourceRow.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;

import java.util.Arrays;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class DiscoverDatasourceRequestHandler extends AbstractDiscoverRequestHandler {

    /**
     * These element names are shared by getRestrictions, getColumns and createDataSourceRow, and
     * the three must agree on them.
     */
    private static final String dataSourceName = "DataSourceName";
    private static final String dataSourceDescription = "DataSourceDescription";
    private static final String dataSourceInfo = "DataSourceInfo";
    private static final String url = "URL";
    private static final String providerName = "ProviderName";
    private static final String providerType = "ProviderType";
    private static final String authenticationMode = "AuthenticationMode";

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_DATASOURCES";
    }

    @Override
    public String getUUID() {
        return "06C03D41-F66D-49F3-B1B8-987F7AF4CF18";
    }

    @Override
    public String getDescription() {
        return "Returns a list of XML for Analysis data sources available on the server.";
    }

    @Override
    public List<Restriction> getRestrictions() {

        // DataSourceDescription and DataSourceInfo appear as columns but are not offered as
        // restrictions.
        return Arrays.asList(
                new Restriction(dataSourceName, "xsd:string"),
                new Restriction(url, "xsd:string"),
                new Restriction(providerName, "xsd:string"),
                new Restriction(providerType, "xsd:string"),
                new Restriction(authenticationMode, "xsd:string"));
    }

    @Override
    protected List<Column> getColumns() {

        // ProviderType is the only repeatable column, which matches the varargs providerTypes
        // parameter of createDataSourceRow; it is not optional.
        return Arrays.asList(
                new Column(dataSourceName, "xsd:string"),
                new Column(dataSourceDescription, "xsd:string", true),
                new Column(url, "xsd:string", true),
                new Column(dataSourceInfo, "xsd:string", true),
                new Column(providerName, "xsd:string", true),
                new Column(providerType, "xsd:string", false, true),
                new Column(authenticationMode, "xsd:string"));
    }

    @Override
    protected void doFillData(LNElement data, XMLADiscoverRequest request, LNOLAPCache cache, @Nullable String restrictions) throws LNXMLAException {
        // URL is passed as null, so the row carries a URL element with no text; the single
        // trailing argument MDP becomes one ProviderType element.
        data.addChild(createDataSourceRow(
                "LNFOS",
                "CalnoLio.Financial OLAP Server",
                null,
                "Provider=LN;DataSource=local;",
                "LNFOS XMLA Provider",
                "MDP"
        ));
    }

    @Override
    protected boolean openTransaction() {
        return false;
    }

    /**
     * Builds the one data source row; providerTypes may hold zero or more values, and
     * AuthenticationMode is written from a fixed value rather than from any argument.
     */
    private static LNElement createDataSourceRow(String datasourceName, String description, String url, String dataSourceInfo, String providerName, String... providerTypes) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);

        LNElement name = new LNElement(DiscoverDatasourceRequestHandler.dataSourceName, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        name.setText(datasourceName);

        LNElement dataSourceDescription = new LNElement(DiscoverDatasourceRequestHandler.dataSourceDescription, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        dataSourceDescription.setText(description);

        LNElement urlElement = new LNElement(DiscoverDatasourceRequestHandler.url, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        // Only a non-null url is written as text; with null, the element is still added, just
        // without content.
        if (url != null) {
            urlElement.setText(url);
        }

        LNElement dataSourceInformation = new LNElement(DiscoverDatasourceRequestHandler.dataSourceInfo, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        dataSourceInformation.setText(dataSourceInfo);

        LNElement providerNameNode = new LNElement(DiscoverDatasourceRequestHandler.providerName, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        providerNameNode.setText(providerName);

        // With zero providerTypes no ProviderType element is written; with two, such as MDP and
        // DMP, two sibling elements are written.
        for (String providerType : providerTypes) {
            LNElement providerTypeNode = new LNElement(DiscoverDatasourceRequestHandler.providerType, XMLAConstants.XMLA_ROWSET_NAMESPACE);
            providerTypeNode.setText(providerType);
            row.addChild(providerTypeNode);
        }

        LNElement authenticationModeNode = new LNElement(DiscoverDatasourceRequestHandler.authenticationMode, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        // This fixed value is one of the AuthenticationMode names that DISCOVER_ENUMERATORS lists,
        // with element value 1.
        authenticationModeNode.setText("Authenticated");

        row.addChild(name);
        row.addChild(dataSourceDescription);
        row.addChild(urlElement);
        row.addChild(dataSourceInformation);
        row.addChild(providerNameNode);
        row.addChild(authenticationModeNode);

        return row;
    }
}

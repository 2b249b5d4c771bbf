/*
 * Answers DISCOVER_INSTANCES discover requests with a one-row rowset that describes this server.
 * The row holds a fixed instance name, the port clients should use and a fixed state value.
 * doFillData appends the row built by createInstanceRow, which reads the port settings from the
 * ServerConfig singleton on every call. Its three children match the columns declared in
 * getColumns, in the same order.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.sarah.server.config.port.PortsConfig;
import com.calnolio.sarah.server.config.server.ServerConfig;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Handler for DISCOVER_INSTANCES.
 */
public class DiscoverInstancesRequestHandler extends AbstractDiscoverRequestHandler {

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_INSTANCES";
    }

    @Override
    public String getUUID() {
        return "20518699-2474-4C15-9885-0E947EC7A7E3";
    }

    @Override
    public String getDescription() {
        return "Describes the instances on the server.";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // Declares no restrictions, so every request gets the same single row.
        return Collections.emptyList();
    }

    @Override
    protected List<Column> getColumns() {
        // The order here matches the order of the child elements that createInstanceRow adds to
        // the row.
        return Arrays.asList(new Column("INSTANCE_NAME", "xsd:string"),
                new Column("INSTANCE_PORT_NUMBER", "xsd:int"), new Column("INSTANCE_STATE", "xsd:int"));
    }

    @Override
    protected void doFillData(LNElement rowsetElement, XMLADiscoverRequest request, LNOLAPCache cache,
            @Nullable String username) throws LNXMLAException {
        // The request, cache and username arguments are not read, so the response depends only on
        // the server's port configuration.
        rowsetElement.addChild(createInstanceRow());
    }

    @Override
    protected boolean openTransaction() {
        // Answers false to the base class; building the row needs no cache data.
        return false;
    }

    private static LNElement createInstanceRow() {
        LNElement rowElement = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        PortsConfig portsConfig = ServerConfig.getInstance().getPortsConfig();
        // the instance is reachable on the HTTPS port if enabled, otherwise on the HTTP port
        int port = portsConfig.isHttpsEnabled() ? portsConfig.getHttpsPort() : portsConfig.getHttpPort();
        rowElement.addChild(new XMLASchemaRowElement("INSTANCE_NAME", "calnolio"));
        // The chosen port is written as decimal text; for example, HTTPS enabled on 8443 gives
        // "8443", and the HTTP port is used only when HTTPS is disabled.
        rowElement.addChild(new XMLASchemaRowElement("INSTANCE_PORT_NUMBER", Integer.toString(port)));
        // The state is the constant 4 for every response.
        rowElement.addChild(new XMLASchemaRowElement("INSTANCE_STATE", Integer.toString(4)));
        return rowElement;
    }

}

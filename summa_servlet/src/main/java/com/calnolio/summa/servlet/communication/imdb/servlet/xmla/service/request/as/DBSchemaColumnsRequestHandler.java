/*
 * Advertises the DBSCHEMA_COLUMNS rowset name, identifier and description, but rejects any actual
 * use of it. Both getSchemaElement and doFillData throw LNXMLAInfoException with the same byte and
 * code arguments, so a client gets an error instead of a schema or rows.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.DiscoverRequestHandler;

import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class DBSchemaColumnsRequestHandler extends DiscoverRequestHandler {

    @Override
    public String getSchemaRowsetName() {
        return "DBSCHEMA_COLUMNS";
    }

    @Override
    public String getUUID() {
        return "C8B52214-5CF3-11CE-ADE5-00AA0044773D";
    }

    @Override
    public String getDescription() {
        return "Provides column information for all columns meeting the provided restriction criteria.";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // No restrictions are declared, so none are advertised for this rowset.
        return Collections.emptyList();
    }

    @Override
    protected LNElement getSchemaElement() throws LNXMLAInfoException {
        // The message names the rowset directly, whereas doFillData builds its message from the
        // incoming request type.
        throw new LNXMLAInfoException("unsupported request: 'DBSCHEMA_COLUMNS'!",
                (byte) 4, "0xE0000009");
    }

    @Override
    protected void doFillData(LNElement data, XMLADiscoverRequest request, LNOLAPCache cache, @Nullable String restrictions) throws LNXMLAException {
        // Throwing here means nothing is ever added to data, whatever the cache or restrictions
        // hold.
        throw new LNXMLAInfoException("unsupported request: '" + request.getRequestType() + "'!",
                (byte) 4, "0xE0000009");
    }

    @Override
    protected boolean openTransaction() {
        return false;
    }
}

/*
 * Writes a response with a single URI column holding the path of a referenced resource, and writes
 * URIPath.NIL when the reference is null.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message;

import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingAssistantRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _SmartAccountingAssistantRQLManager {

    
public static class Read implements Response {
    /**
     * Aliases the URI_COLUMN constant that Read inherits, since Read does not declare it.
     */
    private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
    
    private final ResponseWriter writer;
    
    public Read(final ResponseWriter writer) {
        this.writer = writer;
        this.writer.setColumns(new Field[]{uriColumn});
    }
    
    public void setSmartAccountingAssistantRQLCapable(@Nullable final SmartAccountingAssistantRQLCapable data) {
        this.writer.setData(uriColumn, (data == null ? URIPath.NIL : data.getPath()));
    }
    
    /**
     * Each call writes one row and passes true, signalling that more rows may follow.
     */
    public void write() {
        this.writer.write(true);
    }
    
    public void fillRowData() {}
}

    
}

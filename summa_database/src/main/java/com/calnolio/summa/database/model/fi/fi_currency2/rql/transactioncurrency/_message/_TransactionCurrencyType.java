/*
 * Writes a one-column response naming a TransactionCurrencyType. The constructor declares the URI
 * column, setTransactionCurrencyType stores the type's path or URIPath.NIL for null, and write
 * passes true to the writer.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message;

import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
* Messages for transaction currency types.
*/
public abstract class _TransactionCurrencyType {

/**
* Response writing the URI of a transaction currency type.
*/
public static class Read implements Response {

/**
 * Read declares no URI_COLUMN itself, so this constant comes from the Response interface.
 */
private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
private final ResponseWriter writer;

public Read(ResponseWriter writer) {
this.writer = writer;
// This is the only column declared, so the path is all this response carries.
this.writer.setColumns(new Field[]{ uriColumn });
}


/**
 * A null proxy writes URIPath.NIL instead of a path.
 */
public void setTransactionCurrencyType( @Nullable TransactionCurrencyType proxy ) {
this.writer.setData(uriColumn, ( proxy == null ) ? (URIPath) URIPath.NIL : proxy.getPath());
}

public void write() {
this.writer.write(true);
}

@Override
public void fillRowData() {
}

}


}

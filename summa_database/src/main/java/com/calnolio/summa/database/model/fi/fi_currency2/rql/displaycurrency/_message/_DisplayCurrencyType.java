/*
 * Writes a reference to a display currency type as a one-column response. The constructor
 * registers the URI column, setDisplayCurrencyType stores the type's path, and write passes the
 * row to the writer with true.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message;

import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _DisplayCurrencyType {
  
  public static class Read implements Response {
    
    public Read(ResponseWriter writer) {
      this.writer = writer;
      writer.setColumns(new Field[] { uriColumn });
    }
    
    public void setDisplayCurrencyType(@Nullable DisplayCurrencyType value) {
      // A null type is written as URIPath.NIL, so this method never puts null into the column.
      writer.setData(uriColumn, value == null? URIPath.NIL: value.getPath());
    }
    
    public void fillRowData() {
    }
    
    public void write() {
      writer.write(true);
    }
    
    private final ResponseWriter writer;
    
    private static final DataField<URIPath> uriColumn = URI_COLUMN;
  }
}

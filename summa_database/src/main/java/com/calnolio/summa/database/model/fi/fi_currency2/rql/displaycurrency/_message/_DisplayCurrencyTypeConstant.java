/*
 * Writes display currency type constants as responses with a single Name column. The constructor
 * registers that column, and setName stores the constant's name through the writer.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _DisplayCurrencyTypeConstant {
  
  public static class Read implements Response {
    
    public void setName(Name value) {
      writer.setData(nameColumn, value);
    }
    
    /**
     * Adds no row data, so the name set through setName is the only value written.
     */
    public void fillRowData() throws ResourceException {
    }
    
    public Read(ResponseWriter writer) {
      this.writer = writer;
      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.writer.setColumns(columns.toArray(new Field[columns.size()]));
    }
    
    private final ResponseWriter writer;
    
    private static final void addColumns(List<Field> columns) {
      columns.add(nameColumn);
    }
    
    /**
     * The column is named "Name" with a capital N, unlike the lowercase "name" column used in the
     * display currency Read.
     */
    private static final DataField<Name> nameColumn = DataField.valueOf("Name", Name.TYPE, true);
  }
}

/*
 * Defines the request for creating a display currency and a response that writes back a reference
 * to one. Create checks at construction that the reader carries the nameAndAttributes, parent and
 * decimalPlaces columns in a single row. Its getters then return each value, rejecting a missing
 * nameAndAttributes or decimalPlaces. Read registers a single URI column and writes the path of a
 * display currency, or URIPath.NIL when given null.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _DisplayCurrencyRQLManager {
  
  public static class Create implements Request {
    
    public NameAndAttributes getNameAndAttributes() throws ResourceException {
      // Reads with a null default so that absence can be detected; a missing value raises
      // mandatoryDataMissing naming this column, and any ResourceException leaves unchanged
      // through passThrough.
      final NameAndAttributes data = reader.getData(nameAndAttributesColumn, null);
      try {
        if (data == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesColumn);
        return data;
      } catch (ResourceException x) {
        throw passThrough(x);
      }
    }
    
    public RQLHierarchyElement getParent() throws ResourceException {
      // The path is handed to ResourceUtil.loadResource without a null check of its own, so the
      // outcome for an absent parent depends on that call.
      final URIPath data = reader.getData(parentColumn, null);
      @SuppressWarnings("nullness")
      final RQLHierarchyElement result = ResourceUtil.loadResource(RQLHierarchyElement.class, data);
      return result;
    }
    
    public Int32 getDecimalPlaces() throws ResourceException {
      // Follows the same pattern as getNameAndAttributes: a null read becomes a
      // mandatoryDataMissing error for the decimalPlaces column.
      final Int32 data = reader.getData(decimalPlacesColumn, null);
      try {
        if (data == null) throw ContractViolationException.mandatoryDataMissing(decimalPlacesColumn);
        return data;
      } catch (ResourceException x) {
        throw passThrough(x);
      }
    }
    
    public boolean isReaderContentEmpty() {
      return reader.isReaderContentEmpty();
    }
    
    private final RequestReader reader;
    
    private static final void addColumns(List<Field> columns) {
      columns.add(nameAndAttributesColumn);
      columns.add(parentColumn);
      columns.add(decimalPlacesColumn);
    }
    
    // Rethrows the given exception unchanged.
    private static ResourceException passThrough(ResourceException x) {
      return x;
    }
    
    /**
     * The reader is checked for the three create columns and for a single row before any getter
     * can run.
     */
    public Create(RequestReader reader) throws ResourceException {
      this.reader = reader;
      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
      this.reader.checkSingleRow();
    }
    
    private static final DataField<NameAndAttributes> nameAndAttributesColumn = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    
    private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
    
    private static final DataField<Int32> decimalPlacesColumn = DataField.valueOf("decimalPlaces", Int32.TYPE, true);
  }
  
  public static class Read implements Response {
    
    public Read(ResponseWriter writer) {
      this.writer = writer;
      // The response has exactly one column, which holds a URI path.
      writer.setColumns(new Field[] { uriColumn });
    }
    
    public void setDisplayCurrencyRQLCapable(@Nullable DisplayCurrencyRQLCapable value) {
      // A null value is written as URIPath.NIL; otherwise the resource's path is written.
      writer.setData(uriColumn, value == null? URIPath.NIL: value.getPath());
    }
    
    public void fillRowData() {
    }
    
    public void write() {
      // Output is delegated to writer.write with true; the URI column holds whatever
      // setDisplayCurrencyRQLCapable stored beforehand.
      writer.write(true);
    }
    
    private final ResponseWriter writer;
    
    private static final DataField<URIPath> uriColumn = URI_COLUMN;
  }
}

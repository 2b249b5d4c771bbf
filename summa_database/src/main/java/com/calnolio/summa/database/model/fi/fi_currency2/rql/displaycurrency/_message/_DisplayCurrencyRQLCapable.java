/*
 * Describes the wire format of display currency records in both directions. Read takes a
 * ResponseWriter, registers nine columns in a fixed order and offers one setter per column. The
 * parent, type and transaction currency values go through small container objects that share
 * Read's writer and store each referenced object's path. Update takes a RequestReader, checks it
 * for the nameAndAttributes and parent columns in a single row, and then returns their values with
 * defaults supplied by the caller. The constructors set up or check the columns, so each object
 * must be built before its setters or getters are used.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _DisplayCurrencyRQLCapable {
  
  public static class Read implements Response {
    
    /**
     * The writer is stored first because each container is handed the same writer, so every
     * setter, direct or through a container, writes into that one writer.
     */
    public Read(ResponseWriter writer) {
      this.writer = writer;
      this.parentContainer = new ParentContainer(this.writer);
      this.typeContainer = new TypeContainer(this.writer);
      this.transactionCurrencyContainer = new TransactionCurrencyContainer(this.writer);
      // Columns are gathered into a list and passed as an array, so the order in which addColumns
      // adds them is the order registered with the writer.
      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.writer.setColumns(columns.toArray(new Field[columns.size()]));
    }
    
    public void setName(Name value) {
      writer.setData(nameColumn, value);
    }
    
    public void setAnyName(AnyName value) {
      writer.setData(anyNameColumn, value);
    }
    
    public void setNameAndAttributes(NameAndAttributes value) {
      writer.setData(nameAndAttributesColumn, value);
    }
    
    /**
     * Delegates to parentContainer, which writes the element's path, or URIPath.NIL for null, into
     * the parent column.
     */
    public final void setParent(RQLHierarchyElement value) {
      parentContainer.setRQLHierarchyElement(value);
    }
    
    public void setLevel(Int32 value) {
      writer.setData(levelColumn, value);
    }
    
    /**
     * Convenience overload that wraps the primitive with Int32.valueOf, so setLevel(3) writes the
     * same value as setLevel(Int32.valueOf(3)).
     */
    public void setLevel(int value) {
      writer.setData(levelColumn, Int32.valueOf(value));
    }
    
    public void setIcon(Symbol value) {
      writer.setData(iconColumn, value);
    }
    
    public final void setType(DisplayCurrencyType value) {
      typeContainer.setDisplayCurrencyType(value);
    }
    
    public final void setTransactionCurrency(TransactionCurrencyRQLCapable value) {
      transactionCurrencyContainer.setTransactionCurrencyRQLCapable(value);
    }
    
    public void setDecimalPlaces(Int32 value) {
      writer.setData(decimalPlacesColumn, value);
    }
    
    public void setDecimalPlaces(int value) {
      writer.setData(decimalPlacesColumn, Int32.valueOf(value));
    }
    
    /**
     * Has no body, so the only row values are the ones the setters wrote.
     */
    public void fillRowData() throws ResourceException {
    }
    
    private final ResponseWriter writer;
    
    private final ParentContainer parentContainer;
    
    private final TypeContainer typeContainer;
    
    private final TransactionCurrencyContainer transactionCurrencyContainer;
    
    /**
     * Holds the parent column for Read; its constructor is private, so only Read builds it, and it
     * writes through Read's writer.
     */
    public static class ParentContainer implements Response {

      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
        // A null element is written as URIPath.NIL rather than null, so this method always gives
        // the column a path value.
        writer.setData(parentColumn, value == null? URIPath.NIL: value.getPath());
      }
      
      public void fillRowData() {
      }
      
      private final ResponseWriter writer;
      
      private static final void addColumns(List<Field> columns) {
        columns.add(parentColumn);
      }
      
      private ParentContainer(ResponseWriter writer) {
        this.writer = writer;
      }
      
      private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
    }
    
    public static class TypeContainer implements Response {

      /**
       * Follows the same rule as the parent column: null becomes URIPath.NIL, and otherwise the
       * type's path is stored.
       */
      public void setDisplayCurrencyType(@Nullable DisplayCurrencyType value) {
        writer.setData(typeColumn, value == null? URIPath.NIL: value.getPath());
      }
      
      public void fillRowData() {
      }
      
      private final ResponseWriter writer;
      
      private static final void addColumns(List<Field> columns) {
        columns.add(typeColumn);
      }
      
      private TypeContainer(ResponseWriter writer) {
        this.writer = writer;
      }
      
      private static final DataField<URIPath> typeColumn = DataField.valueOf("type", URIPath.TYPE, true);
    }
    
    public static class TransactionCurrencyContainer implements Response {

      /**
       * The transaction currency is stored only by its path, with null becoming URIPath.NIL.
       */
      public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable value) {
        writer.setData(transactionCurrencyColumn, value == null? URIPath.NIL: value.getPath());
      }
      
      public void fillRowData() {
      }
      
      private final ResponseWriter writer;
      
      private static final void addColumns(List<Field> columns) {
        columns.add(transactionCurrencyColumn);
      }
      
      private TransactionCurrencyContainer(ResponseWriter writer) {
        this.writer = writer;
      }
      
      private static final DataField<URIPath> transactionCurrencyColumn = DataField.valueOf("transactionCurrency", URIPath.TYPE, true);
    }
    
    /**
     * Fixes the column order as name, anyName, nameAndAttributes, parent, level, icon, type,
     * transactionCurrency, decimalPlaces; each container's static addColumns puts its single
     * column at its place in that sequence, giving nine columns in all.
     */
    private static final void addColumns(List<Field> columns) {
      columns.add(nameColumn);
      columns.add(anyNameColumn);
      columns.add(nameAndAttributesColumn);
      ParentContainer.addColumns(columns);
      columns.add(levelColumn);
      columns.add(iconColumn);
      TypeContainer.addColumns(columns);
      TransactionCurrencyContainer.addColumns(columns);
      columns.add(decimalPlacesColumn);
    }
    
    private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);
    
    private static final DataField<AnyName> anyNameColumn = DataField.valueOf("anyName", AnyName.TYPE, true);
    
    private static final DataField<NameAndAttributes> nameAndAttributesColumn = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    
    private static final DataField<Int32> levelColumn = DataField.valueOf("level", Int32.TYPE, true);
    
    private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, true);
    
    private static final DataField<Int32> decimalPlacesColumn = DataField.valueOf("decimalPlaces", Int32.TYPE, true);
  }
  
  public static class Update implements Request {
    
    /**
     * The caller's default is passed straight to reader.getData, which decides when that default
     * is returned.
     */
    public NameAndAttributes getNameAndAttributes(NameAndAttributes dflt) throws ResourceException {
      return reader.getData(nameAndAttributesColumn, dflt);
    }
    
    public RQLHierarchyElement getParent(RQLHierarchyElement dflt) throws ResourceException {
      // Reads with a null default so an absent parent can be detected and replaced by dflt without
      // loading anything; a present path is loaded as an RQLHierarchyElement.
      final URIPath data = reader.getData(parentColumn, null);
      try {
        return data == null? dflt: ResourceUtil.loadResource(RQLHierarchyElement.class, data);
      } catch (ResourceException x) {
        // passThrough returns the same exception, so a failed load reaches the caller unchanged.
        throw passThrough(x);
      }
    }
    
    public boolean isReaderContentEmpty() {
      return reader.isReaderContentEmpty();
    }
    
    private final RequestReader reader;
    
    /**
     * An update accepts only the nameAndAttributes and parent columns, and the constructor checks
     * the reader against this list.
     */
    private static final void addColumns(List<Field> columns) {
      columns.add(nameAndAttributesColumn);
      columns.add(parentColumn);
    }
    
    // Rethrows the given exception unchanged.
    private static ResourceException passThrough(ResourceException x) {
      return x;
    }
    
    /**
     * Validation happens at construction: checkColumns runs against the two update columns, then
     * checkSingleRow, so a getter is only reachable on a reader that passed both checks.
     */
    public Update(RequestReader reader) throws ResourceException {
      this.reader = reader;
      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
      this.reader.checkSingleRow();
    }
    
    /**
     * Unlike the Read columns, both update columns pass false as the third argument of
     * DataField.valueOf.
     */
    private static final DataField<NameAndAttributes> nameAndAttributesColumn = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
    
    private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, false);
  }
}

package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Message types for consolidation dimension resources. Read writes one response row plus a
 * children table, and Update reads a request that must have a single row.
 */
public abstract class _ConsolidationDimensionRQLCapable {
  /**
   * Read response of a consolidation dimension.
   */
  static public class Read implements Response {
    /**
     * Each static DataField defines one response column. addFields lists all of them, and that
     * list fixes their order.
     */
    private static final DataField<Name> nameField = 
      DataField.valueOf("name", Name.TYPE, true);
    
    private static final DataField<AnyName> anyNameField = 
      DataField.valueOf("anyName", AnyName.TYPE, true);
    
    private static final DataField<NameAndAttributes> nameAndAttributesField = 
      DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
     
    /**
     * Parent, group and children are written as URI paths through these containers rather than as
     * plain data fields.
     */
    private final ParentContainer parentContainer;
    
    private static final DataField<Int32> levelField = 
      DataField.valueOf("level", Int32.TYPE, true);
    
    private static final DataField<Symbol> iconField = 
      DataField.valueOf("icon", Symbol.TYPE, true);
    
    private static final DataField<RowFormat> rowFormatField = 
      DataField.valueOf("rowFormat", RowFormat.TYPE, true);
    
    private static final DataField<Binary> descriptionField = 
      DataField.valueOf("description", Binary.TYPE, true);
    
    private final GroupContainer groupContainer;

    /**
     * Must be set before fillRowData. Otherwise fillRowData fails with a mandatory-data error that
     * names the children field.
     */
    private Iterator<? extends RQLHierarchyElement> childrenIterator;
    
    private final ChildrenContainer childrenContainer;
    
    private final ResponseWriter writer;
    
    /**
     * Rows for the children table go through this writer, which is the same one ChildrenContainer
     * gets from getTableWriter.
     */
    private final ResponseWriter tableWriter;

    /**
     * Creates a new Instance of the Read class.
     * @param writer A ResponseWriter object.
     */
    public Read(ResponseWriter writer) {
      this.writer = writer;
      this.tableWriter = writer.getTableWriter();
      // The parent and group containers write to the main writer. ChildrenContainer switches to
      // the table writer itself.
      this.parentContainer = new ParentContainer(this.writer);
      this.groupContainer = new GroupContainer(this.writer);
      this.childrenContainer = new ChildrenContainer(this.writer);
      List<Field> fields = new LinkedList<Field>();
      addFields(fields);
      // Columns are declared once, here, in the order addFields builds. The setters that follow
      // only fill data.
      this.writer.setColumns(fields.toArray(new Field[fields.size()]));
    }


    /**
     * Sets the name data field.
     * @param value The <code>Name</code> value.
     */
    public void setName(Name value) {
      this.writer.setData(nameField, value);
    }
    
    /**
     * Sets the anyName data field.
     * @param value The <code>AnyName</code> value.
     */
    public void setAnyName(AnyName value) {
      this.writer.setData(anyNameField, value);
    }
    
    /**
     * Sets the nameAndAttributes data field.
     * @param value The <code>NameAndAttributes</code> value.
     */
    public void setNameAndAttributes(NameAndAttributes value) {
      this.writer.setData(nameAndAttributesField, value);
    }
    
    /**
     * Sets the parent data field.
     * @param value The <code>RQLHierarchyElement</code> value.
     */
    public final void setParent(RQLHierarchyElement value) {
      // ParentContainer writes a null parent as URIPath.NIL.
      this.parentContainer.setRQLHierarchyElement(value);
    }

    /**
     * Sets the level data field.
     * @param value The <code>Int32</code> value.
     */
    public void setLevel(Int32 value) {
      this.writer.setData(levelField, value);
    }
    
    /**
     * Sets the level data field.
     * @param value The <code>int</code> value.
     */
    public void setLevel(int value) {
      // Overload that wraps the primitive, so 2 becomes Int32.valueOf(2).
      this.writer.setData(levelField, Int32.valueOf(value));
    }
    
    /**
     * Sets the icon data field.
     * @param value The <code>Symbol</code> value.
     */
    public void setIcon(Symbol value) {
      this.writer.setData(iconField, value);
    }
    
    /**
     * Sets the rowFormat data field.
     * @param value The <code>RowFormat</code> value.
     */
    public void setRowFormat(RowFormat value) {
      this.writer.setData(rowFormatField, value);
    }
    
    /**
     * Sets the description data field.
     * @param value The <code>Binary</code> value.
     */
    public void setDescription(Binary value) {
      this.writer.setData(descriptionField, value);
    }
    
    /**
     * Sets the group data field.
     * @param value The <code>GroupRQLCapable</code> value.
     */
    public final void setGroup(GroupRQLCapable value) {
      // GroupContainer writes a null group as URIPath.NIL.
      this.groupContainer.setGroupRQLCapable(value);
    }

    /**
     * Sets reference to the iterator over children.
     * @param childrenIterator iterator over children
     */
    public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
      // fillRowData consumes this iterator, so a second call would see it already exhausted.
      this.childrenIterator = childrenIterator;
    }
    
    /**
     * Writes one children-table row per element, and each write says whether another element
     * follows. Three children give write(true), write(true), write(false). An empty iterator gives
     * a single write(false) with no children data set.
     */
    @Override
    public void fillRowData() throws ResourceException {
      try {
        // Checked before the loop so a missing iterator surfaces as a contract violation rather
        // than a NullPointerException.
        if (childrenIterator == null) {
          throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
        }
      } catch (ResourceException e) {
        // unwrap returns the exception unchanged, so it is rethrown as is.
        throw unwrap(e);
      }
      boolean writeNext = false;
      do {
        writeNext = false;
        if (childrenIterator.hasNext()) {
          RQLHierarchyElement next = childrenIterator.next();
          // This call also advances the child index kept by ChildrenContainer.
          this.childrenContainer.setRQLHierarchyElement(next);
          // Looking ahead decides whether this write is the last one.
          if (childrenIterator.hasNext()) {
            writeNext = true;
          }
        }
        this.tableWriter.write(writeNext);
      } while (writeNext);
    }
    
    /**
     * The order here becomes the column order. Container fields are inserted at their place:
     * parent follows nameAndAttributes, and the child index and children come last.
     */
    private static void addFields(List<Field> fields) {
      fields.add(nameField);
      fields.add(anyNameField);
      fields.add(nameAndAttributesField);
      ParentContainer.addFields(fields);
      fields.add(levelField);
      fields.add(iconField);
      fields.add(rowFormatField);
      fields.add(descriptionField);
      GroupContainer.addFields(fields);
      ChildrenContainer.addFields(fields);
    }

    private static ResourceException unwrap(ResourceException e) {
      return e;
    }

    /**
     * Container for the group data field.
     */
    static public class GroupContainer implements Response {

      private static final DataField<URIPath> groupField = 
        DataField.valueOf("group", URIPath.TYPE, true);
      
      private final ResponseWriter writer;

      private GroupContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      /**
       * Sets the group data field.
       * @param value The <code>GroupRQLCapable</code> value.
       */
      public void setGroupRQLCapable(@Nullable GroupRQLCapable value) {
        // Null maps to URIPath.NIL, so the group column always gets a value.
        this.writer.setData(groupField, (value == null ? URIPath.NIL : value.getPath()));
        
      }
      
      @Override
      public void fillRowData() {
      }

      private static void addFields(List<Field> fields) {
        fields.add(groupField);
      }
    }
    
    /**
     * Container for the parent data field.
     */
    static public class ParentContainer implements Response {

      private static final DataField<URIPath> parentField = 
        DataField.valueOf("parent", URIPath.TYPE, true);
      
      private final ResponseWriter writer;

      private ParentContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      /**
       * Sets the parent data field.
       * @param value The <code>RQLHierarchyElement</code> value.
       */
      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
        // Null maps to URIPath.NIL, so the parent column always gets a value.
        this.writer.setData(parentField, (value == null ? URIPath.NIL : value.getPath()));
        
      }
      
      @Override
      public void fillRowData() {
      }

      private static void addFields(List<Field> fields) {
        fields.add(parentField);
      }
    }

      
    /**
     * Container for the children data field.
     */
    static public class ChildrenContainer implements Response {

      private static final DataField<URIPath> childrenField = 
        DataField.valueOf("children", URIPath.TYPE, true);
      /**
       * Holds the zero-based position of each row in the children table.
       */
      private static final IndexField indexField = new IndexField("childrenIndex");
      private static final TableField tableField =
          new TableField("childrenContainer", indexField, new Field[] { childrenField });
      private final ResponseWriter writer;
      /**
       * Counts calls to setRQLHierarchyElement and is never reset, so one Read numbers its
       * children 0, 1, 2 and so on.
       */
      private int rowCount = 0;

      private ChildrenContainer(ResponseWriter writer) {
        // Unlike the other containers, this one writes all its data to the table writer.
        this.writer = writer.getTableWriter();
      }

      /**
       * Sets the row index and the children data field.
       * @param value The <code>RQLHierarchyElement</code> value.
       */
      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
        // Post-increment, so the first child gets index 0 and rowCount then becomes 1.
        this.writer.setData(indexField, Int32.valueOf(rowCount++));
        this.writer.setData(childrenField, (value == null ? URIPath.NIL : value.getPath()));
      }
      
      @Override
      public void fillRowData() {
      }

      /**
       * The index column comes before the children column.
       */
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        fields.add(childrenField);
      }
    }
  }

  /**
   * Update request of a consolidation dimension.
   */
  static public class Update implements Request {
    /**
     * Only these four columns may appear in an update request, and the constructor rejects any
     * other.
     */
    private static final DataField<NameAndAttributes> nameAndAttributesField = 
      DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
    private static final DataField<URIPath> parentField = 
      DataField.valueOf("parent", URIPath.TYPE, false);
    private static final DataField<Symbol> iconField = 
      DataField.valueOf("icon", Symbol.TYPE, false);
    private static final DataField<Binary> descriptionField = 
      DataField.valueOf("description", Binary.TYPE, false);
    private final RequestReader reader;

    /**
     * Creates a new Update instance and sets the allowed columns
     *
     * @param reader A RequestReader object.
     * @throws ResourceException If other column than allowed ones or more
     *  than one row were found in the request
     */
    public Update(RequestReader reader) throws ResourceException {
      this.reader = reader;
      List<Field> fields = new LinkedList<Field>();
      addFields(fields);
      // Fails on any column outside addFields, then on a request with more than one row.
      this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
      this.reader.checkSingleRow();
    }

    /**
     * Gets <code>NameAndAttributes</code> name to update
     * @param defaultValue A default <code>NameAndAttributes</code> value.
     * @return the <code>NameAndAttributes</code> object.
     */
    public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
      return this.reader.getData(nameAndAttributesField, defaultValue);
    }
    
    /**
     * Gets parent to update
     * @param defaultValue A default <code>RQLHierarchyElement</code> value,
     *  returned if the request contains no parent.
     * @return the parent <code>RQLHierarchyElement</code> object.
     */
    public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
      // The path is read with a null default so the caller's default can be returned when no
      // parent is sent.
      URIPath uriPath = this.reader.getData(parentField, null);
      URIPath uriPathToDeReference;
      try {
        if (uriPath == null) {
          return defaultValue;
        } else {
          uriPathToDeReference = uriPath;
        }
      } catch (ResourceException e) {
          throw unwrap(e);
      }
      // A parent path that is present is resolved through ResourceUtil and cast to
      // RQLHierarchyElement.
      return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, uriPathToDeReference);
    }

    /**
     * Gets icon to update
     * @param defaultValue A default <code>Symbol</code> value.
     * @return the <code>Symbol</code> object.
     */
    public Symbol getIcon(Symbol defaultValue) throws ResourceException {
      return this.reader.getData(iconField, defaultValue);
    }
    
    /**
     * Gets description to update
     * @param defaultValue A default <code>Binary</code> value.
     * @return the <code>Binary</code> object.
     */
    public Binary getDescription(Binary defaultValue) throws ResourceException {
      return this.reader.getData(descriptionField, defaultValue);
    }
    
    /**
     * Checks if the request does contain any data.
     * @return <code>true</code> if the request does not contain any data
     *  in its content.
     */
    public boolean isReaderContentEmpty() {
      return this.reader.isReaderContentEmpty();
    }
    
    /**
     * These are the allowed columns for checkColumns, and this list is the only place they are
     * declared.
     */
    private static void addFields(List<Field> fields) {
      fields.add(nameAndAttributesField);
      fields.add(parentField);
      fields.add(iconField);
      fields.add(descriptionField);      
    }

    private static ResourceException unwrap(ResourceException e) {
      return e;
    }
  }
}

/*
 * Defines the message shapes for a consolidation application node. Read writes one response row
 * through a ResponseWriter, and Update reads a single-row request through a RequestReader. Read's
 * constructor registers its columns in a fixed order before any setter can run, and each setter
 * then writes one field of the row straight to the writer. The three nested containers share
 * Read's writer and turn linked objects into URIPath references, writing URIPath.NIL for null.
 * Update offers typed getters that return a caller-given default when a column has no value.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidatedStatementRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.RowFormat;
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

public abstract class _ConsolidationApplicationRQLCapable  {

  public static class Read implements Response {
    private final ResponseWriter writer;
    private final ParentContainer parentContainer ;
    private final GroupStatementDirectoryContainer groupStatementDirectoryContainer ;
    private final GroupStatementContainer groupStatementContainer ;

    public Read(ResponseWriter writer) {
      this.writer = writer;
      // The containers are created here so the setters can delegate to them; column registration
      // below uses only the static addFields methods.
      this.parentContainer = new ParentContainer(this.writer) ;
      this.groupStatementDirectoryContainer = new GroupStatementDirectoryContainer(this.writer) ;
      this.groupStatementContainer = new GroupStatementContainer(this.writer) ;
      List<Field> fields = new LinkedList<Field>() ;
      addFields(fields) ;
      // Columns are declared once, and the order built by addFields is the column order the writer
      // receives.
      this.writer.setColumns(fields.toArray(new Field[fields.size()]));
    }

    /**
     * Its constructor is private, so only Read creates it, and it always writes into Read's
     * writer.
     */
    public static class ParentContainer implements Response {
      private final ResponseWriter writer;

      private ParentContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      @SuppressWarnings("PointlessBooleanExpression")
      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
        // A missing parent is written as URIPath.NIL rather than null, so this setter always puts
        // a path into the column.
        writer.setData(parentField, value == null ? URIPath.NIL : value.getPath()) ;
      }

      private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

      /**
       * Left empty because the value is pushed by the setter instead of being computed per row.
       */
      public void fillRowData() {
      }
      
      /**
       * Called from Read.addFields, which places this column between anyName and level.
       */
      private static void addFields(List<Field> fields) {
        fields.add(parentField);
      }    
                        
    }

    /**
     * Follows the parent container's pattern for the group statement directory link, taken from a
     * journal wrapper.
     */
    public static class GroupStatementDirectoryContainer implements Response {
      private final ResponseWriter writer;

      private GroupStatementDirectoryContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      @SuppressWarnings("PointlessBooleanExpression")
      public void setConsolidatedStatementJournalRQLWrapper(@Nullable ConsolidatedStatementJournalRQLWrapper value) {
        writer.setData(groupStatementDirectoryField, value == null ? URIPath.NIL : value.getPath()) ;
      }

      private static final DataField<URIPath> groupStatementDirectoryField = DataField.valueOf("groupStatementDirectory", URIPath.TYPE, true);

      public void fillRowData() {
      }
      
      private static void addFields(List<Field> fields) {
        fields.add(groupStatementDirectoryField);
      }    
                        
    }

    /**
     * Follows the same pattern for the group statement link.
     */
    public static class GroupStatementContainer implements Response {
      private final ResponseWriter writer;

      private GroupStatementContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      @SuppressWarnings("PointlessBooleanExpression")
      public void setConsolidatedStatementRQLCapable(@Nullable ConsolidatedStatementRQLCapable value) {
        writer.setData(groupStatementField, value == null ? URIPath.NIL : value.getPath()) ;
      }

      private static final DataField<URIPath> groupStatementField = DataField.valueOf("groupStatement", URIPath.TYPE, true);

      public void fillRowData() {
      }
      
      private static void addFields(List<Field> fields) {
        fields.add(groupStatementField);
      }    
                        
    }
                                                       
    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
    public void setName(Name name) {
      writer.setData(nameField, name) ;
    }

    private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
    public void setAnyName(AnyName anyName) {
      writer.setData(anyNameField, anyName) ;
    }








    /**
     * Being final, subclasses cannot override this, so the parent column always goes through the
     * container's null-to-NIL conversion.
     */
    public final void setParent(RQLHierarchyElement value) {
      parentContainer.setRQLHierarchyElement(value);
    }







    private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
    public void setLevel(Int32 level) {
      writer.setData(levelField, level);
    }

    /**
     * A primitive overload that wraps the number first, so 3 becomes Int32.valueOf(3) and lands in
     * the same level column.
     */
    public void setLevel(int level) {
      writer.setData(levelField, Int32.valueOf(level));
    }

    private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
    public void setIcon(Symbol icon) {
      writer.setData(iconField, icon);
    }

    private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
    public void setRowFormat(RowFormat rowFormat) {
      writer.setData(rowFormatField, rowFormat);
    }

    public final void setGroupStatementDirectory(ConsolidatedStatementJournalRQLWrapper value) {
      groupStatementDirectoryContainer.setConsolidatedStatementJournalRQLWrapper(value);
    }

    public final void setGroupStatement(ConsolidatedStatementRQLCapable value) {
      groupStatementContainer.setConsolidatedStatementRQLCapable(value);
    }


    /**
     * Empty, because every value is pushed by the setters rather than gathered here.
     */
    public void fillRowData() throws ResourceException {
      
    }
    
    /**
     * The resulting column order is name, anyName, parent, level, icon, rowFormat,
     * groupStatementDirectory, groupStatement.
     */
    private static void addFields(List<Field> fields) {
      fields.add(nameField);
      fields.add(anyNameField);
      ParentContainer.addFields(fields);
      fields.add(levelField);
      fields.add(iconField);
      fields.add(rowFormatField);
      GroupStatementDirectoryContainer.addFields(fields);
      GroupStatementContainer.addFields(fields);
    }
  }

  /**
   * Request-side view of an update carrying name, parent and icon.
   */
  public static class Update implements Request {
    private final RequestReader reader;

    public Update(RequestReader reader) throws ResourceException {
      this.reader = reader;
      List<Field> fields = new LinkedList<Field>() ;
      addFields(fields) ;
      // The reader's column and single-row checks run during construction, before any getter, and
      // a ResourceException from them aborts construction.
      this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
      this.reader.checkSingleRow();
    }

    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
    public Name getName(Name defaultValue) throws ResourceException {
      return reader.getData(nameField, defaultValue) ;
    }

    private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
    public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
      // The raw path is read with a null default so an absent parent can be told apart from a
      // present one. Only a present path is resolved through ResourceUtil.loadResource; otherwise
      // defaultValue is returned as given.
      URIPath value = reader.getData(parentField, null) ;
      try {
      return value == null ? defaultValue : ResourceUtil.loadResource(RQLHierarchyElement.class, value) ;
      } 
      catch (ResourceException e) {
        // A loading failure is passed on through asResourceException, which returns the same
        // exception.
        throw asResourceException(e) ;
      } 
    }

    private static ResourceException asResourceException(ResourceException e) {
      return e ;
    }

    private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
    public Symbol getIcon(Symbol defaultValue) throws ResourceException {
      return reader.getData(iconField, defaultValue) ;
    }









    public boolean isReaderContentEmpty() {
      // Delegates straight to the reader's own emptiness check.
      return reader.isReaderContentEmpty();
    }

    /**
     * Name, parent and icon are the only columns in this list, so level, rowFormat and the group
     * statement links are not among them.
     */
    private static void addFields(List<Field> fields) {
      fields.add(nameField);
      fields.add(parentField);
      fields.add(iconField);
    }
  }
}

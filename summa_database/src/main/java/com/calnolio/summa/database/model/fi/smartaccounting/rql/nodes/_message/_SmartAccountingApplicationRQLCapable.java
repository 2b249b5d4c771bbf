package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal.SmartAccountingStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingStatementRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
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
 * Message classes for the application resource. Read writes scalar fields and single paths on the
 * main writer and children as an indexed table. Update reads four values from a single row.
 */
@SuppressWarnings("all")
public abstract class _SmartAccountingApplicationRQLCapable {
  /**
   * Read response.
   */
  public static class Read implements Response {
    private final ResponseWriter writer;

    private final ResponseWriter tableWriter;

    private final Read.FinancialStatementDirectoryContainer financialStatementDirectoryContainer;

    private final Read.FinancialStatementContainer financialStatementContainer;

    /**
     * Scalar fields are written directly on the main writer. Path-valued fields go through the
     * nested containers.
     */
    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

    private final Read.ParentContainer parentContainer;

    private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

    private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

    private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

    private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

    private final Read.ChildrenContainer childrenContainer;

    private Iterator<? extends RQLHierarchyElement> childrenIterator;

    private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

    /**
     * Creates a new instance of {@link Read}.
     *
     * @param writer Response
     */
    public Read(ResponseWriter writer) {
      this.writer = writer;
      // Only the children rows use the table writer.
      tableWriter = writer.getTableWriter();

      // initialize table writers
      financialStatementDirectoryContainer = new Read.FinancialStatementDirectoryContainer(this.writer);
      financialStatementContainer = new Read.FinancialStatementContainer(this.writer);
      parentContainer = new Read.ParentContainer(this.writer);
      childrenContainer = new Read.ChildrenContainer(this.writer);

      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      // The response column layout follows the order in addColumns, so reordering there changes
      // the layout.
      this.writer.setColumns(columns.toArray(new Field[columns.size()]));
    }

    /**
     * Sets FinancialStatementDirectory. <br>Supported Parameters:
     *
     * <ul>
     * <li>{@link SmartAccountingStatementJournalRQLWrapper#getPath()}</li>
     * </ul>
     *
     * @see SmartAccountingStatementJournalRQLWrapper
     * @param param Parameter
     */
    public final void setFinancialStatementDirectory(
        SmartAccountingStatementJournalRQLWrapper param) {
      // A null directory is written as URIPath.NIL.
      financialStatementDirectoryContainer.setSmartAccountingStatementJournalRQLWrapper(param);
    }

    /**
     * Sets FinancialStatement. <br>Supported Parameters:
     *
     * <ul>
     * <li>{@link SmartAccountingStatementRQLCapable#getPath()}</li>
     * </ul>
     *
     * @see SmartAccountingStatementRQLCapable
     * @param param Parameter
     */
    public final void setFinancialStatement(SmartAccountingStatementRQLCapable param) {
      financialStatementContainer.setSmartAccountingStatementRQLCapable(param);
    }

    /**
     * Sets Name. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see Name
     */
    public void setName(Name param) {
      writer.setData(nameField, param);
    }

    /**
     * Sets Parent. <br>Supported Parameters:
     *
     * <ul>
     * <li>{@link RQLHierarchyElement#getPath()}</li>
     * </ul>
     *
     * @see RQLHierarchyElement
     * @param param Parameter
     */
    public final void setParent(RQLHierarchyElement param) {
      parentContainer.setRQLHierarchyElement(param);
    }

    /**
     * Sets Level. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see Int32
     */
    public void setLevel(Int32 param) {
      writer.setData(levelField, param);
    }

    /**
     * Sets Level. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see Int32
     */
    public void setLevel(int param) {
      // Convenience overload. It boxes the primitive and writes the same field as the Int32
      // version.
      writer.setData(levelField, Int32.valueOf(param));
    }

    /**
     * Sets Icon. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see Symbol
     */
    public void setIcon(Symbol param) {
      writer.setData(iconField, param);
    }

    /**
     * Sets RowFormat. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see RowFormat
     */
    public void setRowFormat(RowFormat param) {
      writer.setData(rowFormatField, param);
    }

    /**
     * Sets Description. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see Binary
     */
    public void setDescription(Binary param) {
      writer.setData(descriptionField, param);
    }

    /**
     * Sets an iterator for Children. <br>Supported Parameters:
     *
     * <ul>
     * <li>{@link RQLHierarchyElement#getPath()}</li>
     * </ul>
     *
     * @see RQLHierarchyElement
     * @param param Parameter
     */
    public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> param) {
      childrenIterator = param;
    }

    /**
     * Sets AnyName. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param param Parameter
     * @see AnyName
     */
    public void setAnyName(AnyName param) {
      writer.setData(anyNameField, param);
    }

    /**
     * Not to be invoked. Retrieves field data from underlying parameter and fills row data.
     *
     * @throws ResourceException if fields are not properly defined, or an exception happens during
     *         resource loading
     */
    public void fillRowData() throws ResourceException {
      boolean continueTable;

      // Only the children iterator is enforced here. The other fields are not checked before rows
      // are written.
      if (childrenIterator == null)
        throw ContractViolationException.mandatoryDataMissing(Read.ChildrenContainer.childrenField);

      // One table write per child, flagged true while more follow. Two children give true, false.
      // No children still gives a single write(false) with no row data.
      do {
        continueTable = false;

        if (childrenIterator.hasNext()) {
          RQLHierarchyElement children = (RQLHierarchyElement) childrenIterator.next();
          childrenContainer.setRQLHierarchyElement(children);

          if (childrenIterator.hasNext())
            continueTable = true;
        }

        tableWriter.write(continueTable);
      } while (continueTable);
    }

    /**
     * Order: directory, statement, name, parent, level, icon, rowFormat, description, children
     * index and path, anyName.
     */
    private static void addColumns(List<Field> columns) {
      Read.FinancialStatementDirectoryContainer.addColumns(columns);
      Read.FinancialStatementContainer.addColumns(columns);
      columns.add(Read.nameField);
      Read.ParentContainer.addColumns(columns);
      columns.add(Read.levelField);
      columns.add(Read.iconField);
      columns.add(Read.rowFormatField);
      columns.add(Read.descriptionField);
      Read.ChildrenContainer.addColumns(columns);
      columns.add(Read.anyNameField);
    }

    /**
     * Holds a single path on the main writer, without a row index, unlike ChildrenContainer.
     */
    public static class FinancialStatementDirectoryContainer implements Response {
      private static final DataField<URIPath> financialStatementDirectoryField = DataField.valueOf("financialStatementDirectory", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private FinancialStatementDirectoryContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      public void setSmartAccountingStatementJournalRQLWrapper(
          @Nullable SmartAccountingStatementJournalRQLWrapper param) {
        // NIL keeps the column present when there is no directory.
        writer.setData(financialStatementDirectoryField, param == null ? (Data) URIPath.NIL : param.getPath());
      }

      public void fillRowData() {}

      private static void addColumns(List<Field> columns) {
        columns.add(financialStatementDirectoryField);
      }
    }

    public static class FinancialStatementContainer implements Response {
      private static final DataField<URIPath> financialStatementField = DataField.valueOf("financialStatement", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private FinancialStatementContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      public void setSmartAccountingStatementRQLCapable(
          @Nullable SmartAccountingStatementRQLCapable param) {
        // A null statement is written as URIPath.NIL.
        writer.setData(financialStatementField, param == null ? (Data) URIPath.NIL : param.getPath());
      }

      public void fillRowData() {}

      private static void addColumns(List<Field> columns) {
        columns.add(financialStatementField);
      }
    }

    public static class ParentContainer implements Response {
      private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private ParentContainer(ResponseWriter writer) {
        this.writer = writer;
      }

      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement param) {
        // A null parent, for example at the root, is written as URIPath.NIL.
        writer.setData(parentField, param == null ? (Data) URIPath.NIL : param.getPath());
      }

      public void fillRowData() {}

      private static void addColumns(List<Field> columns) {
        columns.add(parentField);
      }
    }

    /**
     * The only table-valued part of this response. Each child gets an index and a path on the
     * table writer.
     */
    public static class ChildrenContainer implements Response {
      private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

      private static final IndexField childrenIndexField = new IndexField("childrenIndex");

      private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField,
            childrenField);

      private final ResponseWriter tableWriter;

      private int rowIndex = 0;

      private ChildrenContainer(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
      }

      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement param) {
        // The index starts at 0 and keeps counting across calls, because this container lives as
        // long as its Read.
        tableWriter.setData(childrenIndexField, Int32.valueOf(rowIndex++));

        tableWriter.setData(childrenField, param == null ? (Data) URIPath.NIL : param.getPath());
      }

      public void fillRowData() {}

      private static void addColumns(List<Field> columns) {
        columns.add(childrenIndexField);
        columns.add(childrenField);
      }
    }
  }

  /**
   * Update request.
   */
  public static class Update implements Request {
    /**
     * Update request. Every field has its own default, so a caller can send any subset of name,
     * parent, icon and description.
     */
    private final RequestReader reader;

    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);

    private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

    private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

    private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

    /**
     * Creates a new instance of {@link Update}.
     *
     * @param reader Request
     * @throws ResourceException if fields are not properly defined
     */
    public Update(RequestReader reader) throws ResourceException {
      this.reader = reader;

      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      // The columns are validated in the constructor, so a malformed request fails before any
      // getter runs.
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

      // Only a single row is accepted. Every getter reads from that row.
      this.reader.checkSingleRow();
    }

    /**
     * Retrieves Name. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param defaultValue Default value
     * @throws ResourceException if data can not be read or contains illegal values
     * @return Returns parameter value
     * @see Name
     */
    public Name getName(Name defaultValue) throws ResourceException {
      return reader.getData(nameField, defaultValue);
    }

    /**
     * Retrieves Parent. <br>Supported Parameters:
     *
     * <ul>
     * <li>{@link RQLHierarchyElement#getPath()}</li>
     * </ul>
     *
     * @param defaultValue Default value
     * @throws ResourceException if data can not be read, contains illegal values or corresponding
     *         resource couldn't be found
     * @return Returns parameter value
     * @see RQLHierarchyElement
     */
    public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue)
        throws ResourceException {
      // Reading with a null default makes an absent parent detectable. Only then is the caller's
      // default returned.
      URIPath tempPath = reader.getData(parentField, null);

      if (tempPath == null)
        return defaultValue;

      // A given path is loaded as a resource. A path that cannot be resolved ends in a
      // ResourceException instead of falling back to the default.
      return ResourceUtil.loadResource(RQLHierarchyElement.class, tempPath);
    }

    /**
     * Retrieves Icon. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param defaultValue Default value
     * @throws ResourceException if data can not be read or contains illegal values
     * @return Returns parameter value
     * @see Symbol
     */
    public Symbol getIcon(Symbol defaultValue) throws ResourceException {
      return reader.getData(iconField, defaultValue);
    }

    /**
     * Retrieves Description. <br>Supported Parameters:
     *
     * <ul>
     * <li>typical value</li>
     * </ul>
     *
     * @param defaultValue Default value
     * @throws ResourceException if data can not be read or contains illegal values
     * @return Returns parameter value
     * @see Binary
     */
    public Binary getDescription(Binary defaultValue) throws ResourceException {
      return reader.getData(descriptionField, defaultValue);
    }

    /**
     * Returns whether the request was sent with no content.
     *
     * @return True if no content was sent with the request
     */
    public boolean isReaderContentEmpty() {
      // Lets a caller tell an empty request body apart from a body whose fields are all absent.
      return reader.isReaderContentEmpty();
    }

    private static void addColumns(List<Field> columns) {
      columns.add(Update.nameField);
      columns.add(Update.parentField);
      columns.add(Update.iconField);
      columns.add(Update.descriptionField);
    }
  }
}

/*
 * Builds the wire messages for a transaction category. Read writes one category into a response,
 * and Update parses an incoming single-row change request. Read registers all its columns once in
 * its constructor. Scalar setters and nested containers then write values through the writer, and
 * fillRowData emits the rows by walking the group and child iterators in step. Every reference to
 * another resource that Read writes travels as a URIPath, with URIPath.NIL written for null.
 * Update turns incoming paths back into resources through ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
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
 * Holder for the two message classes; it is declared abstract, so it cannot be instantiated
 * itself.
 */
public abstract class _TransactionCategoryRQLCapable {
  /**
   * Response side: one instance wraps one ResponseWriter for a single category read, and every
   * container it creates is bound to that same writer.
   */
  public static class Read
    implements Response
  {
    /**
     * Column definitions shared by every Read instance, each built with true as the third argument
     * to DataField.valueOf; the order in which addColumns adds them fixes the response column
     * order.
     */
    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
    private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
    private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
    private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
    private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
    private static final DataField<Bool> isDefaultTransactionTypeCategoryField = DataField.valueOf("isDefaultTransactionTypeCategory", Bool.TYPE, true);
    private final ResponseWriter responseWriter;
    /**
     * Obtained from responseWriter.getTableWriter(); fillRowData calls write on it once per pass
     * of its loop.
     */
    private final ResponseWriter tableWriter;
    private final Read.ParentContainer parentContainer;
    /**
     * Must be set through setTransactionTypeGroupsIterator before fillRowData, which throws
     * mandatoryDataMissing while it is still null; fillRowData drains it, so a second call finds
     * it exhausted.
     */
    private Iterator<? extends TransactionGroupRQLCapable> transactionTypeGroupsIterator;
    private final Read.TransactionTypeGroupsContainer transactionTypeGroupsContainer;
    private final Read.DefaultPostingRulesDebitPostingContainer defaultPostingRulesDebitPostingContainer;
    private final Read.DefaultPostingRulesCreditPostingContainer defaultPostingRulesCreditPostingContainer;
    /**
     * Same contract as transactionTypeGroupsIterator: it is mandatory before fillRowData and is
     * drained by it.
     */
    private Iterator<? extends RQLHierarchyElement> childrenIterator;
    private final Read.ChildrenContainer childrenContainer;

    /**
     * Runs once per instance: each container is bound to the writer, then the full column list is
     * set on the writer before any setter can be called, with scalar and container columns
     * interleaved.
     */
    public Read(ResponseWriter responseWriter)
    {
      this.responseWriter = responseWriter;
      this.tableWriter = responseWriter.getTableWriter();

      this.parentContainer = new Read.ParentContainer(this.responseWriter);
      this.transactionTypeGroupsContainer = new Read.TransactionTypeGroupsContainer(this.responseWriter);
      this.defaultPostingRulesDebitPostingContainer = new Read.DefaultPostingRulesDebitPostingContainer(this.responseWriter);
      this.defaultPostingRulesCreditPostingContainer = new Read.DefaultPostingRulesCreditPostingContainer(this.responseWriter);
      this.childrenContainer = new Read.ChildrenContainer(this.responseWriter);

      // addColumns fills the list in response order, and the list is then copied to an array for
      // setColumns.
      List<Field> columns = new LinkedList();
      addColumns(columns);

      this.responseWriter.setColumns(columns.toArray(new Field[columns.size()]));
    }

    public void setName(Name name) {
      this.responseWriter.setData(nameField, name);
    }

    public void setAnyName(AnyName anyName) {
      this.responseWriter.setData(anyNameField, anyName);
    }

    public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
      this.responseWriter.setData(nameAndAttributesField, nameAndAttributes);
    }

    /**
     * Delegates to ParentContainer, which writes the parent's path, or URIPath.NIL when
     * hierarchyElement is null.
     */
    public final void setParent(RQLHierarchyElement hierarchyElement)
    {
      this.parentContainer.setRQLHierarchyElement(hierarchyElement);
    }

    public void setLevel(Int32 level) {
      this.responseWriter.setData(levelField, level);
    }
    /**
     * Overload that boxes the primitive into Int32 and writes it to the same level column.
     */
    public void setLevel(int level) {
      this.responseWriter.setData(levelField, Int32.valueOf(level));
    }

    public void setIcon(Symbol icon) {
      this.responseWriter.setData(iconField, icon);
    }

    public void setRowFormat(RowFormat rowFormat) {
      this.responseWriter.setData(rowFormatField, rowFormat);
    }

    public void setIsDefaultTransactionTypeCategory(Bool isDefaultTransactionTypeCategory) {
      this.responseWriter.setData(isDefaultTransactionTypeCategoryField, isDefaultTransactionTypeCategory);
    }
    /**
     * Overload that boxes the primitive through Bool.valueOf and writes it to the same column.
     */
    public void setIsDefaultTransactionTypeCategory(boolean isDefaultTransactionTypeCategory) {
      this.responseWriter.setData(isDefaultTransactionTypeCategoryField, Bool.valueOf(isDefaultTransactionTypeCategory));
    }

    /**
     * Only stores the iterator; nothing is read from it until fillRowData runs.
     */
    public void setTransactionTypeGroupsIterator(Iterator<? extends TransactionGroupRQLCapable> iterator) {
      this.transactionTypeGroupsIterator = iterator;
    }

    /**
     * Null is accepted here, and the container writes it as URIPath.NIL.
     */
    public final void setDefaultPostingRulesDebitPosting(PostingTransactionTypeRQLCapable postingTransactionType)
    {
      this.defaultPostingRulesDebitPostingContainer.setPostingTransactionTypeRQLCapable(postingTransactionType);
    }

    /**
     * Null is accepted here, and the container writes it as URIPath.NIL.
     */
    public final void setDefaultPostingRulesCreditPosting(PostingTransactionTypeRQLCapable postingTransactionType)
    {
      this.defaultPostingRulesCreditPostingContainer.setPostingTransactionTypeRQLCapable(postingTransactionType);
    }

    public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
      this.childrenIterator = iterator;
    }

    /**
     * Each loop pass takes at most one group and one child and writes one row, so the row count
     * equals the length of the longer iterator, with a minimum of one. Example: 2 groups and 3
     * children. Pass 1 writes group 0 and child 0 with true. Pass 2 writes group 1 and child 1
     * with true, because children remain. Pass 3 writes only child 2 with false, which ends the
     * loop.
     */
    public void fillRowData() throws ResourceException {
      try {
       // Both iterators are checked before the loop starts, so a missing one fails the call before
       // any row is written, and the exception names that container's field.
       if (this.transactionTypeGroupsIterator == null)
        {
          throw ContractViolationException.mandatoryDataMissing(Read.TransactionTypeGroupsContainer.transactionTypeGroupsField);
        }
 
      }
      catch (ResourceException ex)
      {
        // passException hands back the same exception, so the contract violation propagates
        // unchanged.
        throw passException(ex);
      }
      try
      {
        if (this.childrenIterator == null)
        {
          throw ContractViolationException.mandatoryDataMissing(Read.ChildrenContainer.childrenField);
        }
 
      }
      catch (ResourceException ex)
      {
        throw passException(ex);
      }

      boolean containerNotDone;
      do
      {
        // Reset on every pass; it becomes true only if an iterator still has elements after this
        // pass has taken its entry.
        containerNotDone = false;

        if (this.transactionTypeGroupsIterator.hasNext())
        {
          TransactionGroupRQLCapable transactionTypeGroupsEntry = (TransactionGroupRQLCapable)this.transactionTypeGroupsIterator.next();
          this.transactionTypeGroupsContainer.setTransactionGroupRQLCapable(transactionTypeGroupsEntry);
          // The OR-assign lets either iterator keep the loop going; an iterator that is already
          // exhausted sets nothing on the row.
          containerNotDone |= this.transactionTypeGroupsIterator.hasNext();
        }

        if (this.childrenIterator.hasNext())
        {
          RQLHierarchyElement childrenEntry = (RQLHierarchyElement)this.childrenIterator.next();
          this.childrenContainer.setRQLHierarchyElement(childrenEntry);
          containerNotDone |= this.childrenIterator.hasNext();
        }

        // The flag passed here is the loop's own continuation condition, so only the final row is
        // written with false; with both iterators empty, exactly one row is still written, with
        // false.
        this.tableWriter.write(containerNotDone);
      }
      while (containerNotDone);
    }

    /**
     * Fixes the response column order: name, anyName, nameAndAttributes, parent, level, icon,
     * rowFormat, the default flag, then the group index and path, debit, credit, and the children
     * index and path.
     */
    private static void addColumns(List<Field> columns)
    {
      columns.add(nameField);
      columns.add(anyNameField);
      columns.add(nameAndAttributesField);
      Read.ParentContainer.addColumns(columns);
      columns.add(levelField);
      columns.add(iconField);
      columns.add(rowFormatField);
      columns.add(isDefaultTransactionTypeCategoryField);
      Read.TransactionTypeGroupsContainer.addColumns(columns);
      Read.DefaultPostingRulesDebitPostingContainer.addColumns(columns);
      Read.DefaultPostingRulesCreditPostingContainer.addColumns(columns);
      Read.ChildrenContainer.addColumns(columns);
    }

    private static ResourceException passException(ResourceException toPass)
    {
      return toPass;
    }

    /**
     * Writes the parent reference as a single plain column through the main response writer rather
     * than a table writer.
     */
    public static class ParentContainer
      implements Response
    {
      private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
      private final ResponseWriter responseWriter;

      private ParentContainer(ResponseWriter responseWriter)
      {
        this.responseWriter = responseWriter;
      }

      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement hierarchyElement) {
        this.responseWriter.setData(parentField, hierarchyElement == null ? URIPath.NIL : hierarchyElement.getPath());
      }

      public void fillRowData()
      {
      }

      private static void addColumns(List<Field> columns)
      {
        columns.add(parentField);
      }
    }

    /**
     * Writes the category's transaction groups through the table writer as index and path pairs,
     * one pair per fillRowData pass.
     */
    public static class TransactionTypeGroupsContainer
      implements Response
    {
      private static final DataField<URIPath> transactionTypeGroupsField = DataField.valueOf("transactionTypeGroups", URIPath.TYPE, true);
      private static final IndexField transactionTypeGroupsIndexField = new IndexField("transactionTypeGroupsIndex");
      private static final TableField transactionTypeGroupsTableField = new TableField("transactionTypeGroupsContainer", transactionTypeGroupsIndexField, new Field[] { transactionTypeGroupsField });

      private final ResponseWriter tableWriter;
      /**
       * Counts calls to setTransactionGroupRQLCapable on this instance and is never reset, so
       * indexes keep rising if fillRowData runs again on the same Read.
       */
      private int rowCounter = 0;

      private TransactionTypeGroupsContainer(ResponseWriter responseWriter)
      {
        this.tableWriter = responseWriter.getTableWriter();
      }

      /**
       * Writes the current counter as the index and then increments it, so the first group gets
       * index 0, the second 1, and so on; a null group still uses up an index and is written as
       * URIPath.NIL.
       */
      public void setTransactionGroupRQLCapable(@Nullable TransactionGroupRQLCapable transactionGroup) {
        this.tableWriter.setData(transactionTypeGroupsIndexField, Int32.valueOf(this.rowCounter++));
        this.tableWriter.setData(transactionTypeGroupsField, transactionGroup == null ? URIPath.NIL : transactionGroup.getPath());
      }

      public void fillRowData()
      {
      }

      private static void addColumns(List<Field> columns)
      {
        columns.add(transactionTypeGroupsIndexField);
        columns.add(transactionTypeGroupsField);
      }
    }

    /**
     * Writes the path of the default debit posting transaction type as a plain column through the
     * main response writer.
     */
    public static class DefaultPostingRulesDebitPostingContainer
      implements Response
    {
      private static final DataField<URIPath> debitPostingField = DataField.valueOf("defaultPostingRulesDebitPosting", URIPath.TYPE, true);
      private final ResponseWriter responseWriter;

      private DefaultPostingRulesDebitPostingContainer(ResponseWriter responseWriter)
      {
        this.responseWriter = responseWriter;
      }

      public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionType) {
        this.responseWriter.setData(debitPostingField, postingTransactionType == null ? URIPath.NIL : postingTransactionType.getPath());
      }

      public void fillRowData()
      {
      }

      private static void addColumns(List<Field> columns)
      {
        columns.add(debitPostingField);
      }
    }

    /**
     * Writes the path of the default credit posting transaction type as a plain column through the
     * main response writer.
     */
    public static class DefaultPostingRulesCreditPostingContainer
      implements Response
    {
      private static final DataField<URIPath> creditPostingField = DataField.valueOf("defaultPostingRulesCreditPosting", URIPath.TYPE, true);
      private final ResponseWriter responseWriter;

      private DefaultPostingRulesCreditPostingContainer(ResponseWriter responseWriter)
      {
        this.responseWriter = responseWriter;
      }

      public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionType) {
        this.responseWriter.setData(creditPostingField, postingTransactionType == null ? URIPath.NIL : postingTransactionType.getPath());
      }

      public void fillRowData()
      {
      }

      private static void addColumns(List<Field> columns)
      {
        columns.add(creditPostingField);
      }
    }

    /**
     * Mirrors TransactionTypeGroupsContainer for the category's children, with its own index
     * counter starting at 0.
     */
    public static class ChildrenContainer
      implements Response
    {
      private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
      private static final IndexField childrenIndexField = new IndexField("childrenIndex");
      private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, new Field[] { childrenField });

      private final ResponseWriter tableWriter;
      private int rowCounter = 0;

      private ChildrenContainer(ResponseWriter responseWriter)
      {
        this.tableWriter = responseWriter.getTableWriter();
      }

      /**
       * Writes the index and the path together, so childrenIndex numbers the children 0, 1, 2 in
       * iterator order; a null child is written as URIPath.NIL but still uses up an index.
       */
      public void setRQLHierarchyElement(@Nullable RQLHierarchyElement hierarchyElement) {
        this.tableWriter.setData(childrenIndexField, Int32.valueOf(this.rowCounter++));
        this.tableWriter.setData(childrenField, hierarchyElement == null ? URIPath.NIL : hierarchyElement.getPath());
      }

      public void fillRowData()
      {
      }

      private static void addColumns(List<Field> columns)
      {
        columns.add(childrenIndexField);
        columns.add(childrenField);
      }
    }
  }

  /**
   * Request side: parses an update to a category, and every getter takes a fallback value. The
   * posting getters return that fallback when the path is absent, and the other getters pass it to
   * getData.
   */
  public static class Update
    implements Request
  {
    /**
     * All four fields use false as the third argument, unlike the Read columns, and they are the
     * columns passed to checkColumns.
     */
    private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
    private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
    private static final DataField<URIPath> debitPostingField = DataField.valueOf("defaultPostingRulesDebitPosting", URIPath.TYPE, false);
    private static final DataField<URIPath> creditPostingField = DataField.valueOf("defaultPostingRulesCreditPosting", URIPath.TYPE, false);
    private final RequestReader requestReader;

    /**
     * Validation happens during construction: the reader is checked against the four update
     * columns and for holding a single row, and either check can throw ResourceException before
     * any getter runs.
     */
    public Update(RequestReader requestReader)
      throws ResourceException
    {
      this.requestReader = requestReader;

      List<Field> columns = new LinkedList();
      addColumns(columns);

      this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));

      this.requestReader.checkSingleRow();
    }

    public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue)
      throws ResourceException
    {
      return (NameAndAttributes)this.requestReader.getData(nameAndAttributesField, defaultValue);
    }

    public Symbol getIcon(Symbol defaultValue) throws ResourceException {
      return (Symbol)this.requestReader.getData(iconField, defaultValue);
    }

    public PostingTransactionTypeRQLCapable getDefaultPostingRulesDebitPosting(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException
    {
      // Reading with a null fallback lets an absent path be told apart, so the caller's default is
      // returned without loading anything.
      URIPath path = (URIPath)this.requestReader.getData(debitPostingField, null);
      try
      {
        if (path == null)
        {
          return defaultValue;
        }        
      }
      catch (ResourceException ex)
      {
        throw passException(ex);
      }
      // A path that is present is resolved to the posting transaction type by
      // ResourceUtil.loadResource, and defaultValue is ignored in that case.
      return (PostingTransactionTypeRQLCapable)ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
    }

    /**
     * Follows the same flow as the debit getter, but reads the credit column.
     */
    public PostingTransactionTypeRQLCapable getDefaultPostingRulesCreditPosting(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException
    {
      URIPath path = (URIPath)this.requestReader.getData(creditPostingField, null);
      try
      {
        if (path == null)
        {
          return defaultValue;
        }        
      }
      catch (ResourceException ex)
      {
        throw passException(ex);
      }
      return (PostingTransactionTypeRQLCapable)ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
    }

    public boolean isReaderContentEmpty()
    {
      return this.requestReader.isReaderContentEmpty();
    }

    /**
     * The four columns an update may carry; each is also a column that Read writes.
     */
    private static void addColumns(List<Field> columns)
    {
      columns.add(nameAndAttributesField);
      columns.add(iconField);
      columns.add(debitPostingField);
      columns.add(creditPostingField);
    }

    private static ResourceException passException(ResourceException toPass)
    {
      return toPass;
    }
  }
}

/*
 * Builds and maintains a spreadsheet-style table of comment containers inside a Sheet, and
 * rebuilds every row from the container list whenever the data, the sort or a comment changes.
 * Columns are chosen once per data set in addColumns, and each carries a ColumnType user object.
 * addRow and fillComparativeRow later switch on that tag to fill each cell, so initSheet must run
 * before updateSheet. The row-to-container map and the drawn rows both come from the same sorted
 * copy of the list, which lets removeRows turn selected row indices back into containers. Clicking
 * a column label cycles the sort through toggleSort. Clicking a non-empty comment cell opens a
 * modal detail dialog, and its commit writes the edited comment and values back into the matching
 * container and redraws the table.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.gui.dialog;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellControllerAdapter;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.client.sections.journal.wizard.comment.CommentDPSection;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

/**
 * Fills a {@link Sheet} with a table of {@link CommentContainer comment containers}.
 * Only updated by replacing the entire data - the underlying list of container objects is assumed
 * to be an exact representation of what is currently in the sheet, so it can be (un-)sorted.
 */
public class SheetTableSupport
{
   private final UIContext uiContext;
   /**
    * Holds the caller's list itself rather than a copy: removeRows and updateCommentContainers
    * change it in place, so the caller sees those changes. Its own order is the one shown when
    * sortColumn is null.
    */
   private final List<CommentContainer> commentContainers;
   private final Sheet sheet;
   /**
    * A clone of the shared column-label format, so the bold font, link colour and sort-symbol
    * formatter set in the constructor apply only to this table's header.
    */
   private final LNCellFormat headerFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

   /**
    * Maps a sheet row index to the container shown in that row, built in display order by
    * initRowContainers.
    */
   private final Map<Integer, CommentContainer> rowContainers = new HashMap<>();

   private final ClarkAppFrameViewConfig viewConfig;
   /**
    * Neither the lock nor the model OID is used for drawing. removeRows locks each container to be
    * removed through this lock, and both values are handed to DetailController for the comment
    * dialog.
    */
   private final Lock lock;
   private final long modelOid;

   /**
    * The column the rows are ordered by, or null for the list's own order. Together with
    * sortDescending it is changed only by toggleSort, and it is read by the comparator, the header
    * formatter, initRowContainers and updateSheet.
    */
   private ColumnType sortColumn;
   private boolean sortDescending;
   /**
    * One controller shared by all column-label cells: a click on a label toggles the sort on the
    * ColumnType stored as that column's user object, and no context actions are offered.
    */
   private final CellControllerAdapter columnCellController = new CellControllerAdapter()
   {
      public boolean isPreSelectionClickEnabled(final Cell cell)
         { return true; }

      public boolean preSelectionClicked(final Cell cell)
      {
         // toggleSort always returns true and redraws the sheet itself.
         return toggleSort((ColumnType) cell.getColumn().getUserObject());
      }

      public UserActionList getUserActionList(final Cell cell, final LNTableContext context)
         { return UserActionList.EMPTY_USER_ACTION_LIST; }
   };
   /**
    * Orders by the selected column and flips the sign for descending. It reads sortColumn on every
    * call, so it is used only after a check that sortColumn is not null.
    */
   private final Comparator<CommentContainer> sortComparator = new Comparator<CommentContainer>()
   {
      @Override
      public int compare(final CommentContainer o1, final CommentContainer o2)
      {
         final int result = sortColumn.compareContainers(o1, o2);
         // Example: for commented values 3 and 7 the VALUE comparison is negative; descending
         // negates it, so 7 comes before 3.
         return sortDescending ? -result : result;
      }
   };

   /**
    * Constructs a {@code SheetTableSupport} showing the comments of a given list in the given {@link Sheet}.
    *
    * @param uiContext         the UI context
    * @param commentContainers the list of containers whose information the sheet displays
    * @param viewConfig        the Clark application frame view configuration used for the comment detail dialog
    */
   SheetTableSupport(final UIContext uiContext, final List<CommentContainer> commentContainers, final Sheet sheet,
                     final ClarkAppFrameViewConfig viewConfig, final Lock lock,
                     final DimensionsContainer defaultDimensions, final long modelOid)
   {
      this.uiContext = uiContext;
      this.commentContainers = commentContainers;
      this.sheet = sheet;
      this.viewConfig = viewConfig;
      this.lock = lock;
      this.modelOid = modelOid;
      headerFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      headerFormat.setForeground(UIManager.getColor("Hyperlink.foreground"));
      // Label cells hold their ColumnType as value, so the identity check matches only the sorted
      // column's label and shows an A-to-Z or Z-to-A symbol there; every other label gets no
      // symbol.
      headerFormat.setCellContentFormatter(new DefaultLNCellContentFormatter()
      {
         @NotNull
         @Override
         public Symbol getSymbol(final Object value)
            { return value == sortColumn ? (sortDescending ? Symbol.SORT_Z_TO_A_16 : Symbol.SORT_A_TO_Z_16) : Symbol.NIL; }
      });

      // Order matters: the column set chosen in initSheet depends on the containers, and
      // updateSheet fills cells by reading each column's ColumnType, so the columns must exist
      // before any row is added.
      initRowContainers();
      initSheet(defaultDimensions);
      updateSheet();
   }

   /**
    * Removes the specified rows from the table, as well as the respective comment container from
    * the underlying list of containers.
    *
    * @param rows the rows to be removed
    * @return list of comment containers that were removed. empty if one of the containers
    * could not be locked (at which point no data is manipulated at all)
    */
   public List<CommentContainer> removeRows(final List<Integer> rows)
   {
      // Returned when a lock fails, so the caller gets an empty, immutable list and nothing has
      // been removed.
      final List<CommentContainer> selectedContainer = Collections.emptyList();

      // Each selected index is looked up in rowContainers, so the indices must come from the
      // current drawing. Both rows of a comparative container map to the same container.
      final List<CommentContainer> containersToRemove = new ArrayList<>(commentContainers.size());
      for (final Integer rowIndex : rows)
      {
         final CommentContainer commentContainer = rowContainers.get(rowIndex);
         containersToRemove.add(commentContainer);
         // Every lock is taken before anything is removed, so one failing lock shows the error
         // dialog and leaves the list and the sheet untouched.
         try
            { lock.lockObject(commentContainer.getObjectID()); }
         catch (final LockingException exc)
         {
            LNExceptionDialogCreator.newDialog(uiContext)
                                    .withTitle(UIText.DE("Fehler")).withMessage(LNException.getMessageDataFrom(exc))
                                    .withThrowable(exc).show();
            return selectedContainer;
         }
      }

      // List.remove reports whether the element was found. A container that occurs once in the
      // list but was collected twice, as when both rows of a comparative entry are selected, finds
      // nothing the second time and is not returned twice.
      final List<CommentContainer> removedContainer = new ArrayList<>(commentContainers.size());
      for (final CommentContainer commentContainer : containersToRemove)
      {
         final boolean success = commentContainers.remove(commentContainer);
         if (success)
            removedContainer.add(commentContainer);
      }

      // Rebuilds the row map and redraws so the remaining rows keep matching their containers; the
      // column set is not recomputed here.
      initRowContainers();
      updateSheet();
      return removedContainer;
   }

   /**
    * Replaces the container list and rebuilds the sheet from it.
    *
    * @param containers        the new list
    * @param defaultDimensions used to determine which columns to create
    */
   public void updateCommentContainers(final Collection<CommentContainer> containers,
                                       final DimensionsContainer defaultDimensions)
   {
      // The list object is refilled rather than replaced, so the reference held by the caller
      // stays the one this table draws.
      commentContainers.clear();
      commentContainers.addAll(containers);

      initRowContainers();
      // Columns are rebuilt as well, because the optional ones depend on the new containers.
      initSheet(defaultDimensions);
      updateSheet();
   }

   /**
    * Clears the sheet and recreates the columns and header labels for the current container list.
    * Rows are added afterwards by updateSheet.
    */
   public void initSheet(final DimensionsContainer defaultDimensions)
   {
      sheet.clear();
      addColumns(defaultDimensions);
   }

   /**
    * Updates the sheet via completely recreating its contents from a list of {@link CommentContainer}.
    */
   public void updateSheet()
   {
      // Rows are rebuilt from scratch on every call. The row map is rebuilt with the same sort, so
      // row indices keep pointing at the right containers after a sort change or a comment edit.
      sheet.removeAllRows();
      initRowContainers();
      if (!commentContainers.isEmpty())
      {
         // Sorting a copy keeps the underlying list in its original order, so switching the sort
         // off in toggleSort restores that order.
         final List<CommentContainer> rows = new ArrayList<>(commentContainers);
         if (sortColumn != null)
            rows.sort(sortComparator);

         // Two format objects shared by every row of one parity. Cells that need changes clone
         // them first, so a change never spreads to other rows.
         final LNCellFormat evenRowFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
         final LNCellFormat oddRowFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
         boolean doOddRow = false;
         oddRowFormat.setBackground(LNCellBackground.UNIQUE_DATA_2);

         // Each container flips the stripe flag once, so both rows of a comparative container
         // share one background. Example: A plain, B comparative, C plain gives A even, both B
         // rows odd, C even.
         for (final CommentContainer commentContainer : rows)
            doOddRow = addRow(evenRowFormat, oddRowFormat, doOddRow, commentContainer);
      }
      else
         sheet.addRow();
      // Fired once after all rows exist. When there are no containers, a single blank row is shown
      // instead.
      sheet.fireSheetChanged();
   }

   /**
    * Rebuilds the index-to-container map using the same sort as updateSheet. Example: unsorted,
    * with A plain and B comparative, the map becomes 0 to A, 1 to B, 2 to B.
    */
   private void initRowContainers()
   {
      if (!rowContainers.isEmpty())
         rowContainers.clear();

      // one entry per sheet row; a comparative container occupies two rows, as in addRow
      int lastRow = 0;
      final List<CommentContainer> ordered = new ArrayList<>(commentContainers);
      if (sortColumn != null)
         ordered.sort(sortComparator);
      for (final CommentContainer container : ordered)
      {
         rowContainers.put(lastRow++, container);
         if (container.isComparative())
            rowContainers.put(lastRow++, container);
      }
   }

   /**
    * Adds the row or rows for one container and returns the flipped stripe flag for the next
    * container. Each cell is filled by switching on its column's ColumnType, and a type without a
    * case throws IllegalStateException.
    */
   private boolean addRow(final LNCellFormat evenRowFormat, final LNCellFormat oddRowFormat, boolean doOddRow,
                          final CommentContainer commentContainer)
   {
      final LNCellFormat rowFormat = doOddRow ? oddRowFormat : evenRowFormat;
      final Row newRow = sheet.addRow();
      newRow.setFormat(rowFormat);
      for (int i = 0; i < sheet.getColumnCount(); i++)
      {
         final ColumnType columnType = (ColumnType) sheet.getColumn(i).getUserObject();
         final Cell cell = newRow.getCell(i);
         switch (columnType)
         {
            case LAST_MODIFIED_TIME:
               cell.setValue(commentContainer.getLastModifiedTime());
               break;
            case LAST_MODIFIED_USER:
               cell.setValue(commentContainer.getLastModifiedUserName());
               break;
            // Each period cell gets its own format: it shows a year symbol and the condensed
            // description of the range. The cell value is the MonthRange itself, which the
            // formatter casts to Period.
            case PERIOD:
               final MonthRange monthRange = commentContainer.getMonthRange();
               final LNCellFormat periodCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
               periodCellFormat.setCellContentFormatter(new DefaultLNCellContentFormatter()
               {
                  @Override
                  @NotNull
                  public Symbol getSymbol(final Object value)
                     { return Symbol.DEVIANTYEAR_16; }

                  @Override
                  public String toString(final Object value)
                     { return DimObjectsViewer.getCondensedDescription((Period) value); }
               });
               cell.setValue(monthRange);
               cell.setFormat(periodCellFormat);
               break;
            case VALUATION_LEVEL:
               cell.setValue(commentContainer.getValuationLevelTreeDataNode());
               break;
            case VALUE_HOLDER:
               cell.setValue(commentContainer.getValueHolderTreeDataNode());
               break;
            case CONSOLIDATABLE:
               cell.setValue(commentContainer.getConsolidatableTreeDataNode());
               break;
            case PARTNER:
               cell.setValue(commentContainer.getLegalEntityPartnerValueProviderTreeDataNode());
               break;
            case TRANSACTION_TYPE:
               cell.setValue(commentContainer.getTransactionTypeTreeDataNode());
               break;
            case DISPLAY_CURRENCY:
               cell.setValue(commentContainer.getDisplayCurrencyTreeDataNode());
               break;
            // Decimal places come from the value holder's type when it is a TypeOwnerTreeDataNode,
            // which is given the currency's digits; otherwise they come from the display currency
            // directly. The currency node must be a DisplayCurrencyTreeDataNode for the cast.
            case VALUE:
               final DisplayCurrencyTreeDataNode currencyTreeDataNode =
                  (DisplayCurrencyTreeDataNode) commentContainer.getDisplayCurrencyTreeDataNode();
               final long commentedValue = commentContainer.getCommentedValue();
               final IdentifiableView valueHolderTreeDataNode = commentContainer.getValueHolderTreeDataNode();
               if (valueHolderTreeDataNode instanceof TypeOwnerTreeDataNode)
               {
                  final TypeOwnerTreeDataNode owner = (TypeOwnerTreeDataNode) valueHolderTreeDataNode;
                  cell.setValue(new FormattedNumber(commentedValue,
                                                    owner.getType().getDecimals(currencyTreeDataNode.getDecimalDigits()),
                                                    true));
               }
               else
                  cell.setValue(new FormattedNumber(commentedValue, currencyTreeDataNode.getDecimalDigits(), true));

               final long currentValue = commentContainer.getCurrentValue();
               // When the stored commented value differs from the current one, the current value
               // goes into the cell comment and the cell is drawn with red text and a marked
               // corner. The row format is cloned so the shared stripe format stays unchanged for
               // the other cells.
               if (commentedValue != currentValue)
               {
                  final FormattedNumber number = new FormattedNumber(currentValue,
                     valueHolderTreeDataNode instanceof TypeOwnerTreeDataNode
                        ? ((TypeOwnerTreeDataNode) valueHolderTreeDataNode).getType().getDecimals(currencyTreeDataNode.getDecimalDigits())
                        : currencyTreeDataNode.getDecimalDigits(), true);
                  cell.setCellComment(UIText.textDE("aktueller Wert: %1").param("%1", number.toData()).build());
                  final LNCellFormat cellFormat = rowFormat.cloneFormat();
                  cellFormat.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
                  cellFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                  cell.setFormat(cellFormat);
               }
               break;
            case TIMELEVEL:
               cell.setValue(commentContainer.getTimeLevelTreeDataNode());
               break;
            case DIFFERENCE:
               setDifferenceCell(commentContainer, cell, rowFormat);
               break;
            // The comment cell is driven by a ContainerFormula. It shows only the first line of
            // the comment, and the comment column's controller uses it to find the container on a
            // click.
            case FIRST_COMMENT_ROW:
               final LNCellFormat commentRowFormat = rowFormat.cloneFormat();
               commentRowFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
               commentRowFormat.setForeground(UIManager.getColor("Hyperlink.foreground"));
               cell.setFormat(commentRowFormat);
               cell.setFormula(new ContainerFormula(commentContainer));
               break;
            default:
               throw new IllegalStateException("unexpected ColumnType " + columnType);
         }
      }
      // A comparative container gets a second row directly below, with the same stripe format.
      if (commentContainer instanceof ComparativeCommentContainer)
      {
         final Row row2 = sheet.addRow();
         row2.setFormat(rowFormat);
         fillComparativeRow(row2, (ComparativeCommentContainer) commentContainer, rowFormat);
      }
      doOddRow = !doOddRow;
      return doOddRow;
   }

   /**
    * Fills the second row of a comparative container. Each dimension cell shows the comparative
    * node only when Util.equals finds it different from the main node, and otherwise stays empty,
    * so the row shows only what changed. Columns with no comparative counterpart are cleared.
    */
   private void fillComparativeRow(final Row row2, final ComparativeCommentContainer comparisonContainer,
                                   LNCellFormat rowFormat)
   {
      for (int i = 0; i < sheet.getColumnCount(); i++)
      {
         final ColumnType columnType = (ColumnType) sheet.getColumn(i).getUserObject();
         final Cell cell = row2.getCell(i);
         switch (columnType)
         {
            case LAST_MODIFIED_TIME:
            case LAST_MODIFIED_USER:
            case DIFFERENCE:
            case FIRST_COMMENT_ROW:
               cell.setValue(null);
               break;
            case DISPLAY_CURRENCY:
               final DisplayCurrencyTreeDataNode postCurrencyNode =
                  (DisplayCurrencyTreeDataNode) comparisonContainer.getComparativeDisplayCurrencyTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getDisplayCurrencyTreeDataNode(), postCurrencyNode) ? null : postCurrencyNode);
               break;
            case TRANSACTION_TYPE:
               final TransactionTypeTreeDataNode postTransactionTypeNode =
                  (TransactionTypeTreeDataNode) comparisonContainer.getComparativeTransactionTypeTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getTransactionTypeTreeDataNode(), postTransactionTypeNode) ? null : postTransactionTypeNode);
               break;
            case PERIOD:
               final MonthRange monthRange = comparisonContainer.getMonthRange();
               final MonthRange monthRange2 = comparisonContainer.getComparativeMonthRange();
               // Calls equals on the comparative range, so that range must not be null.
               cell.setValue(monthRange2.equals(monthRange) ? null : monthRange2);
               break;
            case VALUATION_LEVEL:
               final ValuationLevelTreeDataNode postValuationLevelTreeDataNode =
                  (ValuationLevelTreeDataNode) comparisonContainer.getComparativeValuationLevelTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getValuationLevelTreeDataNode(), postValuationLevelTreeDataNode) ? null : postValuationLevelTreeDataNode);
               break;
            case VALUE_HOLDER:
               final TreeDataNode postValueHolderTreeDataNode =
                  (TreeDataNode) comparisonContainer.getComparativeValueHolderTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getValueHolderTreeDataNode(), postValueHolderTreeDataNode) ? null : postValueHolderTreeDataNode);
               break;
            case CONSOLIDATABLE:
               final OrganisationElementTreeDataNode postOrgEl =
                  (OrganisationElementTreeDataNode) comparisonContainer.getComparativeOrganisationElementTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getConsolidatableTreeDataNode(), postOrgEl) ? null : postOrgEl);
               break;
            case PARTNER:
               final LegalEntityPartnerValueProviderTreeDataNode postPartnerNode =
                  (LegalEntityPartnerValueProviderTreeDataNode) comparisonContainer.getComparativeLegalEntityPartnerTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getLegalEntityPartnerValueProviderTreeDataNode(), postPartnerNode) ? null : postPartnerNode);
               break;
            case TIMELEVEL:
               final TimeLevelTreeDataNode postTimeLevelNode =
                  (TimeLevelTreeDataNode) comparisonContainer.getComparativeTimeLevelTreeDataNode();
               cell.setValue(Util.equals(comparisonContainer.getTimeLevelTreeDataNode(), postTimeLevelNode) ? null : postTimeLevelNode);
               break;
            // Unlike the first row, decimals come from the container's getDecimals. The cell
            // comment shows the current comparative value when it differs from the commented one.
            case VALUE:
               final long commentedComparativeValue = comparisonContainer.getCommentedComparativeValue();
               final long currentComparativeValue = comparisonContainer.getCurrentComparativeValue();

               cell.setValue(new FormattedNumber(commentedComparativeValue, comparisonContainer.getDecimals(), true));
               if (commentedComparativeValue != currentComparativeValue)
               {
                  final FormattedNumber number = new FormattedNumber(currentComparativeValue, comparisonContainer.getDecimals(), true);
                  cell.setCellComment(UIText.textDE("aktueller Wert: %1").param("%1", number.toData()).build());
                  // Reassigning the parameter to a clone changes only this method's reference, so
                  // the caller's stripe format is not modified.
                  rowFormat = rowFormat.cloneFormat();
                  rowFormat.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
                  rowFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                  cell.setFormat(rowFormat);
               }
               break;
            default:
               throw new IllegalStateException("unexpected ColumnType " + columnType);
         }
      }
   }

   /**
    * Fills the difference cell only for comparative containers; for plain containers the cell gets
    * no value. A null commented difference is shown as a dash with its own alignment. A commented
    * difference that differs from the current one gets a cell comment and a marked corner, without
    * the red text the value column uses.
    */
   private void setDifferenceCell(final CommentContainer commentContainer, final Cell cell, final LNCellFormat rowFormat)
   {
      if (commentContainer instanceof ComparativeCommentContainer)
      {
         final ComparativeCommentContainer comparisonContainer =
            (ComparativeCommentContainer) commentContainer;

         final FormattedNumber commentedDifferenceValue = comparisonContainer.getCommentedDifferenceValue();
         cell.setValue(commentedDifferenceValue == null ? "-" : commentedDifferenceValue);

         // Read before the branch, but dereferenced only when a commented difference exists; it
         // must then be non-null.
         final FormattedNumber currentDifferenceValue = comparisonContainer.getCurrentDifferenceValue();
         if (commentedDifferenceValue == null)
         {
            final LNCellFormat cellFormat = rowFormat.cloneFormat();
            cellFormat.setHorizontalAlignment(1);
            cell.setFormat(cellFormat);
         }
         else if (commentedDifferenceValue.longValue() != currentDifferenceValue.longValue())
         {
            cell.setCellComment(UIText.textDE("aktuelle Differenz: %1").param("%1", currentDifferenceValue.toData()).build());
            final LNCellFormat cellFormat = rowFormat.cloneFormat();
            cellFormat.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
            cell.setFormat(cellFormat);
         }
      }
   }

   /**
    * The order of the addColumn calls fixes the left-to-right column order. The last-modified time
    * and user columns follow the saved section settings. Each dimension column is added only when
    * CommentComparisons reports that the containers do not all share the value of the default
    * dimensions.
    */
   private void addColumns(final DimensionsContainer defaultDimensions)
   {
      if (hasLastModifiedTimeColumn())
         sheet.addColumn().setUserObject(ColumnType.LAST_MODIFIED_TIME);
      if (hasUserColumn())
         sheet.addColumn().setUserObject(ColumnType.LAST_MODIFIED_USER);
      if (!CommentComparisons.haveSameValueHolder(defaultDimensions, commentContainers))
         sheet.addColumn().setUserObject(ColumnType.VALUE_HOLDER);
      if (!CommentComparisons.haveSameMonthRange(defaultDimensions, commentContainers))
         sheet.addColumn().setUserObject(ColumnType.PERIOD);
      if (!CommentComparisons.haveSameOrganisationElement(defaultDimensions, commentContainers))
         sheet.addColumn().setUserObject(ColumnType.CONSOLIDATABLE);
      if (!CommentComparisons.haveSameValuationLevel(defaultDimensions, commentContainers))
         sheet.addColumn().setUserObject(ColumnType.VALUATION_LEVEL);
      if (!CommentComparisons.haveSameTimeLevel(defaultDimensions, commentContainers))
         sheet.addColumn().setUserObject(ColumnType.TIMELEVEL);
      // Transaction type, partner, display currency and value columns are added on every call.
      sheet.addColumn().setUserObject(ColumnType.TRANSACTION_TYPE);
      sheet.addColumn().setUserObject(ColumnType.PARTNER);
      sheet.addColumn().setUserObject(ColumnType.DISPLAY_CURRENCY);
      sheet.addColumn().setUserObject(ColumnType.VALUE);
      // The difference column appears only when CommentComparisons.isDifferenceCommented returns
      // true.
      if (CommentComparisons.isDifferenceCommented(commentContainers))
         sheet.addColumn().setUserObject(ColumnType.DIFFERENCE);

      // The comment column always comes last and has its own controller, which opens the detail
      // dialog instead of sorting.
      final Column commentColumn = sheet.addColumn();
      commentColumn.setUserObject(ColumnType.FIRST_COMMENT_ROW);
      commentColumn.setController(new CellControllerAdapter()
      {
         // A click is accepted only on cells that carry a ContainerFormula whose container has a
         // non-empty comment.
         public boolean isPreSelectionClickEnabled(final Cell cell)
         {
            final CellFormula formula = cell.getFormula();
            return formula instanceof ContainerFormula
                      && ((ContainerFormula) formula).getContainer().getComment().length() != 0;
         }

         public boolean preSelectionClicked(final Cell cell)
         {
            final CellFormula formula = cell.getFormula();
            if (formula instanceof ContainerFormula)
            {
               final CommentContainer origCommentContainer = ((ContainerFormula) formula).getContainer();

               // The dialog edits origCommentContainer. DetailController supplies the comment
               // section and passes it the lock and model OID.
               final DetailPanelDialogCreator.Config.ConfigBuilder configBuilder =
                  new DetailPanelDialogCreator.Config.ConfigBuilder(
                     uiContext.getUiContainer().getXWindow(),
                     uiContext,
                     viewConfig,
                     new DetailController(lock, modelOid),
                     origCommentContainer,
                     UIText.DE("Eigenschaften"));

               configBuilder.modal(true);
               DetailPanelDialogCreator.showDialog(null, configBuilder.buildConfig(),
                  uiContext,
                  DetailPanelDialogCreator.DialogSizeConfig.withSize(600, 500), true, false, null,
                     new DPCommitListener()
                     {
                        public void committed(final DPSectionModel model, final boolean committedFlag)
                        {
                           if (model instanceof CommentDPSection.CommentDPSectionModel)
                           {
                              final CommentDPSection.CommentDPSectionModel sectionModel =
                                 (CommentDPSection.CommentDPSectionModel) model;

                              // On commit, the loop finds the list entry equal to the edited
                              // container and copies the comment, the commented value and, for
                              // comparative containers, the comparative value from the section
                              // model. An empty comment updates nothing, but the sheet is redrawn
                              // in either case.
                              final String comment = (String) sectionModel.get("comment");
                              for (final CommentContainer commentContainer : commentContainers)
                              {
                                 if (!commentContainer.equals(origCommentContainer) || StringUtil.isEmpty(comment))
                                    continue;

                                 commentContainer.setComment(comment);
                                 commentContainer.setCommentedValue((Long) sectionModel.get("masterValue"));
                                 if (commentContainer.isComparative())
                                 {
                                    // The model value is unboxed to long, so it must be present
                                    // whenever the container is comparative.
                                    final long comparativeValue = (long) sectionModel.get("comparativeValue");
                                    ((ComparativeCommentContainer) commentContainer).setCommentedComparativeValue(comparativeValue);
                                 }
                                 break;
                              }

                              updateSheet();
                           }
                        }

                        // Aborting the dialog leaves the containers and the sheet unchanged.
                        public void aborted(final DPSectionModel model)
                        {

                        }
                     });
               return true;
            }
            return false;
         }
      });
      // Adds one label per column. Its value is the ColumnType, whose toString gives the display
      // label, and every label shares the sorting controller.
      final ColumnLabels labels = sheet.addColumnLabels();
      labels.setFormat(headerFormat);
      for (int i = 0; i < sheet.getColumnCount(); i++)
      {
         final Column column = sheet.getColumn(i);
         final ColumnType columnType = (ColumnType) column.getUserObject();
         final LabelCell labelCell = labels.getLabelCell(i);
         labelCell.setValue(columnType);
         labelCell.setSpanning(columnType.getSpan());
         labelCell.setController(columnCellController);
      }
   }

   /**
    * The column is shown when no section settings are stored. Otherwise the stored entry for the
    * column key decides, and it must hold a Boolean for the cast.
    */
   private boolean hasLastModifiedTimeColumn()
   {
      final Map sectionProperties = uiContext.getAppFrameViewConfig()
                                             .getSectionProperties(CommentFilterDialogCreator.SECTION_KEY);
      return sectionProperties == null || (boolean) sectionProperties
         .get(CommentFilterDialogCreator.ConfigurableColumn.LAST_MODIFIED_TIME.getKey());
   }

   /**
    * Uses the same rule as hasLastModifiedTimeColumn, applied to the user column's key.
    */
   private boolean hasUserColumn()
   {
      final Map sectionProperties = uiContext.getAppFrameViewConfig()
                                             .getSectionProperties(CommentFilterDialogCreator.SECTION_KEY);
      return sectionProperties == null || (boolean) sectionProperties
         .get(CommentFilterDialogCreator.ConfigurableColumn.USER.getKey());
   }

   /**
    * Cycles the sort on repeated clicks: the first click on a column sorts ascending, the second
    * sorts descending, and the third sets sortColumn to null and resets sortDescending to false.
    * Clicking another column starts it ascending. Returns true after redrawing.
    */
   private boolean toggleSort(final ColumnType columnType)
   {
      if (sortColumn == columnType)
      {
         if (sortDescending)
            sortColumn = null;
         sortDescending = !sortDescending;
      }
      else
      {
         sortColumn = columnType;
         sortDescending = false;
      }
      updateSheet();
      return true;
   }

   /**
    * Cell formula that ties a comment cell to its container and computes the displayed text from
    * the container on every read, so an edited comment shows up after a redraw.
    */
   private static class ContainerFormula implements CellFormula
   {
      final CommentContainer container;

      ContainerFormula(final CommentContainer container)
         { this.container = container; }

      CommentContainer getContainer()
         { return container; }

      /**
       * Only the text before the first newline is shown: "Summary\ndetails" displays as "Summary",
       * and an empty comment gives an empty string.
       */
      @Override
      public Object getValue(final Cell cell)
         { return container.getComment().split("\n")[0]; }

      /**
       * Always returns false; edits typed into the cell are not written to the container.
       */
      public boolean setValue(final Cell cell, final Object value)
         { return false; }
   }

   /**
    * Tags each sheet column with its content, its header label and the way it orders containers
    * for sorting. addRow and fillComparativeRow switch on it to fill the cells.
    */
   private enum ColumnType
   {
      LAST_MODIFIED_TIME(UIText.DE("Zeitpunkt"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getLastModifiedTime().compareTo(o2.getLastModifiedTime()); }
      },
      /**
       * Compares user names through DisplayDataFormatContextManager rather than plain String
       * ordering.
       */
      LAST_MODIFIED_USER(UIText.DE("Benutzer (DE:EZ)"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return DisplayDataFormatContextManager.compare(o1.getLastModifiedUserName(), o2.getLastModifiedUserName()); }
      },
      PERIOD(UIText.DE("Zeitraum"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getMonthRange().compareTo(o2.getMonthRange()); }
      },
      VALUATION_LEVEL(UIText.DE("Bewertungsebene"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getValuationLevelTreeDataNode().compareTo(o2.getValuationLevelTreeDataNode()); }
      },
      VALUE_HOLDER(UIText.DE("Position/Konto"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getValueHolderTreeDataNode().compareTo(o2.getValueHolderTreeDataNode()); }
      },
      CONSOLIDATABLE(UIText.DE("Organisationselement"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getConsolidatableTreeDataNode().compareTo(o2.getConsolidatableTreeDataNode()); }
      },
      PARTNER(UIText.DE("Partner"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getLegalEntityPartnerValueProviderTreeDataNode()
                       .compareTo(o2.getLegalEntityPartnerValueProviderTreeDataNode()); }
      },
      TRANSACTION_TYPE(UIText.DE("Bewegungsart"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getTransactionTypeTreeDataNode().compareTo(o2.getTransactionTypeTreeDataNode()); }
      },
      DISPLAY_CURRENCY(UIText.DE("Anzeigewährung"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getDisplayCurrencyTreeDataNode().compareTo(o2.getDisplayCurrencyTreeDataNode()); }
      },
      /**
       * Sorts by the commented value, not by the current value shown in the cell comment.
       */
      VALUE(UIText.DE("Wert"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return Long.compare(o1.getCommentedValue(), o2.getCommentedValue()); }
      },
      TIMELEVEL(UIText.DE("Datenebene"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getTimeLevelTreeDataNode().compareTo(o2.getTimeLevelTreeDataNode()); }
      },
      /**
       * Plain containers and comparative ones without a commented difference compare as null and
       * sort after every number. Example: null against 5 gives 1 ascending, so the null entry is
       * last; in descending order the comparator negates this and the null entry comes first.
       */
      DIFFERENCE(UIText.DE("Differenz"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
         {
            final FormattedNumber d1 = getCommentedDifference(o1);
            final FormattedNumber d2 = getCommentedDifference(o2);
            if (d1 == null && d2 == null)
               return 0;
            else if (d1 == null)
               return 1;
            else if (d2 == null)
               return -1;
            return d1.compareTo(d2);
         }

         private FormattedNumber getCommentedDifference(final CommentContainer cc)
         {
            if (cc instanceof ComparativeCommentContainer)
               return ((ComparativeCommentContainer) cc).getCommentedDifferenceValue();
            return null;
         }
      },
      /**
       * Compares the whole comment even though the cell shows only its first line, so comments
       * with equal first lines are ordered by the text after them.
       */
      FIRST_COMMENT_ROW(UIText.DE("1. Kommentarzeile"))
      {
         @Override
         int compareContainers(final CommentContainer o1, final CommentContainer o2)
            { return o1.getComment().compareTo(o2.getComment()); }
      },;

      private final UIText label;

      ColumnType(@NotNull final UIText label)
         { this.label = label; }

      /**
       * The header shows this display string, because label cells hold the constant itself as
       * their value.
       */
      @Override
      public String toString()
         { return DisplayDataFormatContextManager.toDisplayString(label); }

      /**
       * Every column's label spans a single cell.
       */
      int getSpan()
         { return 1; }

      abstract int compareContainers(CommentContainer o1, CommentContainer o2);
   }

   /**
    * Supplies the comment detail dialog with exactly one section, CommentDPSection. It configures
    * that section's model with the financial-position model OID and the lock, and the cast
    * requires the model to be a CommentDPSectionModel.
    */
   private static class DetailController extends AbstractDetailPanelController
   {
      private final Lock lock;
      private final long modelOid;

      private DetailController(final Lock lock, final long modelOid)
      {
         this.lock = lock;
         this.modelOid = modelOid;
      }

      public List<Class<? extends DPSection>> getCurrentDPSectionClassList(final Object o)
         { return Collections.singletonList(CommentDPSection.class); }

      @Override
      public void configureDPSectionModel(final DPSectionModel model, final boolean toReconfigure)
      {
         model.set("financialPositionModelOID", modelOid);
         ((CommentDPSection.CommentDPSectionModel) model).setLock(lock);
      }
   }
}

/*
 * Presents number ranges in a four-column tree table: name, start, a derived end and an assigned
 * position. The rows sit under a synthetic ROOT_KEY and two root containers read from the section
 * model. Edits in setDataItem go to container setters, which fire a section-model property change.
 * The listener then captures expansion and selection, rebuilds the sorted index of ranges that
 * have a start, resets the table, restores that state and recomputes the status text. sortedRanges
 * and completeCache are shared state: completeness decides row formats, symbols and the status
 * counts. init must run before the tree is queried, and initPositionAccountSelectionField can run
 * only after init.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableFormatViewModel;
import com.calnolio.lisa.widgets.treetable.ColumnRange;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.NodeHeightContainer;
import com.calnolio.lisa.widgets.treetable.TreePathRange;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.ArrayUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The rows are ROOT_KEY, then the assigned root container at index 0 and the not-assigned root at
 * index 1, their descendants, and one placeholder text row under a root container that has no
 * children.
 */
final class NumberRangeTreeModel extends AbstractLNTreeTableFormatViewModel {
   // constants
   static final String ROOT_KEY                  = "ROOT";
   /**
    * getCellType picks these per column only, whatever the row: column 0 is node, columns 1 and 2
    * are number, and column 3 is position.
    */
   private static final LNTableCellType nodeCellType       = new LNTableCellType("cellType_Node");
   private static final LNTableCellType positionCellType   = new LNTableCellType("cellType_Position");
   private static final LNTableCellType numberCellType     = new LNTableCellType("cellType_Number");
   private static final UIText          nameLabel             = UIText.DE("Bezeichnung");
   private static final UIText          rangeStartLabel       = UIText.DE("von (DE:Zahlenwert)");
   private static final UIText          rangeEndLabel         = UIText.DE("bis");
   private static final UIText          assignedPositionLabel = UIText.DE("Zugeordnete Position");
   /**
    * Variants for incomplete rows, each combining the normal symbol with SMALL_WARNING_16.
    * getSymbol chooses them when isComplete returns false.
    */
   private static final Symbol          accountRangeSymbol    = Symbol.createCascadingSymbol(new Symbol[] {Symbol.ACCOUNT_RANGE_16, Symbol.SMALL_WARNING_16});
   private static final Symbol          rootFolderSymbol      = Symbol.createCascadingSymbol(new Symbol[] {Symbol.FOLDER_ROOT_16, Symbol.SMALL_WARNING_16});
   private static final Symbol          folderSymbol          = Symbol.createCascadingSymbol(new Symbol[] {Symbol.FOLDER_16, Symbol.SMALL_WARNING_16});
   /**
    * Placeholder rows: getChild returns one of these for an empty root container, noRangesText for
    * the assigned root and noExceptionsText for the other. getParent and getIndexOfChild recognise
    * them by identity.
    */
   private static final UIText noRangesText      = UIText.DE("Keine Nummernkreise zugeordnet");
   private static final UIText noExceptionsText  = UIText.DE("Keine Ausnahmen definiert");
   // cell formats
   private final LNCellFormat numberCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
   /**
    * Gets its editor only in initPositionAccountSelectionField. Until then, editable position
    * cells have no editor.
    */
   private final LNCellFormat positionCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
   /**
    * Configured in init with a disabled-symbol formatter and grey text. It is used for position
    * cells whose parent already has a position.
    */
   private final LNCellFormat inheritedPositionFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
   private final LNCellFormat columnFormat = new LNCellFormat();
   // caches
   private final Map<NumberRangeContainer, Boolean> completeCache = new HashMap<NumberRangeContainer,Boolean>();
   // fields
   private AccountFrameworkDPSectionModel sectionModel;
   /**
    * Widths and weights are indexed by column. The weight of 1 on columns 0 and 3 lets them take
    * up extra width, while columns 1 and 2 start at 50 before scaling.
    */
   private int[] columnWidths = new int[] {0, 50, 50, 0};
   private double[] columnWeights = new double[] {1, 0, 0, 1};
   /**
    * Holds every container reached from ROOT_KEY whose start is non-negative, in ascending start
    * order, with equal starts as adjacent entries. computeRangeEnd, isComplete and refreshStatus
    * read it, so it must be rebuilt after a start changes and before those run.
    */
   private List<NumberRangeContainer> sortedRanges = new ArrayList<NumberRangeContainer>();
   /**
    * May be null, in which case the listener skips the capture and the restore.
    */
   private TreeTableState treeState;

   private PropertyChangeListener modelListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         // Only the two root-container keys trigger a rebuild. Changes to keyFirstRangeIndex and
         // keyLastRangeIndex also arrive here, but they only refresh the status.
         if (evt.getPropertyName().equals("keyAssignedNumberRanges") ||
             evt.getPropertyName().equals("keyNotAssignedNumberRanges"))
         {
            if (treeState != null) {
               // Captured before the reset, which discards expansion and selection. The state is
               // kept as child-index paths, so rows are found again by position.
               treeState.captureState();
            }

            // rebuild the sorted index
            rebuildRangeIndex();
            // Runs after the index rebuild, so the table rereads rows, derived ends, formats and
            // symbols from the fresh sortedRanges.
            fireTreeTableTotalReset();

            // restore the expanded nodes and the selection
            if (treeState != null) {
               treeState.restoreState();
            }
         }

         // recompute the section status
         refreshStatus();
      }
   };

   public NumberRangeTreeModel() {
      // ROOT_KEY becomes the tree root. The tree methods compare against this exact constant by
      // identity.
      super(ROOT_KEY);
      initCellFormats();
   }

   /**
    * Can be called again with another section model. The listener is detached from the previous
    * model first, so only the current model drives rebuilds. Before init, getChildCount of
    * ROOT_KEY returns 0, but most other methods dereference sectionModel.
    */
   public void init(AccountFrameworkDPSectionModel sectionModel, TreeTableState treeState) {
      if (this.sectionModel != null) {
         this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("keyAssignedNumberRanges", modelListener);
         this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("keyNotAssignedNumberRanges", modelListener);
         this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("keyFirstRangeIndex", modelListener);
         this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("keyLastRangeIndex", modelListener);
      }
      this.sectionModel = sectionModel;
      this.treeState = treeState;
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("keyAssignedNumberRanges", modelListener);
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("keyNotAssignedNumberRanges", modelListener);
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("keyFirstRangeIndex", modelListener);
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("keyLastRangeIndex", modelListener);

      inheritedPositionFormat.setCellContentFormatter(new DisabledSymbolFormatter());
      inheritedPositionFormat.setForeground(LookAndFeel.COLOR_BORDER_DARK_GREY);

      // Order matters: refreshStatus reads sortedRanges, so the index is built first, and the
      // reset comes last so that the table reads the finished state.
      rebuildRangeIndex();
      refreshStatus();
      fireTreeTableTotalReset();
   }

   /**
    * Reads the frame view config and financialPositionModel from the section model, so it needs
    * init to have run. The editor checks selections with the bookable-positions validator.
    */
   public void initPositionAccountSelectionField() {
      final AccountSelectionField selectField = new AccountSelectionField();
      final AccountSelectionFieldConfig selectionConfig = createPositionSelectionConfig();
      selectField.initSelectionField((ClarkAppFrameViewConfig) sectionModel.getFrameViewConfig(), selectionConfig,
                                     AccountSelectionFieldValidatorFactory.createBookablePositionsValidator());
      positionCellFormat.setCellEditor(selectField);
   }

   // ================================================||=========================================== //
   // ========== PRIVATE ============================||=========================================== //
   // ================================================\/=========================================== //

   private void initCellFormats() {
      // Zero-decimal number editor for the start column. It matches the FormattedNumber(value, 0,
      // true) shape that getDataItem returns for columns 1 and 2.
      numberCellFormat.setCellEditor(new FormattedNumberField(new FormattedNumber(0L, 0, true)));
      // This border applies only to column 0, through getColumnCellFormat.
      columnFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
   }

   /**
    * Picks a Resources format key from the node's place in the tree and its completeness. For
    * example, an assigned leaf with a start but no position is incomplete and gets
    * FORMAT_CONTENT_RED. Root containers are always blue, because isComplete returns true for
    * them.
    */
   private int rowFormatKey(NumberRangeContainer node) {
      final boolean complete = isComplete(node);
      if (node.getParent() == null) {
         return Resources.FORMAT_FOLDER_1_BLUE;
      }
      if (node.getChildCount() > 0) {
         if (complete) {
            return Resources.FORMAT_FOLDER_4_STANDARD;
         } else {
            return Resources.FORMAT_FOLDER_4_STANDARD_RED;
         }
      }

      if (complete) {
         return Resources.FORMAT_CONTENT_BLUE;
      } else {
         return Resources.FORMAT_CONTENT_RED;
      }
   }

   /**
    * Depth-first walk through this model's own getChildCount and getChild, so placeholder rows are
    * visited but skipped as non-containers. It only appends, so rebuildRangeIndex clears the list
    * first.
    */
   private void collectRangeContainers(Object parent) {
      for (int i = 0; i < getChildCount(parent); i++) {
         final Object child = getChild(parent, i);
         if (child instanceof NumberRangeContainer &&
             ((NumberRangeContainer) child).getFirstRangeIndex() >= 0) {
            sortedRanges.add((NumberRangeContainer) child);
         }
         // Recursion goes on under containers without a start, so leaves below an unset inner node
         // are still collected.
         collectRangeContainers(child);
      }
   }

   /**
    * Returns null when no start is set. getDataItem calls it only for leaves.
    */
   private FormattedNumber computeRangeEnd(NumberRangeContainer container) {
      // return the value based on the next higher range start value
      if (container.getFirstRangeIndex() == -1) {
         return null;
      }

      // -1 marks "no higher start found yet". Collected starts are never negative, so no real
      // start can be mistaken for it.
      long rangeEnd = -1;
      // indexOfRangeStart gives the first entry with this start, so the loop steps over every
      // duplicate. With starts 100, 100, 250 and a last index of 999, either 100 resolves to index
      // 0, skips index 1, finds 250 and ends at 249. The 250 range finds nothing higher and ends
      // at 999.
      int nextRangeIndex = indexOfRangeStart(container.getFirstRangeIndex()) + 1;
      while (nextRangeIndex < sortedRanges.size() && rangeEnd == -1) {
         final NumberRangeContainer nextRangeStart = sortedRanges.get(nextRangeIndex);
         if (nextRangeStart.getFirstRangeIndex() == container.getFirstRangeIndex()) {
            nextRangeIndex++;
         } else {
            // found the next higher range start
            rangeEnd = sortedRanges.get(nextRangeIndex).getFirstRangeIndex();
         }
      }

      // Only the highest start reaches this branch. Its range runs to keyLastRangeIndex instead of
      // to just before another start.
      if (rangeEnd == -1) {
         // there is no next higher range start, so this certainly is the highest node
         rangeEnd = ((Number) sectionModel.get("keyLastRangeIndex")).longValue();
         return new FormattedNumber(rangeEnd, 0, true);
      }

      // the range ends right before the next higher range start
      rangeEnd--;
      return new FormattedNumber(rangeEnd, 0, true);
   }

   private boolean renameContainer(NumberRangeContainer container, Object value) {
      // Name.safeValueOf builds the name from the edited string. Only the changed flag is set, and
      // no range-key event is fired, because names do not affect sorting, completeness or status.
      NameData newName = (NameData) Name.safeValueOf((String) value);
      if (container.setName(newName)) {
         this.sectionModel.propHasChanged().set(true);
         return true;
      }
      return false;
   }

   private boolean setRangeStart(NumberRangeContainer container, Object value) {
      // may delete the value
      if (value == null) {
         // A null edit clears the start to the -1 sentinel, so the container drops out of
         // sortedRanges on the next rebuild. The event key follows the root the container belongs
         // to, and it reaches the listener that rebuilds the index.
         if (container.setFirstRangeIndex(-1)) {
            if (container.isAssignedContainer()) {
               sectionModel.firePropertyChange("keyAssignedNumberRanges");
            } else {
               sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
            }
            return true;
         } else {
            return false;
         }
      }

      // validate the value
      long newRangeStart = ((Number) value).longValue();
      // The bounds are inclusive and are checked before the setter is called. With a first index
      // of 1000 and a last of 1999, 1999 is accepted, while 2000 is rejected with false and the
      // start left unchanged.
      long firstIndex = ((Number) sectionModel.get("keyFirstRangeIndex")).longValue();
      long lastIndex = ((Number) sectionModel.get("keyLastRangeIndex")).longValue();

      if (newRangeStart >= firstIndex && newRangeStart <= lastIndex &&
          container.setFirstRangeIndex(newRangeStart)) {
         if (container.isAssignedContainer()) {
            sectionModel.firePropertyChange("keyAssignedNumberRanges");
         } else {
            sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
         }
         return true;
      }
      return false;
   }

   private boolean assignPosition(NumberRangeContainer container, Object value) {
      // The new position changes completeness and the missing-position count, so it fires the same
      // root-specific event as a start change.
      if (container.setAssignedPosition((PositionTreeDataNode) value)) {
         if (container.isAssignedContainer()) {
            sectionModel.firePropertyChange("keyAssignedNumberRanges");
         } else {
            sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
         }
         return true;
      }
      return false;
   }

   /**
    * Builds status messages in a fixed order: no ranges at all, duplicate starts, leaves without a
    * start, assigned leaves without a position, and an uncovered stretch at the lower bound. It
    * stores them in keyStatus, or UITextBlock.NIL when there are none.
    */
   private void refreshStatus() {
      final NumberRangeContainer rootAssignedContainer = (NumberRangeContainer) sectionModel.get("keyAssignedNumberRanges");
      final NumberRangeContainer rootNotAssignedContainer = (NumberRangeContainer) sectionModel.get("keyNotAssignedNumberRanges");
      final List<Data> statusTexts = new ArrayList<Data>();

      // When both roots are empty, only the single "none present" message is produced and every
      // other check is skipped.
      if (rootAssignedContainer.getChildCount() == 0 && rootNotAssignedContainer.getChildCount() == 0) {
         statusTexts.add(UIText.DE("Es sind keine Nummernkreise vorhanden."));
      } else {
         // check for ranges with the same start index, missing start indices,
         // missing assigned positions and gaps
         final Set<Long> startIndices = new HashSet<Long>();

         for (NumberRangeContainer node : sortedRanges) {
            startIndices.add(node.getFirstRangeIndex());
         }

         // Index 0 counts leaves without a start, and index 1 counts assigned leaves without a
         // position.
         final int[] misconfiguredNodes = countProblems(ROOT_KEY);
         // Boxed to Long so that contains below compares by equals against the Set<Long>.
         final Long firstRangeIndex = ((Number) sectionModel.get("keyFirstRangeIndex")).longValue();

         // some ranges cover the same range index => conflict
         if (sortedRanges.size() != startIndices.size()) {
            // Counts every entry beyond the first for each start. Starts 100, 100, 100, 200 give 4
            // entries and 2 distinct values, which is 2 conflicts.
            final int numOfConflicts = sortedRanges.size() - startIndices.size();
            statusTexts.add(UIText.iif(numOfConflicts == 1)
                  .thenDE("Ein Nummernkreis umfasst denselben Wertebereich.")
                  .otherwise("%1 Nummernkreise umfassen denselben Wertebereich.")
                  .param("%1", numOfConflicts).build());
         }
         // some nodes do not have the first range index set => problem
         if (misconfiguredNodes[0] > 0) {
            statusTexts.add(UIText.iif(misconfiguredNodes[0] == 1)
                  .thenDE("Für einen Nummernkreis ist noch kein Wert in der Spalte 'Von' angegeben.")
                  .otherwise("Für %1 Nummernkreise sind noch keine Werte in der Spalte 'Von' angegeben.")
                  .param("%1", misconfiguredNodes[0]).build());

         }
         // some assigned nodes do not have a position => problem
         if (misconfiguredNodes[1] > 0) {
            statusTexts.add(UIText.iif(misconfiguredNodes[1] == 1)
                  .thenDE("Ein Nummernkreis ist noch nicht zugeordnet.")
                  .otherwise("%1 Nummernkreise sind noch nicht zugeordnet.")
                  .param("%1", misconfiguredNodes[1]).build());

         }
         // check for gaps => error
         if (!startIndices.contains(firstRangeIndex)) {
            final long endValue;
            if (sortedRanges.isEmpty()) {
               endValue = ((Number) sectionModel.get("keyLastRangeIndex")).longValue();
            } else {
               endValue = sortedRanges.get(0).getFirstRangeIndex() - 1;
            }
            statusTexts.add(UIText.textDE("Die Konfiguration deckt nicht den Wertebereich von %1 bis %2 ab.")
                  .param("%1", firstRangeIndex.longValue()).param("%2", endValue).build());
         }
      }

      if (statusTexts.isEmpty()) {
         sectionModel.set("keyStatus", UITextBlock.NIL);
      } else {
         // Messages are joined with a line break between each pair and none after the last.
         final UITextBlockGlobalBuilder block = UITextBlockGlobalBuilder.create();
         final Iterator<Data> iter = statusTexts.iterator();
         while (iter.hasNext()) {
            block.append(iter.next());
            if (iter.hasNext()) {
               block.appendLine();
            }
         }
         sectionModel.set("keyStatus", block.toUITextBlock());
      }
   }

   /**
    * The cache is cleared here because completeness includes the duplicate-start check against
    * sortedRanges, so entries from before a start change could be stale.
    */
   private void rebuildRangeIndex() {
      sortedRanges.clear();
      completeCache.clear();
      collectRangeContainers(ROOT_KEY);
      sortRanges();
   }

   private void sortRanges() {
      // Sorts ascending by start with nulls last. Collections.sort is stable, so equal starts keep
      // the depth-first tree order from collectRangeContainers.
      Collections.sort(sortedRanges, new Comparator<NumberRangeContainer>() {
         @Override
         public int compare(NumberRangeContainer n1, NumberRangeContainer n2) {
            if (n1 == n2) {
               return 0;
            }
            if (n1 == null) {
               return 1;
            }
            if (n2 == null) {
               return -1;
            }

            final long firstRangeIndex1 = n1.getFirstRangeIndex();
            final long firstRangeIndex2 = n2.getFirstRangeIndex();

            if (firstRangeIndex1 > firstRangeIndex2) {
               return 1;
            }
            if (firstRangeIndex1 < firstRangeIndex2) {
               return -1;
            }
            return 0;
         }
      });

      // Publishes the lowest and highest entries under keySmallIndex and keyLargeIndex, or null
      // for both when no container has a start.
      if(!sortedRanges.isEmpty()) {
         sectionModel.set("keySmallIndex", sortedRanges.get(0));
         sectionModel.set("keyLargeIndex", sortedRanges.get(sortedRanges.size() - 1));
      } else {
         sectionModel.set("keySmallIndex", null);
         sectionModel.set("keyLargeIndex", null);
      }

      // Each rebuild therefore resets the table itself, in addition to the reset done by init or
      // the listener.
      fireTreeTableTotalReset();
   }

   /* ========== HELPER METHODS ================================================================ */

   private int[] countProblems(Object parent) {
      // Returns the two counts summed over the whole subtree. Root containers are walked for their
      // children but never counted themselves.
      final int[] result = new int[] { 0, 0 };

      for (int i = 0; i < getChildCount(parent); i++) {
         final Object child = getChild(parent, i);
         if (child instanceof NumberRangeContainer) {
            final NumberRangeContainer container = (NumberRangeContainer) child;
            if (container.getParent() != null) {
               // Inner nodes are not counted even without a start or a position, since only leaves
               // use these values.
               if (container.getChildCount() == 0) {
                  // node without children => check if it has an assigned position
                  // and a range index set (nodes with children do not use these values)
                  if (container.getFirstRangeIndex() == -1) {
                     result[0]++;
                  }
                  if (container.isAssignedContainer() && container.getAssignedPosition() == null) {
                     result[1]++;
                  }
               }
            }

            // add the problem counts of the children to the result
            final int[] childResult = countProblems(container);
            result[0] += childResult[0];
            result[1] += childResult[1];
         }
      }

      return result;
   }

   /**
    * Linear scan that returns the first entry with the given start, or -1. Because the list is
    * sorted, the first match is the lowest position of any duplicate group.
    */
   private int indexOfRangeStart(long firstIndex) {
      for (int i = 0; i < sortedRanges.size(); i++) {
         final NumberRangeContainer currentRange = sortedRanges.get(i);
         if (currentRange.getFirstRangeIndex() == firstIndex) {
            return i;
         }
      }
      return -1;
   }

   /**
    * A leaf is complete only if three things hold: it has a start, an assigned container has a
    * position, and no other range shares its start. An inner node is complete only if all its
    * children are. Results are cached per container until invalidateCache, evictCache or a
    * rebuild of the range index removes them. Root containers are always complete and are never
    * cached.
    */
   private boolean isComplete(NumberRangeContainer container) {
      // the root container is always complete
      if (container.getParent() == null) {
         return true;
      }

      // check the cache
      if (completeCache.containsKey(container)) {
         return completeCache.get(container);
      }

      // return false on the first incomplete child, true if all children
      // are complete
      if (container.getChildCount() > 0) {
         for (int i = 0; i < container.getChildCount(); i++) {
            // The recursion caches each child it visits. It stops at the first incomplete child,
            // so later siblings may stay uncached.
            if (!isComplete(container.getChild(i))) {
               completeCache.put(container, false);
               return false;
            }
         }

         completeCache.put(container, true);
         return true;
      }

      // this is a leaf
      if (container.isAssignedContainer() && container.getAssignedPosition() == null) {
         completeCache.put(container, false);
         return false;
      }

      if (container.getFirstRangeIndex() == -1) {
         completeCache.put(container, false);
         return false;
      }

      // make sure there are no other range matches
      final int index = indexOfRangeStart(container.getFirstRangeIndex());
      // Since index is always the first entry with this start, comparing it with the next entry
      // catches every member of a duplicate group. With starts 100, 100, both containers resolve
      // to index 0, entry 1 is also 100, and both are incomplete.
      final boolean isComplete = index + 1 >= sortedRanges.size() ||
            sortedRanges.get(index + 1).getFirstRangeIndex() !=
            container.getFirstRangeIndex();

      completeCache.put(container, isComplete);
      return isComplete;
   }

   /**
    * Removes the cached information for the given node and its children,
    * and for its parent nodes if the node is not complete.
    */
   private void invalidateCache(NumberRangeContainer changedNode) {
      // The subtree is evicted first, so the isComplete call below recomputes this node from its
      // current values.
      evictCache(changedNode);

      // Ancestors are dropped only when the node is incomplete, so they recompute as incomplete.
      // When the node is complete, their cached entries stay.
      if (!isComplete(changedNode)) {
         NumberRangeContainer parent = changedNode.getParent();
         while (parent != null) {
            completeCache.remove(parent);
            parent = parent.getParent();
         }
      }
   }

   /**
    * Walks the container's own children, not the tree model, so placeholder rows are never
    * involved.
    */
   private void evictCache(NumberRangeContainer node) {
      completeCache.remove(node);
      if (node.getChildCount() > 0) {
         for (int i = 0; i < node.getChildCount(); i++) {
            evictCache(node.getChild(i));
         }
      }
   }

   /**
    * Checks only the direct parent's position, not any further ancestors.
    */
   private boolean hasAssignedParent(NumberRangeContainer node) {
      NumberRangeContainer parent = node.getParent();
      if (parent == null || parent.getAssignedPosition() == null) {
         return false;
      }
      return true;
   }

   /**
    * The selectable OIDs are the ledgers around the object of financialPositionModel, merged with
    * the statistic book OIDs. They are passed to AccountSelectionFieldConfig.create with the flags
    * false and true.
    */
   private AccountSelectionFieldConfig createPositionSelectionConfig() {
      final long[] surroundingLedgers = StatisticsUtil.readSurroundingLedgerOIDs(((IdentifiableView) sectionModel.get("financialPositionModel")).getObjectID(), sectionModel.getContext());
      final long[] selectionOIDs = ArrayUtil.mergeArrays(surroundingLedgers, StatisticsUtil.getStatisticBookOIDs());
      return AccountSelectionFieldConfig.create(selectionOIDs, false, true);
   }

   // ===========================|| TREE MODEL || ========================= //

   public Object getParent(Object node) {
      // Identity comparisons: ROOT_KEY and the placeholder texts must be the same instances that
      // getChild hands out.
      if (node == ROOT_KEY) {
         return null;
      }
      // Each placeholder's parent is the root it stands in for: noRangesText under index 0 and
      // noExceptionsText under index 1, matching getChild.
      if (node == noRangesText) {
         return this.getChild(ROOT_KEY, 0);
      }
      if (node == noExceptionsText) {
         return this.getChild(ROOT_KEY, 1);
      }
      final NumberRangeContainer container = (NumberRangeContainer) node;
      // Root containers have no container parent, so the synthetic ROOT_KEY is reported instead.
      if (container.getParent() == null) {
         return ROOT_KEY;
      }
      return container.getParent();
   }

   public Object getChild(Object parent, int index) {
      // Index 0 gives the assigned root, and any other index gives the not-assigned root.
      if (parent == ROOT_KEY) {
         if (index == 0) {
            return sectionModel.get("keyAssignedNumberRanges");
         } else {
            return sectionModel.get("keyNotAssignedNumberRanges");
         }
      }
      final NumberRangeContainer container = (NumberRangeContainer) parent;
      // An empty root container reports its placeholder for any index, matching the single child
      // that getChildCount gives it.
      if (container.getParent() == null && container.getChildCount() == 0) {
         if (container.isAssignedContainer()) {
            return noRangesText;
         } else {
            return noExceptionsText;
         }
      }
      return container.getChild(index);
   }

   public int getChildCount(Object parent) {
      if (parent == ROOT_KEY) {
         // Reports 0 while sectionModel is null, so the table shows nothing before init.
         return sectionModel == null ? 0 : 2;
      }
      if (parent == noRangesText || parent == noExceptionsText) {
         return 0;
      }
      final NumberRangeContainer container = (NumberRangeContainer) parent;
      final int childCount = ((NumberRangeContainer) parent).getChildCount();
      // An empty root container reports 1 so that its placeholder row appears.
      if (container.getParent() == null && childCount == 0 ) {
         return 1;
      }
      return childCount;
   }

   public int getIndexOfChild(Object parent, Object child) {
      if (parent == ROOT_KEY) {
         // Under ROOT_KEY the index comes from the assigned flag rather than a lookup, mirroring
         // getChild.
         if(((NumberRangeContainer) child).isAssignedContainer()) {
            return 0;
         }else{
            return 1;
         }
      }
      if (child == noRangesText || child == noExceptionsText) {
         return 0;
      }
      final NumberRangeContainer container = (NumberRangeContainer) parent;
      for (int i = 0; i < container.getChildCount(); i++) {
         // Compares with equals and falls through to -1 when the child is not found.
         // TreeTableState.toTreePath treats -1 as an unresolvable step.
         if (container.getChild(i).equals(child)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Derived from getChildCount, so an empty root container is not a leaf, because it has its
    * placeholder, while the placeholder itself is a leaf.
    */
   public boolean isLeaf(Object node) {
      return getChildCount(node) == 0;
   }

   public Object getDataItem(Object rowItem, int columnIndex) {
      if (rowItem == ROOT_KEY) {
         return null;
      }

      if (rowItem == noRangesText || rowItem == noExceptionsText) {
         switch(columnIndex) {
            // Placeholders show their text in column 0 only.
            case 0 : return rowItem;
            default: return null;
         }
      }

      final NumberRangeContainer container = (NumberRangeContainer) rowItem;
      switch (columnIndex) {
         case 0:
            return container.toData();
         case 1:
            final long firstRangeIndex = container.getFirstRangeIndex();
            // Inner nodes and leaves without a start show an empty start cell. A leaf with start
            // 1200 shows 1200 with zero decimals.
            if (firstRangeIndex < 0 || !isLeaf(rowItem)) {
               return null;
            }
            return new FormattedNumber(firstRangeIndex, 0, true);
         case 2:
            if(!isLeaf(container)) {
               return null;
            }
            return computeRangeEnd(container);
         case 3:
            return container.getAssignedPosition();
         default:
            return null;
      }
   }

   // ===========================|| TREE TABLE MODEL || ========================= //

   public int getColumnCount() {
      return 4;
   }

   public int getColumnLabelRowCount() {
      return 1;
   }

   public Object getColumnLabel(int row, int column) {
      switch (column) {
         case 0:
            return nameLabel;
         case 1:
            return rangeStartLabel;
         case 2:
            return rangeEndLabel;
         case 3:
            return assignedPositionLabel;
         default:
            return null;
      }
   }

   public LNTableCellType getCellType(Object rowItem, int column) {
      switch(column) {
         case 0:
            return nodeCellType;
         case 1:
         case 2:
            return numberCellType;
         case 3:
            return positionCellType;
         default:
            return null;
      }
   }

   /**
    * Only container rows in columns 0, 1 and 3 are editable. Column 2 is derived and never stored.
    * After a successful edit, the cache entries touched by the change are invalidated.
    */
   protected boolean setDataItem(Object rowItem, int column, Object newValue) {
      if (rowItem instanceof NumberRangeContainer) {
         final NumberRangeContainer container = (NumberRangeContainer) rowItem;
         boolean modified = false;

         switch(column) {
            case 0:
               modified = renameContainer(container, newValue);
               break;
            case 1:
               modified = setRangeStart(container, newValue);
               break;
            case 3:
               modified = assignPosition(container, newValue);
               break;
         }

         if (modified) {
            invalidateCache(container);
            return true;
         }
         return false;
      } else {
         return false;
      }
   }

   public LNCellFormat getCellFormat(Object rowItem, int column, boolean expanded) {
      // Root containers and placeholder rows get null for every column.
      if (rowItem instanceof NumberRangeContainer && ((NumberRangeContainer) rowItem).getParent() != null) {
         final NumberRangeContainer container = (NumberRangeContainer) rowItem;

         switch (column) {
            case 0:
               return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
            case 1:
               // The number editor is offered only on leaves, matching getDataItem, which shows no
               // start for inner nodes.
               return isLeaf(rowItem) ? numberCellFormat
                     : LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
            case 2:
               return LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER;
            case 3:
               if (!container.isAssignedContainer()){
                  return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
               }

               // When the parent already has a position, the cell uses the grey, disabled-symbol
               // format. Otherwise it uses the format that carries the account selection editor.
               if (hasAssignedParent(container)) {
                  return inheritedPositionFormat;
               }else{
                  return positionCellFormat;
               }
            default:
               return null;
         }
      }

      return null;
   }

   public LNCellFormat getColumnCellFormat(int column, boolean expanded) {
      if (column == 0) {
         return columnFormat;
      }
      return null;
   }

   public LNCellFormat getRowFormat(Object rowItem, boolean expanded) {
      if (rowItem == ROOT_KEY) {
         return null;
      }

      // Placeholder rows use the red content row format.
      if (!(rowItem instanceof NumberRangeContainer)) {
         return Resources.getInstance().getRowFormat(Resources.FORMAT_CONTENT_RED).getRowFormat();
      }

      final NumberRangeContainer container = (NumberRangeContainer) rowItem;
      final int rowFormatKey = rowFormatKey(container);
      // The expanded and collapsed variants both come from the same Resources entry.
      if (expanded) {
         return Resources.getInstance().getRowFormat(rowFormatKey).getExpandedRowFormat();
      } else {
         return Resources.getInstance().getRowFormat(rowFormatKey).getRowFormat();
      }
   }

   public LNCellFormat getColumnLabelFormat(int row, int column, boolean expanded) {
      return LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER;
   }

   @NotNull
   public Symbol getSymbol(Object rowItem) {
      if (rowItem instanceof NumberRangeContainer) {
         final NumberRangeContainer container = (NumberRangeContainer) rowItem;
         final boolean complete = isComplete(container);

         if (container.getParent() == null) {
            return complete ? Symbol.FOLDER_ROOT_16 : rootFolderSymbol;

         } else if (container.getChildCount() > 0) {
            Symbol symbol = complete ? Symbol.FOLDER_16 : folderSymbol;
            return container.isMarkedAsCut() ? Symbol.createDisabledSymbol(symbol) : symbol;

         } else {
            Symbol symbol = complete ? Symbol.ACCOUNT_RANGE_16 : accountRangeSymbol;
            return container.isMarkedAsCut() ? Symbol.createDisabledSymbol(symbol) : symbol;
         }
      } else {
         return Symbol.DELETE_16;
      }
   }

   public int getRowHeight(Object rowItem, boolean expanded, UIScaleContext scaling) {
      if (rowItem instanceof NumberRangeContainer) {
         // Uses the same format key as getRowFormat, so row height follows the chosen row format.
         // Placeholders fall back to 20.
         return Resources.getInstance().getRowFormat(rowFormatKey((NumberRangeContainer) rowItem)).getHeight(expanded, scaling);
      }
      // this row item has the default height
      return 20;
   }

   /**
    * Ignored: row heights come only from Resources.
    */
   public void setRowHeight(Object rowItem, int height) {
      // not for this model
   }

   public void setRowHeight(NodeHeightContainer[] rowHeights) {
      // not for this model
   }

   /**
    * Widths are stored unscaled and scaled on every read.
    */
   public int getColumnWidth(int column, UIScaleContext scaling) {
      return scaling.scaleValue(columnWidths[column]);
   }

   public void setColumnWidth(int column, int width) {
      // Fires only when the width actually changes.
      final boolean updateColumns = columnWidths[column] != width;
      if (updateColumns) {
         columnWidths[column] = width;
         fireTreeTableColumnWidthChanged();
      }
   }

   public void setColumnWidth(ColumnWidthContainer[] columnWidths) {
      boolean updateColumns = false;

      for (ColumnWidthContainer column : columnWidths) {
         // Every width is stored, and changes are gathered so that at most one event fires for the
         // whole batch.
         updateColumns |= this.columnWidths[column.getColumn()] != column
               .getWidth();
         this.columnWidths[column.getColumn()] = column.getWidth();
      }

      if (updateColumns) {
         fireTreeTableColumnWidthChanged();
      }
   }

   public double getColumnAdjustingWeight(int column) {
      return columnWeights[column];
   }

   public void setColumnAdjustingWeight(int column, double weight) {
      // Only columns 0 and 3 accept a weight. Calls for other columns are ignored and fire no
      // event.
      if (column == 0 || column == 3) {
         columnWeights[column] = weight;
         fireTreeTableColumnWidthChanged();
      }
   }

   public int getColumnLabelRowHeight(int row, UIScaleContext scaling) {
      return 20;
   }

   /**
    * A {@link com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter}
    * which replaces the symbol with a disabled version.
    */
   private static class DisabledSymbolFormatter extends DefaultLNCellContentFormatter {
      @Override
      @NotNull
      public Symbol getSymbol(Object cellValue) {
         // Takes the default formatter's symbol and returns its disabled version. It reaches the
         // table through inheritedPositionFormat.
         final Symbol symbol = super.getSymbol(cellValue);
         return Symbol.createDisabledSymbol(symbol);
      }
   }

   /**
    * Utility object for storing and reapplying the model state. Saves expanded nodes,
    * group selection and focus.
    */
   static class TreeTableState {
      private LNTreeTable table;
      /**
       * Each entry is a list of child indices from ROOT_KEY. For example, [0, 2] is the third
       * child of the assigned root.
       */
      private final List<List<Integer>> expandedPaths;
      /**
       * Selected column ranges, keyed by the index path of their row.
       */
      private Map<List<Integer>, ColumnRange> selectedRanges;
      /**
       * Empty when no focus was captured. toTreePath turns an empty list into the root path
       * itself.
       */
      private List<Integer> focusedPath;
      private int focusedColumn;

      TreeTableState(LNTreeTable table) {
         this.table = table;
         expandedPaths = new ArrayList<List<Integer>>();
         selectedRanges = new HashMap<List<Integer>, ColumnRange>();
         focusedPath = new ArrayList<Integer>();
      }

      /**
       * Clears the previous capture first. Paths of length 1, which is ROOT_KEY alone, are skipped
       * because restoreState always expands the root itself.
       */
      private void captureState() {
         expandedPaths.clear();
         selectedRanges.clear();
         focusedPath.clear();

         // store the expanded paths
         for (TreePath path : table.getExpandedNodes()) {
            if (path.getPathCount() > 1) {
               expandedPaths.add(toIndexPath(path));
            }
         }

         final LNTreeTableSelection selection = table.getSelectionModel().getSelection();
         LNTreeTableSelection.RangeIterator iter = selection.rangeIterator();
         while (iter.hasNext()) {
            TreePathRange range = iter.next();
            TreePath path = range.getTreePath();
            if (path.getPathCount() > 1) {
               List<Integer> indexPath = toIndexPath(path);
               selectedRanges.put(indexPath, range.getColumnRange());
            }
         }

         // store the focus
         final LNTreeTableCell focusedCell = selection.getFocusedCell();
         // With no focused cell, focusedPath stays empty and focusedColumn keeps its previous
         // value.
         if (focusedCell != null) {
            focusedPath = toIndexPath(focusedCell.getTreePath());
            focusedColumn = focusedCell.getColumn();
         }
      }

      private void restoreState() {
         // re-expand the nodes
         List<TreePath> expandedNodes = new ArrayList<TreePath>(expandedPaths.size() + 1);
         // The root is always expanded first, then every stored path that still resolves. Paths
         // that no longer resolve are dropped.
         expandedNodes.add(new TreePath(ROOT_KEY));
         for (List<Integer> path : expandedPaths) {
            TreePath treePath = toTreePath(path);
            if (treePath != null) {
               expandedNodes.add(treePath);
            }
         }
         table.setExpandedNodes(expandedNodes.toArray(new TreePath[expandedNodes.size()]));

         // clear the selection
         table.getSelectionModel().setSelection(LNTreeTableSelection.EMPTY, false, false);

         // restore the focus and selection
         TreePath focusedRowTreePath = toTreePath(focusedPath);
         // The selection is rebuilt only when the focused path resolves. Stored ranges whose paths
         // no longer resolve are dropped, and the focused cell is passed for all three cell
         // arguments.
         if (focusedRowTreePath != null) {
            LNTreeTableCell cell = new LNTreeTableCell(focusedRowTreePath, focusedColumn);

            List<TreePathRange> ranges = new ArrayList<TreePathRange>(selectedRanges.size());
            for (Map.Entry<List<Integer>, ColumnRange> range : selectedRanges.entrySet()) {
               TreePath treePath = toTreePath(range.getKey());
               if (treePath != null) {
                  ranges.add(new TreePathRange(treePath, range.getValue()));
               }
            }

            LNTreeTableSelection selection = new LNTreeTableSelection(ranges.toArray(new TreePathRange[ranges.size()]), cell, cell, cell);
            table.getSelectionModel().setSelection(selection, true, false);
         }
      }

      /**
       * Converts each step to the child's index through the table's model, skipping the root. An
       * index may be -1 when the model cannot find the child.
       */
      private List<Integer> toIndexPath(TreePath path) {
         Object[] nodes = path.getPath();
         final List<Integer> result = new ArrayList<Integer>(nodes.length - 1);

         for (int i = 1; i < nodes.length; i++) {
            Object parent = nodes[i - 1];
            Object child = nodes[i];
            result.add(table.getModel().getIndexOfChild(parent, child));
         }

         return result;
      }

      /**
       * Walks from ROOT_KEY and gives up with null at the first negative or out-of-range index.
       * For example, [1, 5] fails when the not-assigned root has only 3 children.
       */
      private TreePath toTreePath(List<Integer> indexPath) {
         TreePath result = new TreePath(ROOT_KEY);

         for (Integer index : indexPath) {
            Object parent = result.getLastPathComponent();
            if (index >= 0 && table.getModel().getChildCount(parent) > index) {
               final Object child = table.getModel().getChild(parent, index);
               result = result.pathByAddingChild(child);
            } else {
               return null;
            }
         }

         return result;
      }
   }
}

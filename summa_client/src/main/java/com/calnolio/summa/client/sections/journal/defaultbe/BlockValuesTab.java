/*
 * Shows the blocks stored under the section model's "blocks" property in a list editor on the
 * left, and the focused block's details on the right. A placeholder panel takes the details area's
 * place when no row is focused or the list is empty. initDPSection wires the list model and
 * listens for "blocks" and "BlocksDevided" changes, and activate and deactivate add and remove the
 * currency veto, commit-abort and focused-row listeners in matching pairs. The commitEnabled flag
 * is updated by the commit-abort listener and decides whether a transaction-currency change first
 * asks the user about historical rates. The nested list-editor model edits the block list in place
 * and fires a model change after each edit.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorFocusedRowListener;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.splitpane.LNSplitPane;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

final class BlockValuesTab extends DPSectionTab {

  private final LeftRightSplitPane splitPane = new LeftRightSplitPane(LNSplitPane.InitialDividerLocation.PREFERRED_SIZE_FIRST_COMPONENT);
  private final FormPanel overviewPanel = new FormPanel(UIText.DE("Übersicht"), true);
  private final BlockDetailsPanel blockDetailsPanel = new BlockDetailsPanel();
  /**
   * Shares one grid cell with blockDetailsPanel (see initUI); updateVisibility and the focused-row
   * listener make exactly one of the two visible at a time.
   */
  private final FormPanel noDetailsPanel = new FormPanel(UIText.DE("Details"), true);

  private final ListEditor valueListEditor = new ListEditor();

  private DPSectionModel sectionModel;
  /**
   * Starts true and is reset to true on every activate and deactivate; the commit-abort listener
   * overwrites it in between.
   */
  boolean commitEnabled = true;
  /**
   * The listeners are created once so that the same instances passed to the add calls in activate
   * can be removed in deactivate.
   */
  private VetoableChangeListener currencyChangeListener = this::confirmCurrencyChange;
  private DPSectionModel.CommitAbortListener commitAbortListener = createCommitAbortListener();

  /**
   * Registered for both property names in initDPSection, so the name check picks the reaction:
   * "blocks" refreshes visibility and focus, while "BlocksDevided" selects row index 1 (the second
   * row) and names a lone unnamed block.
   */
  private final PropertyChangeListener blocksChangeListener = evt -> {
    if (evt.getPropertyName().equals("blocks")) {
      updateVisibility();
      ensureRowSelected();
    } else if (evt.getPropertyName().equals("BlocksDevided")) {
      valueListEditor.setSelection(1);
      nameSingleBlock();
    }
  };

  private final ListEditorFocusedRowListener focusedRowListener = focusedRow -> {
    // A focused row of -1 means nothing is focused, so the divider is pushed right until the whole
    // list editor fits, and never moved left. For example, with the divider at 200, a preferred
    // width of 260 and a divider width of 5, it moves to 265.
    if (focusedRow == -1) {
      // change divider location
      splitPane.setHorizontalDividerLocation(
          Math.max(splitPane.getHorizontalDividerLocation(),
              valueListEditor.getPreferredSize().width + splitPane.getDividerWidth()));
    }

    boolean dontShowEmptyPanel = focusedRow != -1;
    blockDetailsPanel.setVisible(dontShowEmptyPanel);
    noDetailsPanel.setVisible(!dontShowEmptyPanel);
    if (dontShowEmptyPanel) {
      // The row index is used directly on the block list, so list-editor rows must stay in the
      // same order as the blocks.
      BlockContainer selectedBlock = getBlocks().get(focusedRow);
      blockDetailsPanel.showBlock(selectedBlock);
    }
  };

  BlockValuesTab() {
    super(UIText.DE("Werte"), true);
  }

  /**
   * Selects the first block whose name string equals the given name; if none matches, -1 is passed
   * on as the selection. Nothing happens until initDPSection has installed the block model.
   */
  void selectBlockByName(String name) {
    ListEditorModel model = valueListEditor.getListEditorModel();
    if (model instanceof BlockListEditorModel) {
      int rowIndex = ((BlockListEditorModel) model).getRowIndexOfFirstValue(name);
      valueListEditor.setSelection(rowIndex);
    }
  }

  @Override
  public boolean shouldSetUsable(Usable component, boolean usable) {
    // sectionModel is assigned in initDPSection, so this path relies on that having run first.
    if (component == overviewPanel) {
      // The overview is only usable if design mode is permitted.
      return usable && (Boolean) sectionModel.get("isDesignModePermitted");
    }
    return super.shouldSetUsable(component, usable);
  }

  @Override
  protected void initDPSection(DPSection dpSection) {
    this.sectionModel = dpSection.getDPSectionModel();
    DetailPanelContext context = dpSection.getDetailPanelContext();

    // The model reads and writes the live "blocks" list of the section model.
    ListEditorModel model = new BlockListEditorModel(sectionModel, "blocks");

    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("blocks", blocksChangeListener);
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("BlocksDevided", blocksChangeListener);

    valueListEditor.setModel(model);
    blockDetailsPanel.setSectionModel(sectionModel);
    blockDetailsPanel.setDetailPanelContext(context);
    blockDetailsPanel.setDPSection(dpSection);

    // The duplicate action works on the same model instance that the editor displays.
    valueListEditor.addListEditorUserAction(new DuplicateRowAction(valueListEditor, model));

    // Runs only after the details panel has received its section model, context and section.
    blockDetailsPanel.initializeComponents();
    updateVisibility();
    ensureRowSelected();
  }

  @Override
  protected void activate() {
    // The currency veto exists only while the tab is active; deactivate removes the same listener.
    sectionModel.getVetoableChangeFacade().addVetoableChangeListener("transactionCurrency", currencyChangeListener);
    sectionModel.addCommitAbortListener(commitAbortListener);
    commitEnabled = true;
    valueListEditor.addListEditorFocusedRowEditorListener(focusedRowListener);
    // Syncs the details panel with the current focus before ensureRowSelected may move the focus
    // to row 0.
    blockDetailsPanel.focusRow(valueListEditor.getFocusedRowIndex());
    ensureRowSelected();
    blockDetailsPanel.registerListeners();
    updateVisibility();
  }

  @Override
  protected void deactivate() {
    sectionModel.getVetoableChangeFacade().removeVetoableChangeListener("transactionCurrency", currencyChangeListener);
    sectionModel.removeCommitAbortListener(commitAbortListener);
    commitEnabled = true;
    valueListEditor.removeListEditorFocusedRowListener(focusedRowListener);
    blockDetailsPanel.unregisterListeners();
  }

  @Override
  protected void initUI() {
    valueListEditor.setMoveAvailable(true);
    valueListEditor.setAddAndRemoveAvailable(true);
    valueListEditor.setPrintAvailable(true);

    valueListEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);
    overviewPanel.add(0, 0, valueListEditor, FormPanel.BOTH_FILL);
    overviewPanel.addColToFillIfSpaceAvailable(0);

    InnerFormPanel formPanelRight = new InnerFormPanel();
    // Keeps the current minimum height but lowers the minimum width to 50 pixels, so the split
    // pane can shrink the right side that far.
    formPanelRight.setMinimumSize(new Dimension(50, formPanelRight.getMinimumSize().height));
    FormLayout formLayout = FormLayout.createEmbeddedDefault(formPanelRight);

    LNLabel label = LNLabel.createCaption(UIText.DE("Keine Details verfügbar."));
    noDetailsPanel.add(0, 0, label, FormPanel.CENTER);
    noDetailsPanel.addColToFillIfSpaceAvailable(label);
    noDetailsPanel.addRowToFillIfSpaceAvailable(label);
    // Both panels occupy cell (0,0); their visibility decides which one is seen.
    formLayout.add(0, 0, blockDetailsPanel, FormAlignment.BOTH_FILL);
    formLayout.add(0, 0, noDetailsPanel, FormAlignment.BOTH_FILL);
    formLayout.addColumnToFillIfSpaceAvailable(0);
    formLayout.addRowToFillIfSpaceAvailable(0);

    splitPane.setOpaque(false);
    splitPane.setLeftComponent(overviewPanel);
    splitPane.setRightComponent(formPanelRight);
    getContentPanelLayout().add(0, 0, splitPane, BOTH_FILL);

    getContentPanelLayout().addRowToFillIfSpaceAvailable(0);
    getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
  }

  /**
   * Zero blocks show the placeholder and keep the overview visible, because the size is not 1. A
   * single block whose name is NIL hides the overview and shows its details.
   */
  private void updateVisibility() {
    List<BlockContainer> blocks = getBlocks();
    boolean showEmptyPanel = blocks.isEmpty();
    // hide overviewPanel when there is only one block with NIL name
    boolean showOverviewPanel = !(blocks.size() == 1 && blocks.get(0).getName().isNIL());
    overviewPanel.setVisible(showOverviewPanel);
    blockDetailsPanel.setVisible(!showEmptyPanel);
    noDetailsPanel.setVisible(showEmptyPanel);
  }

  /**
   * Ensures that a block is selected.
   */
  private void ensureRowSelected() {
    int focusedRow = valueListEditor.getFocusedRowIndex();
    // Falls back to the first row only when nothing is focused, so an existing focus is kept.
    if (focusedRow == -1) {
      valueListEditor.setSelection(0);
    }
  }

  /**
   * Sets the name of a single block to the name held by the section model
   * if the name of that block is empty (NIL).
   */
  private void nameSingleBlock() {
    List<BlockContainer> blocks = getBlocks();
    if (blocks.size() == 1 && blocks.get(0).getName().isNIL()) {
      // Converts the section's NameData into a Name. Firing "blocks" afterwards reruns this tab's
      // listener, which shows the overview again because the name is no longer NIL.
      blocks.get(0).setName(((NameData) sectionModel.get("name")).translateToName());
      sectionModel.firePropertyChange("blocks");
    }
  }

  @NotNull
  private List<BlockContainer> getBlocks() {
    // When the list is non-empty, the model's own list is returned, so changes to its blocks reach
    // the section model. When it is empty, an immutable empty list is returned, so callers must
    // not add to it.
    List<BlockContainer> blocks = (List<BlockContainer>) sectionModel.get("blocks");
    return blocks.isEmpty() ? Collections.emptyList() : blocks;
  }

  /**
   * Runs as a veto on "transactionCurrency". It asks only when commits are enabled and some
   * booking value has historical rates. Answering yes clears those entries before the change goes
   * ahead; answering no throws, which cancels the change.
   */
  private void confirmCurrencyChange(PropertyChangeEvent evt) throws PropertyVetoException {
    if (commitEnabled && hasHistoricalRates()) {
      boolean doIt = LNOptionPane.showYesNoDialog(getXWindow(),
          UIText.DE("Historische Kurse gefunden"),
          UIText.DE("Wenn Sie die Transaktionswährung ändern, werden alle eingetragenen historischen Kurse dieses Belegs gelöscht. Gebuchte Werte bleiben unverändert. Möchten Sie fortfahren?"));
      if (doIt) {
        assert sectionModel instanceof DefaultBEDPSectionModel;
        ((DefaultBEDPSectionModel) sectionModel).clearHistoricalRateEntries();
      } else {
        throw new PropertyVetoException("Transaction currency will not be changed. User aborted.", evt);
      }
    }
  }

  private DPSectionModel.CommitAbortListener createCommitAbortListener() {
    return new DPSectionModel.CommitAbortListener() {
      @Override
      public void handle(byte statusCode) {
        // Status codes 1 and 2 enable the currency dialog and any other code disables it, until
        // the next activate or deactivate resets the flag.
        commitEnabled = statusCode == 1 || statusCode == 2;
      }

      @Override
      public boolean isShowPleaseWaitMessage() {
        return false;
      }
    };
  }

  private boolean hasHistoricalRates() {
    // Walks blocks, then sub-blocks, then rows, then booking values, and stops at the first value
    // with historical rates; with no blocks it returns false.
    return getBlocks().stream()
        .flatMap(blockContainer -> blockContainer.getSubBlockMap().values().stream())
        .flatMap(subBlock -> subBlock.getRows().stream())
        .flatMap(row -> row.getBookingValueContainers().values().stream())
        .anyMatch(BookingValueContainer::hasHistoricalRates);
  }

  /**
   * Column 0 shows a 1-based row number and column 1 holds the editable block name; every edit
   * changes the section model's list in place and then fires a model change.
   */
  private static final class BlockListEditorModel extends AbstractPanelModelListEditorModel<BlockContainer> {

    /**
     * The constructor attaches a StringField editor to this copy, and the copy serves the name
     * column in both filled and empty rows.
     */
    private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private final DPSectionModel sectionModel;

    BlockListEditorModel(DPSectionModel dpSectionModel, String propertyName) {
      super(dpSectionModel, 1, 2, LNTableCellType.STRING_CELL_TYPE, propertyName, new String[0]);
      cellFormat.setCellEditor(new StringField());
      sectionModel = dpSectionModel;
    }

    @Override
    public void duplicateRow(int row) {
      List<BlockContainer> blocks = getList();
      // With an empty list there is no source block to copy.
      if (blocks.isEmpty()) {
        return;
      }
      // The copy gets a name that is unique among all current names and is inserted directly after
      // its source row.
      BlockContainer duplicatedBlock = new BlockContainer(blocks.get(row));
      Set<String> existingBlockNames = new HashSet<>();
      for (BlockContainer block : blocks) {
        existingBlockNames.add(block.getName().stringValue());
      }
      String uniqueName = StringUtil.createUniqueName(existingBlockNames, duplicatedBlock.getName().stringValue());
      duplicatedBlock.setName(Name.safeValueOf(uniqueName));
      blocks.add(row + 1, duplicatedBlock);
      fireModelChanged();
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object value) {
      for (BlockContainer block : getList()) {
        if (block.getName().equals(Name.safeValueOf((String) value))) {
          return false;
        }
      }
      return true;
    }

    @Override
    public void insertRow(int rowToInsert, Object valueInMasterColumn) {
      // A new block takes the section's current financial area and is initialised by
      // BlockDetailsPanel for the current time level.
      TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) sectionModel.get("timeLevel");
      FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel.get("financialArea");
      BlockContainer block = new BlockContainer(Name.safeValueOf((String) valueInMasterColumn), financialArea);
      BlockDetailsPanel.initBlockContainer(block, timeLevel);
      getList().add(rowToInsert, block);
      fireModelChanged();
    }

    @Override
    public void removeRows(List<Integer> rowsToRemove) {
      // A lone block is never removed, only renamed to the single-block empty name, whatever rows
      // were chosen.
      if (getList().size() == 1) {
        getList().get(0).setName(SummaKeys.DPSectionParams.DefaultBEDPSection.SINGLE_BLOCK_EMPTY_NAME);
      } else {
        List<BlockContainer> blocks = getList();

        // Blocks are collected first and removed by object, because removing by index would shift
        // the positions of the later rows.
        List<BlockContainer> blockContainersToDelete = new ArrayList<>(blocks.size());
        for (Integer row : rowsToRemove) {
          blockContainersToDelete.add(blocks.get(row));
        }

        int countOfBlocksLeft = blocks.size();
        for (BlockContainer blockContainer : blockContainersToDelete) {
          // Stops once one block is left. For example, with 3 blocks and all 3 chosen, the first
          // two are removed and the third is kept.
          if (countOfBlocksLeft == 1) {
            break; // Do not remove the last block.
          }
          blocks.remove(blockContainer);
          countOfBlocksLeft--;
        }
      }

      fireModelChanged();
    }

    @Override
    public Object getValue(int rowIndex, int columnIndex) {
      List<BlockContainer> blocks = getList();
      switch (columnIndex) {
        case 0:
          // Row numbers are 1-based for display, so row index 0 shows 1.
          return Integer.valueOf(rowIndex + 1);
        case 1:
          return blocks.get(rowIndex).getName();
        default:
          throw new IllegalStateException("snh - unhandled columnIndex " + columnIndex);
      }
    }

    public int getRowIndexOfFirstValue(String valueInMasterColumn) {
      // Starts at -1 and is incremented before each comparison, so the first block is index 0; -1
      // is returned when no name matches.
      int rowIndex = -1;
      for (BlockContainer block : getList()) {
        rowIndex++;
        if (StringUtil.equalStrings(block.getName().stringValue(), valueInMasterColumn)) {
          return rowIndex;
        }
      }
      return -1;
    }

    @Override
    public void setValue(int rowIndex, int columnIndex, Object value) {
      // Empty input is ignored, which leaves the existing name in place.
      if (StringUtil.isEmpty((String) value)) {
        return;
      }

      switch (columnIndex) {
        case 1:
          BlockContainer block = getList().get(rowIndex);
          String oldName = block.getName().stringValue();
          String newName = (String) value;
          // An unchanged name returns early, so no model change event is fired.
          if (newName.equals(oldName)) {
            return;
          }

          block.setName(Name.safeValueOf(newName));
          fireModelChanged();
          break;
        default:
          // Column 0 is a computed row number, so writes to it are ignored.
          break;
      }
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
      return cellFormat;
    }

    @Override
    public LNCellFormat getCellFormat(int row, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT;
        case 1:
          return cellFormat;
        default:
          throw new IllegalArgumentException("snh: invalid column-index!");
      }
    }

    @Override
    public LNTableCellType getCellType(int row, int columnIndex) {
      switch (columnIndex) {
        case 0:
          // The row-number column has no cell type.
          return null;
        case 1:
          return LNTableCellType.STRING_CELL_TYPE;
        default:
          throw new IllegalArgumentException("snh: invalid column-index!");
      }
    }

    @Override
    @NotNull
    public Data<?> getColumnLabel(int idx, int span) {
      switch (idx) {
        case 0:
          return Text.valueOf("#");
        case 1:
          return UIText.DE("Block");
        default:
          throw new IllegalArgumentException("snh: invalid column-index!");
      }
    }

  }

  /**
   * Duplicates the last selected row through the model, placing the copy directly below it.
   */
  private static final class DuplicateRowAction extends ListEditorUserAction {
    private final ListEditorModel model;

    DuplicateRowAction(ListEditor listEditor, ListEditorModel model) {
      super(listEditor, UIText.DE("Zeile duplizieren"),
          Symbol.createCascadingSymbol(Symbol.COPY_16, Symbol.SMALL_ADD_16), null);
      this.model = model;
    }

    @Override
    protected void execute(ListEditorSelection listEditorSelection) {
      int row = listEditorSelection.getLastSelectedRow();
      model.duplicateRow(row);
    }

    @Override
    protected boolean isUsable(ListEditorSelection listEditorSelection) {
      // Needs at least one row, and the empty insertion row must not be selected, since it holds
      // no block to copy.
      return model.getRowCount() >= 1 && !listEditorSelection.isEmptyRowSelected();
    }
  }

}

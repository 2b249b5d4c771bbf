/*
 * Edits a parser configuration made of several company configurations in a split pane: a tree
 * table on the left lists the companies and a tabbed detail panel on the right edits the selected
 * one. Before a tree selection changes, the open form is written back into the selected company
 * config; after it changes, the detail tabs are rebuilt for the new node. Configuration enters
 * through the subclass's createParserContext and leaves through toContext on the model's config.
 * validateProperties flushes pending edits, then checks every activated company and, on the first
 * failure, selects that company and focuses the failing field. Subclasses supply config creation,
 * the extra tabs and focus handling for their own fields.
 */
package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.ColorFadingPanel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNTableBackgroundPanel;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserAssignmentTableContextSource;
import com.calnolio.summa.parser.util.assignmenttable.AssignmentTableKeyValuePairPanel;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public abstract class ParserConfigPanel extends InnerFormPanel
    implements
      com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel {
  /**
   * Holds the explorer on the left and the company detail panel on the right; the divider starts
   * at 200 pixels.
   */
  private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
  /**
   * Initialized as a field, so it exists before the constructor body creates detailsPanel, which
   * registers itself on this explorer's tree table.
   */
  private final ExplorerPanel explorerPanel = new ExplorerPanel();
  private final CompanyDetailPanel detailsPanel;

  private final DetailPanelContext uiContext;
  /**
   * Starts false and changes only through setUsable; it gates the sort button and the usability
   * reapplied to rebuilt detail tabs.
   */
  private boolean usable;
  /**
   * Registered on the tree model in buildLayout, so any model change, including the full resets
   * after adding or sorting, re-evaluates whether sorting is allowed.
   */
  private LNTreeTableModelListener treeModelListener = e -> refreshExplorer();

  /**
   * Keys shared by the general tab's items, handleDetailsUpdate and handleConfigUpdate; a key used
   * in one of them must exist in the others.
   */
  private static final String companyNameKey = "companyName";
  private static final String companyIdInSummaKey = "companyIDInSumma";
  private static final String companyIdInSourceKey = "companyIDInSource";
  private static final String firstMonthKey = "firstMonthOfFinancialYear";

  /**
   * Called from the constructor with a null context, so implementations must accept null and
   * return an empty config.
   */
  protected abstract ParserConfig createParserContext(
      SuSaParserAssignmentTableContext context);

  /**
   * Receives the tab that was current before the rebuild and returns the tab to reselect; the
   * return value is reselected only if it was added to the tab model again.
   */
  protected abstract Container updateTabs(Container currentTab,
      ParserCompanyConfig selectedConfig);

  protected abstract void updateParserCompanyConfig(
      ParserCompanyConfig selectedConfig);

  /**
   * requests focus for the corresponding error input field of the validation
   * exception.
   * 
   * @param ve the validation exception
   */
  protected abstract void requestFocus(ValidationException ve);

  protected abstract ParserCompanyConfig createParserCompanyConfig(String name);
  
  /**
   * Called from the CompanyDetailPanel constructor during this class's construction, so overrides
   * must not depend on subclass instance fields.
   */
  protected List<AssignmentTableKeyValuePairPanel.TableItem> createGeneralPanelItems() {
    List<AssignmentTableKeyValuePairPanel.TableItem> items = new ArrayList<>();
    items.add(new AssignmentTableKeyValuePairPanel.StringTableItem(companyNameKey, UIText.DE("Angezeigter Name")));
    items.add(new AssignmentTableKeyValuePairPanel.StringTableItem(companyIdInSummaKey, UIText.DE("Kürzel im Finvela")));
    items.add(new AssignmentTableKeyValuePairPanel.StringTableItem(companyIdInSourceKey, UIText.DE("ID in der Datenquelle")));

    if (includeFirstMonthOfFinancialYearItem()) {
      // Appended only when includeFirstMonthOfFinancialYearItem is true, passing 1, the value of
      // getMinMonthForFinancialYear and 12 to the integer item.
      items.add(new AssignmentTableKeyValuePairPanel.IntegerTableItem(firstMonthKey, UIText.DE("Erster Monat des Wirtschaftsjahres"), Text.NIL, 1, getMinMonthForFinancialYear(), 12));
    }
    
    return items;
  }

  /**
   * Copies the company config into the general form; the opposite direction is handleConfigUpdate,
   * and both must cover the same keys.
   */
  protected void handleDetailsUpdate(AssignmentTableKeyValuePairPanel generalPanel, ParserCompanyConfig context) {
    generalPanel.setStringValue(companyNameKey, context.getName());
    generalPanel.setStringValue(companyIdInSummaKey, context.getIdInSumma());
    generalPanel.setStringValue(companyIdInSourceKey, context.getIdInDataSource());

    // Checked with the same flag as in createGeneralPanelItems, because the month key exists in
    // the form only when that item was created.
    if (includeFirstMonthOfFinancialYearItem()) {
      generalPanel.setIntegerValue(firstMonthKey, context.getFirstMonthOfFinancialYear());
    }
  }

  protected void handleConfigUpdate(AssignmentTableKeyValuePairPanel generalPanel, ParserCompanyConfig context) {
    context.setName(generalPanel.getStringValue(companyNameKey));
    context.setIdInSumma(generalPanel.getStringValue(companyIdInSummaKey));
    context.setIdInDataSource(generalPanel.getStringValue(companyIdInSourceKey));

    if (includeFirstMonthOfFinancialYearItem()) {
      context.setFirstMonthOfFinancialYear(generalPanel.getIntegerValue(firstMonthKey));
    }
  }

  protected boolean includeFirstMonthOfFinancialYearItem() {
    return false;
  }
  
  protected int getMinMonthForFinancialYear() {
    return -12;
  }
  
  /**
   * Left side of the split pane: header with sort button and add link above the company tree
   * table.
   */
  public class ExplorerPanel extends FormPanel {
    private ParserConfigTreeModel model;
    private LNTreeTable treeTable;

    private LNHyperlink addCompanyLink = new LNHyperlink(
        UIText.DE("Neuen Buchungskreis anlegen"));

    private LNButton sortButton = LNButton.createToolbarButton(Text.NIL,
        Symbol.SORT_16, Text.NIL);

    private ColorFadingPanel headerPanel = new ColorFadingPanel(
        LookAndFeel.FORM_PANEL_BACKGROUND_COLOR);

    public ExplorerPanel() {
      super(UIText.DE("Buchungskreise"), true);
      // The model is built with the outer panel and supplies the tree table, so treeTable is
      // available only after this line.
      model = new ParserConfigTreeModel(ParserConfigPanel.this);
      treeTable = model.getTreeTable();

      buildExplorerLayout();
    }

    @Override
    public void setUsable(boolean usable) {
      super.setUsable(usable);
      treeTable.setUsable(usable);
    }

    private void buildExplorerLayout() {
      Action action = createNewCompanyAction();
      addCompanyLink.addActionListener(action);
      // The same action serves the link click and the NEW keystroke; the sort action below is
      // bound the same way to SORT.
      LNKeyStrokeManager.addKeyAccelerator(addCompanyLink, LNKeyStroke.NEW, action);

      Action action1 = createSortAction();
      sortButton.setAction(action1);
      LNKeyStrokeManager.addKeyAccelerator(sortButton, LNKeyStroke.SORT, action1);

      headerPanel.setBorder(
          BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeel.EXPLORER_BORDER_COLOR));
      headerPanel.setBackground(LookAndFeel.FADING_COLOR_TITLE_COMPONENTS);

      HorizontalFormFlowLayout headerLayout = HorizontalFormFlowLayout.createEmbeddedDefault(headerPanel);
      headerLayout.addColumn(sortButton);
      headerLayout.addColumn(addCompanyLink);

      LNTableBackgroundPanel sbp = new LNTableBackgroundPanel(
          new BorderLayout());
      sbp.setBorder(FormGap.DEFAULT_GAP.createEmptyBorder(true, true, true, true));
      sbp.add(treeTable);
      treeTable.setRenderOuterCellBorder(false);

      // Keeps the explorer from collapsing to zero width when the split divider is dragged.
      setMinimumSize(new Dimension(30, 30));

      VerticalFormFlowLayout layout = VerticalFormFlowLayout.createNoGap(this);
      layout.addRow(headerPanel);
      layout.addFillableRow(sbp);
    }

    /**
     * Sorting needs the panel usable and at least two companies: with one company the button is
     * disabled, with two it is enabled if usable.
     */
    private void updateSortButton() {
      sortButton.setUsable(
          isUsable() && model.getConfig().getCompanyConfigs().size() > 1);
    }

    @Override
    public void paint(Graphics g) {
      super.paint(g);
      paintBorder(g);
    }
  }

  /**
   * Right side of the split pane; it listens to explorer selection to save the previous company
   * and show the next.
   */
  private class CompanyDetailPanel extends LNPanel
      implements
        LNTreeTableSelectionListener {
    private final InnerFormPanel detailsHolder = new InnerFormPanel();
    /**
     * Shares cell (0,0) with detailsHolder; showEmptyPanel and showDetails keep exactly one of the
     * two visible.
     */
    private final FormPanel emptyPanel = new FormPanel(UIText.DE("Keine Anzeige"), true);
    private final FormPanel titlePanel = new FormPanel(false);
    private DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
    private LNTabbedPane tabbedPane;
    private final AssignmentTableKeyValuePairPanel generalPanel;
    /**
     * Keeps its previous value when a selection has no focused cell, and is used in the detail
     * title.
     */
    private String selectedName = "";
    /**
     * Null whenever a non-company node or nothing is selected; saveConfig then does nothing.
     */
    private ParserCompanyConfig selectedConfig;

    private CompanyDetailPanel() {
      List<AssignmentTableKeyValuePairPanel.TableItem> generalPanelItemList = createGeneralPanelItems();
      AssignmentTableKeyValuePairPanel.TableItem[] generalPanelItemArray = generalPanelItemList
          .toArray(new AssignmentTableKeyValuePairPanel.TableItem[generalPanelItemList.size()]);

      generalPanel = new AssignmentTableKeyValuePairPanel(ParserConfigPanel.this, generalPanelItemArray, UIText.DE("Allgemein:"));
      tabbedPane = new LNTabbedPane(tabModel);
      buildLayout();
    }

    private void buildLayout() {
      titlePanel.getFormLayout().setCollapsed(true);
      titlePanel.setTitle(UIName.DE("Konfiguration"));

      FormLayout formConfigPanelLayout = FormLayout.createEmbeddedDefault(detailsHolder);
      formConfigPanelLayout.add(0, 0, titlePanel, FormAlignment.HORIZONTAL_FILL);

      formConfigPanelLayout.add(0, 1, tabbedPane, FormAlignment.BOTH_FILL);

      formConfigPanelLayout.addColumnToFillIfSpaceAvailable(0);
      formConfigPanelLayout.addRowToFillIfSpaceAvailable(1);

      emptyPanel.add(0, 0, new LNLabel(UIText.DE("Keine Details verfügbar.")),
          FormPanel.CENTER);
      emptyPanel.addColToFillIfSpaceAvailable(0);
      emptyPanel.addRowToFillIfSpaceAvailable(0);

      FormLayout detailPanelLayout = FormLayout.createEmbeddedDefault(this);
      detailPanelLayout.add(0, 0, detailsHolder, FormAlignment.BOTH_FILL);
      detailPanelLayout.add(0, 0, emptyPanel, FormAlignment.BOTH_FILL);

      detailPanelLayout.addColumnToFillIfSpaceAvailable(0);
      detailPanelLayout.addRowToFillIfSpaceAvailable(0);

      // Needs explorerPanel already built, which is why detailsPanel is created in the constructor
      // after the field initializers.
      explorerPanel.treeTable.getSelectionModel().addSelectionListener(this);

      showEmptyPanel();
    }

    @Override
    public void selectionWillChange(LNTreeTableSelectionEvent e)
        throws SelectionVetoException {
      saveConfig();
    }

    private void saveConfig() {
      // Form values first go into the config via handleConfigUpdate, then the subclass stores its
      // own tabs' values.
      if (selectedConfig != null) {
        handleConfigUpdate(generalPanel, selectedConfig);
        updateParserCompanyConfig(selectedConfig);
      }
    }

    @Override
    public void selectionChanged(LNTreeTableSelectionEvent e) {
      boolean selection = e.getNewSelection() != null
          && e.getNewSelection().getFocusedCell() != null;

      boolean companySelected = selection && e.getNewSelection()
          .getFocusedCell().getNode() instanceof ParserCompanyConfig;

      selectedName = selection
          ? e.getNewSelection().getFocusedCell().getNode().toString()
          : selectedName;

      if (companySelected) {
        selectedConfig = (ParserCompanyConfig) e.getNewSelection()
            .getFocusedCell().getNode();
        showDetails();
      } else {
        selectedConfig = null;
        showEmptyPanel();
      }
    }

    private void showEmptyPanel() {
      emptyPanel.setVisible(true);
      detailsHolder.setVisible(false);
    }

    /**
     * Rebuilds all tabs for selectedConfig: the current tab is remembered, tabs are cleared, the
     * general tab is added first and filled, then the subclass adds its tabs and names the one to
     * reselect.
     */
    private void showDetails() {
      emptyPanel.setVisible(false);
      detailsHolder.setVisible(true);
      titlePanel.setTitle(UIText
          .textDE("Konfiguration des Buchungskreises '%1'")
          .param("%1", Text.safeValueOf(selectedName)).build());

      Container tab = (Container) tabbedPane.getCurrentTab();
      tabModel.removeAllTabs();

      addTab(generalPanel, UIName.DE("Allgemein"));
      handleDetailsUpdate(generalPanel, selectedConfig);
      // Signals the freshly loaded values to the general panel's listeners.
      generalPanel.fireValuesChanged();

      Container newTab = updateTabs(tab, selectedConfig);

      // New tabs do not inherit the current usability, so it is reapplied to the whole detail
      // panel after adding them.
      LNSwingUtilities.updateUsability(this, null, ParserConfigPanel.this.isUsable());

      if (tabModel.indexOf(newTab) != -1) {
        tabModel.setCurrentTab(newTab);
      }
    }

    private void addTab(FormPanel tabPanel, @NotNull Data tabName) {
      // Keeps a title the panel already has and uses the tab name only when none is set.
      if (tabPanel.getTitle().isNIL()) {
        tabPanel.setTitle(tabName);
      }
      tabModel.addTab(tabPanel, tabName);
    }

    private void setDetailsUsable(boolean usable) {
      emptyPanel.setUsable(usable);
      LNSwingUtilities.updateUsability(detailsPanel, null, usable);
    }
  }

  /**
   * Asks for a name and appends a new company config; cancelling the dialog or a null result adds
   * nothing.
   */
  private class NewCompanyAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
      LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(getUIContext(),
          UIText.DE("Neuen Buchungskreis anlegen"),
          UIText.DE("Namen des neuen Buchungskreises:"), Text.NIL, -1, -1);
      String name = result.wasDialogCanceled() ? null : result.getString();
      if (name == null) {
        return;
      }
      // addCompany resets the tree model, which also triggers the sort button update through
      // treeModelListener.
      addCompany(createParserCompanyConfig(name));
    }
  }

  /**
   * Order matters: uiContext must be set before the detail panel and layout are built, and
   * initPanel loads an empty config last.
   */
  protected ParserConfigPanel(DetailPanelContext uiContext) {
    this.uiContext = uiContext;
    detailsPanel = new CompanyDetailPanel();
    initPanel();
  }

  @Override
  public final boolean validateProperties() {
    // Writes the open form into the selected company first, so unsaved edits are validated too.
    detailsPanel.saveConfig();
    ParserConfig config = explorerPanel.model.getConfig();
    int companyCount = config.getCompanyConfigCount();

    // make sure there is at least one configured company !
    if (companyCount <= 0) {
      LNOptionPane.showErrorMessage(this, UIText.DE("Buchungskreise"),
          UIText.DE("Bitte legen Sie mindestens einen Buchungskreis an!"));
      return false;
    }

    // no enabled company should be without valid configuration
    for (int i = 0; i < companyCount; i++) {
      // Deactivated companies are skipped; only the first failing activated company is reported.
      ParserCompanyConfig companyConfig = config.getCompanyConfig(i);
      try {
        if (companyConfig.isActivated()) {
          companyConfig.validate();
        }
      } catch (ValidationException ve) {
        // Selecting the root-to-company path triggers the selection listener, which saves the
        // current company and shows the failing one's details before focus is moved.
        LNTreeTableSelection selection = new LNTreeTableSelection(
            new TreePath(new Object[]{explorerPanel.model.getRoot(), companyConfig}), 0);
        explorerPanel.treeTable.getSelectionModel().setSelection(selection,
            true, false);
        explorerPanel.treeTable.repaint();
        // Errors tagged with the general tab ID are focused on the shared general form; any other
        // tab ID is left to the subclass.
        if (ve.getTabID().equals("tabIDGeneral"))
          requestFocus(detailsPanel.generalPanel);
        else
          requestFocus(ve);
        LNOptionPane.showErrorMessage(this, UIText
            .textDE("Konfiguration '%1'").param("%1", Text.safeValueOf(companyConfig.getName())).build(),
            LNException.getMessageDataFrom(ve));
        return false;
      }
    }
    return true;

  }

  @Override
  public final void requestFocus(JComponent component) {
    Container tab = findTab(component);
    detailsPanel.tabbedPane.setCurrentTab(tab);
    component.requestFocus();
  }

  @Override
  public final SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext() {
    return explorerPanel.model.getConfig().toContext();
  }

  @Override
  public final void setSuSaParserAssignmentTableContext(
      SuSaParserAssignmentTableContext context, SuSaParserAssignmentTableContextSource source) {
    ParserConfig config = createParserContext(context);
    explorerPanel.model.setConfig(config);
  }

  @Override
  public void setUsable(boolean usable) {
    this.usable = usable;
    explorerPanel.setUsable(usable);
    detailsPanel.setDetailsUsable(usable);
    refreshExplorer();
  }

  public final boolean isUsable() {
    return this.usable;
  }

  private void refreshExplorer() {
    explorerPanel.updateSortButton();
  }

  @Override
  public final DetailPanelContext getUIContext() {
    return uiContext;
  }

  @Override
  public final Component getComponent() {
    return this;
  }

  @Override
  public void activate() {
  }

  @Override
  public void deactivate() {
  }

  @Override
  public void initModel(DPSectionModel model) {

  }

  /**
   * Lets other classes in this package save or redisplay the detail form.
   */
  final void saveDetails() {
    detailsPanel.saveConfig();
  }

  final void showDetails() {
    detailsPanel.showDetails();
  }

  private void initPanel() {
    buildLayout();
    setSuSaParserAssignmentTableContext(null, SuSaParserAssignmentTableContextSource.DATABASE);
  }

  private void buildLayout() {
    explorerPanel.model.addTreeTableModelListener(treeModelListener);

    detailsPanel.setMinimumSize(new Dimension(50, 50));
    detailsPanel.setOpaque(false);

    splitPane.setLeftComponent(explorerPanel);
    splitPane.setRightComponent(detailsPanel);
    splitPane.setHorizontalDividerLocation(200);

    FormLayout panelLayout = FormLayout.createEmbeddedDefault(this);
    panelLayout.add(0, 0, splitPane, FormLayout.BOTH_FILL);
    panelLayout.addColumnToFillIfSpaceAvailable(0);
    panelLayout.addRowToFillIfSpaceAvailable(0);
  }

  /**
   * Walks up the parent chain from the component and returns the first ancestor, or the component
   * itself, registered as a tab in the detail tab model.
   */
  private Container findTab(Container component) {
    Container comp = component;
    Container tab = null;
    while (tab == null && comp != null) {
      if (detailsPanel.tabModel.indexOf(comp) != -1) {
        tab = comp;
      }
      comp = comp.getParent();
    }
    if (tab == null) {
      throw new IllegalArgumentException("tab not found for " + component);
    }
    return tab;
  }

  private void addCompany(ParserCompanyConfig config) {
    explorerPanel.model.getConfig().addCompanyConfig(config);
    explorerPanel.model.fireTreeTableTotalReset();
  }

  private Action createSortAction() {
    // The dialog works on a copy of the company list; the config is replaced only when the dialog
    // is confirmed, using its sortedChildren result.
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        List<ParserCompanyConfig> companyConfigs = new ArrayList<>(
            explorerPanel.model.getConfig().getCompanyConfigs());
        ResultMap resultMap = new SortingDialogCreator.Builder().setUiContext(getUIContext())
            .setAlwaysAlphabeticallySortingAvailable(false)
            .setTitle(UIText.DE("Buchungskreise"))
            .setElements(companyConfigs).show();

        if (resultMap.wasDialogCanceled()) {
          return;
        }

        companyConfigs.clear();
        companyConfigs.addAll((Collection<ParserCompanyConfig>) resultMap.get("sortedChildren"));
        explorerPanel.model.getConfig().setCompanyConfigs(companyConfigs);
        // A full reset makes the tree reload the companies in the new order.
        explorerPanel.model.fireTreeTableTotalReset();
      }
    };
  }
  
  private static Exception wrapException(Exception value){
    return value;
  }
  
  @Deprecated
  protected Action createNewCompanyAction() {
    return new NewCompanyAction();
  }
}

/*
 * A Swing panel that shows a list editor over a panel model's backlog entry containers, in one of
 * two modes picked by the static factories: sorted backlog or feature order. Each mode has its own
 * list key, column-identifier key and filter source. initForEditor must run first, because it
 * stores the panel model, loads the filter and builds and lays out the editor model; activate and
 * deactivate forward to that model and do nothing before then. A toolbar action opens an OK/Cancel
 * dialog for editing the column-identifier list, and on OK writes it back to the panel model and
 * fires a property change for that key.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.MutableLNComboBoxModel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.TextBlock;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

public final class DevListEditorPanel extends InnerFormPanel {

  /**
   * Set only by initForEditor; refresh and the column dialog read through it without a null check,
   * so both require initForEditor to have run.
   */
  private PanelModel panel;

  private final ListEditor listEditor = new ListEditor();
  private DevListEditorPanelListEditorModel editorModel;
  private final String listKey;
  private final String columnsKey;
  /**
   * Backlog mode reads this from "devBackLogFilter" in the panel model; feature-order mode always
   * uses DEV_ORDERS. The column dialog reloads it so the catalog it offers matches the current
   * panel value.
   */
  private FilterType filter;
  private final boolean backLog;

  /**
   * Backlog mode: rows come from "sortedDevContainerList" and columns from
   * "devBackLogColumnIdentifiers".
   */
  static DevListEditorPanel createSortedBacklogPanel() {
    return new DevListEditorPanel("sortedDevContainerList",
        "devBackLogColumnIdentifiers", true);
  }

  static DevListEditorPanel createFeatureOrderPanel() {
    return new DevListEditorPanel("devFeatureOrderList",
        "devFeatureColumnIdentifiers", false);
  }

  private DevListEditorPanel(String listKey, String columnsKey, boolean backLog) {
    this.listKey = listKey;
    this.backLog = backLog;
    this.columnsKey = columnsKey;
  }

  public void initForEditor(PanelModel panelModel) {
    this.panel = panelModel;
    loadFilter();
    configureListEditor();
    layoutListEditor();
  }

  /**
   * Rows can only be reordered, not added or removed, which matches the model's empty insertRow
   * and false isRowRemovable. The extra action adds the column-selection button to the north
   * button bar.
   */
  private void configureListEditor() {
    this.editorModel = new DevListEditorPanelListEditorModel(panel, listKey, columnsKey, backLog);
    this.listEditor.setModel(editorModel);
    this.listEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);
    this.listEditor.setAddAndRemoveAvailable(false);
    this.listEditor.setMoveAvailable(true);
    this.listEditor.setHyperlinkHandler(new DevPanelHyperlinkHandler());
    this.listEditor.addListEditorUserAction(new ColumnsEditorAction(this.listEditor));
  }

  void refresh() {
    editorModel.refresh();
  }

  private void loadFilter() {
    filter = backLog ? (FilterType) this.panel.get("devBackLogFilter")
                     : FilterType.DEV_ORDERS;
  }

  private void layoutListEditor() {
    FormLayout.createEmbeddedDefault(this).add(0, 0, listEditor);
  }

  public void activate() {
    if (editorModel != null) {
      editorModel.activate();
    }
  }

  public void deactivate() {
    if (editorModel != null) {
      editorModel.deactivate();
    }
  }

  private class ColumnsEditorAction extends ListEditorUserAction {

    ColumnsEditorAction(ListEditor listEditor) {
      super(listEditor, (Data) UIText.DE("Spalten"), Symbol.NIL, null, true);
    }

    /**
     * On OK, the dialog's list replaces the stored identifiers under columnsKey and a change event
     * is fired for that key. On cancel, the panel model is left untouched.
     */
    protected void execute(ListEditorSelection selection) {
      ResultMap columnIdentifiers = ColumnSelectionDialog.showDialog(
          UIController.getInstance().getCurrentUIContainer().getUIContext(),
          DevListEditorPanel.this);
      if (!columnIdentifiers.wasDialogCanceled()) {
        panel.set(columnsKey, columnIdentifiers.get(ColumnSelectionDialog.COLUMN_SET));
        panel.firePropertyChange(columnsKey);
      }
    }

    /**
     * Editing columns does not depend on the row selection, so the button is always enabled.
     */
    protected boolean isUsable(ListEditorSelection selection) {
      return true;
    }
  }

  private static final class ColumnSelectionDialog {

    private final FormPanel formPanel = new FormPanel(true);
    private final UIContext uiContext;

    static final String COLUMN_SET = "columnIdentifiers";

    /**
     * The result is assembled after show() returns. It carries the cancel flag and the working
     * identifier list, and that list is set even when the dialog was cancelled, so callers must
     * check wasDialogCanceled before using it.
     */
    private static ResultMap<String> showDialog(UIContext uiContext,
        DevListEditorPanel parentPanel) {
      ColumnSelectionDialog editor = new ColumnSelectionDialog(uiContext, parentPanel);
      XOKCancelDialog dialog = DialogBuilder
          .forOKCancel(uiContext)
          .owner(uiContext)
          .title((Data) UIText.DE("Spalten auswählen"))
          .content(editor.getMainPanel())
          .create();
      dialog.show();
      ResultMap resultMap = new ResultMap(dialog.isCanceled());
      resultMap.set(COLUMN_SET, editor.getColumnIdentifiers());
      return resultMap;
    }

    private ListEditor listEditor;
    private final DevListEditorPanel parentPanel;
    private List<String> columnIdentifiers;

    private ColumnSelectionDialog(UIContext uiContext, DevListEditorPanel parentPanel) {
      this.uiContext = uiContext;
      this.parentPanel = parentPanel;
      this.parentPanel.loadFilter();
      setUpEditor();
      setUpLayout();
    }

    /**
     * Copying the stored list keeps edits made in the dialog away from the panel model until the
     * caller writes the list back on OK.
     */
    private void setUpEditor() {
      //noinspection unchecked
      columnIdentifiers = new ArrayList<String>((List<String>) parentPanel.panel.get(parentPanel.columnsKey));
      List<String> columnIds = ColumnCatalog.forFilter(
          parentPanel.filter,
          parentPanel.backLog
      );
      // The combo box starts with only the catalog ids not yet chosen. For example, a catalog of
      // [A, B, C] with [B] already chosen offers [A, C].
      columnIds.removeAll(columnIdentifiers);
      //noinspection unchecked
      DefaultLNComboBoxModel comboBoxModel = new DefaultLNComboBoxModel(columnIds);

      ListSelectionField columnSelectionField = new ListSelectionField(comboBoxModel);
      columnSelectionField.setRenderer(new ColumnLabelRenderer());

      LNCellFormat columnFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
      columnFormat.setCellContentFormatter(new ColumnNameFormatter());
      columnFormat.setCellEditor(columnSelectionField);

      SimpleListEditorModel<String> editorModel = new SimpleListEditorModel<String>(columnIdentifiers, (Data) UIText.DE("Spalten"), columnFormat, new LNTableCellType("columnNames")) {
        // This runs on every cell-format request, so the shared combo model is refiltered against
        // the editor's current list. After a row is added or changed, that column is no longer
        // offered, and it comes back once it is removed.
        @Override
        public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
          // offer only the columns that are not yet in the list
          List<String> possibleIds = ColumnCatalog.forFilter(
              parentPanel.filter,
              parentPanel.backLog
          );
          possibleIds.removeAll(getList());
          //noinspection unchecked
          ((MutableLNComboBoxModel)comboBoxModel).setItemList(possibleIds);
          return super.getCellFormat(rowIndex, columnIndex);
        }
      };

      listEditor = new ListEditor(editorModel);
      listEditor.setPrintAvailable(false);
    }

    private void setUpLayout() {
      getFormPanel().add(0, 0, listEditor);
      // The minimum size keeps the dialog tall enough to show several rows of the column list.
      getFormPanel().setMinimumSize(new Dimension(200, 400));
    }

    protected FormPanel getFormPanel() {
      return formPanel;
    }

    protected UIContext getUiContext() {
      return uiContext;
    }

    public LNPanel getMainPanel() {
      return formPanel;
    }

    @SuppressWarnings("unused")
    public XWindow getOwner() {
      return LNSwingUtilities.getXDialogAncestor(formPanel).getOwner();
    }

    /**
     * Returns the working copy created in setUpEditor, which showDialog puts into the result map
     * under COLUMN_SET.
     */
    List<String> getColumnIdentifiers() {
      return columnIdentifiers;
    }

  }

  private static class ColumnNameFormatter extends DefaultLNCellContentFormatter {

    ColumnNameFormatter() {
      super(false, false);
    }

    /**
     * A null id gives null. Any other value is looked up by name in the ColumnId enum and shown by
     * that constant's toString; a name that is not a constant, such as "foo", is shown unchanged
     * as "foo".
     */
    @Override
    public String toString(Object columnId) {
      try {
        if (columnId == null) {
          return null;
        }
      } catch (IllegalArgumentException e) {
        throw unwrap(e);
      }
      try {
        return ColumnCatalog.ColumnId.valueOf(columnId.toString()).toString();
      } catch (IllegalArgumentException e) {
        return columnId.toString();
      }
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException e) {
      return e;
    }
  }

  /**
   * A single label instance is reused for every row. Its background is the list's selection colour
   * when selected and null otherwise, and a null value renders as empty text.
   */
  private static class ColumnLabelRenderer implements ListCellRenderer {

    private final LNLabel label = LNLabel.createEmptyText();

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      label.setBackground(isSelected ? list.getSelectionBackground() : null);
      String text = value == null ? "" : new ColumnNameFormatter().toString(value);
      label.setText((Data) TextBlock.safeValueOf(text));
      return label;
    }
  }
}

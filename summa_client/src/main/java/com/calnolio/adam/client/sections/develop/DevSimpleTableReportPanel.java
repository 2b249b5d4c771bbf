/*
 * Renders a list of BackLogEntryContainer objects from a panel model as a read-only table report
 * ending in a sum row. Two factories fix which model keys hold the list and the chosen column
 * identifiers, and whether backlog defaults apply. bindModel must be called before refresh: it
 * stores the model, registers a listener that reloads on every property change, installs the
 * hyperlink handler and builds the layout. Each reload chooses the columns and rebuilds both the
 * report and a matching cell handler.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.client.sections.develop.ColumnCatalog.ListColumn;
import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

public class DevSimpleTableReportPanel extends InnerFormPanel {
   
   private PanelModel model;

   private final String listKey;
   private final String columnKey;
   /**
    * True for the backlog panel, whose default columns depend on the filter stored under
    * "devBackLogFilter". False uses DEV_ORDERS defaults.
    */
   private final boolean backLog;
   
   private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
   
   public static DevSimpleTableReportPanel createForBackLog() {
      return new DevSimpleTableReportPanel("sortedDevContainerList", "devBackLogColumnIdentifiers", true);
   }
   
   public static DevSimpleTableReportPanel createForFeature() {
      return new DevSimpleTableReportPanel("devFeatureOrderList", "devFeatureColumnIdentifiers", false);
   }
   
   private DevSimpleTableReportPanel(String listKey, String columnKey, boolean backLog) {
      this.listKey = listKey;
      this.backLog = backLog;
      this.columnKey = columnKey;
   }
   
   void bindModel(PanelModel model) {
      this.model = model;
      // The listener is registered without a property name, so a change of any model property
      // rebuilds the whole report, not only changes of the list or column keys.
      model.getPropertyChangeFacade().addPropertyChangeListener(new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt) {
            reload();
         }
      });
      // initHyperlinks already loads the report once, before the layout adds the viewer.
      initHyperlinks();
      initLayout();
   }
   
   void refresh() {
      reload();
   }

   private void initHyperlinks() {
      // The handler keeps the UI context of the window that was current when the model was bound.
      reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(UIController.getInstance().getCurrentUIContainer().getUIContext()));
      reload();
   }
   
   private void initLayout() {
      FormLayout layout = FormLayout.createEmbeddedDefault(this);
      layout.add(0, 0, reportViewer, FormLayout.BOTH_FILL);
      // The viewer fills the panel, and its column may be shrunk when space is short.
      layout.setColumnToCrunchIfNecessary(reportViewer, 40);
   }
   
   @SuppressWarnings("unchecked")
   private void reload() {
      // falls back to the default columns of the filter when no column identifiers are stored
      List columnIdentifiers = (List) model.get(columnKey);
      List<ListColumn> columnList = ColumnCatalog.selectColumns(columnIdentifiers.isEmpty() ? ColumnCatalog.defaultColumnIdentifiers(backLog ? (FilterType) model.get("devBackLogFilter") : FilterType.DEV_ORDERS, backLog) : columnIdentifiers);
      SimpleTableReport report = buildReport(columnList);
      reportViewer.setSimpleTable(report);
      // The cell handler is built from the same column list as the report, so its column keys
      // match the report's columns.
      reportViewer.setCellEditorHandler(new DevSimpleTableReportCellHandler(columnList));
   }

   @SuppressWarnings("unchecked")
   private SimpleTableReport buildReport(List<ListColumn> columnList) {
      SimpleTableReport report = new SimpleTableReport();
      int counter = 0;
      for (ListColumn column : columnList) {
         // Columns are added in list order, so the counter gives each new column's index for
         // setColumnKey; for example, the third column gets index 2.
         report.addColumn(column.getAlignment(), new Data[] {column.getColumnLabel()}, false, column.getSumEnabled());
         report.setColumnKey(counter++, column.getColumnKey());
      }
      List<BackLogEntryContainer> list = (List<BackLogEntryContainer>)model.get(listKey);
      counter = 0;
      // The counter is reused to count rows. Each container gets one row, and its index, starting
      // at 0, is passed to getValue with the container.
      for (BackLogEntryContainer container : list) {
         SimpleTableReport.Row row = report.addRow();
         for (ListColumn column : columnList) {
            // Each cell gets the column's value, NIL as the second datum, the column's reference
            // for this container and the column's hyperlink-style flag.
            row.addValue(column.getValue(container, counter), Symbol.NIL, column.getReference(container), column.useHyperlinkStyle());
         }
         counter++;
      }
      // The sum row is always added last, even when the list is empty; sums apply to the columns
      // added with sum enabled.
      report.addSumRow();
      return report;
   }
   
}

/*
 * Shows a financial chart under a toolbar that switches chart type, opens a settings popup, prints
 * or exports the chart, closes it and can move the detail panel into a dialog of its own. Callers
 * set things up through setDetailPanelContext, which builds the layout, and setChartModel, which
 * resets the model and hands it to the chart. Both must run before activate, which reads the
 * model's chart type and the context's window. Toolbar clicks and popup actions write to the
 * shared FinancialChartModel. The model's change events come back through
 * ChartModelChangeListener, which keeps the selected toggle button in line with the stored chart
 * type.
 */
package com.calnolio.summa.client.widgets.financialchart;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.chart.LNChart;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.chart.LNChartModelListener;
import com.calnolio.lisa.chart.chartcat.ChartCatChart;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as a Usable by passing usability through to formPanel. It is also the Usable.Callback that
 * formPanel receives in its constructor.
 */
public class FinancialChartPanel extends LNPanel implements Usable, Usable.Callback {

  /**
   * The five chart-type toggles join one ButtonGroup in buildLayout, so at most one of them is
   * selected at a time.
   */
  private LNToggleButton barChartButton = LNToggleButton.createToolbarToggleButton(Text.NIL, Symbol.CHART_BAR_16, UIText.DE("Balken-Diagramm"));
  private LNToggleButton lineChartButton = LNToggleButton.createToolbarToggleButton(Text.NIL, Symbol.CHART_LINE_16, UIText.DE("Linien-Diagramm"));
  private LNToggleButton areaChartButton = LNToggleButton.createToolbarToggleButton(Text.NIL, Symbol.CHART_AREA_16, UIText.DE("Flächen-Diagramm"));
  private LNToggleButton pieChartButton = LNToggleButton.createToolbarToggleButton(Text.NIL, Symbol.CHART_PIE_16, UIText.DE("Kreis-Diagramm"));

  private LNToggleButton stackedBarChartButton = LNToggleButton.createToolbarToggleButton(Text.NIL, Symbol.CHART_BAR_STACKED_16,
      UIText.DE("gestapeltes Balken-Diagramm"));
  /**
   * Config, print, close and detach are plain buttons that stay outside the ButtonGroup.
   */
  private LNButton configButton = LNButton.createToolbarButton(Text.NIL, Symbol.CONFIG_16, UIText.DE("Grafik konfigurieren"));
  private LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
  private LNButton closeButton = LNButton.createToolbarButton(Text.NIL, Symbol.CLOSE_BUTTON_BLUE_16, Text.NIL);
  private LNButton detachButton = LNButton.createToolbarButton(Text.NIL, Symbol.NEWWINDOW_16, UIText.DE("Detailansicht in eigenem Fenster"));
  /**
   * Receives this panel as its callback and holds the toolbar in row 0 and the chart container in
   * row 1.
   */
  private FormPanel formPanel = new FormPanel(Text.NIL, true, this);
  private LNPanel labelPanel = new LNPanel();
  private LNLabel emptyLabel = LNLabel.createEmptyText();
  private LNPanel chartContainer = new LNPanel();
  /**
   * Name handed to the print handler built when the print button is pressed.
   */
  private static final String PRINT_HANDLER_NAME = "chartPrinting";
  /**
   * Set only by setChartModel and null until then. activate, deactivate and every toolbar branch
   * dereference it.
   */
  private FinancialChartModel chartModel;
  /**
   * Its component fills chartContainer, and the print handler returns the same object as its
   * printable component.
   */
  private LNChart chart = new ChartCatChart();
  /**
   * One listener serves all nine toolbar buttons and branches on the event source.
   */
  private ToolbarActionListener toolbarActionListener = new ToolbarActionListener();
  /**
   * The same instance is removed from the old model and added to the new one, so swapping models
   * leaves no old registration behind.
   */
  private LNChartModelListener chartModelListener = new ChartModelChangeListener();
  private DetailPanelContext detailPanelContext;
  private FinancialViewConfigContext financialViewConfigContext;
  /**
   * Built lazily by getHeaderCreator and then cached.
   */
  private SectionGenerators.FinancialSectionHeaderCreator headerCreator;

  /**
   * Fixed at construction time, and one of three conditions activate checks before it shows the
   * detach button.
   */
  private final boolean detachable;

  public FinancialChartPanel(boolean detachable) {
    this.detachable = detachable;
  }

  /**
   * Activates the model and selects the toggle that matches its stored type, which may differ from
   * the bar default set in buildLayout.
   */
  public void activate() {
    chartModel.activate();
    updateToolbarSelection();

    // This check also protects the cast to DefaultExplorerDetailSection in the detach branch,
    // which runs only when the button is visible.
    boolean isExplorerSection = UIController.getInstance().getCurrentUIContainer().getSectionManager().getCurrentSection() instanceof DefaultExplorerDetailSection;
    // Detaching is offered only when the panel is detachable, sits in an explorer detail section,
    // and its window is not an XDialog.
    boolean showDetach = detachable && isExplorerSection && !(detailPanelContext.getXWindow() instanceof XDialog);

    detachButton.setVisible(showDetach);
  }

  public void deactivate() {
    chartModel.deactivate();
  }

  @Override
  public void setUsable(boolean usable) {
    formPanel.setUsable(usable);
  }

  @Override
  public boolean isUsable() {
    return formPanel.isUsable();
  }

  /**
   * Returns true for each of the nine toolbar buttons whatever state is requested, and passes
   * usable1 through for every other widget. For example, a request to set false on printButton
   * still returns true, while the same request on any other widget returns false.
   */
  @Override
  public boolean shouldSetUsable(Usable usable, boolean usable1) {

    if (usable == barChartButton
        || usable == lineChartButton
        || usable == areaChartButton
        || usable == pieChartButton
        || usable == printButton
        || usable == detachButton
        || usable == stackedBarChartButton
        || usable == closeButton
        || usable == configButton) {
      return true;
    }

    return usable1;
  }

  public void setCloseButtonVisible(boolean visible) {
    closeButton.setVisible(visible);
  }

  /**
   * Runs from setDetailPanelContext. It wires the listeners, lays out the toolbar and chart, and
   * embeds formPanel in this panel.
   */
  private void buildLayout() {
    barChartButton.addActionListener(toolbarActionListener);
    lineChartButton.addActionListener(toolbarActionListener);
    areaChartButton.addActionListener(toolbarActionListener);
    pieChartButton.addActionListener(toolbarActionListener);
    stackedBarChartButton.addActionListener(toolbarActionListener);
    configButton.addActionListener(toolbarActionListener);
    printButton.addActionListener(toolbarActionListener);
    closeButton.addActionListener(toolbarActionListener);
    detachButton.addActionListener(toolbarActionListener);

    InnerFormPanel toolBar = new InnerFormPanel();

    // Columns appear in the order they are added, so the stacked bar button sits next to the bar
    // button.
    HorizontalFormFlowLayout toolBarLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolBar);
    toolBarLayout.addColumn(barChartButton);
    toolBarLayout.addColumn(stackedBarChartButton);
    toolBarLayout.addColumn(lineChartButton);
    toolBarLayout.addColumn(areaChartButton);
    toolBarLayout.addColumn(pieChartButton);
    toolBarLayout.addColumn(configButton);
    toolBarLayout.addColumn(detachButton);
    toolBarLayout.addColumn(printButton);
    // The close button takes the fillable column and is aligned east, so it sits at the right end
    // of the toolbar.
    toolBarLayout.addFillableColumn(closeButton, HorizontalFormFlowLayout.EAST);

    // The group makes the type toggles mutually exclusive: selecting one deselects the one
    // selected before.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(barChartButton);
    buttonGroup.add(lineChartButton);
    buttonGroup.add(areaChartButton);
    buttonGroup.add(pieChartButton);
    buttonGroup.add(stackedBarChartButton);

    // Default selection until activate or a model event selects the button for the model's real
    // type.
    barChartButton.setSelected(true);

    labelPanel.add(emptyLabel);

    // BorderLayout.CENTER makes the chart component take all the space in the container.
    chartContainer.setLayout(new BorderLayout());
    chartContainer.add(chart.getComponent(), BorderLayout.CENTER);

    chartContainer.setOpaque(false);

    formPanel.setBackground(Color.white);
    formPanel.setOpaque(true);
    formPanel.setFadingEnabled(false);
    // The toolbar fills only horizontally, while the chart fills both ways and takes spare row and
    // column space.
    formPanel.add(0, 0, toolBar, FormPanel.HORIZONTAL_FILL);
    formPanel.add(0, 1, chartContainer, FormPanel.BOTH_FILL);
    formPanel.addRowToFillIfSpaceAvailable(chartContainer);
    formPanel.addColToFillIfSpaceAvailable(chartContainer);

    VerticalFormFlowLayout.createEmbeddedDefault(this).addCrunchableAndFillableRow(formPanel, 0);
  }

  /**
   * Maps the model's type code to a toggle: 1 bar, 2 stacked bar, 3 line, 6 area, 7 pie. These are
   * the same codes the toolbar writes. Any other code leaves the current selection in place. For
   * example, a type of 6 selects areaChartButton, and the group clears the bar button.
   */
  private void updateToolbarSelection() {
    switch (chartModel.getChartType()) {
      case 1:
        barChartButton.setSelected(true);
        break;
      case 2:
        stackedBarChartButton.setSelected(true);
        break;
      case 3:
        lineChartButton.setSelected(true);
        break;

      case 6:
        areaChartButton.setSelected(true);
        break;

      case 7:
        pieChartButton.setSelected(true);
        break;
    }
  }

  /**
   * aChartModel must be non-null, since it is reset and dereferenced at once. The listener is
   * added after reset, so any events that reset fires do not reach this panel.
   */
  public void setChartModel(FinancialChartModel aChartModel) {
    if (chartModel != null) {
      chartModel.removeChartModelListener(chartModelListener);
    }

    chartModel = aChartModel;
    chartModel.reset();
    chartModel.addChartModelListener(chartModelListener);

    chart.setChartModel(chartModel);
  }

  public Dimension getPrintSize() {
    return chart.getPrintSize();
  }

  public void print(PrintContext printContext) {
    chart.print(printContext);
  }

  /**
   * Each chart-type branch writes the same code that updateToolbarSelection and
   * ChartModelChangeListener map back to a button.
   */
  private class ToolbarActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent actionEvent) {

      if (actionEvent.getSource() == barChartButton) {
        chartModel.setChartType((byte) 1);

      } else if (actionEvent.getSource() == lineChartButton) {
        chartModel.setChartType((byte) 3);
      } else if (actionEvent.getSource() == areaChartButton) {
        chartModel.setChartType((byte) 6);
      } else if (actionEvent.getSource() == pieChartButton) {
        chartModel.setChartType((byte) 7);
      } else if (actionEvent.getSource() == stackedBarChartButton) {
        chartModel.setChartType((byte) 2);
      } else if (actionEvent.getSource() == configButton) {
        // The popup is rebuilt on every click, so LegendAction and PerspectiveAction read the
        // model's current legend, perspective and type when they are built.
        UserActionList userActionList = new UserActionList();
        userActionList.add(new ChartTypeAction((byte) 1, chartModel, UIName.DE("Balken-Diagramm"), Symbol.CHART_BAR_16));
        userActionList.add(new ChartTypeAction((byte) 2, chartModel, UIName.DE("gestapeltes Balken-Diagramm"),
            Symbol.CHART_BAR_STACKED_16));
        userActionList.add(new ChartTypeAction((byte) 3, chartModel, UIName.DE("Linien-Diagramm"), Symbol.CHART_LINE_16));
        userActionList.add(new ChartTypeAction((byte) 6, chartModel, UIName.DE("Flächen-Diagramm"), Symbol.CHART_AREA_16));
        userActionList.add(new ChartTypeAction((byte) 7, chartModel, UIName.DE("Kreis-Diagramm"), Symbol.CHART_PIE_16));
        userActionList.addSeparator();
        userActionList.add(new LegendAction(chartModel));
        userActionList.add(new PerspectiveAction(chartModel));
        // A y offset of the button height places the popup just below the button.
        userActionList.createPopupMenu(configButton).show(configButton, 0, configButton.getHeight());
      } else if (actionEvent.getSource() == closeButton) {
        chartModel.closeChart();
      } else if (actionEvent.getSource() == printButton) {
        // The handler prints the chart itself. Its header comes from getHeaderCreator and is null
        // while no financial view config context is set.
        AbstractAppFrameViewConfigScalablePrintHandler handler = new AbstractAppFrameViewConfigScalablePrintHandler(PRINT_HANDLER_NAME,
            detailPanelContext.getAppFrameViewConfig()) {
          public PrintableComponent getPrintableComponent() {
            return FinancialChartPanel.this.chart;
          }

          public HeaderFooter getHeader() {
            Explorer.HeaderCreator headerCreator = FinancialChartPanel.this.getHeaderCreator();
            if (headerCreator == null) {
              return null;
            } else {
              return headerCreator.createHeader();
            }

          }
        };

        // create new user action list
        UserActionList userActionList = new UserActionList();
        // Print, save as graphic and copy to clipboard all share the one handler, so they use the
        // same component and header.
        userActionList.add(new LisaUserActions.PrintUserAction(detailPanelContext, handler, LNKeyStroke.PRINT));
        userActionList.addSeparator();
        userActionList.add(new LisaUserActions.SaveAsGraphicUserAction(detailPanelContext, handler));
        userActionList.add(new LisaUserActions.CopyGraphicToClipboardUserAction(detailPanelContext, handler));
        PopupManager.showPopup(userActionList, printButton, 0, printButton.getHeight(), false);
      } else if (actionEvent.getSource() == detachButton) {
        // The cast assumes the current section is a DefaultExplorerDetailSection, which activate
        // checked before showing this button.
        DefaultExplorerDetailSection currentSection = (DefaultExplorerDetailSection) detailPanelContext.getUiContainer().getSectionManager().getCurrentSection();
        DetailPanelController detailPanelController = currentSection.getDetailPanel().getDetailPanelController();

        // The dialog gets the result of createCopy on the view config instead of the context's own
        // instance, along with the current explorer node and the panel controller.
        DetailPanelDialogCreator.Config config =
            new DetailPanelDialogCreator.Config.ConfigBuilder(detailPanelContext.getUiContainer().getXWindow(),
                detailPanelContext, (AppFrameViewConfig) detailPanelContext.getAppFrameViewConfig().createCopy(),
                detailPanelController,
                detailPanelContext.getCurrentExplorerNode(),
                UIText.DE("Detail-Ansicht")).buildConfig();

        // Opens the detail dialog at an initial size of 800 by 600.
        DetailPanelDialogCreator.showDialog(DialogBoundsConfig.Type.FlyingDetailPanel, config, detailPanelContext,
            DetailPanelDialogCreator.DialogSizeConfig.withSize(800, 600), true, true);
      }
    }
  }

  public void setFinancialViewConfigContext(FinancialViewConfigContext financialViewConfigContext) {
    this.financialViewConfigContext = financialViewConfigContext;
  }

  /**
   * Also builds the layout, so it must run before the panel is shown or activated.
   */
  public void setDetailPanelContext(DetailPanelContext detailPanelContext) {
    this.detailPanelContext = detailPanelContext;
    buildLayout();
  }

  /**
   * Builds the header creator on the first call after financialViewConfigContext is set, and
   * returns null until then. The cast requires the context's view config to be a
   * ClarkAppFrameViewConfig.
   */
  public Explorer.HeaderCreator getHeaderCreator() {
    if (headerCreator == null && financialViewConfigContext != null) {
      headerCreator =
          new SectionGenerators.FinancialSectionHeaderCreator((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig(), true,
              financialViewConfigContext);
    }

    return headerCreator;
  }

  /**
   * Popup entry that writes one fixed type code to the model when chosen.
   */
  private static final class ChartTypeAction extends ClientUserAction {

    private final byte chartType;
    private final FinancialChartModel chartModel;

    private ChartTypeAction(byte chartType, FinancialChartModel chartModel, @NotNull Data name, @NotNull Symbol symbol) {
      // Takes the UI context of whichever UI container is current when the popup is built.
      super(UIController.getInstance().getCurrentUIContainer().getUIContext(), name, symbol);
      this.chartType = chartType;
      this.chartModel = chartModel;
    }

    protected void doExecute(ActionEvent actionEvent) {
      chartModel.setChartType(chartType);
    }
  }

  /**
   * Check-box entry that flips the model's legend flag. It is disabled while the chart type is 7,
   * the pie code, and its check mark starts from the model's current legend setting.
   */
  private static final class LegendAction extends ClientUserAction {
    private FinancialChartModel chartModel;

    private LegendAction(FinancialChartModel chartModel) {
      super(UIController.getInstance().getCurrentUIContainer().getUIContext(), UIText.DE("Legende"), Symbol.NIL);

      this.chartModel = chartModel;
      setCheckBox(true);
      if (chartModel != null) {
        setEnabled(chartModel.getChartType() != 7);
        setSelected(chartModel.isShowLegend());
      }
    }

    protected void doExecute(ActionEvent actionEvent) {
      chartModel.setShowLegend(!chartModel.isShowLegend());
    }
  }

  /**
   * Check-box entry that flips the model's perspective flag. Unlike the legend entry, it stays
   * enabled for every chart type.
   */
  private static final class PerspectiveAction extends ClientUserAction {
    private FinancialChartModel chartModel;

    private PerspectiveAction(FinancialChartModel chartModel) {
      super(UIController.getInstance().getCurrentUIContainer().getUIContext(), UIText.DE("3D-Ansicht"), Symbol.NIL);
      this.chartModel = chartModel;
      setCheckBox(true);

      if (chartModel != null) {
        setSelected(chartModel.isUsePerspective());
      }
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
      chartModel.setUsePerspective(!chartModel.isUsePerspective());
    }
  }

  /**
   * Reacts only to event type 3 and ignores all others. It applies the same code-to-button mapping
   * as updateToolbarSelection.
   */
  private class ChartModelChangeListener implements LNChartModelListener {

    public void chartModelChanged(LNChartModelEvent lnChartModelEvent) {
      if (lnChartModelEvent.getEventType() == 3) {
        switch (chartModel.getChartType()) {
          case 1:
            barChartButton.setSelected(true);
            break;
          case 2:
            stackedBarChartButton.setSelected(true);
            break;
          case 3:
            lineChartButton.setSelected(true);
            break;

          case 6:
            areaChartButton.setSelected(true);
            break;

          case 7:
            pieChartButton.setSelected(true);
            break;
        }
      }
    }
  }
}

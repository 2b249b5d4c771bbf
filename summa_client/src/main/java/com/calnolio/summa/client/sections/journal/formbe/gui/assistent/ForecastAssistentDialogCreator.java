/*
 * Builds and runs the non-modal forecast assistant dialog for a ForecastAssistentModel. Radio
 * buttons choose the forecast method, fields set its parameters, a one-column sheet lists the
 * model rows, a chart shows value and forecast of the selected row, and a selector picks the end
 * of the forecast period. Changes flow both ways: widget listeners push edits into the model, and
 * the model's DATA_CHANGED events drive updateView, which pulls method, parameters and period back
 * into the widgets. Setup must run as configureSheet, then bindModel, then buildLayout. The dialog
 * closes on a successful apply, on cancel, or when the model fires LEFT_EDIT_MODE, and closing
 * detaches from and kills the model.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.chart.LNChart;
import com.calnolio.lisa.chart.chartcat.ChartCatChart;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.Nullable;

public class ForecastAssistentDialogCreator {

    private static final int MONTHS_PER_YEAR = 12;

    private LNRadioButton monthlyIncreaseButton = new LNRadioButton(UIText.DE("Monatlicher Steigerungsfaktor:"));
    private LNRadioButton yearlyIncreaseButton = new LNRadioButton(UIText.DE("Jährlicher Steigerungsfaktor:"));
    private LNRadioButton linearRegressionButton = new LNRadioButton(UIText.DE("Lineare Regression"));
    private LNRadioButton polynomialRegressionButton = new LNRadioButton(UIText.DE("Polynomielle Regression"));
    /**
     * Both rate fields start at 0.10 and are unbounded, so negative rates are accepted.
     */
    private PercentageNumberField percentageIncreaseField = new PercentageNumberField(
        new PercentageNumber(0.10, 4, false), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
    private PercentageNumberField yearlyPercentageIncreaseField = new PercentageNumberField(
        new PercentageNumber(0.10, 4, false), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
    /**
     * The polynomial order starts at 2 and is bounded to the range 2 to 10.
     */
    private FormattedNumberField polynomialRankField = new FormattedNumberField(new FormattedNumber(2L, 0, false),
        2.0, 10.0);
    private Sheet sheet = new Sheet();
    private SheetTable sheetTable = new SheetTable(sheet);
    private LNChart chart = new ChartCatChart();

    /**
     * Both target widgets are created in buildLayout from the model's months, so they are null
     * while bindModel runs its first updateView.
     */
    private FormattedNumberField targetCountField;
    private ListSelectionField targetMonthSelector;

    private LNButton applyButton = new LNButton(UIText.DE("Prognose anwenden"));
    private LNButton cancelButton = new LNButton(UIText.DE("Abbrechen"));

    private final LNPanel mainPanel = new LNPanel();

    private ForecastAssistentModel model;

    /**
     * Serves two roles: it receives the edit fields' property changes, told apart by event source,
     * and the model's own events, told apart by property name. The source checks come first, so an
     * event from one of the four fields never reaches the name checks.
     */
    private PropertyChangeListener modelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() == polynomialRankField) {
                model.setPolynomialRank(polynomialRankField.getFormattedNumber());
            } else if (evt.getSource() == percentageIncreaseField) {
                model.setPercentageIncreaseRate(percentageIncreaseField.getPercentageNumber());
            } else if (evt.getSource() == yearlyPercentageIncreaseField) {
                model.setYearlyPercentageIncreaseRate(yearlyPercentageIncreaseField.getPercentageNumber());
            } else if (evt.getSource() == targetCountField) {
                // select an item in the list with the changed count 
                int count = targetCountField.getFormattedNumber() == null
                    ? 1
                    : targetCountField.getFormattedNumber().intValue();
                // A cleared count is treated as 1, and the count becomes the selector's zero-based
                // index. A count of 3 therefore picks the third month after the last source month,
                // and the model range is reset to run from the month after getLastMonth to that
                // month.
                targetMonthSelector.setSelectedIndex(count - 1);
                model.setTargetMonthRange(model.getLastMonth().createPeriod(1), (Month) targetMonthSelector.getSelectedItem());
            } else if (evt.getPropertyName().equals(ForecastAssistentModel.LEFT_EDIT_MODE)) {
                close();
            } else if (evt.getPropertyName().equals(ForecastAssistentModel.DATA_CHANGED)) {
                updateView();
            }
        }
    };

    /**
     * Runs on any selection change of the four radio buttons and maps whichever button is now
     * selected to a model method, with the polynomial button meaning MULTIPLE_LINEAR_REGRESSION.
     * Afterwards only the parameter field of the chosen method stays editable.
     */
    private PropertyChangeListener methodListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (monthlyIncreaseButton.isSelected()) {
                model.setForecastMethod(ForecastAssistentModel.PERCENTAGE_INCREASE);
            } else if (linearRegressionButton.isSelected()) {
                model.setForecastMethod(ForecastAssistentModel.LINEAR_REGRESSION);
            } else if (polynomialRegressionButton.isSelected()) {
                model.setForecastMethod(ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION);
            } else if (yearlyIncreaseButton.isSelected()) {
                model.setForecastMethod(ForecastAssistentModel.YEARLY_PERCENTAGE_INCREASE);
            }
            percentageIncreaseField.setEditable(monthlyIncreaseButton.isSelected());
            polynomialRankField.setEditable(polynomialRegressionButton.isSelected());
            yearlyPercentageIncreaseField.setEditable(yearlyIncreaseButton.isSelected());
        }
    };

    private LNTableSelectionListener selectionListener = new LNTableSelectionListener() {

        public void selectionWillChange(LNTableSelectionEvent e) {
        }

        public void selectionChanged(@Nullable LNTableSelectionEvent e) {
            if (e != null) {
                // The focused cell's sheet row is handed to the model as the selected row. A null
                // event is ignored.
                model.setSelectedRow(sheet.getCell(e.getNewSelection().getFocusedCell()).getRowIndex());
            }
        }
    };

    public static void showDialog(UIContext context, ForecastAssistentModel model) {
        ForecastAssistentDialogCreator forecastDialog = new ForecastAssistentDialogCreator(model);
        // The dialog is built non-modal, with mainPanel, filled by the constructor, as its
        // content.
        DialogBuilder
            .forSimple(context).owner(context.getUiContainer().getXWindowOrNull()).title(UIText.DE("Prognoseassistent"))
            .notModal().content(forecastDialog.mainPanel).create().show();
    }

    private ForecastAssistentDialogCreator(ForecastAssistentModel model) {
        init(model);
    }

    /**
     * The order matters: the sheet column must exist before bindModel fills rows into it.
     * buildLayout reads the model's months and sets its target range, so the model must be bound
     * first.
     */
    private void init(ForecastAssistentModel model) {
        configureSheet();
        bindModel(model);
        buildLayout();
    }

    /**
     * Assigns the specified model as the model to handle and displays its data.
     * 
     * @param model
     *            the model
     */
    private void bindModel(ForecastAssistentModel model) {
        // Detaches from a previously bound model so its events no longer reach this dialog.
        if (this.model != null) {
            this.model.removePropertyChangeListener(modelListener);
        }
        this.model = model;
        this.model.addPropertyChangeListener(modelListener);

        // A new chart model wraps the bound model and tracks its selected row through its own
        // listener.
        ForecastAssistentChartModel chartModel = new ForecastAssistentChartModel(model);
        chart.setChartModel(chartModel);
        // updateView runs before buildLayout has created the target widgets and before the radio
        // listeners exist, so the method selection copied from the model is not echoed back to it.
        updateView();
        refreshRows();
    }

    private void configureSheet() {
        // One column with full adjusting weight holds the row labels.
        sheet.addColumn().setColumnAdjustingWeight(1.0);
        sheetTable.setBackground(LookAndFeel.COLOR_BACKGROUND_WHITE);
        sheetTable.setOpaque(true);
    }

    private void buildLayout() {
        // The group keeps the four method buttons mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(monthlyIncreaseButton);
        group.add(linearRegressionButton);
        group.add(polynomialRegressionButton);
        group.add(yearlyIncreaseButton);

        FormPanel methodPanel = new FormPanel(UIText.DE("Prognoseverfahren"), true);
        methodPanel.add(0, 0, yearlyIncreaseButton);
        methodPanel.add(1, 0, yearlyPercentageIncreaseField);
        methodPanel.add(0, 1, monthlyIncreaseButton);
        methodPanel.add(1, 1, percentageIncreaseField);
        methodPanel.add(2, 0, linearRegressionButton);
        methodPanel.add(2, 1, polynomialRegressionButton);
        methodPanel.add(3, 1, polynomialRankField);
        methodPanel.add(4, 1, LNLabel.createText(UIText.DE("-ter Ordnung")));

        // the chart
        chart.setAbsolute(true);
        JComponent chartComp = chart.getComponent();
        FormPanel chartPanel = new FormPanel(UIText.DE("Grafik"), false);
        chartPanel.add(0, 0, chartComp, FormPanel.BOTH_FILL);
        chartPanel.addColToFillIfSpaceAvailable(chartComp);
        chartPanel.addRowToFillIfSpaceAvailable(chartComp);
        chartPanel.setMinimumSize(new Dimension(30, 30));

        // the sheet
        FormPanel sheetPanel = new FormPanel(UIText.DE("Konto/Position"), false);
        sheetPanel.add(0, 0, sheetTable, FormPanel.BOTH_FILL);
        sheetPanel.addColToFillIfSpaceAvailable(sheetTable);
        sheetPanel.addRowToFillIfSpaceAvailable(sheetTable);

        // the split pane
        LeftRightSplitPane split = new LeftRightSplitPane();
        split.setLeftComponent(sheetPanel);
        split.setRightComponent(chartPanel);
        split.setHorizontalDividerLocation(200);

        // the target month selector
        List list = new ArrayList();
        // Collects every month from the one after the last source month up to and including the
        // last view month. With last month March and last view month December, this gives April to
        // December, nine entries.
        Month startMonth = model.getLastMonth().createPeriod(1);
        Month endMonth = model.getLastViewMonth();
        for (Month month = startMonth; month.before(endMonth) || month.equals(endMonth); month = month
            .createPeriod(1)) {
            list.add(month);
		}
        Month[] theArray = (Month[]) list.toArray(new Month[0]);

        targetMonthSelector = new ListSelectionField(theArray);
        // The default period covers at most twelve months, cut down to the number of selectable
        // months. With nine months the count is 9 and the selector starts at index 8, December.
        long count = 12;
        if (count > theArray.length) {
            count = theArray.length;
        }
        // The count field accepts 1 up to the number of selectable months, matching the selector's
        // indices 0 to length minus one.
        targetCountField = new FormattedNumberField(FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD,
            new FormattedNumber(count, 0, false), 1.0, theArray.length);
        targetMonthSelector.setSelectedIndex((int) count - 1);
        // Pushes the initial period into the model before any listener is attached.
        model.setTargetMonthRange(startMonth, (Month) targetMonthSelector.getSelectedItem());

        // the target months panel
        FormPanel targetPanel = new FormPanel(UIText.DE("Prognosezeitraum"), true);
        targetPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Erster Monat:")), FormPanel.WEST);
        targetPanel.add(1, 0, LNLabel.createText(startMonth.toData()), FormPanel.WEST);
        targetPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Letzter Monat:")), FormPanel.LABEL_WEST);
        targetPanel.add(1, 1, targetMonthSelector, FormPanel.WEST);
        targetPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Anzahl der Monate im Prognosezeitraum:")),
            FormPanel.LABEL_WEST);
        targetPanel.add(1, 2, targetCountField, FormPanel.WEST);

        // main window
        LNPanel bottomPanel = new LNPanel();
        HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(bottomPanel);
        layout.addFillableColumn(applyButton, HorizontalFormFlowLayout.EAST);
        layout.addColumn(cancelButton);

        VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createDefault(mainPanel);
        mainLayout.addRow(methodPanel);
        mainLayout.addFillableRow(split);
        mainLayout.addRow(targetPanel);
        mainLayout.addRow(bottomPanel);
        mainLayout.setCrunchableRow(split, 0);

        // event listener
        monthlyIncreaseButton.getPropertyChangeFacade().addPropertyChangeListener(
            "property/selection", methodListener);
        // All four method buttons share methodListener, which reads the state of the whole group
        // rather than the event, so it does not matter which button fired.
        linearRegressionButton.getPropertyChangeFacade().addPropertyChangeListener(
            "property/selection", methodListener);
        polynomialRegressionButton.getPropertyChangeFacade().addPropertyChangeListener(
            "property/selection", methodListener);
        yearlyIncreaseButton.getPropertyChangeFacade().addPropertyChangeListener(
            "property/selection", methodListener);

        applyButton.addActionListener(e -> applyForecast());
        cancelButton.addActionListener(e -> close());
        // Picking a last month sets the count to index plus one, so index 5 gives 6 months, and
        // resets the model range to start at the month after getLastMonth.
        targetMonthSelector.addActionListener(e -> {
            targetCountField.setFormattedNumber(new FormattedNumber(targetMonthSelector.getSelectedIndex() + 1, 0,
                false));
            model.setTargetMonthRange(model.getLastMonth().createPeriod(1), (Month) targetMonthSelector
                .getSelectedItem());
        });

        // The four edit fields share modelListener, which tells them apart by source.
        percentageIncreaseField.addPropertyChangeListener(modelListener);
        yearlyPercentageIncreaseField.addPropertyChangeListener(modelListener);
        polynomialRankField.addPropertyChangeListener(modelListener);
        targetCountField.addPropertyChangeListener(modelListener);

        // Sheet selection is forwarded to the model as its selected row.
        sheetTable.getSelectionModel().addSelectionListener(selectionListener);
    }

    private void refreshRows() {
        this.sheet.removeAllRows();
        // The selection is read before the rows are rebuilt and restored afterwards. A negative
        // value leaves the sheet without a current cell.
        int selectedRow = model.getSelectedRow();
        for (int i = 0; i < model.getRowCount(); i++) {
            // One sheet row per model row, each showing the row's label in the single column.
            this.sheet.addRow().getCell(0).setValue(model.getRowLabel(i));
        }
        this.sheet.fireSheetChanged();
        if (selectedRow >= 0) {
            sheetTable.setCurrentCell(selectedRow, 0);
        }
    }

    // Aktionen

    /**
     * Calls the apply method of the assigned model and closes the dialog if
     * commit is successful.
     */
    private void applyForecast() {
        // A failed commit leaves the dialog open.
        if (model.commitForecast()) {
            close();
        }
    }

    /**
     * Detaches from the model, kills it, then closes the dialog window that contains mainPanel.
     * Cancel, a successful apply and the model's LEFT_EDIT_MODE event all end here.
     */
    public void close() {
        model.removePropertyChangeListener(modelListener);
        model.kill();
        LNSwingUtilities.getXDialogAncestor(mainPanel).close();
    }

    private void updateView() {
        // Each method button is flipped only when its state differs from the model's method, so
        // buttons already in step get no setSelected call. With the model on LINEAR_REGRESSION,
        // the linear button is set selected if it was not, and any other selected button is set
        // unselected.
        byte selMethod = model.getForcastMethod();
        boolean monthBtnSel = monthlyIncreaseButton.isSelected();
        if (monthBtnSel != (selMethod == ForecastAssistentModel.PERCENTAGE_INCREASE)) {
            monthlyIncreaseButton.setSelected(!monthBtnSel);
        }
        boolean linearBtnSel = linearRegressionButton.isSelected();
        if (linearBtnSel != (selMethod == ForecastAssistentModel.LINEAR_REGRESSION)) {
            linearRegressionButton.setSelected(!linearBtnSel);
        }
        boolean polyBtnSel = polynomialRegressionButton.isSelected();
        if (polyBtnSel != (selMethod == ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION)) {
            polynomialRegressionButton.setSelected(!polyBtnSel);
        }
        boolean yearBtnSel = yearlyIncreaseButton.isSelected();
        if (yearBtnSel != (selMethod == ForecastAssistentModel.YEARLY_PERCENTAGE_INCREASE)) {
            yearlyIncreaseButton.setSelected(!yearBtnSel);
        }

        // Parameter values always come from the model, and only the field of the selected method
        // is editable, as in methodListener.
        percentageIncreaseField.setValue(model.getPercentageIncreaseRate());
        percentageIncreaseField.setEditable(monthlyIncreaseButton.isSelected());
        polynomialRankField.setValue(model.getPolynomialRank());
        polynomialRankField.setEditable(polynomialRegressionButton.isSelected());
        yearlyPercentageIncreaseField.setValue(model.getYearlyPercentageIncreaseRate());
        yearlyPercentageIncreaseField.setEditable(yearlyIncreaseButton.isSelected());

        // contains boxes each byte constant to a Byte, so the model's list must hold Byte values
        // for a button to stay enabled.
        List methods = model.getSupportedForecastMethods();

        monthlyIncreaseButton.setEnabled(methods.contains(ForecastAssistentModel.PERCENTAGE_INCREASE));
        linearRegressionButton.setEnabled(methods.contains(ForecastAssistentModel.LINEAR_REGRESSION));
        polynomialRegressionButton.setEnabled(methods.contains(ForecastAssistentModel.MULTIPLE_LINEAR_REGRESSION));
        yearlyIncreaseButton.setEnabled(methods.contains(ForecastAssistentModel.YEARLY_PERCENTAGE_INCREASE));

        Month lastForecastMonth = model.getLastForecastMonth();
        // The selector is null during the first call from bindModel. Otherwise it is moved to the
        // model's last forecast month, and the count field follows with index plus one.
        if (lastForecastMonth != null && targetMonthSelector != null) {
            targetMonthSelector.getOriginalModel().setSelectedItem(lastForecastMonth);
            targetCountField.setFormattedNumber(new FormattedNumber(targetMonthSelector.getSelectedIndex() + 1, 0,
                false));
        }
    }

}

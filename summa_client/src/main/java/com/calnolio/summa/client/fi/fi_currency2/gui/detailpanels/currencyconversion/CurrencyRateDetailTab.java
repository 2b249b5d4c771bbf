/*
 * Builds a detail-panel tab that lists, per month of the selected currency time level, the end,
 * average and year-to-date exchange rates, and for the actual time level also the year-to-date
 * begin months and calculation methods, all kept in containers held by the section model. Each
 * cell holds a formula that reads and writes those containers directly, and every write fires a
 * section-model property whose listener repaints or refills the sheet. Section-model listeners are
 * added once in initDPSection, while view-configuration listeners are added in activate and
 * removed in deactivate. Edits made while data is used for booking become pending entries, shown
 * in red.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.currencyconversion;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.AbstractScalablePrintHandler;
import com.calnolio.lisa.util.print.DefaultHeaderFooterPart;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.DoubleNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels;
import com.calnolio.summa.client.widgets.InvertRatesButtons;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.AverageAndYearToDateRateCalculator;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethodContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.YearToDateBeginContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.YearToDateBeginContainer.INVALID_STATE;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.YearToDateBeginContainer.InvalidBeginMonthContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Currency rates tab of the details panel. This panel lists the currency rates
 * of the selected data level and lets the user edit these rates. A calculation
 * method can be set per month.
 */
final class CurrencyRateDetailTab extends DPSectionTab {

    // Rate specific button on tab
    private final TimeLevelSelectionField timeLevelSelectionField = new TimeLevelSelectionField();
    /**
     * Mirrors the view configuration's five-digit flag: clicking it writes the flag through
     * actionListener, and the listener on showFiveDigitsForCurrencyRates pulls it back through
     * updateShowFiveDigits and refills the sheet.
     */
    private final LNCheckBox showFiveDigitsCheckBox = new LNCheckBox(UIText.DE("max. 5 Nachkommastellen anzeigen"));
    /**
     * Bound to the view configuration in initDPSection and activated or deactivated with the tab;
     * switching inversion fires invertRates, which needs only a repaint because RateFormula checks
     * inversion on every read.
     */
    private final InvertRatesButtons invertRatesButtons = new InvertRatesButtons();
    /**
     * Usable only while every selected cell is an average or year-to-date rate (see
     * canEditSelection); clicking it or pressing the calculator key stroke runs
     * calculateSelectedRates.
     */
    private final LNButton calculatorButton = LNButton.createToolbarButton(Text.NIL, Symbol.DIFFERENCE_ELIMINATION_16,
            UIText.textGlobal("%1 %2").param("%1", UIText.DE("Durchschnitt- oder Year-To-Date-Kurse berechnen"))
                    .param("%2", LNKeyStroke.CALCULATOR.getTextInBrackets()).build());
    /**
     * Made visible only by updateNoteVisibility, for the actual time level when a pending
     * calculation method or begin-month change touches one of its months.
     */
    private final MultiLineLabel noteLabel = new MultiLineLabel(
            UIText.DE("Die rot dargestellten Änderungen werden erst nach Export und Import der Datenbank wirksam."));

    // SpreadSheet for displaying rate data
    private final SheetTable rateSheetTable = new SheetTable();

    // Rate specific labels on tab (lower right field)
    private final LNLabel conversionHeadline = LNLabel
            .createInnerHeadline(UIText.DE("Umrechnung von Bewegungen:"));
    /**
     * Together with conversionHeadline, hidden on the actual time level by
     * updateDescriptionVisibility.
     */
    private final MultiLineLabel conversionDescription = new MultiLineLabel(UIText.DE(
            "In Plan-Datenebenen werden Bewegungen immer auf Belegebene mit Durchschnittskurs oder historischem Kurs umgerechnet."));

    // Formats and Formular
    private final LNCellFormat columnLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER;
    /**
     * Editable rate format, used by the rate columns only when the user holds the time level
     * access permission; the constructor gives it a number editor with a minimum of 0.0.
     */
    private final LNCellFormat rateCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    /**
     * Applied by fillSheet to rows whose month of year is 12, so each year ends with a blue
     * border.
     */
    private final LNCellFormat yearEndRowFormat = new LNCellFormat();
    private final LNCellFormat calculationMethodFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    /**
     * Bold red format that setCalculationMethodCell puts on months whose pending method differs
     * from the configured one.
     */
    private final LNCellFormat invalidRateFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private final LNCellFormat defaultCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    /**
     * Formats for the begin-month checkbox column: the constructor gives ytdMonthFormat the
     * checkbox as editor, but firstMonthYtdFormat only its renderer, and fillSheet uses the latter
     * for the time level's first month.
     */
    private final LNCellFormat ytdMonthFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private final LNCellFormat firstMonthYtdFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

    // Print button
    private final LNButton printButton = LNButton.createToolbarButton(Symbol.PRINT_16, new LNAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A new RatesPrintHandler is made on each click; the detail panel context is cast to
            // UIContext for the print action, which runs at once.
            new LisaUserActions.PrintUserAction((UIContext) detailPanelContext,
                    (ScalablePrintHandler) new RatesPrintHandler(), (LNKeyStroke) null).executeNow(null);
        }
    });

    // SheetTable
    private final LNTableCellType calculationMethodCellType = new LNTableCellType("CalculationMethod");
    private final LNTableCellType ytdMonthCellType = new LNTableCellType("showYTDMonthCellType");
    /**
     * Sheet model shown by rateSheetTable; each column carries its ColumnType as user object,
     * which the width controller, fillSheet, canEditSelection and calculateSelectedRates read
     * back.
     */
    private final Sheet sheet = new Sheet();

    // init
    private DPSectionModel sectionModel;
    /**
     * Both fields are set in initDPSection and read by the listeners, formulas and helpers below,
     * so those may only run after that call.
     */
    private DetailPanelContext<?> detailPanelContext;

    // Columns of the currency rate table
    // One enumeration element per column to identify the column's function.
    private enum ColumnType {
        /**
         * The constructor argument is the start width; constants without one keep the default of
         * 110, so YTD_BEGIN, END_RATE and AVERGAGE_RATE start at 110, PERIOD at 70 and
         * CALCULATION_METHOD at 320.
         */
        PERIOD(70),
        CALCULATION_METHOD(320),
        SHOW_YTD_MONTH(30),
        YTD_BEGIN,
        END_RATE,
        AVERGAGE_RATE,
        YTD_RATE(120);

        /**
         * The width lives on the enum constant itself, so a width changed through setColumnWidth
         * is shared by every sheet using that constant within the running JVM.
         */
        int width = 110;

        ColumnType(int w) {
            width = w;
        }

        ColumnType() {
        }
    }

    // The calculated rate may be an End-, an Average- or a Year-To-Date rate.
    private enum RateType {
        /**
         * Selects which container getter, setter and propagate method a RateFormula uses.
         */
        END, AVERAGE, YEAR_TO_DATE
    }

    // Orientation of the custom HeaderFooterPart
    enum Orientation {
        /**
         * Used by RatesHeaderFooterPart; its createString handles LEFT and RIGHT and throws for
         * CENTER.
         */
        LEFT, CENTER, RIGHT
    }

    // Column definition (handle column width)
    private final ColumnWidthController columnWidthController = new ColumnWidthController() {

        @Override
        public int getColumnWidth(int column) {
            // Reads the width from the column's ColumnType, so every column of the sheet must
            // carry one as user object.
            return ((ColumnType) sheet.getColumn(column).getUserObject()).width;
        }

        @Override
        public double getColumnAdjustingWeight(int column) {
            // Every column gets zero adjusting weight and rows get no label width; the matching
            // setters below refuse changes by returning false.
            return 0.0;
        }

        @Override
        public int getRowLabelWidth(int row) {
            return 0;
        }

        @Override
        public double getRowLabelAdjustingWeight(int row) {
            return 0.0;
        }

        @Override
        public boolean setColumnAdjustingWeight(int column, double weight) {
            return false;
        }

        @Override
        public boolean setColumnWidth(int column, int width) {
            // Reports a change only when the width differs; for example, setting the period column
            // from 70 to 90 stores 90 on PERIOD and returns true, and setting 90 again returns
            // false.
            ColumnType columnType = (ColumnType) sheet.getColumn(column).getUserObject();
            if (columnType.width == width)
                return false;
            columnType.width = width;
            return true;
        }

        @Override
        public boolean setRowLabelWidth(int row, int width) {
            return false;
        }
    };

    // Property listener for changes of the section model and the view configuration.
    private final PropertyChangeListener propertyChangeListener = prop -> {
        // Dispatches on the property name: RatesList, name, CalculationMethods and ytdBeginMonths
        // come from the section model, the other three from the view configuration while the tab
        // is active.
        switch (prop.getPropertyName()) {
            case "RatesList":
                // Rate formulas read the container on each call, so a repaint is enough; a null
                // new value is ignored.
                if (prop.getNewValue() != null) {
                    sheet.fireSheetChanged();
                }
                break;
            case "name":
                updateCurrencyNames();
                break;
            // Another time level changes which columns exist and whether they are editable, so the
            // sheet is rebuilt from its columns up.
            case "currencyTimelevel":
                refresh();
                break;
            case "invertRates":
                sheet.fireSheetChanged();
                break;
            // Each RateFormula captures the five-digit state when the sheet is filled, so the
            // checkbox is synced first and the rows are then refilled.
            case "showFiveDigitsForCurrencyRates":
                updateShowFiveDigits();
                fillSheet();
                break;
            // Method and begin-month edits change cell formats and the red note, which are set
            // only while filling, hence a refill instead of a repaint.
            case "CalculationMethods":
            case "ytdBeginMonths":
                fillSheet();
                updateNoteVisibility();
                break;
        }
    };

    /**
     * Action listener for the toolbar buttons as well as for the 5-digit
     * checkbox.
     */
    private final ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Dispatches by event source; an event from any other source is treated as impossible
            // and throws.
            if (e.getSource() == calculatorButton) {
                calculateSelectedRates();
            } else if (e.getSource() == showFiveDigitsCheckBox) {
                ((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig())
                        .setShowFiveDigitsForCurrencyRates(showFiveDigitsCheckBox.isSelected());
            } else {
                throw new IllegalStateException("snh - unhandled condition " + e.getSource());
            }
        }
    };

    // Listener to handle buttons for currency rates
    private final LNTableSelectionListener selectionListener = new LNTableSelectionListener() {
        public void selectionWillChange(LNTableSelectionEvent e) {
        }

        public void selectionChanged(LNTableSelectionEvent e) {
            // Recomputed on every selection change so the calculator button follows the selected
            // cells, and it also respects the tab's own usability.
            calculatorButton.setUsable(CurrencyRateDetailTab.this.isUsable() && canEditSelection());
        }
    };

    /**
     * Only attaches the sheet and prepares the cell formats; data and listeners come in
     * initDPSection, once the section model is known.
     */
    CurrencyRateDetailTab() {
        super(UIText.DE("Wechselkurse"));

        rateSheetTable.setSheet(sheet);

        DoubleNumberField doubleNumberField = new DoubleNumberField();
        // Negative rates cannot be entered; zero passes the editor but RateFormula.setValue
        // rejects it.
        doubleNumberField.setMinValue(0.0);
        rateCellFormat.setCellEditor(doubleNumberField);

        yearEndRowFormat.setBorderStyle(1, LNCellBorderStyle.BORDER_BLUE);
        // The combo box offers every CalculationMethod value; CalculationMethodFormula.setValue
        // accepts either a CalculationMethod or a CalculationMethodValue.
        ListSelectionField methodSelectionField = new ListSelectionField(
                new DefaultLNComboBoxModel(CalculationMethod.values()));
        calculationMethodFormat.setCellEditor(methodSelectionField);

        // One checkbox serves as renderer for both begin-month formats but as editor only for
        // ytdMonthFormat.
        LNCheckBox checkBox = new LNCheckBox();
        ytdMonthFormat.setCellRenderer(checkBox.getCellRenderer());
        firstMonthYtdFormat.setCellRenderer(checkBox.getCellRenderer());
        ytdMonthFormat.setCellEditor(checkBox);

        invalidRateFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        invalidRateFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
    }

    /**
     * Decides whether a component becomes usable: the currency rate table
     * needs the permission to configure currencies, the calculation button a
     * selection of average or year-to-date rates only, and the selection,
     * print and display controls always stay usable.
     *
     * @param component  the component to handle
     * @param usableFlag the usable state that is to be set
     */
    @Override
    public boolean shouldSetUsable(Usable component, boolean usableFlag) {
        if (component == rateSheetTable) {
            // Table edits also require the configure-currencies permission, whatever state is
            // requested.
            return usableFlag && com.calnolio.permission.SecurityManager.current()
                    .hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
        } else if (component == invertRatesButtons || component == showFiveDigitsCheckBox
                || component == timeLevelSelectionField || component == printButton) {
            return true;
        } else if (component == calculatorButton) {
            return usableFlag && canEditSelection();
        }
        return usableFlag;
    }

    @Override
    public void setUsable(boolean usableFlag) {
        // While the tab is unusable, the calculator button is hidden, not only made unusable.
        super.setUsable(usableFlag);
        calculatorButton.setVisible(usableFlag);
    }

    /**
     * Returns the {@link CurrencyRateContainer} in the {@link DPSectionModel}
     * and creates a new, empty {@link CurrencyRateContainer} if necessary.
     *
     * @param timeLevelTreeDataNode currency time level
     * @return the {@link CurrencyRateContainer}
     */
    @Contract("null -> null; !null -> !null")
    private CurrencyRateContainer getRateContainer(TimeLevelTreeDataNode timeLevelTreeDataNode) {
        // Null gives null, matching the contract; for any other node a missing container is
        // created on demand.
        if (timeLevelTreeDataNode == null) return null;

        @SuppressWarnings("unchecked")
        Map<TimeLevelTreeDataNode, CurrencyRateContainer> rateMap = (Map<TimeLevelTreeDataNode, CurrencyRateContainer>) sectionModel
                .get("RatesList");

        CurrencyRateContainer rateContainer = rateMap.get(timeLevelTreeDataNode);

        if (rateContainer == null) {
            // A missing container is created for the node and put into the model map under
            // timeLevelTreeDataNode.strip(); no property change is fired here.
            rateContainer = new CurrencyRateContainer(timeLevelTreeDataNode);
            rateMap.put(timeLevelTreeDataNode.strip(), rateContainer);
        }
        return rateContainer;
    }

    private CalculationMethodContainer getCalculationMethodContainer() {
        // Section-model entry holding the configured and the pending calculation method per month.
        return (CalculationMethodContainer) sectionModel.get("CalculationMethods");
    }

    private YearToDateBeginContainer getYtdBeginContainer() {
        // Section-model entry holding the valid year-to-date begin months and the pending added or
        // removed ones.
        return (YearToDateBeginContainer) sectionModel.get("ytdBeginMonths");
    }

    TimeLevelTreeDataNode getTimeLevel() {
        // The currency time level is read from the shared view configuration, to which the time
        // level selection field is bound, not from the section model.
        return (TimeLevelTreeDataNode) ((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig())
                .getCurrencyTimeLevel();
    }

    /**
     * Read on every use, so display, editing, calculation and printing follow the current
     * inversion setting.
     */
    boolean isInvertRates2() {
        return ((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig()).isInvertRates();
    }


    /**
     * Lays out three rows: the control bar across both columns, the rate table beside the
     * description panel, and the note across the bottom.
     */
    @Override
    protected void initUI() {

        // Data Level Panel
        InnerFormPanel dataLevelPanel = new InnerFormPanel();
        FormLayout dataLevelLayout = FormLayout.createEmbeddedDefault(dataLevelPanel);
        dataLevelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Datenebene:")), FormPanel.LABEL_WEST);
        dataLevelLayout.add(1, 0, timeLevelSelectionField);
        dataLevelLayout.add(2, 0, printButton);
        dataLevelLayout.add(3, 0, calculatorButton);
        dataLevelLayout.add(4, 0, invertRatesButtons);
        dataLevelLayout.add(5, 0, showFiveDigitsCheckBox);

        // Note about changes that only take effect after export and import
        // of the database.
        noteLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        noteLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

        // Description Panel (lower right, describes currency rate conversion)
        InnerFormPanel descriptionPanel = new InnerFormPanel();
        FormLayout descriptionLayout = FormLayout.createEmbeddedDefault(descriptionPanel);
        descriptionLayout.add(0, 0, conversionHeadline);
        descriptionLayout.add(0, 1, conversionDescription, FormLayout.HORIZONTAL_FILL);
        descriptionLayout.addColumnToFillIfSpaceAvailable(conversionDescription);
        conversionDescription.setFakePreferredSize(true, false);

        // UI layout
        FormLayout detailLayout = getContentPanelLayout();
        detailLayout.add(0, 0, 2, 1, dataLevelPanel, FormLayout.HORIZONTAL_FILL);
        detailLayout.add(0, 1, rateSheetTable, FormLayout.NORTHWEST);
        detailLayout.add(1, 1, descriptionPanel, FormLayout.NORTH_FILL);
        detailLayout.add(0, 2, 2, 1, noteLabel, FormLayout.HORIZONTAL_FILL);
        // Extra width goes to the description panel and extra height to the rate table.
        detailLayout.addColumnToFillIfSpaceAvailable(descriptionPanel);
        detailLayout.addRowToFillIfSpaceAvailable(rateSheetTable);
        // Crunch the sheetTable to display a long list even on small screens
        detailLayout.setRowToCrunchIfNecessary(rateSheetTable, 20);
    }

    /**
     * Initializes the {@link DPSectionModel} and sets the properties.<br>
     * Add {@link PropertyChangeListener} for Rates, Calculation Methods,
     * Name and Year-to-date begin months.
     */
    @Override
    protected void initDPSection(DPSection dpSection) {

        // These two fields must be set before anything else here, because the updates and
        // fillSheet below read through them.
        sectionModel = dpSection.getDPSectionModel();
        detailPanelContext = dpSection.getDetailPanelContext();

        showFiveDigitsCheckBox.addActionListener(actionListener);
        calculatorButton.addActionListener(actionListener);
        // The calculator key stroke uses the same actionListener as the button.
        LNKeyStrokeManager.addKeyAccelerator(calculatorButton, LNKeyStroke.CALCULATOR, actionListener);

        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) dpSection.getDetailPanelContext()
                .getAppFrameViewConfig();

        // init the Time Level Selection Field
        ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel selectionModel = new ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel(
                appFrameViewConfig, (byte) 4);
        // The time level field is bound to the view configuration through this selection model.
        timeLevelSelectionField.initSelectionField(
                TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED,
                selectionModel);
        LNKeyStrokeManager.addFocusAccelerator(timeLevelSelectionField, LNKeyStroke.FOCUS_TIMELEVEL);

        // Section-model listeners are added once here and not removed in this class, unlike the
        // view-configuration listeners that activate and deactivate manage.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("RatesList", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("CalculationMethods",
                propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("name", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("ytdBeginMonths",
                propertyChangeListener);

        invertRatesButtons.init((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig());
        rateSheetTable.getSelectionModel().addSelectionListener(selectionListener);

        updateNoteVisibility();
        updateDescriptionVisibility();

        // Fill table with values
        clearSheet();
        // fillSheet only adds rows to existing columns, so clearSheet has to create the columns
        // first.
        fillSheet();
    }

    /**
     * Add PropertyChangeListener (for currency time level, inverted rates and
     * show five digits).
     */
    @Override
    protected void activate() {
        // Listeners on the shared view configuration exist only while the tab is active;
        // deactivate removes these same three.
        detailPanelContext.getAppFrameViewConfig().getPropertyChangeFacade()
                .addPropertyChangeListener("currencyTimelevel", propertyChangeListener);

        detailPanelContext.getAppFrameViewConfig().getPropertyChangeFacade()
                .addPropertyChangeListener("invertRates", propertyChangeListener);

        detailPanelContext.getAppFrameViewConfig().getPropertyChangeFacade()
                .addPropertyChangeListener("showFiveDigitsForCurrencyRates", propertyChangeListener);

        // Synced before refresh, because fillSheet reads the checkbox state into every RateFormula
        // it creates.
        updateShowFiveDigits();

        // activate the invertRatesButtons and the time level field.
        invertRatesButtons.activate();
        timeLevelSelectionField.activate();

        updateCurrencyNames();
        refresh();
    }

    /**
     * Remove PropertyChangeListener (for currency time level, inverted rates
     * and show five digits).
     */
    @Override
    protected void deactivate() {
        // Must mirror activate, so an inactive tab no longer reacts to time level, inversion or
        // five-digit changes.
        detailPanelContext.getAppFrameViewConfig().getPropertyChangeFacade()
                .removePropertyChangeListener("currencyTimelevel", propertyChangeListener);

        detailPanelContext.getAppFrameViewConfig().getPropertyChangeFacade()
                .removePropertyChangeListener("invertRates", propertyChangeListener);

        detailPanelContext.getAppFrameViewConfig().getPropertyChangeFacade()
                .removePropertyChangeListener("showFiveDigitsForCurrencyRates",
                        propertyChangeListener);
        invertRatesButtons.deactivate();
        timeLevelSelectionField.deactivate();
    }

    private void updateDescriptionVisibility() {
        // the description is only shown for time levels other than the actual one
        boolean isActualTimeLevel = getTimeLevel().isActualTimeLevel();
        conversionHeadline.setVisible(!isActualTimeLevel);
        conversionDescription.setVisible(!isActualTimeLevel);
    }

    /**
     * Shows the note only for the actual time level, as soon as one month in its range has a
     * pending method that differs from the configured one or is affected by a pending begin-month
     * change; other time levels never show it.
     */
    private void updateNoteVisibility() {
        TimeLevelTreeDataNode timeLevel = getTimeLevel();
        boolean noteVisible = false;
        if (timeLevel.isActualTimeLevel()) {
            CalculationMethodContainer methodContainer = getCalculationMethodContainer();

            // Year-to-date month's
            Set<Integer> ytdBeginMonths = getYtdBeginMonthNumbers();

            // Sorted copy of the valid begin months, needed because isYtdBeginAffecting takes
            // subsets from it.
            TreeSet<Month> ytdMonths = new TreeSet<>(getYtdBeginContainer().getValidYTDBeginMonths());

            // are configured methods valid
            for (Month month : timeLevel.getTimeLevelMonthRange()) {
                // For example, configured method A and no pending method leaves the note hidden; a
                // pending method B makes it visible and ends the scan.
                CalculationMethod configuredMethod = methodContainer.getCalculationMethod(month);
                CalculationMethod invalidMethod = methodContainer.getInvalidCalculationMethod(month);
                if ((invalidMethod != null && configuredMethod != invalidMethod) ||
                        isYtdBeginAffecting(month, ytdBeginMonths, ytdMonths)) {
                    noteVisible = true;
                    break;
                }
            }
        }
        noteLabel.setVisible(noteVisible);
    }

    /**
     * Full rebuild for a time level switch: visibility first, then the columns, then the rows.
     */
    private void refresh() {
        updateDescriptionVisibility();
        updateNoteVisibility();
        clearSheet();
        fillSheet();
    }

    /**
     * Returns a list of integer which represent the number of year-to-date
     * begin months. Values are between 1-12.
     *
     * @return the set of numbers
     */
    private Set<Integer> getYtdBeginMonthNumbers() {
        // Collapses the valid begin months to month-of-year numbers, so April 2023 and April 2024
        // both give 4 and the set is {4}; pending entries are not included.
        Set<Integer> ytdBeginMonths = new HashSet<>();
        final YearToDateBeginContainer ytdBeginContainer = getYtdBeginContainer();
        for (Month month : ytdBeginContainer.getValidYTDBeginMonths()) {
            ytdBeginMonths.add(month.getMonthOfYear());
        }

        return ytdBeginMonths;
    }

    /**
     * Returns if the distributed exchange rates of a specific month are
     * affected of the current configuration from the year-to-date manager.
     *
     * @param validMonth    the month to check
     * @param ytdMonths     the months of year of the valid year-to-date begin months
     * @param ytdBeginMonth the valid year-to-date begin months
     * @return true if exchange rates of the specified period are affected by
     * configuration of year-to-date
     */
    private boolean isYtdBeginAffecting(Month validMonth, Set<Integer> ytdMonths,
                                        TreeSet<Month> /* in */ ytdBeginMonth) {
        // The begin month of validMonth is taken with removed begin months included, so a month
        // whose begin month is pending removal still reports that month.
        YearToDateBeginContainer ytdBeginContainer = getYtdBeginContainer();

        // begin month of year of the current month, including removed begin months
        int ytdBeginMonthOfYear = getYtdBeginMonthNumber(validMonth, true);

        // Pending entries are walked in sorted order; the first one that passes the filters below
        // and has the same month of year as this month's begin month makes the result true.
        final TreeSet<InvalidBeginMonthContainer> invalidConfiguredMonths = new TreeSet<>
                (ytdBeginContainer.getInvalidBeginMonths());
        int tmpCount ;

        for (InvalidBeginMonthContainer invalidMonth : invalidConfiguredMonths) {

            // Both flags need the pending month's month of year among the valid begin month
            // numbers; a pending month whose month of year is not among them skips both filters
            // and meets only the final comparison.
            Month tmpMonth = invalidMonth.getMonth();

            // is this month added
            final boolean added =
                    ytdMonths.contains(tmpMonth.getMonthOfYear()) && invalidMonth.getState() == INVALID_STATE.ADDED;

            // is this month removed
            final boolean removed =
                    ytdMonths.contains(tmpMonth.getMonthOfYear()) && invalidMonth.getState() == INVALID_STATE.REMOVED;

            // An added begin month is ignored when a valid begin month with the same month of year
            // lies in a later year, when the checked month precedes it, or when the nearest
            // earlier valid begin month has its month of year; for example, valid April 2023 and
            // April 2025 make an added April 2024 irrelevant.
            if (added) {

                // is the same month of year a begin month in a later year?
                tmpCount = 0;
                for (Month ytdMonthEntry : ytdBeginMonth) {
                    if (tmpMonth.getMonthOfYear() == ytdMonthEntry.getMonthOfYear() &&
                            tmpMonth.getYear() < ytdMonthEntry.getYear()) {
                        tmpCount = 1;
                        break;
                    }
                }

                if (tmpCount != 0 || validMonth.before(tmpMonth)) {
                    continue;
                }

                // not relevant if the preceding begin month has the same month of year
                SortedSet<Month> earlierBeginMonths = ytdBeginMonth.subSet(ytdBeginMonth.first(), tmpMonth);
                // earlierBeginMonths, taken with first() inclusive and tmpMonth exclusive, holds
                // the valid begin months before the added one, so last() is the nearest of them.
                if (earlierBeginMonths.last().getMonthOfYear() == tmpMonth.getMonthOfYear()) {
                    continue;
                }
            }

            // A removed begin month with no later valid begin month matters from the removed month
            // on; otherwise it matters only up to the next valid begin month, for example removed
            // July 2023 with next valid January 2024 skips checked months after January 2024.
            if (removed) {
                // Starts just after the removed month and includes the last valid begin month.
                SortedSet<Month> laterBeginMonths = ytdBeginMonth.subSet(tmpMonth, false, ytdBeginMonth.last(), true);
                if (laterBeginMonths.isEmpty()) {
                    if (validMonth.before(tmpMonth)) {
                        continue;
                    }
                } else if (validMonth.after(laterBeginMonths.first())) {
                    // that's not relevant, a later begin month applies
                    continue;
                }
            }

            // relevant whenever that month is the begin month of the current month.
            if (ytdBeginMonthOfYear == tmpMonth.getMonthOfYear()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns all Year-to-date begin month for relevant time-level period.
     *
     * @param considerRemoved whether removed begin months are also returned
     * @return the sorted Set of months which are within the given timeLevel, and its associated states .
     */
    private SortedSet<Month> getYtdBeginMonths(boolean considerRemoved) {
        // Example: valid January and July 2023, July pending REMOVED and October pending ADDED;
        // without considerRemoved the result is {January, October}, with it {January, July,
        // October}.
        SortedSet<Month> monthList = new TreeSet<>();
        // Holds every month with a pending entry, added or removed, so the loop over valid months
        // below skips it.
        Set<Month> considerdMonths = new HashSet<>();

        final YearToDateBeginContainer ytdBeginContainer = getYtdBeginContainer();
        final Set<Month> validYTDBeginMonths = ytdBeginContainer.getValidYTDBeginMonths();

        // at first, get that months which are added/removed due changes
        for (InvalidBeginMonthContainer ytdMonthEntry : ytdBeginContainer.getInvalidBeginMonths()) {
            Month invalidMonth = ytdMonthEntry.getMonth();

            considerdMonths.add(invalidMonth);

            // add non-deleted relevant month's
            if (ytdMonthEntry.getState() == INVALID_STATE.ADDED) {
                // An added entry must not already be a valid begin month; with assertions enabled
                // a conflicting container fails here.
                assert !validYTDBeginMonths.contains(invalidMonth);
                monthList.add(invalidMonth);
                continue;
            }

            // Removed entries are listed only on request; otherwise a removed valid month drops
            // out entirely, because it is also in considerdMonths.
            if (considerRemoved && ytdMonthEntry.getState() == INVALID_STATE.REMOVED)
                monthList.add(invalidMonth);
        }

        // The changed/added/removed month's are done, consider the unchanged
        // month's
        for (Month ytdMonth : validYTDBeginMonths) {
            if (considerdMonths.contains(ytdMonth))
                continue;

            // Valid begin months outside the time level range are left out, while added pending
            // months are kept regardless of range.
            if (!getTimeLevel().getTimeLevelMonthRange().contains(ytdMonth)) {
                continue;
            }

            monthList.add(ytdMonth);
        }

        // We should have always a start point for our list, at least the first
        // month of the timeLevel.
        Month firstMonthOfTimeLevel = getTimeLevel().getTimeLevelMonthRange().getFirstMonth();

        if (!monthList.contains(firstMonthOfTimeLevel)) {
            monthList.add(firstMonthOfTimeLevel);
            // Side effect: a missing first month is also added to the container's valid begin
            // months, and the container is set back into the section model, so a plain read can
            // change the model.
            validYTDBeginMonths.add(firstMonthOfTimeLevel);
            sectionModel.set("ytdBeginMonths", ytdBeginContainer);
        }

        return monthList;
    }

    /**
     * Update check box "show five digits"
     */
    private void updateShowFiveDigits() {
        // Pulls the flag from the view configuration; the checkbox writes it only through
        // actionListener.
        showFiveDigitsCheckBox
                .setSelected(((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig()).isShowFiveDigitsForCurrencyRates());
    }

    /**
     * Clear rate sheet and create its columns and labels
     */
    private void clearSheet() {
        // Empties the sheet before createColumnsAndLabels adds the column set that fits the
        // current time level.
        sheet.clear();
        createColumnsAndLabels();
    }

    /**
     * Fill rate sheet
     */
    private void fillSheet() {
        // Reinstalls the width controller and drops all rows but keeps the columns, so it relies
        // on clearSheet having built the columns for the same time level.
        sheet.setColumnWidthController(columnWidthController);
        sheet.removeAllRows();

        final TimeLevelTreeDataNode timeLevel = getTimeLevel();
        // The asserts below check that the method and begin-month columns, which
        // createColumnsAndLabels adds only for the actual time level, never appear for other time
        // levels.
        boolean isValidTimeLevelShown = (timeLevel.isActualTimeLevel());

        Set<Integer> ytdBeginMonthNumbers = getYtdBeginMonthNumbers();
        TreeSet<Month> ytdMonths = new TreeSet<>(getYtdBeginContainer().getValidYTDBeginMonths());
        // One row per month of the range from DimensionAccess; apart from the period label, each
        // cell gets a formula bound to its month rather than a stored value.
        for (Month month : DimensionAccess.getInstance().getTimeLevelMonthRange(getTimeLevel())) {
            Row row = sheet.addRow();
            for (int columnIdx = 0; columnIdx < sheet.getColumnCount(); columnIdx++) {
                Column col = sheet.getColumn(columnIdx);
                ColumnType columnType = (ColumnType) col.getUserObject();
                switch (columnType) {
                    case PERIOD:
                        row.getCell(columnIdx).setValue(month.getLongNumericName());
                        break;
                    case CALCULATION_METHOD:
                        assert isValidTimeLevelShown;
                        setCalculationMethodCell(month, row, columnIdx, col);
                        break;
                    case SHOW_YTD_MONTH:
                        assert isValidTimeLevelShown;
                        col.setCellType(ytdMonthCellType);
                        Cell cell = row.getCell(columnIdx);
                        cell.setFormula(new YtdBeginCheckFormula(month));
                        // The time level's first month, which getYtdBeginMonths always includes,
                        // gets the format without the checkbox editor.
                        cell.setFormat(month.equals(timeLevel.getTimeLevelMonthRange().getFirstMonth())
                                ? firstMonthYtdFormat
                                : ytdMonthFormat);
                        break;
                    case YTD_BEGIN:
                        assert isValidTimeLevelShown;
                        setYtdMonthCell(month, row, columnIdx, ytdBeginMonthNumbers, ytdMonths);
                        break;
                    case END_RATE:
                        col.setCellType(LNTableCellType.DOUBLE_CELL_TYPE);
                        // Each rate formula captures the five-digit state at this moment; changing
                        // it later needs a refill.
                        row.getCell(columnIdx).setFormula(new RateFormula(month, RateType.END, showFiveDigitsCheckBox.isSelected()));
                        break;
                    case AVERGAGE_RATE:
                        col.setCellType(LNTableCellType.DOUBLE_CELL_TYPE);
                        row.getCell(columnIdx)
                                .setFormula(new RateFormula(month, RateType.AVERAGE, showFiveDigitsCheckBox.isSelected()));
                        break;
                    case YTD_RATE:
                        col.setCellType(LNTableCellType.DOUBLE_CELL_TYPE);
                        row.getCell(columnIdx).setFormula(
                                new RateFormula(month, RateType.YEAR_TO_DATE, showFiveDigitsCheckBox.isSelected()));
                        break;
                    default:
                        throw new IllegalArgumentException("snh - unexpected columnType " + columnType);
                }
            }
            // mark year end rows with a border
            if (month.getMonthOfYear() % 12 == 0) {
                // Month of year 12 gives 12 % 12 == 0, so December rows get the blue year-end
                // border, while months 1 to 11 leave a remainder.
                row.setFormat(yearEndRowFormat);
            }
        }
        sheet.fireSheetChanged();
    }

    /**
     * Sets up the calculation method cell of a month and marks it if an
     * invalid calculation method differs from the configured one.
     *
     * @param month     month of the row
     * @param row       the row
     * @param columnIdx index of the column
     * @param col       the column
     */
    private void setCalculationMethodCell(Month month, Row row, int columnIdx, Column col) {
        // A format is set only in the invalid case; otherwise this method sets no cell format.
        col.setCellType(calculationMethodCellType);
        Cell cell = row.getCell(columnIdx);
        cell.setFormula(new CalculationMethodFormula(month));

        CalculationMethodContainer methodContainer = getCalculationMethodContainer();
        CalculationMethod configuredMethod = methodContainer.getCalculationMethod(month);
        CalculationMethod invalidMethod = methodContainer.getInvalidCalculationMethod(month);
        boolean isInvalidCalculation = invalidMethod != null && !configuredMethod.equals(invalidMethod);
        if (isInvalidCalculation) {
            cell.setFormat(invalidRateFormat);
        }
    }

    /**
     * Sets up the year-to-date begin cell of a month and marks it if the
     * month is affected by the year-to-date configuration.
     *
     * @param month          month of the row
     * @param row            the row
     * @param columnIdx      index of the column
     * @param ytdBeginMonths months of year of the valid begin months
     * @param ytdMonths      the valid begin months
     */
    private void setYtdMonthCell(Month month, Row row, int columnIdx, Set<Integer> ytdBeginMonths,
                                 TreeSet<Month> ytdMonths) {
        Cell cell = row.getCell(columnIdx);
        cell.setFormula(new YtdMonthLabelFormula(month));

        // A new red bold format for each affected cell; unaffected cells share defaultCellFormat.
        LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        if (isYtdBeginAffecting(month, ytdBeginMonths, ytdMonths)) {
            cellFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            cellFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
            cell.setFormat(cellFormat);
        } else {
            cell.setFormat(defaultCellFormat);
        }
    }

    /**
     * Add columns of SheetTable.
     */
    private void createColumnsAndLabels() {
        // Column order is PERIOD, END_RATE, AVERGAGE_RATE and, only for the actual time level,
        // YTD_RATE, SHOW_YTD_MONTH, YTD_BEGIN and CALCULATION_METHOD; other methods find columns
        // through their ColumnType, not their index.
        final TimeLevelTreeDataNode timeLevel = getTimeLevel();
        sheet.addColumn().setUserObject(ColumnType.PERIOD);

        boolean isValidTimeLevelShown = (timeLevel.isActualTimeLevel());

        // rate and method columns are editable only with access permission on the time level
        final boolean canEdit = com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true));

        Column col = sheet.addColumn();
        col.setUserObject(ColumnType.END_RATE);
        // Without the permission the column uses the shared factory format instead of the editable
        // rateCellFormat.
        col.setFormat(canEdit ? rateCellFormat : LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER);

        col = sheet.addColumn();
        col.setUserObject(ColumnType.AVERGAGE_RATE);
        col.setFormat(canEdit ? rateCellFormat : LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER);

        if (isValidTimeLevelShown) {
            col = sheet.addColumn();
            col.setUserObject(ColumnType.YTD_RATE);
            col.setFormat(canEdit ? rateCellFormat : LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER);

            sheet.addColumn().setUserObject(ColumnType.SHOW_YTD_MONTH);
            sheet.addColumn().setUserObject(ColumnType.YTD_BEGIN);

            col = sheet.addColumn();
            col.setUserObject(ColumnType.CALCULATION_METHOD);
            col.setFormat(canEdit ? calculationMethodFormat : LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER);
        }

        ColumnLabels columnLabels = sheet.addColumnLabels();
        columnLabels.setFormat(columnLabelFormat);
        columnLabels.setCellType(null);

        for (int ci = 0; ci < sheet.getColumnCount(); ci++) {
            ColumnType columnType = (ColumnType) sheet.getColumn(ci).getUserObject();
            LabelCell cellLabel = columnLabels.getLabelCell(ci);
            switch (columnType) {
                case PERIOD:
                    cellLabel.setValue(UIText.DE("Periode"));
                    break;
                case END_RATE:
                    cellLabel.setValue(UIText.DE("Stichtagskurs"));
                    break;
                case AVERGAGE_RATE:
                    cellLabel.setValue(UIText.DE("Durchschnittskurs"));
                    break;
                case YTD_RATE:
                    cellLabel.setValue(UIText.DE("Year-To-Date-Kurs"));
                    break;
                case YTD_BEGIN:
                    // covered by the spanning label of SHOW_YTD_MONTH
                    break;
                case SHOW_YTD_MONTH:
                    cellLabel.setValue(UIText.DE("Year-To-Date-Beginn"));
                    // Spanning two cells works because YTD_BEGIN is added directly after
                    // SHOW_YTD_MONTH.
                    cellLabel.setSpanning(2);
                    break;
                case CALCULATION_METHOD:
                    cellLabel.setValue(UIText.DE("Standard-Umrechnungsart für Bewegungen"));
                    break;
                default:
                    throw new IllegalStateException("snh - unknown column type " + columnType);
            }
        }
    }

    /**
     * True only when every selected cell lies in a YTD_RATE or AVERGAGE_RATE column; an empty
     * selection gives true because the loop never runs.
     */
    private boolean canEditSelection() {
        SheetTable sheetTable = rateSheetTable;
        LNTableSelection selection = sheetTable.getSelectionModel().getSelection();

        LNTableSelection.CellIterator iterator = selection.selectedCellIterator(sheetTable.getTable());
        while (iterator.hasNext()) {
            LNTableCell cell = iterator.next();
            ColumnType columnType = (ColumnType) sheet.getColumn(cell.getColumn()).getUserObject();
            if (columnType != ColumnType.YTD_RATE && columnType != ColumnType.AVERGAGE_RATE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks the currency up by id in the currency tree model and returns its name data, used for
     * the invert buttons and the printed header.
     */
    @NotNull
    private Data getCurrencyName(long currencyId) {
        return DimensionAccess.getInstance().getCurrency2TreeDataModel()
                .getCurrencyElementThrowException(currencyId).getNameData();
    }

    private void updateCurrencyNames() {
        // The ids are read from the section model on each call, so a name change just refreshes
        // the button labels.
        final Long sourceCurrencyId = (Long) sectionModel.get("sourceCurrency");
        final Long targetCurrencyId = (Long) sectionModel.get("targetCurrency");

        invertRatesButtons.setCurrencyNames(getCurrencyName(sourceCurrencyId),
                getCurrencyName(targetCurrencyId));
    }

    /**
     * For each selected average or year-to-date cell, computes the rate from a filled copy of the
     * rate container and writes it forward with the matching propagate method; RatesList is fired
     * once after the whole selection.
     */
    private void calculateSelectedRates() {
        CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());

        SheetTable sheetTable = rateSheetTable;
        LNTableSelection selection = sheetTable.getSelectionModel().getSelection();

        LNTableSelection.CellIterator iterator = selection.selectedCellIterator(sheetTable.getTable());
        while (iterator.hasNext()) {
            LNTableCell cell = iterator.next();
            ColumnType columnType = (ColumnType) sheet.getColumn(cell.getColumn()).getUserObject();
            switch (columnType) {
                case PERIOD:
                case CALCULATION_METHOD:
                case YTD_BEGIN:
                case END_RATE:
                    break;
                case AVERGAGE_RATE:
                    // The month comes from the cell's RateFormula, which fillSheet attaches to
                    // every rate cell.
                    Month month = ((RateFormula) sheet.getCell(cell.getRow(), cell.getColumn()).getFormula()).month;

                    final double averageRate = AverageAndYearToDateRateCalculator.calculateAverageRate(
                            rateContainer.createAndFillCopy(), month, isInvertRates2());

                    propagateAverageRate(month, averageRate);
                    break;
                case YTD_RATE:
                    month = ((RateFormula) sheet.getCell(cell.getRow(), cell.getColumn()).getFormula()).month;
                    // Uses the begin month number without removed begin months; with begin months
                    // January and July, October gives 7.
                    final double ytdRate = AverageAndYearToDateRateCalculator.calculateYearToDateRate(
                            rateContainer.createAndFillCopy(), month, getYtdBeginMonthNumber(month, false), isInvertRates2());
                    propagateYearToDateRate(month, ytdRate);
                    break;
                default:
                    throw new IllegalArgumentException("snh - unexpected columnType " + columnType);
            }
        }

        sectionModel.firePropertyChange("RatesList");
    }

    /**
     * Overwrites the run of months that share validMonth's current average rate, stopping at the
     * first differing month or the range end; with January to April at 1.10 and May at 1.20, a new
     * February rate of 1.15 replaces February, March and April.
     */
    private void propagateAverageRate(Month validMonth, double newAverageRate) {
        CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());
        MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(getTimeLevel());

        double rate = rateContainer.getAverageRate(validMonth);
        Month month = validMonth;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        while (!month.after(timeLevelMonthRange.getLastMonth())
                && Double.compare(rateContainer.getAverageRate(month), rate) == 0) {
            rateContainer.setAverageRate(month, newAverageRate);
            month = month.createMonth(1);
        }
    }

    /**
     * Same forward run as propagateAverageRate, applied to end rates.
     */
    private void propagateEndRate(Month validMonth, double newEndRate) {
        CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());
        MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(getTimeLevel());

        double rate = rateContainer.getEndRate(validMonth);
        Month month = validMonth;
        while (!month.after(timeLevelMonthRange.getLastMonth())
                && Double.compare(rateContainer.getEndRate(month), rate) == 0) {
            rateContainer.setEndRate(month, newEndRate);
            month = month.createMonth(1);
        }
    }

    /**
     * Same forward run as propagateAverageRate, applied to year-to-date rates.
     */
    private void propagateYearToDateRate(Month validMonth, double newYtdRate) {
        CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());
        MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(getTimeLevel());

        double rate = rateContainer.getYearToDateRate(validMonth);
        Month month = validMonth;
        while (!month.after(timeLevelMonthRange.getLastMonth())
                && Double.compare(rateContainer.getYearToDateRate(month), rate) == 0) {
            rateContainer.setYearToDateRate(month, newYtdRate);
            month = month.createMonth(1);
        }
    }

    /**
     * Returns if a specific month is a begin of a Year-to-date period.
     *
     * @param validMonth is in built Timelevel and a valid begin month can be set.
     * @return true if the month is a	begin month
     */
    private boolean isYtdStartMonth(Month validMonth) {
        // A month also counts when a begin month of the same month of year lies in an earlier year
        // with none between, for example April 2024 after a begin month of April 2023.
        return getYtdBeginMonthNumber(validMonth, false) == validMonth.getMonthOfYear();
    }

    /**
     * Get Calculation Method for a month and a certain layer.
     *
     * @param validMonth of a period
     * @return a Calculation Method
     */
    private CalculationMethod getCalculationMethodFor(Month validMonth) {

        // Non-actual time levels always report POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE without
        // consulting the container.
        TimeLevelTreeDataNode timeLevel = getTimeLevel();
        if (!timeLevel.isActualTimeLevel()) {
            return CalculationMethod.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE;
        }

        Month firstMonthOfTimeLevel = timeLevel.getTimeLevelMonthRange().getFirstMonth();
        // Months before the range are clamped to the first month, so the previous-month lookup for
        // the first month returns its own method.
        if (firstMonthOfTimeLevel.after(validMonth)) {
            validMonth = firstMonthOfTimeLevel;
        }

        CalculationMethodContainer methodContainer = getCalculationMethodContainer();
        CalculationMethod configuredMethod = methodContainer.getCalculationMethod(validMonth);
        CalculationMethod invalidMethod = methodContainer.getInvalidCalculationMethod(validMonth);
        // A pending method overrides the configured one when present and different, so the sheet
        // shows the pending state.
        if (invalidMethod != null && !configuredMethod.equals(invalidMethod)) {
            return invalidMethod;
        }
        return configuredMethod;
    }

    /**
     * This method calculates the month of year of the year-to-date begin month
     * that is valid for a given month.
     *
     * @param month                   from which the last start month should be determined
     * @param considerInvalidBookings if true removed begin months are also considered
     * @return the start month of year-to-date period.
     */
    private int getYtdBeginMonthNumber(Month month, boolean considerInvalidBookings) {
        TimeLevelTreeDataNode timeLevel = getTimeLevel();
        // Outside the actual time level, the first month of the calendar year is used.
        if (!timeLevel.isActualTimeLevel())
            return DeviantYear.calendarYear.getFirstMonthOfCalenderYear();

        Set<Month> ytdBeginMonths = getYtdBeginMonths(considerInvalidBookings);
        if (ytdBeginMonths.contains(month))
            return month.getMonthOfYear();

        Month firstDayOfTimeLevel = timeLevel.getTimeLevelMonthRange().getFirstMonth();
        final Month minusOne = firstDayOfTimeLevel.createMonth(-1);

        // Walks backwards to the time level's first month, which getYtdBeginMonths always
        // includes, so a month inside the range finds a begin month; with January and July 2023,
        // October 2023 checks October, September, August and July and returns 7.
        for (Month runMonth = month; !runMonth.equals(minusOne); runMonth = runMonth.createMonth(-1)) {
            if (ytdBeginMonths.contains(runMonth))
                return runMonth.getMonthOfYear();
        }

        throw new IllegalStateException("snh");
    }

    /**
     * Returns whether the year-to-date begin months are used for booking from
     * the standpoint of the year-to-date begin manager.
     *
     * @return is used for booking property of the {@link DPSectionModel}
     */
    private boolean isBookingFromYtdBeginManager() {
        // Flag deciding whether begin-month edits become pending entries instead of changing the
        // valid set directly; unboxed from Boolean.
        return (Boolean) sectionModel.get("isUdsedForBookingFromYearToDateBeginManagerStandPoint");
    }

    /**
     * Print formatter for the rates sheet table.
     */
    private final class RatesPrintHandler extends AbstractScalablePrintHandler {

        /**
         * Set and read by the print framework through the two accessors below.
         */
        private ScalablePrintProperties printProperties;

        /**
         * The rate table itself is the printed component.
         */
        public PrintableComponent getPrintableComponent() {
            return rateSheetTable;
        }

        public HeaderFooter getHeader() {
            // Creates a custom header with two lines of text, left and right
            // aligned by the custom part implementation.
            HeaderFooter header = new RatesPrintHeader(true);
            RatesHeaderFooterPart leftPart = new RatesHeaderFooterPart(Orientation.LEFT);
            RatesHeaderFooterPart rightPart = new RatesHeaderFooterPart(Orientation.RIGHT);

            header.setLeftComponent(leftPart);
            header.setRightComponent(rightPart);

            return header;
        }

        public ScalablePrintProperties getScalablePrintProperties() {
            return printProperties;
        }

        public void setScalablePrintProperties(ScalablePrintProperties properties) {
            this.printProperties = properties;
        }
    }

    /**
     * Header whose height is fixed for HEADER_LINES lines of standard text when sized to contents.
     */
    private static final class RatesPrintHeader extends HeaderFooter {

        static final int HEADER_LINES = 2;

        RatesPrintHeader(boolean sizeToContents) {
            super(sizeToContents);
            // Need to adjust the height of the header since we use our
            // own header part
            if (sizeToContents) {
                // Example: a standard font height of 14 pixels gives 2 * (14 + 2) = 32.
                setHeight(HEADER_LINES
                        * (LookAndFeel.FONT_STANDARD.getFontMetricsHeight() + 2));
            }
        }
    }

    /**
     * Header part whose text depends on its orientation: the left part prints the section name in
     * bold, the right part the rate notation and the time level on two lines.
     */
    private final class RatesHeaderFooterPart extends DefaultHeaderFooterPart {

        final Orientation orientation;

        RatesHeaderFooterPart(Orientation orientation) {
            // Created for HEADER_LINES lines, matching the height that RatesPrintHeader sets.
            super(RatesPrintHeader.HEADER_LINES, true, false);

            this.orientation = orientation;
            if (orientation == Orientation.LEFT) {
                setFont(CurrencyRateDetailTab.this.getLNFont().deriveFont(Font.BOLD));
            }
        }

        /**
         * Built at print time, so the text reflects the current inversion and time level.
         */
        protected String createString(PrintContext context) {
            String result = null;

            switch (orientation) {
                case LEFT:

                    result = ((NameData) sectionModel.get("name")).translateToName().stringValue();
                    break;
                case RIGHT:
                    String srcCurrency = getCurrencyName((Long) sectionModel.get("sourceCurrency"))
                            .format(BaseLocaleManager.getDataFormatContext()).stringValue();
                    String dstCurrency = getCurrencyName((Long) sectionModel.get("targetCurrency"))
                            .format(BaseLocaleManager.getDataFormatContext()).stringValue();
                    String shortLabel = DisplayDataFormatContextManager.toDisplayString(UIText.DE("Kurzanzeige:"));

                    String currency;
                    if (isInvertRates2()) {
                        // Example: with source EUR and target USD, the line reads 1 EUR = x USD
                        // normally and 1 USD = x EUR when inverted.
                        currency = "1 " + dstCurrency + " = x " + srcCurrency;
                    } else {
                        currency = "1 " + srcCurrency + " = x " + dstCurrency;
                    }
                    String line1 = shortLabel + " " + currency;

                    String caption = DisplayDataFormatContextManager.toDisplayString(UIText.DE("Datenebene:"));
                    String line2 = caption + " " + getTimeLevel().getName();

                    // A newline separates the two lines the part was created for.
                    result = line1 + "\n" + line2;
                    break;
                default:
                    throw new IllegalArgumentException("snh - unexpected orientation " + orientation);
            }
            return result;
        }
    }

    /**
     * Cell formula for a month's calculation method: reads through getCalculationMethodFor and
     * writes a new method forward to the end of the range.
     */
    private final class CalculationMethodFormula implements CellFormula {

        final Month month;

        CalculationMethodFormula(Month month) {
            this.month = month;
        }

        @Override
        public Object getValue(Cell cell) {
            // Example: January A, February A, March B shows A for January (the first month is
            // never quoted), a ditto mark for February and B for March.
            CalculationMethod calculationMethod = getCalculationMethodFor(month);
            // quoted display if methods are the same starting with second
            // month
            boolean displayQuoted = calculationMethod == null
                    || calculationMethod == getCalculationMethodFor(month.createMonth(-1));
            return new CalculationMethodValue(displayQuoted && !month.equals(getTimeLevel().getTimeLevelMonthRange().getFirstMonth()), calculationMethod);
        }

        @Override
        public boolean setValue(Cell cell, Object newValue) {
            MonthRange timeLevelMonthRange = getTimeLevel().getTimeLevelMonthRange();
            // Clearing the first month is refused, because a cleared month takes its predecessor's
            // method and the first month has none inside the range.
            if ((newValue == null) && (month.equals(timeLevelMonthRange.getFirstMonth()))) {
                return false;
            }

            // Example for the write loop below: January A, February A, March B, April A and
            // February set to C makes February and April C, since both showed A, while March keeps
            // B.
            CalculationMethod oldMethod = getCalculationMethodFor(month);
            CalculationMethod newMethod = null;
            if (newValue instanceof CalculationMethod) {
                newMethod = (CalculationMethod) newValue;
            }
            if (newValue instanceof CalculationMethodValue) {
                newMethod = ((CalculationMethodValue) newValue).method;
            }

            // An unchanged method is not written; for a cleared cell newMethod stays null, so the
            // edit continues.
            if ((oldMethod == newMethod)) {
                return false;
            }
            // a cleared value takes the method of the previous month
            CalculationMethod calculationMethod = (newValue == null) ? getCalculationMethodFor(month.createMonth(-1))
                    : newMethod;

            CalculationMethodContainer methodContainer = getCalculationMethodContainer();

            // Decides whether edits go to the pending map instead of the configured map; unboxed
            // in the test below.
            final Boolean isUsedForBookingStandpoint = (Boolean) sectionModel
                    .get("isUdsedForBookingFromCalculationManagerStandPoint");

            // get initial value for invalid calculation method;
            if (isUsedForBookingStandpoint && methodContainer.isInvalidCalculationMethodMapEmpty()) {
                // On the first pending edit, months before the edited one are seeded with their
                // configured methods, and the loop below writes the rest, so the pending map
                // covers the whole range.
                for (Month invalidMonth = timeLevelMonthRange.getFirstMonth(); invalidMonth
                        .before(month); invalidMonth = invalidMonth.createMonth(1)) {
                    methodContainer.putInvalidCalculationMethod(invalidMonth,
                            methodContainer.getCalculationMethod(invalidMonth));
                }
            }

            // set new values
            for (Month tmpMonth = month; !tmpMonth.after(timeLevelMonthRange
                    .getLastMonth()); tmpMonth = tmpMonth.createMonth(1)) {
                // Months whose method differs from the old one keep their current method, which
                // is the shown method in pending mode. setCalculationMethodFor skips the write
                // when nothing changes.
                setCalculationMethodFor(tmpMonth,
                        getCalculationMethodFor(tmpMonth) == oldMethod ? calculationMethod
                                : (isUsedForBookingStandpoint ? getCalculationMethodFor(tmpMonth)
                                        : methodContainer.getCalculationMethod(tmpMonth)),
                        isUsedForBookingStandpoint);
            }

            // Fired once after all months are written; the listener refills the sheet and updates
            // the note.
            sectionModel.firePropertyChange("CalculationMethods");

            return true;
        }

        /**
         * Writes into the configured map when the flag is false and into the pending map when it
         * is true, in both cases only when the stored method differs.
         */
        void setCalculationMethodFor(Month month, CalculationMethod method,
                                     boolean isUdsedForBookingFromYearToDateBeginManagerStandPoint) {
            CalculationMethodContainer methodContainer = getCalculationMethodContainer();

            if (!isUdsedForBookingFromYearToDateBeginManagerStandPoint) {
                if (methodContainer.getCalculationMethod(month) != method)
                    methodContainer.putCalculationMethod(month, method);
            } else {
                if (methodContainer.getInvalidCalculationMethod(month) != method)
                    methodContainer.putInvalidCalculationMethod(month, method);
            }
        }
    }

    /**
     * Cell value pairing a method with a ditto flag; toString gives a quote mark when quoted, the
     * method's text otherwise, and an empty string for a null method.
     */
    private static final class CalculationMethodValue {

        final boolean quoted;

        final CalculationMethod method;

        CalculationMethodValue(boolean quoted, CalculationMethod method) {
            this.quoted = quoted;
            this.method = method;
        }

        @Override
        public String toString() {
            return quoted ? "\"" : (method != null ? method.toString() : "");
        }
    }

    /**
     * Read-only label for the begin-month column: the month name for a begin month, including
     * repeats found by isYtdStartMonth, otherwise a ditto mark.
     */
    private final class YtdMonthLabelFormula implements CellFormula {

        final Month month;

        YtdMonthLabelFormula(Month month) {
            this.month = month;
        }

        @Override
        public Object getValue(Cell cell) {
            return !(getYtdBeginMonths(false).contains(month) || isYtdStartMonth(month)) ? "\""
                    : month.getName();
        }

        @Override
        public boolean setValue(Cell cell, Object newValue) {
            // Edits are refused here; begin months are toggled through the checkbox column.
            return false;
        }
    }

    /**
     * Checkbox formula: checked when the month is among the begin months without removed ones.
     */
    private final class YtdBeginCheckFormula implements CellFormula {

        private final Month month;

        YtdBeginCheckFormula(Month month) {
            this.month = month;
        }

        @Override
        public Object getValue(Cell cell) {
            return getYtdBeginMonths(false).contains(month);
        }

        @Override
        public boolean setValue(Cell cell, Object newValue) {
            // A null value counts as unchecked.
            if (newValue == null)
                newValue = false;
            final boolean isValid = (boolean) newValue;

            YearToDateBeginContainer ytdBeginContainer = getYtdBeginContainer();
            // Begin months as shown: removed ones count as absent, added ones as present.
            Set<Month> ytdBeginDates = getYtdBeginMonths(false);

            Boolean isUsedForBookingStandpoint = isBookingFromYtdBeginManager();

            // When checking, outside booking use the valid set changes directly; in booking use a
            // new month gets an ADDED entry, and a month still valid, which must be pending
            // removal, has its entry dropped.
            if (isValid) {
                /* already a begin month, nothing to change */
                if (ytdBeginDates.contains(month)) {
                    return false;

                } else if (!isUsedForBookingStandpoint) {
                    ytdBeginContainer.addValidBeginMonth(month);

                } else if (!ytdBeginContainer.getValidYTDBeginMonths().contains(month)) {
                    ytdBeginContainer.addInvalidBeginMonth(
                            new InvalidBeginMonthContainer(month, INVALID_STATE.ADDED));

                } else {
                    /* set a removed begin month back to its initial state */
                    ytdBeginContainer.removeInvalidConfiguredMonth(month);
                }
            } else {
                /* not a begin month, nothing to remove */
                if (!ytdBeginDates.contains(month)) {
                    return false;

                } else if (!isUsedForBookingStandpoint) {
                    // Unchecking mirrors checking: valid months are removed directly or get a
                    // REMOVED entry, and a month that is only added has its ADDED entry dropped.
                    ytdBeginContainer.removeValidBeginMonth(month);

                } else if (ytdBeginContainer.getValidYTDBeginMonths().contains(month)) {
                    ytdBeginContainer.addInvalidBeginMonth(
                            new InvalidBeginMonthContainer(month, INVALID_STATE.REMOVED));

                } else {
                    /* set an added begin month back to its initial state */
                    ytdBeginContainer.removeInvalidConfiguredMonth(month);
                }
            }

            // The ytdBeginMonths listener refills the sheet and recomputes the note.
            sectionModel.firePropertyChange("ytdBeginMonths");

            return true;
        }
    }

    /**
     * Formula for one rate cell: reads and writes the month's stored rate of its type, converting
     * through 1/x while rates are shown inverted.
     */
    private final class RateFormula implements CellFormula {

        final Month month;
        final RateType rateType;
        final boolean fiveDigits;

        RateFormula(Month month, RateType rateType, boolean fiveDigits) {
            this.month = month;
            this.rateType = rateType;
            this.fiveDigits = fiveDigits;
        }

        @Override
        public Object getValue(Cell cell) {
            CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());

            double rate;
            double pRate;
            boolean quoted;
            switch (rateType) {
                case END:
                    rate = rateContainer.getEndRate(month);
                    pRate = rateContainer.getEndRate(month.createMonth(-1));
                    // A month equal to its predecessor shows a ditto mark; the comparison uses the
                    // stored, not the inverted, values.
                    quoted = (Double.compare(rate, pRate) == 0);
                    break;
                case AVERAGE:
                    rate = rateContainer.getAverageRate(month);
                    pRate = rateContainer.getAverageRate(month.createMonth(-1));
                    quoted = (Double.compare(rate, pRate) == 0);
                    break;
                case YEAR_TO_DATE:
                    rate = rateContainer.getYearToDateRate(month);
                    pRate = rateContainer.getYearToDateRate(month.createMonth(-1));
                    quoted = (Double.compare(rate, pRate) == 0);
                    break;
                default:
                    throw new IllegalArgumentException("snh - unexpected rateType " + rateType);
            }

            if (isInvertRates2()) {
                // Example: a stored 0.8 shows as 1.25 when inverted.
                rate = 1 / rate;
            }

            // The first month of the range always shows its number, even when the month before it
            // holds the same rate.
            quoted = quoted && !month.equals(getTimeLevel().getTimeLevelMonthRange().getFirstMonth());
            return QuotableRateNumber.create(rate, quoted, fiveDigits);
        }

        @Override
        public boolean setValue(Cell cell, Object newValue) {
            double value;
            if (newValue == null) {
                // A cleared cell takes the previous month's stored rate, or 1.0 for the first
                // month; it is not inverted because it is already a stored value.
                value = getDefaultRate();
            } else {
                value = toDouble(newValue);
                // Zero is refused, which also keeps the inversion below from dividing by zero.
                if (value == 0.0)
                    return false;
                if (isInvertRates2()) {
                    // Example: entering 1.25 while inverted stores 0.8.
                    value = 1 / value;
                }
            }

            // Die Kurse in den Modellen sind gewertete Kurse, nie ungewertete!
            // Das bedeutet, dass keine Invertierung mehr stattfinden darf.!

            CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());
            if (rateContainer == null)
                return false;

            switch (rateType) {
                case END:
                    // An unchanged value returns false without firing; otherwise the value is
                    // propagated forward from this month.
                    if (Double.compare(rateContainer.getEndRate(month), value) == 0)
                        return false;
                    propagateEndRate(month, value);
                    break;
                case AVERAGE:
                    if (Double.compare(rateContainer.getAverageRate(month), value) == 0)
                        return false;
                    propagateAverageRate(month, value);
                    break;
                case YEAR_TO_DATE:
                    if (Double.compare(rateContainer.getYearToDateRate(month), value) == 0)
                        return false;
                    propagateYearToDateRate(month, value);
                    break;
                default:
                    throw new IllegalArgumentException("snh - unexpected Type: " + rateType);
            }

            sectionModel.firePropertyChange("RatesList");

            return true;
        }

        /**
         * Returns rate of previous month.
         *
         * @return rate of previous month;
         */
        double getDefaultRate() {
            MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(getTimeLevel());
            CurrencyRateContainer rateContainer = getRateContainer(getTimeLevel());
            // The first month has no predecessor inside the range and defaults to 1.0.
            if (Util.equals(month, timeLevelMonthRange.getFirstMonth())) {
                return 1.0;
            } else if (rateType == RateType.END) {
                return rateContainer.getEndRate(month.createMonth(-1));
            } else if (rateType == RateType.AVERAGE) {
                return rateContainer.getAverageRate(month.createMonth(-1));
            } else if (rateType == RateType.YEAR_TO_DATE) {
                return rateContainer.getYearToDateRate(month.createMonth(-1));
            } else {
                throw new IllegalStateException("snh - unexpected rateType " + rateType);
            }
        }

        /**
         * Convert the argument, which is either a {@link Number} or a
         * {@link DoubleNumber}, to a double.
         *
         * @param doubleNumber a {@link Number} or a {@link DoubleNumber}
         * @return the number's double value
         */
        double toDouble(Object doubleNumber) {
            return (doubleNumber instanceof DoubleNumber) ?
                    ((DoubleNumber) doubleNumber).doubleValue() :
                    (doubleNumber instanceof Number) ?
                            ((Number) doubleNumber).doubleValue() :
                            ((Double) doubleNumber);
        }
    }

    /**
     * Number value for rate cells that prints a ditto mark instead of the number when quoted.
     */
    private static final class QuotableRateNumber extends DoubleNumber {

        final boolean quoted;

        static QuotableRateNumber create(double rate, boolean quoted, boolean fiveDigits) {
            // The five-digit option selects 5 as the digit count, otherwise 15.
            return fiveDigits ?
                    new QuotableRateNumber(rate, quoted, 5) :
                    new QuotableRateNumber(rate, quoted, 15);
        }

        QuotableRateNumber(double rate, boolean quoted, int numberOfDigits) {
            super(rate, 5, numberOfDigits, true);
            this.quoted = quoted;
        }

        @Override
        public String toString() {
            // Only the string form changes; the numeric value stays the rate.
            return quoted ? "\"" : super.toString();
        }
    }
}

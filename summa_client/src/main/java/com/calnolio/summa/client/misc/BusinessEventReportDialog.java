/*
 * Builds an OK/Cancel dialog where the user sets up a business event report: the target (print or
 * an Excel file), time level, period range, booking source filters, sort order and the company and
 * consolidation areas to include. A BusinessEventReportContainer holds the settings. Each widget
 * listener writes its change into the container and then calls refreshFromContainer, which pushes
 * the container back into the widgets and enforces the rules between time level, closed bookings
 * and sort order. The constructor must run buildLayout before initialize, because initialize needs
 * the tree table model built there. showDialog wraps the content in a dialog and reads the widgets
 * into a ReportDialogResult; reshowDialog reuses the dialog kept in that result, so earlier
 * choices reappear.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VisibleCenterAlignment;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.view.LNTreeDataNodeComboBox;
import com.calnolio.summa.client.sections.financialAreaTable.AbstractFinancialAreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaTreeTableModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Month;
import ln.base_util.Util;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

/**
 * A dialog for printing or export (select period etc.)
 */
final class BusinessEventReportDialog {

	/**
	 * Assigned in the constructor after all field initializers have run. ScalablePanel reads it
	 * only when the scale context changes, not during construction.
	 */
	private final UIContext uiContext;

    /**
     * Root content handed to the OK/Cancel dialog. Its minimum size follows the UI scale, capped
     * at the screen size.
     */
    private final LNPanel contentPanel = new ScalablePanel();

    private final FormPanel targetPanel = new FormPanel(UIText.DE("Ziel"), true);

    private final FormPanel filterPanel = new FormPanel(UIText.DE("Filter"), true);

    private final FormPanel sortPanel = new FormPanel(UIText.DE("Sortierung"), true);

    /**
     * Titled according to the conso2 permission, so it can only be created in the constructor,
     * once the permission controller exists.
     */
    private final FormPanel companyPanel;

    private final DefaultLNComboBoxModel outputFormatModel = new DefaultLNComboBoxModel();

    private final ListSelectionField outputFormatField = new ListSelectionField();

    private final LNFileNameEditor fileNameEditor = LNFileNameEditor.createSaveFileNameEditorForExcelEmbedded(UIText.DE("Ziel"), UIText.DE("Datei speichern"));

    private final LNCheckBox replaceExistingCheckBox = new LNCheckBox(UIText.DE("Vorhandene Datei ohne Nachfrage ersetzen"));

    private final LNCheckBox openFileCheckBox = new LNCheckBox(UIText.DE("Datei öffnen"));

    private final LNLabel fileLabel = LNLabel.createCaption(UIText.DE("Datei:"));

    private final LNHyperlink selectAllCompaniesLink = new LNHyperlink(UIText.DE("Alle Buchungskreise wählen"));

    /**
     * Null when the user lacks the conso2 permission. buildLayout only touches it inside the same
     * permission check.
     */
    private final LNHyperlink selectAllConsolidationsLink;

    private final LNLabel timeLevelLabel = LNLabel.createCaption(UIText.DE("Datenebene:"));

    private final DefaultLNComboBoxModel timeLevelModel = new DefaultLNComboBoxModel();
    private final LNTreeDataNodeComboBox timeLevelCombo = new LNTreeDataNodeComboBox(timeLevelModel);

    private final LNLabel periodLabel = LNLabel.createCaption(UIText.DE("Zeitraum:"));

    /**
     * Backed by the same period model as periodRangeChooser, so state set here by
     * refreshFromContainer is what the chooser shows.
     */
    private final DefaultPeriodRangeChooserModel periodRangeModel = new DefaultPeriodRangeChooserModel(
            DimensionAccess.getInstance().getPeriodModel());

    private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(DimensionAccess.getInstance().getPeriodModel(), periodRangeModel, PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isManualBookings()}
     */
    private final LNCheckBox manualBookingsCheckBox = new LNCheckBox(UIText.DE("Manuelle Buchungen"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isFormBookings()}
     */
    private final LNCheckBox formBookingsCheckBox = new LNCheckBox(UIText.DE("Formulare"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isExcelBookings()}
     */
    private final LNCheckBox excelBookingsCheckBox = new LNCheckBox(UIText.DE("Excel-Buchungen"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isWizardBookings()}
     */
    private final LNCheckBox wizardBookingsCheckBox = new LNCheckBox(UIText.DE("Apps"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isImportBookings()}
     */
    private final LNCheckBox importBookingsCheckBox = new LNCheckBox(UIText.DE("Datenimporte"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isLeadOverBookings()}
     */
    private final LNCheckBox leadOverBookingsCheckBox = new LNCheckBox(UIText.DE("Überleitungsbuchungen von Ist-Datenebene in Plan-Datenebene"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isOnlyClosedBusinessEvents()}
     */
    private final LNCheckBox onlyClosedCheckBox = new LNCheckBox(UIText.DE("Nur abgeschlossene Buchungen berücksichtigen"), false);

    /**
     * This checkbox is mirroring {@link BusinessEventReportContainer#isOnlyGeneralAndSubledgerBookings()}
     */
    private final LNCheckBox onlyGeneralAndSubledgerCheckBox = new LNCheckBox(UIText.DE("Nur Buchungen aus Hauptbuch und Nebenbuch berücksichtigen"), false);

    private final LNTreeTable treeTable = new LNTreeTable();

    private final LNRadioButton postingDateRadio = new LNRadioButton(UIText.DE("Nach Buchungsdatum"));

    private final LNRadioButton changeDateRadio = new LNRadioButton(UIText.DE("Nach Änderungsdatum"));

    private final LNRadioButton documentNumberRadio = new LNRadioButton(UIText.DE("Nach Belegnummer"));

    /**
     * Decides whether consolidation areas are offered, and supplies the value organizer for the
     * area tree.
     */
    private final BusinessEventReportPermissionController permissionController = new BusinessEventReportPermissionController();

    /**
     * Declared before areaValueOrganizer because that field's initializer passes it on, and Java
     * runs field initializers in textual order.
     */
    private final PanelModel panelModel = new ValueModel();

    private final AreaValueOrganizer areaValueOrganizer = permissionController.createValueOrganizer(panelModel);

    /**
     * Created in buildLayout, not at declaration. initialize casts it to
     * BusinessEventReportFinancialAreaTableModel to hand over the container.
     */
    private FinancialAreaTreeTableModel treeTableModel;

    /**
     * Either passed in or created by initialize. Every listener reads and writes the report
     * settings through this object, and the dialog result returns it.
     */
    private BusinessEventReportContainer container;

    /**
     * Shows a dialog for printing with the given header.
     *
     * @return the result of the dialog, including whether it was cancelled
     */
    static ReportDialogResult showDialog(UIContext uiContext, @NotNull Data title, boolean hideFilters, boolean showTarget, BusinessEventReportContainer container) {
        // The constructor can throw IllegalStateException when no time level is available. In that
        // case no dialog is built or shown, and the exception reaches the caller.
        BusinessEventReportDialog dialog = new BusinessEventReportDialog(uiContext, hideFilters,showTarget,  container);
        XOKCancelDialog okCancelDialog = DialogBuilder.forOKCancel(uiContext).title(title).content(dialog.contentPanel).owner(uiContext.getXWindow())
                .onShow(dialog::onShow).onClose(dialog::onClose).onCommit(dialog::onCommit).create();
        okCancelDialog.show();

        // The widget values are read after show() returns, even on cancel. The caller uses
        // isCanceled in the result to decide whether to act on them.
        boolean printing = (OutputFormat.PRINT.equals(dialog.outputFormatModel.getSelectedItem()));
        File file = dialog.fileNameEditor.getFile();
        boolean replaceExisting = dialog.replaceExistingCheckBox.isSelected();
	    boolean openFile = dialog.openFileCheckBox.isSelected();
	    ExcelVersion excelVersion = dialog.fileNameEditor.getSelectedExcelVersion();

        return new ReportDialogResult(dialog, okCancelDialog.isCanceled(), printing, dialog.container, file, replaceExisting, openFile,
		        excelVersion);
    }

    /**
     * Shows the dialog of the given result again with the given header.
     *
     * @return the result of the dialog, including whether it was cancelled
     */
    @NotNull
    static ReportDialogResult reshowDialog(UIContext uiContext, @NotNull Data title, ReportDialogResult result) {
        // Reuses the dialog instance kept in the earlier result, so every widget and the container
        // keep their previous state. initialize is not run again.
        BusinessEventReportDialog dialog = result.dialog;
        // A new XOKCancelDialog is built around the same content panel. onShow re-syncs the
        // widgets from the container before the dialog appears.
        XOKCancelDialog okCancelDialog = DialogBuilder.forOKCancel(uiContext).title(title).content(dialog.contentPanel).owner(uiContext.getXWindow())
                .onShow(dialog::onShow).onClose(dialog::onClose).onCommit(dialog::onCommit).create();
        okCancelDialog.show();

        boolean printing = (OutputFormat.PRINT.equals(dialog.outputFormatModel.getSelectedItem()));
        File file = dialog.fileNameEditor.getFile();
        boolean replaceExisting = dialog.replaceExistingCheckBox.isSelected();
	    boolean openFile = dialog.openFileCheckBox.isSelected();
	    ExcelVersion excelVersion = dialog.fileNameEditor.getSelectedExcelVersion();

        return new ReportDialogResult(dialog, okCancelDialog.isCanceled(), printing, dialog.container, file, replaceExisting, openFile,
		        excelVersion);
    }

    /**
     * Creates a dialog for printing. If no container is given, a default one is created.
     */
    private BusinessEventReportDialog(UIContext uiContext, boolean hideFilters, boolean showTarget, BusinessEventReportContainer container) {
        // The container is assigned only after buildLayout, so the listeners registered there must
        // not fire before initialize has resolved a container.
        this.uiContext = uiContext;
        this.companyPanel = new FormPanel(
                permissionController.hasConso2Permission() ? UIText.DE("Buchungskreise und Konsolidierungskreise") : UIText.DE("Buchungskreise"),
                true);
        this.selectAllConsolidationsLink = permissionController.hasConso2Permission()
                ? new LNHyperlink(UIText.DE("Alle Konsolidierungskreise wählen")) : null;
        // Must come before initialize, which depends on treeTableModel being created here.
        buildLayout(hideFilters, showTarget);
        this.container = container;
        initialize();
    }

    private void onShow(@NotNull Runnable proceed) {
        // Widgets are synced from the container first, so the period chooser is activated with the
        // range it should show.
        refreshFromContainer();
        activatePeriodChooser();
        proceed.run();
    }

    private void onClose() {
        // Pairs with activatePeriodChooser in onShow; each show of the dialog activates the
        // chooser again.
        deactivatePeriodChooser();
    }

    /**
     * Returning without calling setCommitted leaves the dialog open. The user can correct the
     * input and press OK again.
     */
    private void onCommit(Runnable setCommitted) {
        // a file is required if the output format is excel
        if (OutputFormat.EXCEL.equals(outputFormatModel.getSelectedItem()) && (fileNameEditor.getFile() == null)) {
            LNOptionPane.showErrorMessage(
                    uiContext.getUiContainer().getXWindow(), UIText.DE("Buchungsbericht"),
                    UIText.DE("Bitte geben Sie eine Datei für den Export an!"));
            return;
        }
        setCommitted.run();
    }

    private void activatePeriodChooser() {
        periodRangeChooser.activate();
    }

    private void deactivatePeriodChooser() {
        periodRangeChooser.deactivate();
    }

    private void initialize() {
        DimensionAccess dimAccess = DimensionAccess.getInstance();

        // Resolved before the combo and output format models are filled, because the listeners
        // registered in buildLayout read the container when a selection changes.
        if (container == null) {
            // get first available timeLevel
            TimeLevelTreeDataNode actualTimeLevel = dimAccess.getTimeLevelDataModel().getAnAvailableTimeLevel();
            // With no time level to fall back on, the dialog cannot work. An error message is
            // shown, and the exception stops construction.
            if (actualTimeLevel == null) {
                UITextBlock message = UITextBlock.DE("Der Dialog 'Buchungsbericht' kann nicht eingeblendet werden, da Ihnen die folgende Berechtigung fehlt:\n Datenebenen");
                LNOptionPane.showErrorMessage(uiContext.getXWindow(), UIText.DE("Fehler beim Laden des Arbeitsbereichs"), message);
                throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(message));
            } else {
                container = BusinessEventReportContainer.getDefault(actualTimeLevel.strip());
                // The default container records whether consolidation areas may be reported, taken
                // from the same permission check that shapes the company panel.
                container.setFiConso2Enabled(permissionController.hasConso2Permission());
            }
        }

        // Fills the time level combo. The combo's actual selection is set from the container by
        // refreshFromContainer when the dialog is shown.
        List<?> timeLevelList = dimAccess.getTimeLevelList(false);
        timeLevelModel.setItemList(timeLevelList);

        // Selects print by default; after that, the file widgets are visible only when Excel is
        // chosen.
        initOutputFormatModel();
        ((BusinessEventReportFinancialAreaTableModel) treeTableModel).setContainer(container);
    }

    /**
     * Pushes the container state into all widgets and adjusts the container where the current time
     * level rules out some settings. Each widget is written only when it differs from the
     * container. The on*Changed handlers compare the same way, so a widget update triggered here
     * does not write back a different value.
     */
    private void refreshFromContainer() {
        // File name, replace and open options matter only for Excel output. This is why the output
        // format listener calls this method.
        boolean outputFormatExcel = OutputFormat.EXCEL.equals(outputFormatModel.getSelectedItem());
        fileLabel.setVisible(outputFormatExcel);
        fileNameEditor.setVisible(outputFormatExcel);
        replaceExistingCheckBox.setVisible(outputFormatExcel);
	    openFileCheckBox.setVisible(outputFormatExcel);

        IdentifiableView timeLevel = container.getTimeLevel();

        // Written only on a real difference, because selecting an item fires onTimeLevelChanged.
        if (!Util.equals(timeLevelModel.getSelectedItem(), timeLevel)) {
            timeLevelModel.setSelectedItem(timeLevel);
        }

        // On the actual time level: lead-over bookings are cleared and blocked, while only-closed
        // and document-number sorting stay available. On any other time level it is the reverse,
        // and only-closed is cleared.
        if (timeLevel.equals(DimensionAccess.getInstance().getActualTimeLevel())) {

            // lead-over bookings are only offered for time levels other than the actual one
            container.setLeadOverBookings(false);
            leadOverBookingsCheckBox.setUsable(false);

            onlyClosedCheckBox.setUsable(true);
            documentNumberRadio.setUsable(true);
        } else {

            // Closed bookings are only reported on the actual time level, so the flag is cleared
            // before the checkbox is synced below.
            container.setOnlyClosedBusinessEvents(false);
            leadOverBookingsCheckBox.setUsable(true);

            onlyClosedCheckBox.setUsable(false);
            documentNumberRadio.setUsable(false);

            // sorting by document number (3) is not supported here, fall back to posting date (1)
            if (container.getSortType() == 3) {
                container.setSortType((byte) 1);
            }
        }

        // get time level month range
        MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);

        // if container period has nothing to do with new time level month range, adjust period in container
        if (!timeLevelMonthRange.contains(container.getPeriod())) {
            Period period = container.getPeriod().getInterSection(timeLevelMonthRange);
            if (period == null) {
                period = timeLevelMonthRange.getInterSection(LisaTimeLegacyUtil.dataMonthToLisaMonth(Month.current()));
                if (period == null) {
                    period = timeLevelMonthRange.getFirstMonth();
                }
            }
            container.setPeriod(period);
        }

        // initialize period range chooser
        periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                timeLevelMonthRange, container.getPeriod().toMonthRange(), container.getPeriodicity()));

        // Each checkbox is set only when it disagrees with the container, which avoids firing its
        // selection listener for nothing.
        if (this.manualBookingsCheckBox.isSelected() != container.isManualBookings()) {
            this.manualBookingsCheckBox.setSelected(container.isManualBookings());
        }
        if (this.formBookingsCheckBox.isSelected() != container.isFormBookings()) {
            this.formBookingsCheckBox.setSelected(container.isFormBookings());
        }
        if (this.excelBookingsCheckBox.isSelected() != container.isExcelBookings()) {
            this.excelBookingsCheckBox.setSelected(container.isExcelBookings());
        }
        if (this.wizardBookingsCheckBox.isSelected() != container.isWizardBookings()) {
            this.wizardBookingsCheckBox.setSelected(container.isWizardBookings());
        }
        if (this.importBookingsCheckBox.isSelected() != container.isImportBookings()) {
            this.importBookingsCheckBox.setSelected(container.isImportBookings());
        }
        if (this.leadOverBookingsCheckBox.isSelected() != container.isLeadOverBookings()) {
            this.leadOverBookingsCheckBox.setSelected(container.isLeadOverBookings());
        }
        if (this.onlyClosedCheckBox.isSelected() != container.isOnlyClosedBusinessEvents()) {
            this.onlyClosedCheckBox.setSelected(container.isOnlyClosedBusinessEvents());
        }
        if (this.onlyGeneralAndSubledgerCheckBox.isSelected() != container.isOnlyGeneralAndSubledgerBookings()) {
            this.onlyGeneralAndSubledgerCheckBox.setSelected(container.isOnlyGeneralAndSubledgerBookings());
        }

        // Sort codes used throughout: 1 posting date, 2 change date, 3 document number. Any other
        // value leaves the radios and the only-closed checkbox as they are.
        switch (container.getSortType()) {
            case 1: // posting date
                if (!postingDateRadio.isSelected()) {
                    postingDateRadio.setSelected(true);
                }
                // Only-closed stays usable for posting-date and change-date sorting, but only on
                // the actual time level. This repeats the earlier decision so the switch never
                // re-enables it elsewhere.
                onlyClosedCheckBox.setUsable(timeLevel.equals(DimensionAccess.getInstance().getActualTimeLevel()));
                break;
            case 2: // change date
                if (!changeDateRadio.isSelected()) {
                    changeDateRadio.setSelected(true);
                }
                onlyClosedCheckBox.setUsable(timeLevel.equals(DimensionAccess.getInstance().getActualTimeLevel()));
                break;
            case 3: // document number
                if (!documentNumberRadio.isSelected()) {
                    documentNumberRadio.setSelected(true);
                }
                // Document-number sorting forces closed bookings (see onDocumentNumberSelected),
                // so the user may not untick only-closed while it is chosen.
                onlyClosedCheckBox.setUsable(false);
                break;
            default:
                break;
        }

    }

    /**
     * Initializes the {@link #outputFormatModel}.
     */
    @SuppressWarnings("unchecked")
    private void initOutputFormatModel() {
        // Print is listed first and preselected. OutputFormat.toString supplies the text shown for
        // each entry.
        List<Object> formatList = new ArrayList<>();
        formatList.add(OutputFormat.PRINT);
        formatList.add(OutputFormat.EXCEL);
        outputFormatModel.setItemList(formatList);
        outputFormatModel.setSelectedItem(OutputFormat.PRINT);
        outputFormatField.setLNComboBoxModel(outputFormatModel);
    }

    /**
     * Builds the layout.
     *
     * @param hideFilters
     *            If this parameter is true, hide filter and sort panel
     */
    @SuppressWarnings("unchecked")
    private void buildLayout(boolean hideFilters, boolean showTarget) {
        // The panel model stores this key in its map and fires a property change for it.
        this.panelModel.set("areAllFinancialAreas", Boolean.TRUE);

        // A change of output format only changes which file widgets are visible, and
        // refreshFromContainer recomputes that.
        outputFormatModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyChangeEvent1 -> refreshFromContainer());
        timeLevelModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged",
                this::onTimeLevelChanged);

        periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener(
                "periodRangeChooserModelStateChanged",
                propertyChangeEvent -> onPeriodRangeChanged());

        // Every filter checkbox follows the same pattern: its handler copies the new state into
        // the container, then refreshes.
        this.manualBookingsCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onManualBookingsChanged());
        this.formBookingsCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onFormBookingsChanged());
        this.excelBookingsCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onExcelBookingsChanged());
        this.wizardBookingsCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onWizardBookingsChanged());
        this.importBookingsCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onImportBookingsChanged());
        this.leadOverBookingsCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onLeadOverBookingsChanged());
        this.onlyClosedCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onOnlyClosedChanged());
        this.onlyGeneralAndSubledgerCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
                propertyChangeEvent -> onOnlyGeneralAndSubledgerChanged());

        // Each radio listens for selection changes. The button group below also deselects the
        // previous radio, and that fires its listener too, so each handler first checks
        // isSelected.
        postingDateRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
                propertyChangeEvent -> onPostingDateSelected());
        changeDateRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
                propertyChangeEvent -> onChangeDateSelected());
        documentNumberRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
                propertyChangeEvent -> onDocumentNumberSelected());

        // Makes the three sort radios mutually exclusive.
        ButtonGroup sortTypeGroup = new ButtonGroup();
        sortTypeGroup.add(postingDateRadio);
        sortTypeGroup.add(changeDateRadio);
        sortTypeGroup.add(documentNumberRadio);

        int targetRow = 0;
        // The row counter advances after the value column of each row. Rows: 0 output format, 1
        // file, 2 replace existing, 3 open file.
        targetPanel.add(0, targetRow, LNLabel.createCaption(UIText.DE("Ausgabeformat:")), FormLayout.LABEL_WEST);
        targetPanel.add(1, targetRow++, outputFormatField, FormLayout.WEST);
        targetPanel.add(0, targetRow, fileLabel, FormLayout.LABEL_WEST);
        targetPanel.add(1, targetRow++, fileNameEditor, FormLayout.HORIZONTAL_FILL);
        targetPanel.add(1, targetRow++, replaceExistingCheckBox, FormLayout.WEST);
	    targetPanel.add(1, targetRow++, openFileCheckBox, FormLayout.WEST);
        // The file name editor takes any spare width in the target panel.
        targetPanel.addColToFillIfSpaceAvailable(fileNameEditor);

        // Sets a minimum width of 150 for both time controls; height 0 places no vertical minimum.
        Dimension preferredComboDimension = new Dimension(150, 0);
        timeLevelCombo.setMinimumSize(preferredComboDimension);
        periodRangeChooser.setMinimumSize(preferredComboDimension);
        // The period chooser takes the combo's preferred size so the two filter rows line up.
        periodRangeChooser.setPreferredSize(timeLevelCombo.getPreferredSize());

        int row = 0;
        filterPanel.add(0, row, timeLevelLabel, FormLayout.LABEL_WEST);
        filterPanel.add(1, row++, timeLevelCombo, FormLayout.HORIZONTAL_FILL);

        // With filters hidden, only the time level row is shown. Period, booking sources and sort
        // order then come from the container unchanged.
        if (!hideFilters) {
            filterPanel.add(0, row, periodLabel, FormAlignment.LABEL_WEST);
            filterPanel.add(1, row++, periodRangeChooser, FormAlignment.HORIZONTAL_FILL);
            // Each checkbox spans both columns (width 2, height 1) on its own row.
            filterPanel.add(0, row++, 2, 1, manualBookingsCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row++, 2, 1, formBookingsCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row++, 2, 1, excelBookingsCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row++, 2, 1, wizardBookingsCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row++, 2, 1, importBookingsCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row++, 2, 1, leadOverBookingsCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row++, 2, 1, onlyClosedCheckBox, FormAlignment.WEST);
            filterPanel.add(0, row, 2, 1, onlyGeneralAndSubledgerCheckBox, FormAlignment.WEST);
        }

        filterPanel.addColToFillIfSpaceAvailable(timeLevelCombo);

        // Built from the shared panel model and the permission-dependent organizer. It must exist
        // before initialize hands it the container.
        treeTableModel = new BusinessEventReportFinancialAreaTableModel(panelModel, areaValueOrganizer);
        treeTable.setModel(treeTableModel);
        treeTable.setFormatModel(treeTableModel);
        // The root is hidden and all nodes are expanded, so the area rows appear at once.
        treeTable.setRootVisible(false);
        treeTable.expandAll();

        treeTable.setAutoCalcPreferredColumnWidth(true);
        // Clipboard-Menu im KontextMenu ausblenden
        treeTable.setAddCPMenuItems(false);

        InnerFormPanel treeSubPanel = new InnerFormPanel();
        FormLayout treeSubPanelLayout = FormLayout.createEmbeddedDefault(treeSubPanel);
        // The tree table sits in row 0 of the company panel; the select-all links go below it in
        // row 1.
        companyPanel.add(0, 0, treeTable, FormLayout.BOTH_FILL);

        // Adds every accounting area to the container, whether or not some are already selected.
        selectAllCompaniesLink.addActionListener(actionEvent -> addAllAccountingAreas());
        treeSubPanelLayout.add(0, 0, selectAllCompaniesLink, FormLayout.WEST);
        treeSubPanelLayout.setVerticalGapBefore(selectAllCompaniesLink, FormGap.MINOR_GAP);

        // The consolidation link exists only with this permission; otherwise the field is null.
        if (permissionController.hasConso2Permission()) {
            treeSubPanelLayout.add(0, 1,
                    this.selectAllConsolidationsLink, FormLayout.WEST);
            treeSubPanelLayout.setVerticalGapBefore(selectAllConsolidationsLink, FormGap.MINOR_GAP);

            selectAllConsolidationsLink.addActionListener(actionEvent -> addAllConsolidationAreas());
        }

        companyPanel.add(0, 1, treeSubPanel, VisibleCenterAlignment.VISIBLE_CENTER);

        companyPanel.addColToFillIfSpaceAvailable(treeTable);
        // Row 0 (the tree table) takes spare height, and it is the row allowed to shrink when
        // space runs short.
        companyPanel.addRowToFillIfSpaceAvailable(0);
        companyPanel.setRowToCrunchIfNecessary(0, 20);

        sortPanel.add(0, 0, postingDateRadio);
        sortPanel.add(0, 1, changeDateRadio);
        sortPanel.add(0, 2, documentNumberRadio);


        InnerFormPanel leftSubPanel = new InnerFormPanel();
        FormLayout leftSubPanelLayout = FormLayout.createEmbeddedDefault(leftSubPanel);


        InnerFormPanel contentSubPanel = new InnerFormPanel();
        FormLayout contentSubPanelLayout = FormLayout.createEmbeddedDefault(contentSubPanel);

        // filter und sort panel
        leftSubPanelLayout.add(0, 0, filterPanel, FormLayout.BOTH_FILL);
        // The sort panel is added only when filters are shown, matching the filter checkboxes
        // above.
        if (!hideFilters)
        leftSubPanelLayout.add(0, 1, sortPanel, FormLayout.BOTH_FILL);

        leftSubPanelLayout.addColumnToFillIfSpaceAvailable(filterPanel);
        leftSubPanelLayout.addRowToFillIfSpaceAvailable(filterPanel);
        if (!hideFilters)
            leftSubPanelLayout.addRowToFillIfSpaceAvailable(sortPanel);

        // With a target panel, it spans both columns in row 0 and the filter and company panels
        // move to row 1; without it they take row 0.
        if (showTarget)
            contentSubPanelLayout.add(0, 0, 2, 1, targetPanel, FormLayout.BOTH_FILL);
        contentSubPanelLayout.add(0, showTarget ? 1 : 0, leftSubPanel, FormLayout.BOTH_FILL);
        contentSubPanelLayout.add(1, showTarget ? 1 : 0, companyPanel, FormLayout.BOTH_FILL);

        contentSubPanelLayout.addRowToFillIfSpaceAvailable(companyPanel);
        contentSubPanelLayout.addColumnToFillIfSpaceAvailable(companyPanel);

        contentSubPanelLayout.setRowToCrunchIfNecessary(companyPanel, 20);

        contentPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);
        layout.addFillableRow(contentSubPanel);

        // Preferred width 750 with the target panel, 630 without; the height is 700 either way.
        int preferredWdth = showTarget ? 750 : 630;
        contentSubPanel.setPreferredSize(new Dimension(preferredWdth, 700));

    }

    /**
     * Appends every accounting area from the organizer to the container's area list. The table is
     * then told its data changed, so the tree redraws the new selection.
     */
    private void addAllAccountingAreas() {
        container.getFinancialAreaList().addAll(
                ((AbstractFinancialAreaValueOrganizer) areaValueOrganizer).getAllAccountingAreas());
        treeTableModel.fireTableDataChanged();
    }

    /**
     * Same as addAllAccountingAreas, but for consolidation areas. Reachable only through the link
     * that exists with the conso2 permission.
     */
    private void addAllConsolidationAreas() {
        container.getFinancialAreaList().addAll(
                ((AbstractFinancialAreaValueOrganizer) areaValueOrganizer).getAllConsolidationAreas());
        treeTableModel.fireTableDataChanged();
    }

    private void onTimeLevelChanged(PropertyChangeEvent propertyChangeEvent) {
        IdentifiableView newTimeLevel = (IdentifiableView) propertyChangeEvent.getNewValue();
        // Null selections and re-selections of the container's own time level are ignored. Only a
        // real change triggers the period and option adjustments in refreshFromContainer.
        if (newTimeLevel != null && !Util.equals(newTimeLevel, container.getTimeLevel())) {
            container.setTimeLevel(newTimeLevel);
            refreshFromContainer();
        }
    }

    /**
     * Compares both the month range and the periodicity, so changing only the periodicity also
     * updates the container.
     */
    private void onPeriodRangeChanged() {
        MonthRange monthRange = periodRangeModel.getSelectedMonthRange();
        Periodicity periodicity = periodRangeModel.getPeriodicity();
        if (!Util.equals(monthRange, container.getPeriod()) || !Util.equals(periodicity, container.getPeriodicity())) {
            // adjust period from whole month range to period with new periodicity if necessary
            container.setPeriod(periodicity.convertPeriod(monthRange));
            container.setPeriodicity(periodicity);
            // The refresh writes the possibly converted period back into the chooser, so the
            // chooser shows what the container holds.
            refreshFromContainer();
        }
    }

    /**
     * Skips the write when the container already matches. This is what happens when
     * refreshFromContainer itself set the checkbox.
     */
    private void onManualBookingsChanged() {
        if (manualBookingsCheckBox.isSelected() != container.isManualBookings()) {
            container.setManualBookings(manualBookingsCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    private void onFormBookingsChanged() {
        if (formBookingsCheckBox.isSelected() != container.isFormBookings()) {
            container.setFormBookings(formBookingsCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    private void onExcelBookingsChanged() {
        if (excelBookingsCheckBox.isSelected() != container.isExcelBookings()) {
            container.setExcelBookings(excelBookingsCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    private void onWizardBookingsChanged() {
        if (wizardBookingsCheckBox.isSelected() != container.isWizardBookings()) {
            container.setWizardBookings(wizardBookingsCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    private void onImportBookingsChanged() {
        if (importBookingsCheckBox.isSelected() != container.isImportBookings()) {
            container.setImportBookings(importBookingsCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    /**
     * "Überleitungsbuchungen von Ist-Datenebene in Plan-Datenebene"
     */
    private void onLeadOverBookingsChanged() {
        if (leadOverBookingsCheckBox.isSelected() != container.isLeadOverBookings()) {
            container.setLeadOverBookings(leadOverBookingsCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    /**
     * While document-number sorting is active, refreshFromContainer keeps this checkbox unusable,
     * so the user cannot clear it here.
     */
    private void onOnlyClosedChanged() {
        if (onlyClosedCheckBox.isSelected() != container.isOnlyClosedBusinessEvents()) {
            container.setOnlyClosedBusinessEvents(onlyClosedCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    private void onOnlyGeneralAndSubledgerChanged() {
        if (onlyGeneralAndSubledgerCheckBox.isSelected() != container.isOnlyGeneralAndSubledgerBookings()) {
            // naming inconsistency in container
            container.setOnlyBalanceAndDeltaBookings(onlyGeneralAndSubledgerCheckBox.isSelected());
            refreshFromContainer();
        }
    }

    /**
     * Reached for both selection and deselection. Only the newly selected radio with a different
     * sort code changes the container.
     */
    private void onPostingDateSelected() {
        if (postingDateRadio.isSelected()
                && container.getSortType() != 1) {
            container.setSortType((byte) 1);
            refreshFromContainer();
        }
    }

    private void onChangeDateSelected() {
        if (changeDateRadio.isSelected()) {
            if (container.getSortType() != 2) {
                container.setSortType((byte) 2);
                refreshFromContainer();
            }
        }
    }

    /**
     * Choosing document-number sorting also forces only-closed bookings. The user is told once,
     * only when the flag was not set yet.
     */
    private void onDocumentNumberSelected() {
        if (documentNumberRadio.isSelected()) {
            if (container.getSortType() != 3) {
                container.setSortType((byte) 3);
                if (!container.isOnlyClosedBusinessEvents()) {
                    // document number only works for closed booking, force this if "Nur abgeschlossene Buchungen" is
                    // not set yet
                    LNOptionPane.showInformationMessage(LNSwingUtilities.getXDialogAncestor(contentPanel),
                            UIText.DE("Sortierung nach Belegnummern"),
                            UITextBlock.DE(
                                    "Beleg-Nummern werden nur für abgeschlossene Buchungen vergeben.\nWenn Sie den Buchungsbericht nach Beleg-Nummern sortieren möchten, werden daher nur abgeschlossene Buchungen berücksichtigt."));
                    container.setOnlyClosedBusinessEvents(true);
                }
                // The refresh ticks the only-closed checkbox and makes it unusable while
                // document-number sorting is active.
                refreshFromContainer();
            }
        }
    }

    /**
     * Value type for the two output format entries of the combo. Equality and hash depend only on
     * the code, so selections compare equal to the EXCEL and PRINT constants.
     */
    private static final class OutputFormat {

        private static final byte EXCEL_CODE = 0;

        private static final byte PRINT_CODE = 1;

        private static final OutputFormat EXCEL = new OutputFormat(EXCEL_CODE);

        private static final OutputFormat PRINT = new OutputFormat(PRINT_CODE);

        private final byte code;

        private OutputFormat(byte code) {
            this.code = code;
        }

        private byte getCode() {
            return code;
        }

        @Override
        public int hashCode() {
            // The code is 0 or 1, which serves as a distinct hash for each of the two formats.
            return code;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof OutputFormat) && (((OutputFormat) obj).getCode() == this.code);
        }

        @Override
        public String toString() {
            // Gives the localized label shown in the combo. Only the two constants exist, since
            // the constructor is private, so the default branch is not reached through them.
            switch (code) {
            case EXCEL_CODE:
                return DisplayDataFormatContextManager.toDisplayString(UIText.DE("MS Excel"));
            case PRINT_CODE:
                return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Drucken"));
            default:
                throw new IllegalArgumentException("Unknown output format type : " + code);
            }

        }
    }

	/**
	 * Map-backed panel model. Each set stores the value and fires a property change named by its
	 * key; get returns null for keys never set.
	 */
	private static class ValueModel extends AbstractPanelModel {
		final Map<String, Object> values = new HashMap<String, Object>();

		@Override
		final public void set(String key, Object value) {
			values.put(key, value);
			firePropertyChange(key);
		}

		@Override
		final public Object get(String key) {
			return values.get(key);
		}
	}

    /**
     * Immutable snapshot of the dialog's outcome, plus the dialog itself so reshowDialog can show
     * the same state again. The container is the dialog's live object, not a copy, so later edits
     * in a reshown dialog affect it too.
     */
    static final class ReportDialogResult extends DialogResult {
        private final boolean printing;
        private final BusinessEventReportContainer container;
        private final File file;
        private final boolean replaceExisting;
        private final boolean openFile;
	    private final ExcelVersion excelVersion;

        private BusinessEventReportDialog dialog;

        private ReportDialogResult(BusinessEventReportDialog dialog, boolean cancelled, boolean printing,
                                   BusinessEventReportContainer container, File file, boolean replaceExisting,
		                           boolean openFile, ExcelVersion excelVersion) {
            super(cancelled);
            this.dialog = dialog;
            this.printing = printing;
            this.container = container;
            this.file = file;
            this.replaceExisting = replaceExisting;
	        this.openFile = openFile;
	        this.excelVersion = excelVersion;
        }

        BusinessEventReportContainer getContainer() {
            return container;
        }

        boolean isPrinting() {
            return printing;
        }

        /**
         * Null when no file was chosen. onCommit blocks this only for Excel output, so printing
         * may return null.
         */
        File getFile() {
            return file;
        }

        boolean isReplaceExisting() {
            return replaceExisting;
        }

	    boolean isOpenFile() {
		    return openFile;
	    }

	    ExcelVersion getExcelVersion() {
            return excelVersion;
        }
    }

    /**
     * Keeps the content at least 750 by 700 after scaling, but never larger than the screen.
     * Example: if scaling turns 700 into 1400 on a screen 1080 tall, the minimum height becomes
     * 1080.
     */
    private class ScalablePanel extends LNPanel {
        @Override
        public void uiScaleContextChanged(UIScaleContext context) {
            int minimumWidth = 750;
            int minimumHeight = 700;

            // don't scale more than screen
            XWindow xWindow = uiContext.getUiContainer().getXWindow();

            minimumWidth = Math.min(context.scaleValue(minimumWidth), xWindow.getScreenBounds().width);
            minimumHeight =  Math.min(context.scaleValue(minimumHeight), xWindow.getScreenBounds().height);
            setMinimumSize(new Dimension(minimumWidth, minimumHeight));

            // Called after the new minimum size is set, so the base class's scale handling sees
            // the updated size.
            super.uiScaleContextChanged(context);
        }
    }
}

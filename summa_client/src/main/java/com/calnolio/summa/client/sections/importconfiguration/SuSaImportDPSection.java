/*
 * Edits an import configuration in a detail panel. The user picks a data source and an assignment
 * table, then works through three numbered links: import the data source into a document, complete
 * its assignments in a modal assignment-table dialog, and commit. The import can optionally be
 * marked as an initial consolidation with a booking month, a carry-forward account and a
 * sub-ledger. All state lives in the section model under string keys such as "dataSource",
 * "assignmentTable", "SuSaDocument", "assignmentTableContainer" and "importConfig". One property
 * listener recomputes derived UI state whenever these keys change, and a data-model listener
 * reacts to changes in the lists of assignment tables and data sources. initDPSection binds the
 * widgets once, activate registers listeners and refreshes everything, and deactivate removes
 * those listeners again.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableDPSection;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableDPSectionModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.AssignmentTableSelectionField;
import com.calnolio.summa.client.widgets.DataSourceSelectionField;
import com.calnolio.summa.client.widgets.SubLedgerSelectionField;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.DataSourceDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.SuSaImportConfig;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Usable.Callback and passes itself to the form panel, so shouldSetUsable can narrow or
 * invert the usable state the panel proposes for individual components.
 */
public class SuSaImportDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * General-purpose form panel holding every row of the section; its usable state is the edit
     * flag consulted throughout refreshAssignmentStatus.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    /**
     * Uses the inherited context; it is bound to the model key "name" only in initDPSection.
     */
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final LNLabel statusLabel = LNLabel.createEmptyText();
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final AssignmentTableSelectionField assignmentTableField = new AssignmentTableSelectionField();
    private final DataSourceSelectionField dataSourceField = new DataSourceSelectionField();
    /**
     * Shows the model's "originalDataSource" and is the visible data-source component only in
     * LABEL mode.
     */
    private final PanelLabel originalDataSourceLabel = new PanelLabel();
    /**
     * Opens the data source's own detail dialog; its initial visibility depends on the
     * edit-data-source permission, set in initLayout.
     */
    private final LNHyperlink configureLink = new LNHyperlink(UIText.DE("Konfigurieren"));
    private final LNHyperlink dataSourceLink = new LNHyperlink();
    private final LNHyperlink assignmentTableLink = new LNHyperlink();
    private final LNLabel bookingPeriodCaption = LNLabel.createCaption(UIText.DE("Buchungsperiode:"));
    private final LNLabel carryForwardCaption = LNLabel.createCaption(UIText.DE("Vortragskonto:"));
    /**
     * Bound to "asInitialConsolidation"; when it is checked and an assignment table is set, the
     * booking period, carry-forward and sub-ledger rows are shown.
     */
    private final PanelCheckBox initialConsolidationCheckBox = new PanelCheckBox(UIText.DE("Datenimport als Erstkonsolidierung durchführen"));
    private final AccountSelectionField carryForwardAccountField = new AccountSelectionField();
    /**
     * Wraps the global period model so the chooser only offers months, whatever periodicities the
     * underlying model activates.
     */
    private final MonthPeriodModel periodModel =  new MonthPeriodModel(DimensionAccess.getInstance().getPeriodModel());
    private final DefaultPeriodRangeChooserModel periodRangeChooserModel = new DefaultPeriodRangeChooserModel(periodModel);
    /**
     * The chooser gets a period-count restriction with count 1 at monthly periodicity;
     * updateConsolidationFields also trims the model's booking period to one month.
     */
    private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(periodModel, periodRangeChooserModel, PeriodRangeChooserConfig.createPeriodCountRestriction(1, Month.periodicity, (byte) 0));
    private final LNLabel profitLossCaption = LNLabel.createCaption(UIText.DE("GuV:"));
    private final SubLedgerSelectionField subLedgerField = new SubLedgerSelectionField();
    /**
     * The three numbered links are the import workflow; refreshAssignmentStatus makes each one
     * usable only once the step before it is possible.
     */
    private final LNHyperlink importLink = new LNHyperlink(UIText.DE("1. Importieren"));
    private final LNHyperlink assignLink = new LNHyperlink(UIText.DE("2. Zuordnen"));
    private final LNHyperlink saveLink = new LNHyperlink(UIText.DE("3. Speichern"));
    /**
     * Shows the selection hint from getSelectionHint; a non-NIL text here makes the error caption
     * visible.
     */
    private final LNLabel validationErrorLabel = LNLabel.createEmptyText();
    /**
     * Lists the missing assignment counts; it is never usable, only shown or hidden.
     */
    private final LNLabel missingAssignmentsDetailLabel = LNLabel.createEmptyText();
    private final LNLabel missingAssignmentsLabel = LNLabel.createEmptyText();
    /**
     * Caption for the error area, shown only when the selection hint or the missing-assignments
     * list has text.
     */
    public LNLabel errorMessageLabel = LNLabel.createCaption(UIText.DE("Fehler:"));

    /**
     * Built in initLayout, which runs from the constructor, so it cannot be final like the other
     * widgets.
     */
    private DPSectionTabManager tabManager;

    /**
     * Decides which of three components stacked in the same form cell displays the data source.
     */
    private enum FieldMode {
        SELECTION_FIELD,
        LABEL,
        HYPERLINK
    }

    /**
     * Builds only the widgets and layout; binding to the model waits for initDPSection.
     */
    public SuSaImportDPSection() {
        initLayout();
    }

    @Override
    public void initDPSection() {
        // The bindings and listeners set up here stay in place for the section's lifetime, unlike
        // those added in registerListeners, which deactivate removes.
        nameField.setModelAndKey(model, "name");
        typeLabel.setModelAndKey(model, "key_type", "susaImportOID");
        initialConsolidationCheckBox.setModelAndKey(model, "asInitialConsolidation");
        // Registered once here instead of in registerListeners, so consolidation-field updates
        // keep running while the section is deactivated.
        model.getPropertyChangeFacade().addPropertyChangeListener("asInitialConsolidation", propertyListener);
        periodRangeChooserModel.getPropertyChangeFacade().addPropertyChangeListener("periodRangeChooserModelStateChanged", propertyListener);
        // The chooser may select within the month range of the actual time level, and it starts on
        // the model's current "bookingPeriod".
        periodRangeChooserModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(DimensionAccess.getInstance().getTimeLevelMonthRange(DimensionAccess.getInstance().getActualTimeLevel()), (MonthRange) model.get("bookingPeriod"), Month.periodicity));
        model.getPropertyChangeFacade().addPropertyChangeListener("bookingPeriod", propertyListener);
        // The tab manager is initialised after the section's own bindings so its tabs see a bound
        // section.
        tabManager.initDPSection(this);
        // Both links use the same navigation listener, which tells them apart by event source.
        assignmentTableLink.addActionListener(navigationListener);
        dataSourceLink.addActionListener(navigationListener);
        // The selection fields write the chosen item back into the model under these keys, which
        // the property listener then handles.
        assignmentTableField.initSelectionField(model, "assignmentTable");
        dataSourceField.initSelectionField(model, "dataSource");
        originalDataSourceLabel.setModelAndKey(model, "originalDataSource");
    }

    /**
     * The order matters. updateImportConfig runs before registerListeners, so an assignment table
     * it picks on its own does not trigger the assignmentTable handler, which would clear the
     * imported document. autoSelectDataSource runs after registration, so a data source picked
     * there does go through the dataSource handler.
     */
    @Override
    public void activate() {
        updateImportConfig();
        assignmentTableField.activate();
        dataSourceField.activate();
        periodRangeChooser.activate();
        updateOriginalDataSourceSymbol();
        // The returned parser is dropped; the call is made so a data source whose parser cannot be
        // loaded is reported as soon as the section opens.
        createParser();
        refreshAssignmentStatus();
        registerListeners();
        autoSelectDataSource();
        updateStatusLabel();
        tabManager.activate();
        // Reuses the form panel's current usable state to choose the data-source field mode and
        // the assignment-table field or link.
        setFieldsUsable(formPanel.isUsable());
        updateErrorMessageVisibility();
        updateConsolidationFields();
    }

    /**
     * Mirrors activate: listeners are removed first, so deactivating the fields cannot trigger
     * updates in this section.
     */
    @Override
    public void deactivate() {
        unregisterListeners();
        tabManager.deactivate();
        assignmentTableField.deactivate();
        dataSourceField.deactivate();
        periodRangeChooser.deactivate();
        // The carry-forward and sub-ledger fields are activated only once the consolidation rows
        // have been shown, so they are deactivated only if they are active.
        if (carryForwardAccountField.isActivated()) {
            carryForwardAccountField.deactivate();
        }
        if (subLedgerField.isActivated()) {
            subLedgerField.deactivate();
        }
    }

    /**
     * Adds the {@link TaskableDetailPanelTitleComponent} and the {@link ChangeEventDetailPanelTitleComponent}.
     */
    public DetailPanelTitleComponent[] getTitleComponents() {
        // The model is passed as a supplier, so the taskable title component reads it whenever it
        // needs it instead of capturing it now.
        return new DetailPanelTitleComponent[] {
                new TaskableDetailPanelTitleComponent(
                        context,
                        () -> model),
                new ChangeEventDetailPanelTitleComponent(context)};
    }

    /**
     * Must be kept in step with unregisterListeners: every key and data model added here is
     * removed there.
     */
    private void registerListeners() {
        // Both list models share one listener; it tells them apart by the generator class key on
        // each event.
        DataModelAccess.addDataModelListener(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), dataModelListener);
        DataModelAccess.addDataModelListener(DataModelAccess.get(DataSourceDataModelGenerator.class), dataModelListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("assignmentTable", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("dataSource", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("importConfig", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("importContext", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("SuSaDocument", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("assignmentTableContainer", propertyListener);
    }

    /**
     * Removes exactly what registerListeners added, model keys first and then the data-model
     * listeners.
     */
    private void unregisterListeners() {
        model.getPropertyChangeFacade().removePropertyChangeListener("assignmentTable", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("dataSource", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("importConfig", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("importContext", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("SuSaDocument", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("assignmentTableContainer", propertyListener);
        DataModelAccess.removeDataModelListener(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), dataModelListener);
        DataModelAccess.removeDataModelListener(DataModelAccess.get(DataSourceDataModelGenerator.class), dataModelListener);
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("SuSaImportDPSection");
    }

    /** Returns the name stored in the model, or {@link Text#NIL} if there is none. */
    @Override
    @NotNull
    public Data getTitle() {
        // A name that is not already Data, such as a plain String, is turned into Text through
        // toString.
        final Object name = model.get("name");
        if(name instanceof Data) {
            return (Data) name;
        }
        else if(name == null) {
            return Text.NIL;
        }
        return Text.valueOf(name.toString());
    }

    @NotNull
    public Data getTooltip() {
        return UIText.DE("Import-Konfiguration");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Form panel and tabs take the new state first, then the data-source and assignment-table
        // components are switched to match it.
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
        setFieldsUsable(usable);
    }

    /**
     * Switches between editing and viewing presentations. Example: while editing with a valid data
     * source, the selection field shows; with a data source that fails the validity check, the
     * original-data-source label shows; while not editing, the name appears as a hyperlink.
     */
    private void setFieldsUsable(boolean usable) {
        final FieldMode fieldMode = selectFieldMode(usable);
        dataSourceField.setVisible(fieldMode == FieldMode.SELECTION_FIELD);
        dataSourceLink.setVisible(fieldMode == FieldMode.HYPERLINK);
        originalDataSourceLabel.setVisible(fieldMode == FieldMode.LABEL);
        // The configure link follows the usable flag here, after its permission-based visibility
        // was set in initLayout.
        configureLink.setVisible(usable);
        // Updated on every call so the hyperlink text is current whenever the link is shown.
        updateDataSourceName();
        assignmentTableLink.setVisible(!usable);
        // When no table is selected the link keeps its previous text; otherwise the text is the
        // name of the last node on the selected tree path.
        final TreeSelectionFieldTreePath treeSelectionFieldTreePath = (TreeSelectionFieldTreePath) assignmentTableField.getSelectedItem();
        if (treeSelectionFieldTreePath != null) {
            assignmentTableLink.setText(((TreeDataNode) treeSelectionFieldTreePath.getTreePath().getLastPathComponent()).getNameData());
        }
        assignmentTableField.setVisible(usable);
    }

    /**
     * Falls back to "originalDataSource" when "dataSource" is null or not a TreeDataNode, and to
     * Name.NIL when neither is a TreeDataNode.
     */
    private void updateDataSourceName() {
        Object dataSourceObject = model.get("dataSource");
        if (!(dataSourceObject instanceof TreeDataNode)) {
            dataSourceObject = model.get("originalDataSource");
        }
        final NameData dataSourceName = dataSourceObject instanceof TreeDataNode ? ((TreeDataNode) dataSourceObject).getNameData() : Name.NIL;
        dataSourceLink.setText(dataSourceName);
    }

    /**
     * Returns HYPERLINK when not usable. When usable it returns SELECTION_FIELD, unless a data
     * source is set that is not a TreeDataNode or fails IS_VALID_DATASOURCE, in which case it
     * returns LABEL. A null data source keeps SELECTION_FIELD so the user can pick one.
     */
    private FieldMode selectFieldMode(boolean usable) {
        FieldMode fieldMode = FieldMode.HYPERLINK;
        if (usable) {
            fieldMode = FieldMode.SELECTION_FIELD;
            final Object dataSourceObject = model.get("dataSource");
            if (dataSourceObject != null && (!(dataSourceObject instanceof TreeDataNode) || !DataSourceSelectionField.IS_VALID_DATASOURCE.apply((TreeDataNode) dataSourceObject))) {
                fieldMode = FieldMode.LABEL;
            }
        }
        return fieldMode;
    }

    public Class getDPSectionModelClass() {
        // Every cast of model to SuSaImportDPSectionModel in this class relies on the framework
        // creating the model from this class.
        return SuSaImportDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(final Usable usable, boolean usableFlag) {
        // Read once per call. Every branch below takes the flag the form panel proposes and
        // narrows or inverts it for one component; components not listed keep the flag unchanged.
        final SuSaDocument document = (SuSaDocument) model.get("SuSaDocument");
        final IdentifiableView assignmentTableIdentifiableView = (IdentifiableView) model.get("assignmentTable");
        final IdentifiableView dataSource = (IdentifiableView) model.get("dataSource");
        // Display-only label; it is never usable, whatever the panel proposes.
        if (usable == missingAssignmentsDetailLabel) {
            usableFlag = false;
        }
        else if (usable == assignmentTableField || usable == dataSourceField) {
            // Data source and table can be changed only while the model reports pending import
            // nodes and no document has been imported yet, because the document depends on both.
            usableFlag = usableFlag && ((SuSaImportDPSectionModel) model).hasPendingImportNodes() && (document == null);
        } else if (usable == importLink) {
            // Importing needs both an assignment table and a data source.
            usableFlag = usableFlag && assignmentTableIdentifiableView != null && dataSource != null;
        } else if (usable == assignLink) {
            // Assigning and saving both act on an imported document, so they need one in the
            // model.
            usableFlag = usableFlag && document != null;
        } else if (usable == saveLink) {
            usableFlag = usableFlag && document != null;
        } else if (usable == assignmentTableLink) {
            // The navigation links are the inverse of edit mode: usable when the panel is not
            // usable and the referenced object exists.
            usableFlag = !usableFlag && assignmentTableIdentifiableView != null;
        } else if (usable == dataSourceLink) {
            usableFlag = !usableFlag && dataSource != null;
        } else if (usable == configureLink) {
            // Configuring needs a data source to open.
            usableFlag = usableFlag && dataSource != null;
        } else if (usable == initialConsolidationCheckBox) {
            // Initial consolidation depends on the assignment table's financial position model, so
            // it needs a table.
            usableFlag = usableFlag && assignmentTableIdentifiableView != null;
        }
        return usableFlag;
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // Fetches the bridge singleton inside a privileged block; its license decides planning
        // time levels and assignment completeness below.
        return AccessController.doPrivileged(
                (PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Leaves the label's symbol unchanged when the original data source is missing or not a
     * TreeDataNode.
     */
    private void updateOriginalDataSourceSymbol() {
        final Object dataSourceObject = model.get("originalDataSource");
        if (dataSourceObject instanceof TreeDataNode) {
            originalDataSourceLabel.setSymbol(((TreeDataNode) dataSourceObject).getSymbol());
        }
    }

    private void initLayout() {
        // Both selection fields get the larger of the two preferred widths as their minimum width,
        // so they line up. The height of 1 leaves height to the layout.
        final int biggestWidth = Math.max(dataSourceField.getPreferredSize().width, assignmentTableField.getPreferredSize().width);

        dataSourceField.setMinimumSize(new Dimension(biggestWidth, 1));
        assignmentTableField.setMinimumSize(new Dimension(biggestWidth, 1));

        statusLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // Rows of the form: 0 type, 1 name with status, 2 data source, 3 assignment table, 4
        // actions, 5 errors; column 2 holds the configure link and extra fill space.
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

        InnerFormPanel nameArea = new InnerFormPanel();
        HorizontalFormFlowLayout nameLayout = HorizontalFormFlowLayout.createEmbeddedDefault(nameArea);
        nameLayout.addFillableColumn(nameField, FormAlignment.HORIZONTAL_FILL);
        nameLayout.addColumn(LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.EAST);
        nameLayout.addColumn(statusLabel, FormAlignment.WEST);
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 1, 2, 1, nameArea, FormPanel.HORIZONTAL_FILL);

        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Datenquelle:")), FormPanel.VERTICAL_FILL);
        // Three components share cell (1, 2); setFieldsUsable keeps exactly one of them visible
        // according to FieldMode.
        formPanel.add(1, 2, dataSourceField, FormPanel.HORIZONTAL_FILL);
        formPanel.add(1, 2, dataSourceLink, FormPanel.HORIZONTAL_FILL);
        formPanel.add(1, 2, originalDataSourceLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(2, 2, configureLink, FormPanel.WEST);

        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Zuordnungstabelle:")), FormPanel.LABEL_WEST);
        // Field and link share cell (1, 3); setFieldsUsable shows the field while editing and the
        // link otherwise.
        formPanel.add(1, 3, assignmentTableField, FormPanel.HORIZONTAL_FILL);
        formPanel.add(1, 3, assignmentTableLink, FormPanel.HORIZONTAL_FILL);
        formPanel.add(2, 3, new InnerFormPanel(), FormPanel.HORIZONTAL_FILL);
        formPanel.getFormLayout().setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

        InnerFormPanel actionArea = new InnerFormPanel();
        FormLayout actionLayout = FormLayout.createEmbeddedDefault(actionArea);
        // Action grid: column 0 holds the numbered links, column 1 the consolidation checkbox,
        // columns 2 and 3 the caption and field for booking period, carry-forward account and
        // profit and loss.
        actionLayout.add(0, 0, importLink);
        actionLayout.add(1, 0, initialConsolidationCheckBox, FormPanel.WEST);
        actionLayout.add(2, 0, bookingPeriodCaption, FormPanel.WEST);
        actionLayout.add(3, 0, periodRangeChooser, FormAlignment.HORIZONTAL_FILL);
        actionLayout.add(0, 1, assignLink);
        actionLayout.add(2, 1, carryForwardCaption, FormPanel.WEST);
        actionLayout.add(3, 1, carryForwardAccountField, FormAlignment.HORIZONTAL_FILL);
        actionLayout.add(0, 2, saveLink);
        actionLayout.add(2, 2, profitLossCaption, FormPanel.WEST);
        actionLayout.add(3, 2, subLedgerField, FormAlignment.HORIZONTAL_FILL);
        actionLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        actionLayout.setVerticalGapBefore(1, FormGap.MINOR_GAP);
        actionLayout.setVerticalGapBefore(2, FormGap.MINOR_GAP);
        // Row 2 of the action grid takes up spare vertical space.
        actionLayout.addRowToFillIfSpaceAvailable(2);
        formPanel.add(0, 4, LNLabel.createCaption(UIText.DE("Aktionen:")), FormLayout.LABEL_WEST);
        formPanel.add(1, 4, 2, 1, actionArea, FormLayout.NORTH_FILL);

        formPanel.add(0, 5, errorMessageLabel, FormLayout.NORTHWEST);

        InnerFormPanel errorPanel = new InnerFormPanel();
        FormLayout errorPanelLayout = FormLayout.createEmbeddedDefault(errorPanel);
        // The missing-assignments caption and details share row 0 with the validation hint, which
        // spans both columns.
        errorPanelLayout.add(0, 0, missingAssignmentsLabel);
        errorPanelLayout.add(1, 0, missingAssignmentsDetailLabel);
        errorPanelLayout.add(0, 0, 2, 1, validationErrorLabel);
        // Gives the error caption at least the height and width of the hint label's preferred size
        // so the two line up.
        errorMessageLabel.setMinimumSize(validationErrorLabel.getPreferredSize());
        formPanel.add(1, 5, 2, 1, errorPanel, FormLayout.BOTH_FILL);
        formPanel.addRowToFillIfSpaceAvailable(actionArea);
        formPanel.addColToFillIfSpaceAvailable(2);
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        configureLink.addActionListener(buttonListener);
        // Initial visibility comes from the security manager's EDIT_DATA_SOURCE permission.
        configureLink.setVisible(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.EDIT_DATA_SOURCE));
        importLink.addActionListener(buttonListener);
        assignLink.addActionListener(buttonListener);
        saveLink.addActionListener(buttonListener);
        // The hint is drawn bold and red like the missing-assignments caption.
        validationErrorLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        validationErrorLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

        // The main tab holds the entry report; a second tab edits the description stored under
        // "descriptionMediaDocument".
        tabManager = new DPSectionTabManager(new SuSaImportEntryReportDPSectionTab(),
                                             new DPSectionTab[] {new DescriptionDPSectionTab("descriptionMediaDocument",
                                                                                             "name")});

        tabManager.initUI();
        // The form panel sits above the tab area in the detail panel's vertical flow.
        VerticalFormFlowLayout verticalFormFlowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        verticalFormFlowLayout.addRow(formPanel);
        verticalFormFlowLayout.addRow(tabManager.getUIComponent());
    }

    /**
     * Three cases. Without an assignment table, one is picked when exactly one exists and the
     * import config is cleared. With a table but no document or no container, the container is
     * cleared, and so is the config if import nodes are pending. With both, the document is
     * checked against the container and wrapped into a new config.
     */
    private void updateImportConfig() {
        if (model.get("assignmentTable") == null) {
            List<IdentifiableView> assignmentTables = findAssignmentTables();
            if (assignmentTables.size() == 1) {
                IdentifiableView assignmentTable = assignmentTables.get(0);
                // When the assignmentTable listener is registered this set fires it, which clears
                // the document and reruns this method on the new table.
                model.set("assignmentTable", assignmentTable);
            }
            model.set("importConfig", null);
        } else {
            final SuSaDocument document = (SuSaDocument) model.get("SuSaDocument");
            final AssignmentTableContainer assignmentTableContainer = (AssignmentTableContainer) model.get("assignmentTableContainer");
            if (document == null || assignmentTableContainer == null) {
                // Storing null fires an assignmentTableContainer event, which refreshes the
                // assignment status once listeners are registered.
                storeAssignmentTableContainer(null);
                if(((SuSaImportDPSectionModel) model).hasPendingImportNodes()) {
                    model.set("importConfig", null);
                }
            } else {
                // The document is checked against the current assignments before the config is
                // built from them.
                document.checkAndUpdate(assignmentTableContainer);

                // Without planning time levels, every unassigned time level goes to the actual time level
                if (!getSarahAccessBridge().getLicense().isPlanningTimeLevelsEnabled()) {
                    // The raw iterator returns Assignment objects; the cast inside the loop relies
                    // on that.
                    Iterator iterator = assignmentTableContainer.getTimeLevelAssignments().getAssignmentIterator();
                    while (iterator.hasNext()) {
                        AssignmentTableContainer.Assignment assignment = (AssignmentTableContainer.Assignment) iterator.next();
                        if (!assignment.isAssigned()) {
                            assignment.setAssignment(DimensionAccess.getInstance().getActualTimeLevel(), true);
                        }
                    }
                }
                // A fresh config is built on every call; its isClosed is false, so the status
                // label shows "offen".
                model.set("importConfig", new DocumentImportConfig(document, assignmentTableContainer));
            }
        }
        // Runs in every branch, so usable states and labels always follow the new config.
        refreshAssignmentStatus();
        updateErrorMessageVisibility();
    }

    private List<IdentifiableView> findAssignmentTables() {
        // The local name hides the section's model field; here it is the shared list of assignment
        // tables.
        final DefaultFolderDataModel<TreeDataNode> model = (DefaultFolderDataModel<TreeDataNode>) DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class);
        Iterator<TreeDataNode> iterator = new IteratorUtil.FilterIterator<TreeDataNode>(new TreeDataNode.ChildIterator(model.getRoot())) {
            @Override
            public boolean accept(TreeDataNode treeDataNode) {
                // Only nodes whose delegate class is the assignment table class count, so folders
                // and other node types are skipped.
                return treeDataNode.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable");
            }
        };

        List<IdentifiableView> assignmentTables = new ArrayList<>();
        while (iterator.hasNext()) {
            assignmentTables.add((IdentifiableView) iterator.next());
        }
        return assignmentTables;
    }

    /**
     * Parses the selected data source into a document, validates it and, if the model is in
     * editing state, stores it in the model. Read or parser errors, which arrive as
     * ImportException, show an error dialog and disable the assign link; validation errors show a
     * dialog and clear the stored document.
     */
    private void runImport() {
        try {
            SuSaParser parser = createParser();

            // createParser returns null when no data source is set, the server gives no parser ID,
            // the builder yields no parser, or an error was already shown.
            if (parser == null) {
                // Thrown here, outside the inner try below, so it is not swallowed by that try's
                // silent return.
                throw new ImportParseException(UIText.DE("Diese Datenquelle wird nicht mehr unterstützt. Bitte wenden Sie sich an Ihren Exempla-Berater!"));
            }

            final String importContextString = (String) model.get("importContext");
            // The persisted context string from an earlier run is restored, so the parser starts
            // with the settings chosen last time.
            SuSaParserImportContext importContext = ImportController.createAndInitImportContextWrapper(importContextString);
            ImportController importController = new ImportController(parser, importContext, this, context);

            final SuSaDocument document;

            try {
                document = importController.parseDocument();
                // The updated context is persisted only after a successful parse.
                model.set("importContext", SuSaParserImportContext.toPersistent(importController.getSuSaParserImportContext()));
            } catch (ImportParseException | UserAbortedException e) {
                // A parse failure or a user abort ends the import without touching the stored
                // document.
                return;
            }

            // The data source cannot be null here unless the model changed during parsing, because
            // createParser returned a parser, which needs a data source.
            document.init(((IdentifiableView) model.get("dataSource")).getObjectID());
            try {
                // A document whose business-event date range is NIL has no bookings and is
                // rejected before the full validation.
                if(document.getBusinessEventDateRange().isNIL()) {
                    throw new ImportValidationException(UIText.DE("Keine Buchungen definiert!"));
                }
                document.validate();
                // The document is stored only while the model is in the state reported by
                // isEditing, with the assignment table loaded. Focus then moves to the next useful
                // step: saving if all assignments are complete, otherwise assigning.
                if (((SuSaImportDPSectionModel) model).isEditing() && ((SuSaImportDPSectionModel) model).ensureAssignmentTableLoaded()) {
                    model.set("SuSaDocument", document);

                    if (document.getAssignmentState(getAssignmentTableContainer()).isAssignmentComplete(getSarahAccessBridge().getLicense())) {
                        saveLink.requestFocus();
                    } else {
                        assignLink.requestFocus();
                    }
                }
            } catch (ImportValidationException e) {
                // Clearing the document fires the SuSaDocument handler, which recomputes the
                // import config and the usable states.
                model.set("SuSaDocument", null);
                final Data errorTitle = UIText.DE("Fehler beim Validieren");
                LNExceptionDialogCreator.newDialog(context)
                        .withTitle(errorTitle)
                        .withMessage(LNException.getMessageDataFrom(e))
                        .withThrowable(e)
                        .show();
            }
        } catch (ImportException ie) {
            // Only the assign link is disabled here; the other links keep their state.
            assignLink.setUsable(false);
            final Data errorTitle = UIText.DE("Fehler beim Einlesen der Datenquelle");
            LNExceptionDialogCreator.newDialog(context)
                    .withTitle(errorTitle)
                    .withMessage(LNException.getMessageDataFrom(ie))
                    .withThrowable(ie)
                    .show();
        }
    }

    /**
     * Opens a modal dialog for maintaining the current assignment table, starting in edit mode.
     * Its controller receives the container from the model, so the assignment-table section works
     * on that container.
     */
    private void openAssignmentTableDialog() {
        DetailPanelDialogCreator.Config dialogConfig = new DetailPanelDialogCreator.Config.ConfigBuilder(getXWindow(),
                                                                                                          context,
                                                                                                          context.getAppFrameViewConfig(),
                                                                                                          new AssignmentTableDetailPanelController(getAssignmentTableContainer()),
                                                                                                          model.get("assignmentTable"),
                                                                                                          UIText.DE("Zuordnungstabelle pflegen"))
                                                                                                            .modal(true)
                                                                                                            .enterEditModeOnStart(true)
                                                                                                            .buildConfig();

        // The assignment table is locked in the model before the dialog is shown and is unlocked
        // only if the model is still editing once show returns.
        final XDialog dialog = DetailPanelDialogCreator.create(DialogBoundsConfig.Type.FlyingAssignmentTable, dialogConfig, context, DetailPanelDialogCreator.DialogSizeConfig.onlyPack(), true);
        ((SuSaImportDPSectionModel) model).lockAssignmentTable();

        // Showing is deferred to a later event-dispatch cycle, so the button listener that called
        // this method returns first.
        SwingUtilities.invokeLater(() -> {
            try {
                // A failure to show is reported in an error pane and ends the runnable without the
                // refresh below.
                dialog.show();
            } catch (IllegalStateException e) {
                LNOptionPane.showErrorMessage(this, UIText.DE("Fehler"), LNException.getMessageDataFrom(e));
                return;
            }

            if (((SuSaImportDPSectionModel) model).isEditing()) {
                ((SuSaImportDPSectionModel) model).unlockAssignmentTable();
                // Rebuilds the import config and assignment status from the container the dialog
                // edited.
                updateImportConfig();
                final SuSaDocument document = (SuSaDocument) model.get("SuSaDocument");
                // Focus moves to saving only when the edited assignments are now complete.
                if (document.getAssignmentState(getAssignmentTableContainer()).isAssignmentComplete(getSarahAccessBridge().getLicense())) {
                    saveLink.requestFocus();
                }
            }
        });
    }

    /**
     * Only a non-null config that reports isClosed shows "abgeschlossen" in black; a missing
     * config and an open one both show "offen" in red.
     */
    private void updateStatusLabel() {
        SuSaImportConfig config = (SuSaImportConfig) model.get("importConfig");
        if (config == null) {
            statusLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
            statusLabel.setText(UIText.DE("offen"));
        } else if (config.isClosed()) {
            statusLabel.setForeground(Color.black);
            statusLabel.setText(UIText.DE("abgeschlossen"));
        } else {
            statusLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
            statusLabel.setText(UIText.DE("offen"));
        }
    }

    /**
     * The rows are shown only when the checkbox is selected and an assignment table is set; the
     * checkbox itself is enabled only with a table. When shown, the selection fields are reloaded
     * and the booking period is trimmed to its first month, for example January to March becomes
     * January.
     */
    private void updateConsolidationFields() {
        boolean visible = initialConsolidationCheckBox.isSelected() && hasAssignmentTable();

        bookingPeriodCaption.setVisible(visible);
        periodRangeChooser.setVisible(visible);
        carryForwardCaption.setVisible(visible);
        carryForwardAccountField.setVisible(visible);
        profitLossCaption.setVisible(visible);
        subLedgerField.setVisible(visible);

        // A bold checkbox label marks that the consolidation rows are shown.
        initialConsolidationCheckBox.setFont(visible ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
        initialConsolidationCheckBox.setEnabled(hasAssignmentTable());

        if (visible) {
            // Reloads the sub-ledger and carry-forward fields for the table's financial position
            // model.
            updateSelectionsForAssignmentTable();

            MonthRange range = (MonthRange) model.getValue("bookingPeriod");
            // A null range or a single month is left as it is; the set fires the bookingPeriod
            // handler, which moves the chooser to the trimmed range.
            if (range != null && !range.isSinglePeriod()) {
                range = range.getFirstMonth().toMonthRange();
                model.set("bookingPeriod", range);
            }
        }
    }

    @NotNull
    private UITextBlock describeMissingAssignments(SuSaDocument.AssignmentState assignmentState) {
        final UITextBlockGlobalBuilder sb = UITextBlockGlobalBuilder.create();

        if (assignmentState.getNotAssignedProfitCentersCount() > 0) {
            // The singular flag chooses the wording; otherwise the count replaces the placeholder
            // in the plural text.
            final boolean singular = assignmentState.getNotAssignedProfitCentersCount() == 1;
            sb.append(UIText.iif(singular).thenDE("Ein Buchungskreis oder eine Kostenstelle")
                            .otherwise("%1 Buchungskreise oder Kostenstellen")
                            .param("%1", assignmentState.getNotAssignedProfitCentersCount()).build());
            sb.appendLine();
        }
        if (assignmentState.getNotAssignedTransactionCurrenciesCount() > 0) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            final boolean singular = assignmentState.getNotAssignedTransactionCurrenciesCount() == 1;
            sb.append(UIText.iif(singular).thenDE("Eine Transaktionswährung")
                            .otherwise("%1 Transaktionswährungen")
                            .param("%1", assignmentState.getNotAssignedTransactionCurrenciesCount()).build());
            sb.appendLine();
        }
        if (assignmentState.getNotAssignedAccountsCount() > 0) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            final boolean singular = assignmentState.getNotAssignedAccountsCount() == 1;
            sb.append(UIText.iif(singular).thenDE("Ein Konto")
                            .otherwise("%1 Konten")
                            .param("%1", assignmentState.getNotAssignedAccountsCount()).build());
            sb.appendLine();
        }
        // Transaction types are listed only when the state says the document has types to assign.
        if (assignmentState.hasTransactionTypesToAssign() && assignmentState.getNotAssignedTransactionTypesCount() > 0) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            final boolean singular = assignmentState.getNotAssignedTransactionTypesCount() == 1;
            sb.append(UIText.iif(singular).thenDE("Eine Bewegungsart")
                            .otherwise("%1 Bewegungsarten")
                            .param("%1", assignmentState.getNotAssignedTransactionTypesCount()).build());
            sb.appendLine();
        }
        // Valuation levels are listed only when the state says the document has levels to assign.
        if (assignmentState.hasValuationLevelsToAssign() && assignmentState.getNotAssignedValuationLevelsCount() > 0) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            final boolean singular = assignmentState.getNotAssignedValuationLevelsCount() == 1;
            sb.append(UIText.iif(singular).thenDE("Eine Bewertungsebene")
                            .otherwise("%1 Bewertungsebenen")
                            .param("%1", assignmentState.getNotAssignedValuationLevelsCount()).build());
            sb.appendLine();
        }
        // Partners also require the partner dimension to be enabled.
        if (assignmentState.hasLegalEntityPartnersToAssign() && LegalEntityPartnerUtil.isPartnerDimensionEnabled() && assignmentState.getNotAssignedLegalEntityPartnersCount() > 0) {
            if(!sb.isEmpty()) {
                sb.append(", ");
            }
            final boolean singular = assignmentState.getNotAssignedLegalEntityPartnersCount() == 1;
            sb.append(UIText.iif(singular).thenDE("Ein Partner")
                            .otherwise("%1 Partner")
                            .param("%1", assignmentState.getNotAssignedLegalEntityPartnersCount()).build());
            sb.appendLine();
        }
        // Without planning time levels, updateImportConfig already assigns open time levels to the
        // actual level, so they are reported only with that license.
        if (getSarahAccessBridge().getLicense().isPlanningTimeLevelsEnabled()) {
            if (assignmentState.getNotAssignedTimeLevelsCount() > 0) {
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }
                final boolean singular = assignmentState.getNotAssignedTimeLevelsCount() == 1;
                sb.append(UIText.iif(singular).thenDE("Eine Datenebene")
                                .otherwise("%1 Datenebenen")
                                .param("%1", assignmentState.getNotAssignedTimeLevelsCount()).build());
                sb.appendLine();
            }
        }
        return sb.toUITextBlock();
    }

    @NotNull
    private UIText getSelectionHint() {
        if(model.get("dataSource") == null &&
                model.get("originalDataSource") == null) {
            return UIText.DE("Keine Datenquelle ausgewählt.");
        }
        else if(model.get("assignmentTable") == null) {
            return UIText.DE("Keine Zuordnungstabelle ausgewählt.");
        }
        else {
            return UIText.NIL;
        }
    }

    /**
     * Looks up the parser ID for the selected data source on the server and builds the parser.
     * Loading and server errors are shown to the user and give null, as does a missing data
     * source.
     */
    private SuSaParser createParser() {
        IdentifiableView dataSource = (IdentifiableView) model.get("dataSource");

        if (dataSource != null) {
            try {
                final Integer parserID = ((SuSaImportPanelServlet)ServletAccess.get(SuSaImportPanelServlet.class)).readParserID(dataSource.getObjectID());
                try {
                    // Delegates to the overload taking the ID; its ImportException becomes a
                    // dialog here.
                    return createParser(parserID);
                } catch (ImportException e) {
                    final Data errorTitle = UIText.DE("Fehler beim Laden des Konverters");
                    LNExceptionDialogCreator.newDialog(context)
                            .withTitle(errorTitle)
                            .withMessage(LNException.getMessageDataFrom(e))
                            .withThrowable(e)
                            .show();
                    return null;
                }
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(context, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The parameter holds the parser ID read from the server; the meta-info lookup turns it into
     * the builder's class name. A parser is still returned when the assignment-table context
     * cannot be read; it then gets a null context.
     */
    private SuSaParser createParser(Integer javaClassName) throws ImportException {
        try {
            // A null ID gives null, so the error handlers below only ever see a non-null ID.
            if (javaClassName == null) {
                return null;
            }
            SuSaParser p = ParserService.get().createParserBuilder(SuSaParserMetaInfo.get(javaClassName).getJavaClassName()).createSuSaParser();
            if (p == null) {
                return null;
            }

            SuSaParserAssignmentTableContext suSaParserAssignmentTableContext;
            try {
                IdentifiableView dataSource = (IdentifiableView) model.get("dataSource");
                // Re-reads the data source from the model; createParser only reaches this path
                // after finding it non-null.
                suSaParserAssignmentTableContext = ((SuSaImportPanelServlet)ServletAccess.get(SuSaImportPanelServlet.class)).readSuSaParserAssignmentTableContext(dataSource.getObjectID());
            } catch (ServerAccessException serverAccessException) {
                ServerAccessUIUtil.showErrorMessage(context, serverAccessException);
                suSaParserAssignmentTableContext = null;
            }
            p.setSuSaParserContext(suSaParserAssignmentTableContext);
            return p;
        } catch (ClassNotFoundException e) {
            Logger.fatal(e);
            // Reflection and runtime failures are logged as fatal and wrapped into an
            // ImportException with a user-facing message.
            throw new ImportException(UIText.textDE("ParserBuilder-Klasse '%1' nicht gefunden!")
                    .param("%1", Text.safeValueOf(SuSaParserMetaInfo.get(javaClassName.intValue()).getJavaClassName())).build());
        } catch (InstantiationException | RuntimeException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Logger.fatal(e);
            throw new ImportException(UIText.textDE("Fehler beim Laden des Parsers: %1 -> %2")
                    .param("%1", Text.valueOf(e.getClass().getName()))
                    .param("%2", LNException.getMessageDataFrom(e))
                    .build());
        }
    }


    /**
     * Recomputes usable states and the missing-assignments text from the model, using the form
     * panel's usable state as the edit flag, in line with the rules in shouldSetUsable.
     */
    private void refreshAssignmentStatus() {
        final IdentifiableView assignmentTableIdentifiableView = (IdentifiableView) model.get("assignmentTable");
        final IdentifiableView dataSource = (IdentifiableView) model.get("dataSource");
        final SuSaDocument document = (SuSaDocument) model.get("SuSaDocument");

        configureLink.setUsable(dataSource != null);
        // An empty hint is NIL, which lets updateErrorMessageVisibility hide the error caption.
        validationErrorLabel.setText(getSelectionHint());
        assignmentTableField.setUsable(formPanel.isUsable() && ((SuSaImportDPSectionModel) model).hasPendingImportNodes() && document == null);
        dataSourceField.setUsable(formPanel.isUsable() && ((SuSaImportDPSectionModel) model).hasPendingImportNodes() && document == null);
        importLink.setUsable(formPanel.isUsable() && assignmentTableIdentifiableView != null && dataSource != null && model.get("dataSource") != null);
        assignLink.setUsable(formPanel.isUsable() && document != null);
        // The caption style is applied on every call.
        missingAssignmentsLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        missingAssignmentsLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

        // Without a document nothing can be saved, and the missing-assignments labels are cleared.
        if (document == null) {
            saveLink.setUsable(false);
            missingAssignmentsDetailLabel.setVisible(false);
            missingAssignmentsDetailLabel.setText(Text.NIL);
            missingAssignmentsLabel.setText(Text.NIL);
        } else {
            final SuSaDocument.AssignmentState assignmentState = document.getAssignmentState(getAssignmentTableContainer());
            // Completeness depends on the license, for example whether planning time levels must
            // be assigned.
            if (assignmentState.isAssignmentComplete(getSarahAccessBridge().getLicense())) {
                missingAssignmentsLabel.setText(Text.NIL);
                missingAssignmentsDetailLabel.setText(Text.NIL);
                missingAssignmentsDetailLabel.setVisible(false);
                saveLink.setUsable(formPanel.isUsable());
                if (formPanel.isUsable()) {
                    // When editing is possible, the model's entry-handler report is reset to empty
                    // once assignments are complete.
                    getDPSectionModel().set("entryHandlerReport", SimpleTableReport.EMPTY);
                }
            } else {
                missingAssignmentsLabel.setText(UIText.DE("Fehlende Zuordnungen:"));
                missingAssignmentsDetailLabel.setVisible(true);
                missingAssignmentsDetailLabel.setText(describeMissingAssignments(assignmentState));
                saveLink.setUsable(false);
            }
        }
        // Runs last, after both labels that decide the caption's visibility have been set.
        updateErrorMessageVisibility();
    }

    private AssignmentTableContainer getAssignmentTableContainer() {
        return (AssignmentTableContainer) model.get("assignmentTableContainer");
    }

    /**
     * An explicit change event follows the set, so listeners of this key are notified on each
     * store.
     */
    private void storeAssignmentTableContainer(AssignmentTableContainer ati) {
        model.set("assignmentTableContainer", ati);
        model.firePropertyChange("assignmentTableContainer");
    }

    /**
     * Picks a data source only when none is set and exactly one exists; with zero or several
     * candidates the model is left alone.
     */
    private void autoSelectDataSource() {
        final List<IdentifiableView> dataSources = findDataSources();
        if (model.get("dataSource") != null) {
            return;
        }

        if (dataSources.size() == 1) {
            final IdentifiableView applicationViewConfig = dataSources.get(0);
            model.set("dataSource", applicationViewConfig);
        }
    }

    private List<IdentifiableView> findDataSources() {
        // The local name hides the section's model field; here it is the shared list of data
        // sources.
        DefaultFolderDataModel<TreeDataNode> model = (DefaultFolderDataModel<TreeDataNode>) DataModelAccess.get(DataSourceDataModelGenerator.class);
        Iterator<TreeDataNode> childIt = new IteratorUtil.FilterIterator<TreeDataNode>(new TreeDataNode.ChildIterator(model.getRoot())) {
            @Override
            public boolean accept(TreeDataNode treeDataNode) {
                // Three delegate classes count as data sources; other nodes, such as folders, are
                // skipped.
                return treeDataNode.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.DataSource") || treeDataNode.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.LNScriptDataSource") || treeDataNode.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.LNAppDataSource");
            }
        };

        List<IdentifiableView> dataSources = new ArrayList<>();
        while (childIt.hasNext()) {
            dataSources.add((IdentifiableView) childIt.next());
        }
        return dataSources;
    }

    private void updateErrorMessageVisibility() {
        // The caption shows when either the selection hint or the missing-assignments details have
        // text.
        final boolean visible = !validationErrorLabel.getTextAsData().isNIL() || !missingAssignmentsDetailLabel.getTextAsData().isNIL();
        errorMessageLabel.setVisible(visible);
    }

    /**
     * Opens the data source's detail dialog at 1000 by 800, modal and discarding changes on
     * cancel. A cancelled dialog leads to a parser reload here; the configure button calls
     * createParser again afterwards in every case.
     */
    private void showDataSourceDetail(IdentifiableView dataSource) {
        boolean confirmed = DetailPanelDialogCreator.showDialog(
                        null,
                        new DetailPanelDialogCreator.Config.ConfigBuilder(context.getUiContainer().getXWindow(),
                                                                          context,
                                                                          context.getAppFrameViewConfig(),
                                                                          new ImportDetailPanelController(),
                                                                          dataSource,
                                                                          dataSource.getNameData())
                                .modal(true)
                                .abortChangesOnCancel(true)
                                .buildConfig(),
                context,
                DetailPanelDialogCreator.DialogSizeConfig.withSize(1000, 800));
        if (!confirmed) {
            createParser();
        }
    }

    /**
     * Does nothing when the table's financial position model cannot be loaded; the server error
     * has already been shown.
     */
    private void updateSelectionsForAssignmentTable() {
        IdentifiableView assignmentTable = (IdentifiableView) model.get("assignmentTable");
        FinancialPositionModelTreeDataNode financialPositionModelTreeDataNode = loadFinancialPositionModel(assignmentTable);
        if (financialPositionModelTreeDataNode == null) {
            return;
        }
        updateSubLedgerField(financialPositionModelTreeDataNode);
        updateCarryForwardField(financialPositionModelTreeDataNode);
    }

    /**
     * The field is deactivated and initialised again each time because the financial position
     * model behind it can change with the assignment table.
     */
    private void updateSubLedgerField(@NotNull FinancialPositionModelTreeDataNode financialPositionModelTreeDataNode) {
        if (subLedgerField.isActivated()) {
            subLedgerField.deactivate();
        }
        subLedgerField.initSelectionField(financialPositionModelTreeDataNode, model, "subLedger");
        subLedgerField.activate();
    }

    /**
     * The account choice is limited to the table's financial position model and checked by the
     * bookable-accounts validator; the result is stored under "carryForwardAccount".
     */
    private void updateCarryForwardField(@NotNull FinancialPositionModelTreeDataNode financialPositionModelTreeDataNode) {
        if (carryForwardAccountField.isActivated()) {
            carryForwardAccountField.deactivate();
        }
        long financialPositionModelOID = financialPositionModelTreeDataNode.getObjectID();
        carryForwardAccountField.initSelectionField(
                    (ClarkAppFrameViewConfig) context.getAppFrameViewConfig(),
                    AccountSelectionFieldConfig.create(new long[]{financialPositionModelOID}, true, false),
                    AccountSelectionFieldValidatorFactory.createBookableAccountsValidator(),
                    model,
                    "carryForwardAccount");
        carryForwardAccountField.activate();
    }

    /**
     * Clearing the table turns initial consolidation off. Setting a first table enables the
     * checkbox. Switching tables resets carry-forward account, sub-ledger and consolidation only
     * when both financial position models load and differ, for example models 10 and 12, but not
     * 10 and 10.
     */
    private void onAssignmentTableChanged(IdentifiableView oldValue, IdentifiableView newValue) {
        if (newValue == null) {
            this.model.set("asInitialConsolidation", false);
            initialConsolidationCheckBox.setEnabled(false);
        } else if (oldValue == null) {
            initialConsolidationCheckBox.setEnabled(true);
        } else {
            IdentifiableView oldFinancialPositionModel = loadFinancialPositionModel(oldValue);
            IdentifiableView newFinancialPositionModel = loadFinancialPositionModel(newValue);

            if (oldFinancialPositionModel != null && newFinancialPositionModel != null && oldFinancialPositionModel.getObjectID() != newFinancialPositionModel.getObjectID()) {
                this.model.set("carryForwardAccount", null);
                this.model.set("subLedger", null);
                this.model.set("asInitialConsolidation", false);
            }
        }
    }

    /**
     * Returns null after showing the server error, so callers must handle a missing model.
     */
    private FinancialPositionModelTreeDataNode loadFinancialPositionModel(@NotNull IdentifiableView assignmentTable) {
        try {
            return ((SuSaImportPanelServlet)ServletAccess.get(SuSaImportPanelServlet.class)).readFinancialPositionModel(assignmentTable.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return null;
        }
    }

    private boolean hasAssignmentTable() {
        return model.get("assignmentTable") != null;
    }

    /**
     * The source takes focus first. Import runs at once, then the link's native peer is removed
     * and added again, even when the import ended early. Saving is deferred to a later
     * event-dispatch cycle. Configure opens the data source dialog, then reloads the parser and
     * status.
     */
    private final ActionListener buttonListener = e -> {
        ((JComponent) e.getSource()).requestFocus();
        if (e.getSource().equals(importLink)) {
            runImport();
            importLink.removeNotify();
            importLink.addNotify();
        } else if (e.getSource().equals(assignLink)) {
            openAssignmentTableDialog();
        } else if (e.getSource().equals(saveLink)) {
            SwingUtilities.invokeLater(context::commitChanges);
        } else if (e.getSource() == configureLink) {
            showDataSourceDetail((IdentifiableView) model.get("dataSource"));
            createParser();
            refreshAssignmentStatus();
        }
    };

    /**
     * Class keys are compared by identity. A change in the assignment table list may now allow a
     * single table to be picked automatically; a change in the data source list may allow a single
     * source to be picked.
     */
    private final DataModelListener dataModelListener = event -> {
        if (event.getDataModelGeneratorParameter().getClassKey() == DataModelAccess.getClassKey(SuSaAssignmentTableListDataModelGenerator.class)) {
            updateImportConfig();
        } else if (event.getDataModelGeneratorParameter().getClassKey() == DataModelAccess.getClassKey(DataSourceDataModelGenerator.class)) {
            autoSelectDataSource();
        }
        updateErrorMessageVisibility();
    };

    /**
     * Dispatches on the property name; each branch recomputes the state that depends on that key.
     */
    private final PropertyChangeListener propertyListener = propertyChangeEvent -> {
        if (propertyChangeEvent.getPropertyName().equals("assignmentTable")) {
            // A new assignment table makes the import context and the imported document stale, so
            // both are dropped before the config is rebuilt.
            model.set("importContext", null);
            model.set("SuSaDocument", null);
            createParser();
            updateImportConfig();
            importLink.requestFocus();
            updateErrorMessageVisibility();
            // Runs last, with the event's old and new values, to reset or enable the consolidation
            // settings.
            SuSaImportDPSection.this.onAssignmentTableChanged((IdentifiableView) propertyChangeEvent.getOldValue(), (IdentifiableView) propertyChangeEvent.getNewValue());
        } else if (propertyChangeEvent.getPropertyName().equals("bookingPeriod")) {
            MonthRange bookingPeriod = (MonthRange) model.get("bookingPeriod");
            // The equality check stops the loop between model and chooser: a chooser change sets
            // "bookingPeriod", whose event then finds both equal and stops.
            if (!Objects.equals(bookingPeriod, periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange())) {
                periodRangeChooserModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(DimensionAccess.getInstance().getTimeLevelMonthRange(DimensionAccess.getInstance().getActualTimeLevel()), bookingPeriod, Month.periodicity));
            }
        } else if (propertyChangeEvent.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
            PeriodRangeChooserModelState periodRangeChooserModelState = (PeriodRangeChooserModelState) propertyChangeEvent.getNewValue();
            // Copies the month range chosen in the chooser into the model.
            model.set("bookingPeriod", periodRangeChooserModelState.getSelectedMonthRange());
        } else if (propertyChangeEvent.getPropertyName().equals("asInitialConsolidation")) {
            updateConsolidationFields();
        } else if (propertyChangeEvent.getPropertyName().equals("importConfig")) {
            updateStatusLabel();
            updateErrorMessageVisibility();
        } else if (propertyChangeEvent.getPropertyName().equals("importContext")) {
            updateErrorMessageVisibility();
        } else if (propertyChangeEvent.getPropertyName().equals("SuSaDocument")) {
            // A new or cleared document changes the import config and assignment status, which
            // updateImportConfig recomputes.
            updateImportConfig();
            updateErrorMessageVisibility();
        } else if (propertyChangeEvent.getPropertyName().equals("dataSource")) {
            // If the data source was cleared and exactly one exists, it is selected again at once.
            autoSelectDataSource();
            createParser();
            refreshAssignmentStatus();
            updateErrorMessageVisibility();
        } else if (propertyChangeEvent.getPropertyName().equals("assignmentTableContainer")) {
            refreshAssignmentStatus();
            updateErrorMessageVisibility();
        }
    };

    /**
     * Both links lead to the same combined import section, identified by the object ID and name of
     * the linked item.
     */
    private final ActionListener navigationListener = e -> {
        if (e.getSource() == dataSourceLink) {
            IdentifiableView dataSource = (IdentifiableView) model.get("dataSource");
            if (dataSource != null) {
                context.navigateTo(new ObjectIDNavigationPoint("importCombinedSection_", dataSource.getNameData(), dataSource.getObjectID()));
            }
        } else if (e.getSource() == assignmentTableLink) {
            IdentifiableView assignmentTable = (IdentifiableView) model.get("assignmentTable");
            if (assignmentTable != null) {
                context.navigateTo(new ObjectIDNavigationPoint("importCombinedSection_", assignmentTable.getNameData(), assignmentTable.getObjectID()));
            }
        }
    };

    /**
     * Import config built from a live document and its assignments; it never reports itself as
     * closed.
     */
    private static class DocumentImportConfig implements SuSaImportConfig {

        private final SuSaDocument document;
        private final AssignmentTableContainer container;

        private DocumentImportConfig(SuSaDocument document, AssignmentTableContainer container) {
            this.document = document;
            this.container = container;
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public boolean isAccessPermissionGrantedForAllValuationLevels() {
            DimensionAccess dimensionAccess = DimensionAccess.getInstance();
            for (SuSaDocument.BusinessEvent businessEvent : document.getBusinessEvents()) {
                long ovl = -1;
                if (businessEvent.getValuationLevel() instanceof SuSaDocument.ObjectIDParameter) {
                    ovl = ((SuSaDocument.ObjectIDParameter) businessEvent.getValuationLevel()).getObjectID();
                } else if (businessEvent.getValuationLevel() instanceof SuSaDocument.NameParameter) {
                    AssignmentTableContainer.Assignment assignment = container.getValuationLevelAssignments().getAssignment(new AssignmentKey(((SuSaDocument.NameParameter) businessEvent.getValuationLevel()).getName()));
                    if (assignment != null && assignment.isAssigned()) {
                        ovl = assignment.getAssignmentOID();
                    }
                }
                // Only positive IDs are looked up; a level that is not found in the tree data
                // model is skipped too.
                if (ovl > 0) {
                    com.calnolio.identifiable.shared.datamodel.TreeDataNode valuationLevelTreeDataNode = dimensionAccess.getValuationLevelTreeDataModel().getValuationLevelOrFolder(ovl);
                    if (valuationLevelTreeDataNode != null) {
                        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(valuationLevelTreeDataNode, true)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Controller for the assignment-table dialog: it offers just the assignment-table section and
     * hands the given container to that section's model.
     */
    private static class AssignmentTableDetailPanelController extends AbstractDetailPanelController {

        private final List<Class<? extends DPSection>> sectionClasses = new ArrayList<>(5);
        private final AssignmentTableContainer container;

        private AssignmentTableDetailPanelController(AssignmentTableContainer container) {
            this.container = container;

            sectionClasses.add(AssignmentTableDPSection.class);
        }

        public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object additionalViewConfigInfo) {
            return sectionClasses;
        }

        @Override
        public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean mayEdit) {
            ((AssignmentTableDPSectionModel) dpSectionModel).setContainer(container);
        }
    }


    /** Period model that only offers the monthly periodicity. */
    private static class MonthPeriodModel implements PeriodModel {

        PeriodModel delegate;

        private MonthPeriodModel(PeriodModel delegate) {
            this.delegate = delegate;
        }

        @Override
        public DeviantYear[] getDeviantYears() {
            return delegate.getDeviantYears();
        }

        @Override
        public String getDeviantYearMnemonic(DeviantYear year) {
            return delegate.getDeviantYearMnemonic(year);
        }

        @Override
        public Periodicity[] getActivatedPeriodicities(DeviantYear arg0) {
            // Ignores the year argument and always offers only the monthly periodicity.
            return new Periodicity[] { Month.periodicity };
        }

        @Override
        public PropertyChangeFacade getPropertyChangeFacade() {
            return delegate.getPropertyChangeFacade();
        }
    }
}

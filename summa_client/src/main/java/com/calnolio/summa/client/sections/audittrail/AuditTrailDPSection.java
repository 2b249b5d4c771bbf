/*
 * Shows one audit trail in a detail panel: a general form with type, name, period, valuation
 * levels and an active/inactive status, plus permission, report and description tabs. Name, type
 * and status are bound to the section model by key, while period and valuation levels are shown
 * read-only and edited through a config dialog. While the section is active, a model listener
 * refreshes those labels and answers status changes by adding or removing one pending checkpoint
 * in the model's "checkPoints" list. Each change is judged against the status captured when the
 * section last became usable. AuditTrailPermissionManager decides which fields are editable and
 * whether a status change is allowed, and initDPSection must run before activate, whose listeners
 * deactivate removes.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.AuditTrailPermissionTab;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.AuditTrailReportTab;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointInfoContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section for showing and editing an audit trail.
 */
public class AuditTrailDPSection extends NonScrollingDPSection implements Usable.Callback {
    /**
     * Passes this section as the Usable callback, so usability changes of the form are routed
     * through shouldSetUsable and setUsableComponents.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);

    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

    private final LNLabel periodLabel = LNLabel.createEmptyText();

    private final LNLabel valuationLevelsLabel = LNLabel.createEmptyText();

    private final LNLabel valuationLevelsCaption = LNLabel.createCaption(UIText.DE("Bewertungsebenen:"));

    private final LNHyperlink periodLink = new LNHyperlink(UIText.DE("Zeitraum bearbeiten"));

    private final LNHyperlink valuationLevelsLink = new LNHyperlink(UIText.DE("Bewertungsebenen bearbeiten"));

    private final ListSelectionField statusField = new ListSelectionField();

    private final PanelComboBoxModel statusModel = new PanelComboBoxModel();

    /**
     * Assigned in initDPSection; every method that uses it assumes initDPSection has already run.
     */
    private DPSectionTabManager tabManager;

    private final DPSectionTab descriptionTab = new DescriptionDPSectionTab("description", "name");

    /**
     * Baseline taken in setUsableComponents(true) from lockedSupplier, so it is true when the
     * status was NOT_ACTIVE at that moment and false when it was ACTIVE; onLockedChanged compares
     * each new status with it.
     */
    private boolean wasActive;

    /**
     * Id of the checkpoint added during the current edit, or null; only this one checkpoint is
     * ever removed again, and it is cleared when editing starts.
     */
    private String checkPointId;

    private final Supplier<AuditTrailType> auditTrailTypeSupplier = () -> (AuditTrailType) this.model.get("type");

    /**
     * Maps the model's "locked" value to a Boolean that is false only for ACTIVE, for example
     * NOT_ACTIVE gives true.
     */
    private final Supplier<Boolean> lockedSupplier =
            () -> ActiveAuditTrailType.fromActiveAuditTrailTypeToBoolean((ActiveAuditTrailType) model.get("locked"));

    private AuditTrailPermissionManager permissionManager;

    /**
     * Runs on every model property change: a "locked" change is handled first, then the labels are
     * refreshed regardless of which property changed.
     */
    private final PropertyChangeListener lockListener = event -> {
        if ("locked".equals(event.getPropertyName())) {
            onLockedChanged();
        }
        refreshDetails();
    };

    /**
     * Refreshes the labels when the shared valuation level tree changes; registered only for
     * business event audit trails.
     */
    private final DataModelListener valuationLevelListener = event -> refreshDetails();

    public Class<?> getDPSectionModelClass() {
        return AuditTrailDPSectionModel.class;
    }

    @Override
    @NotNull
    public Data getTitle() {
        // A Data name is returned unchanged, null becomes Text.NIL, and any other object is shown
        // through its toString.
        Object name = model.get("name");
        if (name instanceof Data) {
            return (Data) name;
        }
        if (name == null) {
            return Text.NIL;
        }
        return Text.valueOf(name.toString());
    }

    @Override
    public void initDPSection() {
        // Toggling is enabled before the superclass init runs.
        formPanel.enableToggling("AudiTrailToggle");
        super.initDPSection();
        // Created before the tab manager because both the permission tab and the report tab
        // receive it.
        permissionManager = new AuditTrailPermissionManager(auditTrailTypeSupplier);
        tabManager = new DPSectionTabManager(
                new AuditTrailPermissionTab(lockedSupplier, permissionManager),
                new AuditTrailReportTab(context, permissionManager), descriptionTab);
        tabManager.initUI();
        tabManager.initDPSection(this);
        nameField.setModelAndKey(model, "name");
        typeLabel.setModelAndKey(model, "type", "oid");
        periodLink.addActionListener(e -> openConfigDialog(AuditTrailConfigDialogCreator.ActiveTab.PERIOD_TAB));
        valuationLevelsLink
                .addActionListener(e -> openConfigDialog(AuditTrailConfigDialogCreator.ActiveTab.VALUATION_LEVEL_TAB));
        // The combo box offers the two ActiveAuditTrailType constants and writes the chosen one
        // into the model's "locked" key.
        statusModel.setItemList(ActiveAuditTrailType.values());
        statusModel.setModelAndKey(model, "locked");
        statusField.setModel(statusModel);
        // Runs last because the layout embeds the tab manager's UI component, which exists only
        // after initUI.
        buildLayout();
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
        // Added on activate and removed in deactivate, so lock changes are only handled while the
        // section is shown.
        model.getPropertyChangeFacade().addPropertyChangeListener(lockListener);
        refreshDetails();
        // Valuation level components are shown only for business event audit trails.
        boolean valuationComponentsVisible = permissionManager.isBusinessEventAuditTrail();
        valuationLevelsCaption.setVisible(valuationComponentsVisible);
        valuationLevelsLabel.setVisible(valuationComponentsVisible);
        if (valuationComponentsVisible) {
            DataModelAccess
                    .addDataModelListener(DimensionAccess.getInstance().getValuationLevelTreeDataModel(),
                            valuationLevelListener);
        }
        statusField.activate();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public void deactivate() {
        super.deactivate();
        tabManager.deactivate();
        model.getPropertyChangeFacade().removePropertyChangeListener(lockListener);
        // The removal uses the same check as activate, so it relies on the audit trail type not
        // having changed in between.
        if (permissionManager.isBusinessEventAuditTrail()) {
            DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getValuationLevelTreeDataModel(),
                    valuationLevelListener);
        }
        statusField.deactivate();
    }

    @Nullable
    public HelpID getHelpID() {
        // Switching on a null type throws NullPointerException, and any type other than
        // BusinessEvent or CurrencyConversion throws IllegalStateException.
        switch (auditTrailTypeSupplier.get()) {
            case BusinessEvent:
                return HelpID.create("AuditTrailDPSectionBooking");
            case CurrencyConversion:
                return HelpID.create("AuditTrailDPSectionCurrency");
            default:
                throw new IllegalStateException("snh: Could not get HelpId by AuditTrailType.");
        }
    }

    @Override
    public void setUsableComponents(boolean usable) {
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
        periodLink.setVisible(usable);
        // With state permission the status field follows usable; without it the field is forced
        // off when usable is true and otherwise left as it was.
        if (permissionManager.configureAuditTrailState()) {
            statusField.setUsable(usable);
        } else {
            if (usable) {
                statusField.setUsable(false);
            }
        }
        // Entering edit mode fixes the baseline status and forgets any earlier checkpoint id, so
        // later status changes are measured from this point.
        if (usable) {
            wasActive = lockedSupplier.get();
            checkPointId = null;
        }
        // Without configuration permission, name, links and description stay locked even in edit
        // mode, and the rest of the method is skipped.
        if (!permissionManager.configureAuditTrail()) {
            nameField.setUsable(false);
            periodLink.setVisible(false);
            valuationLevelsLink.setVisible(false);
            descriptionTab.setUsable(false);
            return;
        }
        nameField.setUsable(usable);
        periodLink.setVisible(usable);
        // The valuation level link appears only when editing a business event audit trail.
        valuationLevelsLink.setVisible(usable && permissionManager.isBusinessEventAuditTrail());
        descriptionTab.setUsable(usable);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usableComponents) {
        // Ignores which component asks and simply forwards the requested state.
        return usableComponents;
    }

    private void buildLayout() {
        // Shared by the period and valuation level sub-panels so their label columns get the same
        // width and line up.
        FormLayout.ColumnWidthController widthController = new FormLayout.ColumnWidthController();

        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // Column 0 holds the captions and column 1 the values, in rows 0 to 4: type, name, period,
        // valuation levels, status.
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);

        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")));
        formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);

        InnerFormPanel periodPanel = new InnerFormPanel();
        FormLayout periodLayout = FormLayout.createEmbeddedDefault(periodPanel);
        periodLayout.setColumnWidthController(0, widthController);
        periodLayout.add(0, 0, periodLabel);
        periodLayout.add(1, 0, periodLink);
        // Lets the label column shrink first when space is short, so the edit link stays visible.
        periodLayout.setColumnToCrunchIfNecessary(0, 20);
        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Zeitraum:")));
        formPanel.add(1, 2, periodPanel);

        InnerFormPanel valuationLevelsPanel = new InnerFormPanel();
        FormLayout valuationLevelsLayout = FormLayout.createEmbeddedDefault(valuationLevelsPanel);
        valuationLevelsLayout.setColumnWidthController(0, widthController);
        valuationLevelsLayout.add(0, 0, valuationLevelsLabel);
        valuationLevelsLayout.add(1, 0, valuationLevelsLink);
        valuationLevelsLayout.setColumnToCrunchIfNecessary(0, 20);
        formPanel.add(0, 3, valuationLevelsCaption);
        formPanel.add(1, 3, valuationLevelsPanel);

        formPanel.add(0, 4, LNLabel.createCaption(UIText.DE("Status:")));
        formPanel.add(1, 4, statusField);

        // Only the value column grows when extra width is available.
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        mainLayout.addRow(formPanel);
        mainLayout.addRow(tabManager.getUIComponent());
    }

    private void refreshDetails() {
        // The cast unboxes a Boolean, so the model must hold a non-null value under
        // "isWholePeriod".
        if ((Boolean) model.get("isWholePeriod")) {
            periodLabel.setText(UIText.DE("gesamte Datenebene"));
        } else {
            // Reads "period" only when the whole period is not used, and calls toString on it.
            periodLabel.setText(Text.safeValueOf(model.get("period").toString()));
        }
        // For other audit trail types the valuation level label is left untouched.
        if (!permissionManager.isBusinessEventAuditTrail()){
            return;
        }
        if ((Boolean) model.get("areAllValuationLevels")) {
            valuationLevelsLabel.setText(UIText.DE("alle Bewertungsebenen"));
        } else {
            // Lists the selected valuation levels as one string built by
            // CollectionUtil.buildListString.
            valuationLevelsLabel.setText(Text.valueOf(CollectionUtil.buildListString((List<?>) model.get("valuationLevels"))));
        }
    }

    private void onLockedChanged() {
        ActiveAuditTrailType lockedValue = (ActiveAuditTrailType) model.get("locked");
        // Stops without touching checkpoints when the change is denied; the selection is then
        // reset by checkStateChangeAllowed.
        if (!checkStateChangeAllowed(lockedValue, wasActive)) {
            return;
        }
        // With wasActive false the baseline was ACTIVE, so returning to ACTIVE undoes the pending
        // checkpoint.
        if (lockedValue == ActiveAuditTrailType.ACTIVE && !wasActive) {
            removeCheckPoint();
        } else if (lockedValue == ActiveAuditTrailType.NOT_ACTIVE && wasActive) {
            removeCheckPoint();
        } else if (lockedValue == ActiveAuditTrailType.NOT_ACTIVE && !wasActive) {
            addCheckPoint(UIName.DE("Audit Trail deaktiviert")
                    .translate(BaseLocaleManager.getDataFormatContext()), "");
        } else if (lockedValue == ActiveAuditTrailType.ACTIVE && wasActive) {
            promptUnlockReason();
        }
        // The checkpoint list is changed in place, so this event tells listeners that
        // "checkPoints" changed.
        model.firePropertyChange("checkPoints");
    }

    private boolean checkStateChangeAllowed(ActiveAuditTrailType newState,
            boolean gLockedActive) {
        boolean newLockedActive = (newState == ActiveAuditTrailType.ACTIVE);
        // True when the new status differs from the baseline: for example baseline ACTIVE gives
        // gLockedActive false, and choosing NOT_ACTIVE gives newLockedActive false, so both match
        // and this is true.
        boolean stateChanged = (gLockedActive && newLockedActive) || (!gLockedActive && !newLockedActive);

        if (stateChanged) {
            if (permissionManager.changeStateDenied(newLockedActive)) {
                UIText message = UIText
                        .iif(newLockedActive)
                        .thenDE("Sie sind nicht berechtigt, den Audit-Trail zu aktivieren!")
                        .otherwise("Sie sind nicht berechtigt, den Audit-Trail zu deaktivieren!")
                        .build();
                LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Fehler"), message);
                // Selects the opposite of the denied status, which puts back the previous one of
                // the two values.
                statusModel.setSelectedItem(newState.negate());
                return false;
            }
        }
        return true;
    }

    private void addCheckPoint(Name name, String comment) {
        List<AuditTrailCheckPointContainer> sscList = getCheckPoints();
        // Stamps the checkpoint with the current user's name and object id and the current time in
        // epoch milliseconds.
        AuditTrailCheckPointInfoContainer checkPointInfo = new AuditTrailCheckPointInfoContainer(
                getAccessBridge().getUser().getNameData(), getAccessBridge().getUser().getObjectID(),
                UTC.now().toEpochMillis());
        // A fresh random id lets removeCheckPoint find exactly this entry later.
        checkPointId = UUID.randomUUID().toString();
        // Appends directly to the list held by the model; the caller fires the change event.
        sscList.add(new AuditTrailCheckPointContainer(name, comment, checkPointInfo, checkPointId));
    }

    private List<AuditTrailCheckPointContainer> getCheckPoints() {
        return (List<AuditTrailCheckPointContainer>) model.get("checkPoints");
    }

    /**
     * Removes at most the first entry whose id matches checkPointId; with a null id nothing
     * matches, and the id is cleared in every case.
     */
    private void removeCheckPoint() {
        Iterator<AuditTrailCheckPointContainer> iterator = getCheckPoints().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getCheckPointID().equals(checkPointId)) {
                iterator.remove();
                checkPointId = null;
                return;
            }
        }
        checkPointId = null;
    }

    private void promptUnlockReason() {
        // Repeats the caller's condition: prompts only when the status is ACTIVE and the baseline
        // was NOT_ACTIVE.
        if (model.get("locked") != ActiveAuditTrailType.ACTIVE || !wasActive) {
            return;
        }
        ResultMap result = AuditTrailUnlockDialog.showUnlockDialog(context);
        if (result.wasDialogCanceled()) {
            // Cancelling puts the status back to NOT_ACTIVE, so no activation is recorded.
            statusModel.setSelectedItem(ActiveAuditTrailType.NOT_ACTIVE);
            return;
        }
        // Stores the reason in the model and reuses it as the checkpoint comment.
        model.set("unlockingReason", result.get("reason"));
        addCheckPoint(UIName.DE("Audit Trail aktiviert").translate(BaseLocaleManager.getDataFormatContext()),
                (String) model.get("unlockingReason"));
    }

    private static SarahAccessBridge getAccessBridge() {
        // Gets the access bridge instance inside AccessController.doPrivileged.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private void openConfigDialog(AuditTrailConfigDialogCreator.ActiveTab activeTab) {
        AuditTrailConfigDialogCreator.showDialog(context, model, activeTab, permissionManager);
        // The dialog may change period or valuation level text, so the container tree is
        // invalidated to redo the layout.
        LNSwingUtilities.invalidateContainerTree(this);
    }

    public enum ActiveAuditTrailType {
        //CHECKSTYLE:OFF
        ACTIVE(UIText.DE("Der Audit Trail ist aktiviert.")),
        //CHECKSTYLE:ON
        NOT_ACTIVE(UIText.DE("Der Audit Trail ist deaktiviert."));

        private UIText text;

        ActiveAuditTrailType(@NotNull UIText txt) {
            text = txt;
        }

        @Override
        public String toString() {
            // Gives the localized display text, which is what the status combo box presents for
            // each value.
            return DisplayDataFormatContextManager.toDisplayString(text);
        }

        public static ActiveAuditTrailType fromBooleanToActiveAuditTrailType(boolean bool) {
            // Maps false to ACTIVE and true to NOT_ACTIVE, the inverse of
            // fromActiveAuditTrailTypeToBoolean.
            return !bool ? ACTIVE : NOT_ACTIVE;
        }

        public static Boolean fromActiveAuditTrailTypeToBoolean(ActiveAuditTrailType value) {
            // Only ACTIVE gives false; NOT_ACTIVE and null both give true.
            return value != ActiveAuditTrailType.ACTIVE;
        }

        public ActiveAuditTrailType negate() {
            return this == ACTIVE ? NOT_ACTIVE : ACTIVE;
        }
    }
}

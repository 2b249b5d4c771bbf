/*
 * Edits the module flags and numeric limits of a license held in a shared PanelModel. Check boxes
 * and AmountFields are bound to named model keys, then laid out in four stacked blocks for
 * modules, databases, user roles and entities. bind must run once before activateFields, because
 * bind creates the AmountFields and builds the layout that activation and the visibility updates
 * touch. While the panel is active, listeners on the core, consolidation2, eBalance and
 * groupReport keys show or hide the dependent rows. Four internal server check boxes become usable
 * only for a user holding a specific permission.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.lisa.widgets.layout.FormAlignment.LABEL_EAST;
import static com.calnolio.lisa.widgets.layout.FormAlignment.LABEL_WEST;
import static com.calnolio.lisa.widgets.layout.FormLayout.createEmbeddedDefault;
import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.textGlobal;

/**
 * Implements Usable.Callback; see shouldSetUsable for the permission rule applied to the internal
 * server check boxes.
 */
class LicenseModulesPanel extends InnerFormPanel implements Usable.Callback {

    /** The model */
    private PanelModel model;

    /** UI Context */
    private UIContext uiContext;

    // ====================
    // The model
    // ====================

    // Data Model
    private final PanelCheckBox basisCheckBox =
            new PanelCheckBox(LicenseModule.FI_BASIS.getDisplayName());

    private final PanelCheckBox budgetingCheckBox =
            new PanelCheckBox(LicenseModule.FI_BUDGETING.getDisplayName());

    private final PanelCheckBox consolidationCheckBox =
            new PanelCheckBox(LicenseModule.FI_CONSOLIDATION.getDisplayName());

    private final PanelCheckBox consolidation2CheckBox =
            new PanelCheckBox(LicenseModule.FI_CONSOLIDATION_2.getDisplayName());

    private final PanelCheckBox groupReportCheckBox =
            new PanelCheckBox(LicenseModule.GROUP_REPORTING.getDisplayName());

    private final PanelCheckBox eBalanceCheckBox =
            new PanelCheckBox(LicenseModule.E_BALANCE.getDisplayName());

    private final PanelCheckBox powerImportCheckBox =
            new PanelCheckBox(LicenseModule.POWER_IMPORT.getDisplayName());

    private final PanelCheckBox drilldownCheckBox =
            new PanelCheckBox(LicenseModule.DRILLDOWN.getDisplayName());

    // FastClose
    private final PanelCheckBox fastCloseCheckBox =
            new PanelCheckBox(LicenseModule.FAST_CLOSE.getDisplayName());

    // Server
    private final PanelCheckBox ericServiceCheckBox =
            new PanelCheckBox(LicenseModule.ERIC_SERVICE.getDisplayName());

    /**
     * The crm, adam, updateServer and testSystem check boxes are the four that shouldSetUsable
     * gates on the internal-modules permission.
     */
    private final PanelCheckBox crmCheckBox =
            new PanelCheckBox(LicenseModule.CRM.getDisplayName());
    private final PanelCheckBox adamCheckBox =
            new PanelCheckBox(LicenseModule.ADAM.getDisplayName());
    private final PanelCheckBox webClientCheckBox =
            new PanelCheckBox(LicenseModule.WEB_CLIENT.getDisplayName());
    private final PanelCheckBox updateServerCheckBox =
            new PanelCheckBox(LicenseModule.UPDATE_SERVER.getDisplayName());
    private final PanelCheckBox testSystemCheckBox =
            new PanelCheckBox(LicenseModule.TEST_SYSTEM.getDisplayName());
    private final PanelCheckBox cloudRouterCheckBox =
            new PanelCheckBox(LicenseModule.CLOUD_ROUTER.getDisplayName());

    private final LNLabel dataCollectorsLabel =
            LNLabel.createCaption(DE("Anzahl Datenerfasser:"));

    /**
     * Placed to the right of the fast-close check box inside its own nested panel; the global
     * "(%1)" template wraps the text in parentheses.
     */
    private final LNLabel smartAccountingNoticeLabel =
            LNLabel.createMessageLabel(textGlobal("(%1)")
                    .param("%1", DE("Das Modul 'Example.Bookkeeping' wird nicht mehr vertrieben."))
                    .build());

    // Databases
    private AmountField maxDatabasesField;

    // User domain
    private AmountField userObserversField;
    /**
     * Like every AmountField here, these are assigned only in bindModelKeys. They stay null until
     * bind runs, so calling activateFields or deactivateFields first would throw
     * NullPointerException.
     */
    private AmountField userAdministratorsField;
    private AmountField userMasterField;

    // Database domain
    private AmountField databaseObserversField;
    private AmountField databaseGroupReportUsersField;
    private AmountField databaseEditorsField;

    // Entities
    private final LNLabel bookingCirclesLabel =
            LNLabel.createCaption(DE("Anzahl Buchungskreise:"));

    private final LNLabel consolidationUnitsLabel =
            LNLabel.createCaption(DE("Anzahl Konsolidierungseinheiten je Konsolidierungskreis:"));

    private final LNLabel reportUnitsLabel =
            LNLabel.createCaption(DE("Anzahl Berichtseinheiten je E-Bilanzmappe:"));

    /**
     * Each of these three fields shares one entity row with its caption label and hint label, and
     * the matching update method shows or hides all three as a unit.
     */
    private AmountField accountingAreasField;
    private AmountField consolidationAreasField;
    private AmountField eBalanceReportUnitsField;

    /**
     * Each hint label repeats, in parentheses, the display name of the module whose check box
     * controls that row: FI_BASIS for accounting areas, FI_CONSOLIDATION_2 for consolidation areas
     * and E_BALANCE for report units.
     */
    private final LNLabel basisHintLabel = LNLabel.createCaption(textGlobal("(%1)")
            .param("%1", LicenseModule.FI_BASIS.getDisplayName())
            .build());

    private final LNLabel consolidation2HintLabel = LNLabel.createCaption(textGlobal("(%1)")
            .param("%1", LicenseModule.FI_CONSOLIDATION_2.getDisplayName())
            .build());

    private final LNLabel eBalanceHintLabel = LNLabel.createCaption(textGlobal("(%1)")
            .param("%1", LicenseModule.E_BALANCE.getDisplayName())
            .build());

    /**
     * Kept as a field because updateEntitiesVisibility toggles it; buildLayout adds it to the
     * outer grid rather than to the entity panel.
     */
    private final LNLabel entitiesHeadline = LNLabel.createInnerHeadline(DE("Entitäten"));

    // Listeners
    private final PropertyChangeListener coreListener = event -> updateCoreVisibility();

    /**
     * Returns the requested state unchanged for every widget except the four internal server check
     * boxes. Those become usable only if enabled is true and the current security manager grants
     * the internal-modules license permission from SarahPermissions. When enabled is false,
     * short-circuit evaluation skips the permission check.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean enabled) {
        // This is an identity comparison, so only these exact check box instances are gated.
        if (usable == crmCheckBox
                || usable == adamCheckBox
                || usable == updateServerCheckBox
                || usable == testSystemCheckBox) {

            return enabled && com.calnolio.permission.SecurityManager.current()
                    .hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission);
        }

        return enabled;
    }

    /**
     * Each listener ignores the event payload and re-reads its key from the model through the
     * update method.
     */
    private final PropertyChangeListener consolidation2Listener =
            event -> updateConsolidation2Visibility();

    /**
     * A change of eBalance re-runs both the core-row and the e-balance-row updates, and each of
     * them ends by recomputing the entities headline.
     */
    private final PropertyChangeListener eBalanceListener = event -> {
        updateCoreVisibility();
        updateEBalanceVisibility();
    };

    private final PropertyChangeListener groupReportListener =
            event -> updateGroupReportVisibility();

    // =================================================================================================================
    // Startup

    void bind(UIContext uiContext, PanelModel model) {
        // Meant to run once per panel: a second call would recreate every AmountField and add the
        // sub-panels to the layout again. The assert fires only when assertions are enabled.
        assert this.model == null;

        this.model = model;
        this.uiContext = uiContext;

        // Must precede buildLayout, which places the AmountFields that bindModelKeys creates; with
        // the order swapped, the layout would receive null fields.
        bindModelKeys();

        buildLayout();
    }

    void activateFields() {
        // Listeners are registered before the fields activate, and refreshVisibility runs last so
        // the rows match the current model values even though no change event has fired yet.
        addModelListeners();

        maxDatabasesField.activate();

        userObserversField.activate();
        userAdministratorsField.activate();
        userMasterField.activate();

        databaseObserversField.activate();
        databaseGroupReportUsersField.activate();
        databaseEditorsField.activate();

        accountingAreasField.activate();
        consolidationAreasField.activate();
        eBalanceReportUnitsField.activate();

        refreshVisibility();
    }

    /**
     * Mirrors activateFields in reverse: the fields deactivate first, then the four key listeners
     * are removed, so the next activateFields starts without them.
     */
    void deactivateFields() {
        maxDatabasesField.deactivate();

        userObserversField.deactivate();
        userAdministratorsField.deactivate();
        userMasterField.deactivate();

        databaseObserversField.deactivate();
        databaseGroupReportUsersField.deactivate();
        databaseEditorsField.deactivate();

        accountingAreasField.deactivate();
        consolidationAreasField.deactivate();
        eBalanceReportUnitsField.deactivate();

        removeModelListeners();
    }

    /**
     * Stacks four blocks in one three-column grid: the module panel at row 0, then
     * headline-and-panel pairs for databases (rows 1-2), user roles (rows 3-4) and entities (rows
     * 5-6). Each headline, and the module panel, gets a block gap above it.
     */
    void buildLayout() {
        FormLayout formLayout = createEmbeddedDefault(this);

        int row = 0;

        // Modules
        InnerFormPanel modelPanel = createModelPanel();
        formLayout.add(0, row++, 3, 1, modelPanel);
        formLayout.setVerticalGapBefore(modelPanel, FormGap.BLOCK_GAP);

        // Databases
        LNLabel databasesLabel = LNLabel.createInnerHeadline(DE("Datenbanken"));
        InnerFormPanel databasesPanel = createDatabasePanel();
        formLayout.add(0, row++, 3, 1, databasesLabel);
        formLayout.add(0, row++, 3, 1, databasesPanel);
        formLayout.setVerticalGapBefore(databasesLabel, FormGap.BLOCK_GAP);

        // User roles
        LNLabel userRolesLabel = LNLabel.createInnerHeadline(DE("Benutzerrollen"));
        InnerFormPanel userRolesPanel = createUserRolesPanel();
        formLayout.add(0, row++, 3, 1, userRolesLabel);
        formLayout.add(0, row++, 3, 1, userRolesPanel);
        formLayout.setVerticalGapBefore(userRolesLabel, FormGap.BLOCK_GAP);

        // Entities
        InnerFormPanel entityPanel = createEntityPanel();
        formLayout.add(0, row++, 3, 1, entitiesHeadline);
        formLayout.add(0, row++, 3, 1, entityPanel);
        formLayout.setVerticalGapBefore(entitiesHeadline, FormGap.BLOCK_GAP);
    }

    // =================================================================================================================
    // Content creation

    private void bindModelKeys() {
        // The update methods cast the values under core, consolidation2, eBalance and groupReport
        // to Boolean, so those keys must hold non-null Booleans.
        basisCheckBox.setModelAndKey(model, "core");
        budgetingCheckBox.setModelAndKey(model, "planner");
        consolidationCheckBox.setModelAndKey(model, "consolidation1");
        consolidation2CheckBox.setModelAndKey(model, "consolidation2");
        groupReportCheckBox.setModelAndKey(model, "groupReport");
        eBalanceCheckBox.setModelAndKey(model, "eBalance");
        powerImportCheckBox.setModelAndKey(model, "importer");
        drilldownCheckBox.setModelAndKey(model, "drilldown");
        fastCloseCheckBox.setModelAndKey(model, "smartAccounting");

        ericServiceCheckBox.setModelAndKey(model, "ericService");
        crmCheckBox.setModelAndKey(model, "crm");
        adamCheckBox.setModelAndKey(model, "adam");
        webClientCheckBox.setModelAndKey(model, "webClient");
        updateServerCheckBox.setModelAndKey(model, "updateServer");
        testSystemCheckBox.setModelAndKey(model, "testServer");
        cloudRouterCheckBox.setModelAndKey(model, "cloudRouter");

        // The master count, the database editors count and the three entity counts use
        // createRequiredField; every other count uses createCompleteField.
        maxDatabasesField = AmountField.createCompleteField(uiContext);
        maxDatabasesField.setModelAndKey(model, "maxNumberOfDatabases");

        userObserversField = AmountField.createCompleteField(uiContext);
        userObserversField.setModelAndKey(model, "userDomainObservers");

        userAdministratorsField = AmountField.createCompleteField(uiContext);
        userAdministratorsField.setModelAndKey(model, "userDomainAdministrators");

        userMasterField = AmountField.createRequiredField(uiContext);
        userMasterField.setModelAndKey(model, "userDomainMaster");

        databaseObserversField = AmountField.createCompleteField(uiContext);
        databaseObserversField.setModelAndKey(model, "databaseDomainObservers");

        databaseGroupReportUsersField = AmountField.createCompleteField(uiContext);
        databaseGroupReportUsersField.setModelAndKey(model, "databaseDomainGroupReportUsers");

        databaseEditorsField = AmountField.createRequiredField(uiContext);
        databaseEditorsField.setModelAndKey(model, "databaseDomainEditors");

        accountingAreasField = AmountField.createRequiredField(uiContext);
        accountingAreasField.setModelAndKey(model, "accountingAreas");

        consolidationAreasField = AmountField.createRequiredField(uiContext);
        consolidationAreasField.setModelAndKey(model, "consolidationAreas");

        eBalanceReportUnitsField = AmountField.createRequiredField(uiContext);
        eBalanceReportUnitsField.setModelAndKey(model, "eBalanceReportUnits");
    }

    /**
     * Only the four keys that drive row visibility are observed. removeModelListeners must receive
     * the same listener instances, which is why the listeners are fields.
     */
    private void addModelListeners() {
        model.getPropertyChangeFacade().addPropertyChangeListener("core", coreListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("consolidation2", consolidation2Listener);
        model.getPropertyChangeFacade().addPropertyChangeListener("eBalance", eBalanceListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("groupReport", groupReportListener);
    }

    private void removeModelListeners() {
        model.getPropertyChangeFacade().removePropertyChangeListener("core", coreListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("consolidation2", consolidation2Listener);
        model.getPropertyChangeFacade().removePropertyChangeListener("eBalance", eBalanceListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("groupReport", groupReportListener);
    }

    /**
     * Builds the module grid: a caption sits in column 0 on the first row of each part, and each
     * check box spans columns 1-2 on its own row.
     */
    @NotNull
    private InnerFormPanel createModelPanel() {
        InnerFormPanel modelPanel = new InnerFormPanel();
        FormLayout formLayout = createEmbeddedDefault(modelPanel);

        int row = 0;

        // Model part
        formLayout.add(0, row, LNLabel.createCaption(DE("Datenmodell:")), LABEL_WEST);

        // The data-model part puts nine check boxes on rows 0 to 8, including the web client box,
        // and the fast-close sub-panel on row 9.
        formLayout.add(1, row++, 2, 1, basisCheckBox);
        formLayout.add(1, row++, 2, 1, budgetingCheckBox);
        formLayout.add(1, row++, 2, 1, consolidationCheckBox);
        formLayout.add(1, row++, 2, 1, consolidation2CheckBox);
        formLayout.add(1, row++, 2, 1, groupReportCheckBox);
        formLayout.add(1, row++, 2, 1, eBalanceCheckBox);
        formLayout.add(1, row++, 2, 1, powerImportCheckBox);
        formLayout.add(1, row++, 2, 1, drilldownCheckBox);
        formLayout.add(1, row++, 2, 1, webClientCheckBox);

        // The fast-close box and its notice label share one row of a nested panel, so the label
        // sits beside the box instead of in the outer grid.
        InnerFormPanel sarahPanel = new InnerFormPanel();
        FormLayout sarahLayout = FormLayout.createEmbeddedDefault(sarahPanel);
        sarahLayout.add(0, 0, fastCloseCheckBox);
        sarahLayout.add(1, 0, smartAccountingNoticeLabel, LABEL_EAST);

        formLayout.add(1, row++, 2, 1, sarahPanel);

        // Server part
        int sepRow = row;
        // Here sepRow is 10. The server caption and the ericService box open the server part,
        // which ends with row at 16.
        formLayout.add(0, row, LNLabel.createCaption(DE("Server:")), LABEL_WEST);

        formLayout.add(1, row++, 2, 1, ericServiceCheckBox);
        formLayout.add(1, row++, 2, 1, crmCheckBox);
        formLayout.add(1, row++, 2, 1, adamCheckBox);
        formLayout.add(1, row++, 2, 1, updateServerCheckBox);
        formLayout.add(1, row++, 2, 1, testSystemCheckBox);
        formLayout.add(1, row++, 2, 1, cloudRouterCheckBox);

        // Tightens spacing for rows 1 to 15, while row 0 keeps the layout default. The next call
        // then overrides row 10 with the default gap to separate the two parts.
        for (int currentRow = 1; currentRow < row; currentRow++) {
            formLayout.setVerticalGapBefore(currentRow, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);
        }
        formLayout.setVerticalGapBefore(sepRow, FormGap.DEFAULT_GAP);

        return modelPanel;
    }

    @NotNull
    private InnerFormPanel createDatabasePanel() {
        InnerFormPanel panel = new InnerFormPanel();
        FormLayout formLayout = createEmbeddedDefault(panel);

        int row = 0;

        // A single row: the caption in column 0 and the database count field in column 1.
        formLayout.add(0, row, LNLabel.createCaption(DE("Anzahl Datenbanken mit Schreibzugriff:")), LABEL_WEST);
        formLayout.add(1, row, maxDatabasesField);

        return panel;
    }

    @NotNull
    private InnerFormPanel createUserRolesPanel() {
        InnerFormPanel panel = new InnerFormPanel();
        FormLayout formLayout = createEmbeddedDefault(panel);

        int row = 0;

        // User Domain
        formLayout.add(0, row, LNLabel.createCaption(DE("Benutzerverwaltung")), LABEL_WEST);
        // User-domain rows 0-2 and database-domain rows 3-5 each carry their group caption only in
        // column 0 of their first row; the count captions go in column 1 and the fields in column
        // 2.
        formLayout.add(1, row, LNLabel.createCaption(DE("Anzahl Beobachter:")), LABEL_WEST);
        formLayout.add(2, row++, userObserversField);

        formLayout.add(1, row, LNLabel.createCaption(DE("Anzahl Administratoren:")), LABEL_WEST);
        formLayout.add(2, row++, userAdministratorsField);

        formLayout.add(1, row, LNLabel.createCaption(DE("Anzahl Master:")), LABEL_WEST);
        formLayout.add(2, row++, userMasterField);

        // DatabaseDomain
        formLayout.add(0, row, LNLabel.createCaption(DE("Datenmodell")), LABEL_WEST);
        formLayout.add(1, row, LNLabel.createCaption(DE("Anzahl Beobachter:")), LABEL_WEST);
        formLayout.add(2, row++, databaseObserversField);

        // The data-collector caption is a field, not a local, because updateGroupReportVisibility
        // hides it together with its amount field.
        formLayout.add(1, row, dataCollectorsLabel, LABEL_WEST);
        formLayout.add(2, row++, databaseGroupReportUsersField);

        formLayout.add(1, row, LNLabel.createCaption(DE("Anzahl Bearbeiter:")), LABEL_WEST);
        formLayout.add(2, row++, databaseEditorsField);

        // Rows 1 to 5 get the tight gap, then row 3, the first database-domain row, is reset to
        // the default gap to split the two groups.
        for (int currentRow = 1; currentRow < row; currentRow++) {
            formLayout.setVerticalGapBefore(currentRow, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);
        }
        formLayout.setVerticalGapBefore(3, FormGap.DEFAULT_GAP);

        return panel;
    }

    @NotNull
    private InnerFormPanel createEntityPanel() {
        InnerFormPanel panel = new InnerFormPanel();
        FormLayout formLayout = createEmbeddedDefault(panel);

        // Three fixed rows, each holding a caption, an amount field and a module hint. Each row is
        // shown or hidden as a whole by its update method, while the grid positions stay the same.
        formLayout.add(0, 0, bookingCirclesLabel, LABEL_WEST);
        formLayout.add(1, 0, accountingAreasField);
        formLayout.add(2, 0, basisHintLabel);

        formLayout.add(0, 1, consolidationUnitsLabel, LABEL_WEST);
        formLayout.add(1, 1, consolidationAreasField);
        formLayout.add(2, 1, consolidation2HintLabel);

        formLayout.add(0, 2, reportUnitsLabel, LABEL_WEST);
        formLayout.add(1, 2, eBalanceReportUnitsField);
        formLayout.add(2, 2, eBalanceHintLabel);

        // Only rows 1 and 2 get the tight gap; row 0 keeps the layout default.
        formLayout.setVerticalGapBefore(1, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);
        formLayout.setVerticalGapBefore(2, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);

        return panel;
    }

    // =================================================================================================================
    // UI logic

    private void refreshVisibility() {
        // The headline is recomputed after each of the three entity-row updates, so it ends in the
        // state that matches all three keys.
        updateCoreVisibility();
        updateConsolidation2Visibility();
        updateEBalanceVisibility();
        updateGroupReportVisibility();
    }

    private void updateCoreVisibility() {
        // Unboxing throws NullPointerException if the core key holds null, and the cast throws
        // ClassCastException if it holds a non-Boolean.
        boolean visible = (Boolean) model.getValue("core");

        bookingCirclesLabel.setVisible(visible);
        accountingAreasField.setVisible(visible);
        basisHintLabel.setVisible(visible);

        // Called after the row changes because the headline depends on all three entity rows, not
        // only this one.
        updateEntitiesVisibility();
    }

    private void updateConsolidation2Visibility() {
        boolean visible = (Boolean) model.getValue("consolidation2");

        consolidationUnitsLabel.setVisible(visible);
        consolidationAreasField.setVisible(visible);
        consolidation2HintLabel.setVisible(visible);

        updateEntitiesVisibility();
    }

    private void updateGroupReportVisibility() {
        boolean groupReportAvailable = (Boolean) model.getValue("groupReport");

        dataCollectorsLabel.setVisible(groupReportAvailable);
        // Unlike the other updates, this one also disables the field instead of only hiding it.
        databaseGroupReportUsersField.setEnabled(groupReportAvailable);
        databaseGroupReportUsersField.setVisible(groupReportAvailable);
    }

    private void updateEBalanceVisibility() {
        boolean eBalanceAvailable = (Boolean) model.getValue("eBalance");

        reportUnitsLabel.setVisible(eBalanceAvailable);
        eBalanceReportUnitsField.setVisible(eBalanceAvailable);
        eBalanceHintLabel.setVisible(eBalanceAvailable);

        updateEntitiesVisibility();
    }

    private void updateEntitiesVisibility() {
        // Reads all three keys afresh instead of taking parameters, so every caller gets the same
        // result. Example: core false, consolidation2 false and eBalance true show the headline;
        // all three false hide it.
        boolean core = (Boolean) model.getValue("core");
        boolean consolidation2 = (Boolean) model.getValue("consolidation2");
        boolean eBalance = (Boolean) model.getValue("eBalance");

        entitiesHeadline.setVisible(core || consolidation2 || eBalance);
    }
}

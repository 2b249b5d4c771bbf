/*
 * Builds the Summa variant of the change event report section on top of
 * ChangeEventReportDPSection, adding its own search categories, filter panels and an invert-rates
 * toggle for the result table. A search category byte drives the flow: getSortedSearchCategorys
 * orders and filters the category labels, getReportContextContainerBySearchCategory turns a
 * category into a ReportContextContainer of some container type, and updateChangeEventPanel sends
 * that container's lists to the matching filter panel. initDPSection must run before activate,
 * because it binds the panels to the model and seeds the cell handler that the invert-rates
 * listener later updates. Categories and container types not handled here fall through to the
 * superclass.
 */
package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.report.SimpleTableHyperlinkPopupController;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.report.ChangeEventReportDPSection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.changeevent.ReportContextContainer;
import com.calnolio.sarah.shared.container.report.ChangeEventReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.misc.SummaChangeEventSimpleTableReportCellHandler;
import com.calnolio.summa.client.sections.user.permissions.eventsource.PermissionChangesDialogCreator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.InvertRatesButtons;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Report section whose extra filter panels, category labels and invert-rates handling are layered
 * on the superclass through its overridable hooks.
 */
public final class SummaChangeEventReportDPSection extends ChangeEventReportDPSection {

    /**
     * German labels for the extra search categories; getSortedSearchCategorys picks one per
     * category id.
     */
    private static final UIText accountHierarchiesText              = UIText.DE("Kontenhierarchien");
    private static final UIText commentsText                        = UIText.DE("Kommentare");
    private static final UIText companyCodesText                    = UIText.DE("Buchungskreise");
    private static final UIText organisationElementsText            = UIText.DE("Organisationselemente");
    private static final UIText dataLevelsText                      = UIText.DE("Datenebenen");
    private static final UIText valuationLevelsText                 = UIText.DE("Bewertungsebenen");
    private static final UIText movementTypesText                   = UIText.DE("Bewegungsarten");
    private static final UIText currenciesText                      = UIText.DE("Währungen");
    private static final UIText exchangeRateTablesText              = UIText.DE("Wechselkurstabellen");
    private static final UIText postingsText                        = UIText.DE("Buchungen");
    private static final UIText historicalRatesText                 = UIText.DE("Historische Kurse");
    private static final UIText dataImportsText                     = UIText.DE("Datenimporte");
    private static final UIText scriptsText                         = UIText.DE("Skripte");
    private static final UIText biIntegrationText                   = UIText.DE("BI-Integration");
    private static final UIText yearToDateText                      = UIText.DE("Year-To-Date");
    private static final UIText partnerText                         = UIText.DE("Partner");
    private static final UIText auditTrailText                      = UIText.DE("Audit Trail");
    private static final UIText postingRulesText                    = UIText.DE("Buchungsregeln");
    private static final UIText groupsText                          = UIText.DE("Konzerne");
    private static final UIText consolidationCirclesText            = UIText.DE("Konsolidierungskreise");
    private static final UIText taxConfigurationText                = UIText.DE("Umsatz-/Vorsteuerkonfiguration");
    private static final UIText consolidatedStatementsText          = UIText.DE("Konzernabschlüsse");
    private static final UIText smartAccountingText                 = UIText.DE("Smart Accounting");
    private static final UIText viewsText                           = UIText.DE("Ansichten");

    // search category ids in display order
    private static final byte[] sortedSearchCategoryPositions = new byte[] {
            2, 50, 72, 57, 58, 65, 69, 63, 51, 77,
            71, 68, 75, 59, 73, 64, 62, 52, 53, 54,
            61, 55, 56, 5, 60, 3, 1, 4, 6, 76
    };

    /**
     * Filled from the first list of container type 57, which search category 72 produces; placed
     * at grid row 0.
     */
    private final ChangeEventWorkspacePanel workspacePanel = new ChangeEventWorkspacePanel();
    /**
     * Filled from container type 50, which search category 50 produces.
     */
    private final ChangeEventAccountWorkspacePanel accountWorkspacePanel = new ChangeEventAccountWorkspacePanel();
    /**
     * Receives the first list of container types 51, 55 and 56.
     */
    private final ChangeEventTimeLevelPanel timeLevelPanel = new ChangeEventTimeLevelPanel();
    /**
     * Same panel class as timeLevelPanel but a separate instance; it takes the first list of
     * container types 52, 53, 54 and 58, paired with benPanel.
     */
    private final ChangeEventTimeLevelPanel valuationLevelPanel = new ChangeEventTimeLevelPanel();
    /**
     * Takes the second list of container types 52, 53, 54 and 58.
     */
    private final ChangeEventBenPanel benPanel = new ChangeEventBenPanel();
    /**
     * Takes the second list of container type 56, beside timeLevelPanel.
     */
    private final ChangeEventGroupPanel groupPanel = new ChangeEventGroupPanel();
    /**
     * Shown in the result panel's menu row; it is initialised from the app frame view config in
     * initDPSection.
     */
    private final InvertRatesButtons invertRatesButtons = new InvertRatesButtons();
    /**
     * Shares invertRatesButtons with the buttons field, and is installed on the result viewer both
     * at init and after each result that carries a table report.
     */
    private final SummaChangeEventSimpleTableReportCellHandler cellEditorHandler = new SummaChangeEventSimpleTableReportCellHandler(invertRatesButtons);
    /**
     * Registered only while the section is active; the name check guards against events for other
     * properties.
     */
    private final PropertyChangeListener invertRatesListener = e -> {
        if (Util.equals(e.getPropertyName(), "invertRates")) {
            cellEditorHandler.setInvertRates((Boolean) e.getNewValue());
            // Refresh re-renders the existing result so cells pick up the new rate direction
            // without a new query.
            getResultSimpleTableReportViewer().refresh();
        }
    };

    @Override
    public void initDPSection() {
        super.initDPSection();
        // All six filter panels bind to the same section model.
        workspacePanel.initPanel(model);
        accountWorkspacePanel.initPanel(model);
        timeLevelPanel.initPanel(model);
        valuationLevelPanel.initPanel(model);
        benPanel.initPanel(model);
        groupPanel.initPanel(model);
        // The cast requires the frame's view config to be a ClarkAppFrameViewConfig; any other
        // type throws ClassCastException here.
        invertRatesButtons.init((ClarkAppFrameViewConfig) context.getAppFrameViewConfig());
        invertRatesButtons.setCurrencyNames(UIText.DE("Transaktionswährung"), UIText.DE("Anzeigewährung"));
        // Seeds the handler with the current setting so the first rendering is right before any
        // property change arrives.
        cellEditorHandler.setInvertRates(((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).isInvertRates());
        getResultSimpleTableReportViewer().setCellEditorHandler(cellEditorHandler);
        // Hyperlinks in the result table get the permission-changes popup defined below.
        getResultSimpleTableReportViewer().setHyperlinkPopupController(new PermissionChangesPopupController());
    }

    @Override
    public void activate() {
        // The listener added here is removed in deactivate with the same property name and the
        // same instance; keeping that pairing stops a second activation from adding a duplicate
        // listener that refreshes twice.
        invertRatesButtons.activate();
        context.getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener("invertRates", invertRatesListener);
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        invertRatesButtons.deactivate();
        context.getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener("invertRates", invertRatesListener);
    }

    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);
        invertRatesButtons.setUsable(true);
        if (usable) {
            invertRatesButtons.setVisible(false);
        }

        // Each of the six filter panels follows the usable flag.
        workspacePanel.setUsable(usable);
        accountWorkspacePanel.setUsable(usable);
        timeLevelPanel.setUsable(usable);
        valuationLevelPanel.setUsable(usable);
        benPanel.setUsable(usable);
        groupPanel.setUsable(usable);
    }

    @Nullable
    public HelpID getHelpID() {
        // Help comes from the SummaChangeEventReport entry of ReportMetaInfo.
        return ReportMetaInfo.SummaChangeEventReport.getHelpID();
    }

    public Class getDPSectionModelClass() {
        // Tells the framework to create SummaChangeEventReportDPSectionModel for this section.
        return SummaChangeEventReportDPSectionModel.class;
    }

    @Override
    @NotNull
    protected Data getEmptyListErrorMessage(byte searchCategory) {
        // Picks the error text for a search category whose selection list is empty; for example
        // category 53 yields the message asking for at least one data level and one company code,
        // and any category not listed uses the superclass text.
        switch (searchCategory) {
        case 50:
        case 57:
            return UIText.DE("Es muss mindestens ein Arbeitsbereich gewählt werden.");

        case 51:
            return UIText.DE("Es muss mindestens eine Datenebene gewählt werden.");

        case 55:
            return UIText.DE("Es muss mindestens eine Datenebene gewählt werden.");

        case 56:
            return UIText.DE("Es muss mindestens eine Datenebene und ein Konsolidierungskreis gewählt werden.");

        case 52:
        case 53:
        case 54:
        case 58:
            return UIText.DE("Es muss mindestens eine Datenebene und ein Buchungskreis gewählt werden.");
        }

        return super.getEmptyListErrorMessage(searchCategory);
    }


    @Override
    protected void handleResultContainer(ReportResultContainer container) {
        super.handleResultContainer(container);
        // Only change event results that carry a simple table report get the handler reinstalled;
        // other results keep whatever the superclass set.
        if (!(container instanceof ChangeEventReportResultContainer)) {
            return;
        }

        if (((ChangeEventReportResultContainer) container).getChangeEventSimpleTableReport() == null) {
            return;
        }
        getResultSimpleTableReportViewer().setCellEditorHandler(cellEditorHandler);
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the order
     * for every instance.
     */
    protected byte[] getSortedSearchCategoryPositions() {
        return sortedSearchCategoryPositions;
    }

    @Override
    protected List<Byte> getHiddenSearchCategoryPositions() {
        // Copies the superclass list so the additions below do not touch the superclass's list.
        List<Byte> hiddenSearchCategories = new ArrayList<>(super.getHiddenSearchCategoryPositions());

        boolean fc2 = ConsolidatableElementClientUtil.isFC2Enabled();
        boolean fc1 = ConsolidatableElementClientUtil.isFC1Enabled();
    	// The license is read from the SarahAccessBridge instance, which is fetched inside
    	// doPrivileged.
    	boolean smartAccounting = AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance)
                .getLicense().isSmartAccountingEnabled();

        // search by partner
        if (!LegalEntityPartnerUtil.isPartnerDimensionEnabled()) {
            // For example, with the partner dimension disabled, category 62 is hidden and drops
            // out of getSortedSearchCategorys when hidden entries are excluded.
            hiddenSearchCategories.add((byte) 62);
        }
        if (!fc1) {
            hiddenSearchCategories.add((byte) 77);
        }
        if (!fc2) {
            // Without FC2 both categories 68 and 71 are hidden, while category 77 depends on FC1
            // alone.
            hiddenSearchCategories.add((byte) 68);
            hiddenSearchCategories.add((byte) 71);
        }
        if (!smartAccounting) {
            hiddenSearchCategories.add((byte) 75);
        }
        return hiddenSearchCategories;
    }

    @Override
    protected ReportContextContainer getReportContextContainerBySearchCategory(byte searchcategory) {
        // Maps a search category to a container type with empty lists to be filled later, and
        // categories given two lists feed two panels. For example category 58 yields type 53 with
        // two lists, which updateChangeEventPanel sends to valuationLevelPanel and benPanel, while
        // category 56 yields type 51 with one list for timeLevelPanel.
        switch (searchcategory) {
        case 50:
            return new ReportContextContainer(
                    ((byte) 50),
                    new ArrayList<>());

        case 56:
            return new ReportContextContainer(
                    ((byte) 51),
                    new ArrayList<>());

        case 57:
            return new ReportContextContainer(
                    ((byte) 52),
                    new ArrayList<>(),
                    new ArrayList<>());

        case 58:
            return new ReportContextContainer(
                    ((byte) 53),
                    new ArrayList<>(),
                    new ArrayList<>());

        case 65:
            return new ReportContextContainer(
                    ((byte) 54),
                    new ArrayList<>(),
                    new ArrayList<>());

        case 69:
            return new ReportContextContainer(
                    ((byte) 55),
                    new ArrayList<>());

        case 71:
            return new ReportContextContainer(
                    ((byte) 56),
                    new ArrayList<>(),
                    new ArrayList<>());

        case 72:
            return new ReportContextContainer(
                    ((byte) 57),
                    new ArrayList<>());

        case 75:
            return new ReportContextContainer(
                    ((byte) 58),
                    new ArrayList<>(),
                    new ArrayList<>());

        default:
            return super.getReportContextContainerBySearchCategory(searchcategory);
        }
    }

    @Override
    protected void handleContainerChanged() {
        // The invert-rates buttons are hidden whenever the container changes, before the
        // superclass handles the change.
        invertRatesButtons.setVisible(false);
        super.handleContainerChanged();
    }

    /**
     * Walks the display-order array and emits one label per category id, skipping hidden ids
     * unless includeHidden is set. Every id in sortedSearchCategoryPositions needs a case below,
     * or the default branch throws IllegalStateException. Example: with FC1 disabled, id 77 is in
     * the hidden list, so with includeHidden false the "Konzernabschlüsse" label for 71 may still
     * appear but "Konsolidierungskreise" does not.
     */
    protected List<UIText> getSortedSearchCategorys(boolean includeHidden) {
        List<UIText> searchCategorys = new ArrayList<>();

        byte[] sortedPositions = getSortedSearchCategoryPositions();
        // Fetched once before the loop, so the license and feature checks run once per call.
        List<Byte> hiddenSearchCategories = getHiddenSearchCategoryPositions();
        for (int i = 0; i < sortedPositions.length; i++) {
            byte currentPosition = sortedPositions[i];
            if (!includeHidden && hiddenSearchCategories.contains(currentPosition)) {
                continue;
            }

            switch (currentPosition) {
            // Ids 1 to 6 map to label constants inherited from the superclass; ids 50 and up map
            // to this class's own texts.
            case 3:
                searchCategorys.add(SEARCHCATEGORY_USER_AND_USERGROUP);
                break;

            case 2:
                searchCategorys.add(SEARCHCATEGORY_TASK_PROJECT);
                break;

            case 1:
                searchCategorys.add(SEARCHCATEGORY_FOLDER_STRUCTURE);
                break;

            case 6:
                searchCategorys.add(SEARCHCATEGORY_TEXT_TEMPLATE_INDEX);
                break;

            case 5:
                searchCategorys.add(SEARCHCATEGORY_ATTRIBUTE);
                break;

            case 4:
                searchCategorys.add(SEARCHCATEGORY_WORKSPACE);
                break;

            case 50:
                searchCategorys.add(accountHierarchiesText);
                break;

            case 72:
                searchCategorys.add(commentsText);
                break;

            case 51:
                searchCategorys.add(companyCodesText);
                break;

            case 64:
                searchCategorys.add(organisationElementsText);
                break;

            case 52:
                searchCategorys.add(dataLevelsText);
                break;

            case 53:
                searchCategorys.add(valuationLevelsText);
                break;

            case 54:
                searchCategorys.add(movementTypesText);
                break;

            case 55:
                searchCategorys.add(currenciesText);
                break;

            case 56:
                searchCategorys.add(exchangeRateTablesText);
                break;

            case 57:
                searchCategorys.add(postingsText);
                break;

            case 58:
                searchCategorys.add(historicalRatesText);
                break;

            case 59:
                searchCategorys.add(dataImportsText);
                break;

            case 73:
                searchCategorys.add(scriptsText);
                break;

            case 60:
                searchCategorys.add(biIntegrationText);
                break;

            case 61:
                searchCategorys.add(yearToDateText);
                break;

            case 62:
                searchCategorys.add(partnerText);
                break;

            case 63:
                searchCategorys.add(auditTrailText);
                break;

            case 65:
                searchCategorys.add(postingRulesText);
                break;

            case 68:
                searchCategorys.add(groupsText);
                break;

            case 77:
                searchCategorys.add(consolidationCirclesText);
                break;

            case 69:
                searchCategorys.add(taxConfigurationText);
                break;

            case 71:
                searchCategorys.add(consolidatedStatementsText);
                break;

            case 75:
                searchCategorys.add(smartAccountingText);
                break;
    		case 76:
    			searchCategorys.add(viewsText);
    			break;
            default:
                throw new IllegalStateException("snh: unknown index: " + i);
            }
        }

        return searchCategorys;
    }

    /**
     * Lays the panels out in a two-column grid: rows 0 to 3 use only column 0, row 4 pairs
     * timeLevelPanel with groupPanel and row 5 pairs valuationLevelPanel with benPanel.
     */
    protected void fillFormLayout(FormLayout formLayout) {
        formLayout.add(0, 0, workspacePanel, FormLayout.BOTH_FILL);
        formLayout.add(0, 1, accountWorkspacePanel, FormLayout.BOTH_FILL);
        formLayout.add(0, 2, getChangeEventFolderstructurePanel(), FormLayout.BOTH_FILL);
        formLayout.add(0, 3, getChangeEventTaskprojectPanel(), FormLayout.BOTH_FILL);
        formLayout.add(0, 4, timeLevelPanel, FormLayout.BOTH_FILL);
        formLayout.add(1, 4, groupPanel, FormLayout.BOTH_FILL);
        formLayout.add(0, 5, valuationLevelPanel, FormLayout.BOTH_FILL);
        formLayout.add(1, 5, benPanel, FormLayout.BOTH_FILL);

        // Both columns take an equal 0.5 share of any spare width.
        formLayout.addColumnToFillIfSpaceAvailable(0, 0.5);
        formLayout.addColumnToFillIfSpaceAvailable(1, 0.5);
    }

    @Override
    protected void addResultPanelMenuItems(HorizontalFormFlowLayout formFlowLayout) {
        // The buttons are added as a column before the superclass adds its menu items.
        formFlowLayout.addColumn(invertRatesButtons);
        super.addResultPanelMenuItems(formFlowLayout);
    }

    @Override
    protected void resetAllPanels() {
        // The superclass resets its own panels first, then the six panels kept here are reset.
        super.resetAllPanels();

        workspacePanel.reset();
        accountWorkspacePanel.reset();
        timeLevelPanel.reset();
        valuationLevelPanel.reset();
        benPanel.reset();
        groupPanel.reset();
    }

    @Override
    protected void updateChangeEventPanel(ReportContextContainer reportContainer) {
        // Switches on the container type, not the search category; types 52, 53, 54 and 58 share
        // the same routing. For example search category 65 gives type 54, whose first list goes to
        // valuationLevelPanel and second to benPanel.
        switch (reportContainer.getType()) {
        case 50:
            accountWorkspacePanel.updateBy(reportContainer.getFirstList());
            break;

        case 51:
            timeLevelPanel.updateBy(reportContainer.getFirstList());
            break;

        case 52:
            valuationLevelPanel.updateBy(reportContainer.getFirstList());
            benPanel.updateBy(reportContainer.getSecondList());
            break;

        case 53:
            valuationLevelPanel.updateBy(reportContainer.getFirstList());
            benPanel.updateBy(reportContainer.getSecondList());
            break;

        case 54:
            valuationLevelPanel.updateBy(reportContainer.getFirstList());
            benPanel.updateBy(reportContainer.getSecondList());
            break;

        case 55:
            timeLevelPanel.updateBy(reportContainer.getFirstList());
            break;

        case 56:
            timeLevelPanel.updateBy(reportContainer.getFirstList());
            groupPanel.updateBy(reportContainer.getSecondList());
            break;

        case 57:
            workspacePanel.updateBy(reportContainer.getFirstList());
            break;

        case 58:
            valuationLevelPanel.updateBy(reportContainer.getFirstList());
            benPanel.updateBy(reportContainer.getSecondList());
            break;

        default:
            super.updateChangeEventPanel(reportContainer);
            break;
        }
    }

    /**
     * Adds a menu action that opens the permission-change dialog for the user or user group in the
     * focused result row.
     */
    private class PermissionChangesPopupController implements SimpleTableHyperlinkPopupController {
        /**
         * Columns are found by these keys rather than by position, so the action still works if
         * the table's column order changes.
         */
        private static final String categoryColumnKey = "categoryColumnKey";
        private static final String objectIdColumnKey = "objectIDColumnKey";
        private static final String objectNameColumnKey = "objectNameColumnKey";

        /**
         * Offers the action only when the model's search category is 3 and the security manager
         * allows observing the user and user group workspace.
         */
        @Override
        public void fillUserActionList(UserActionList userActionList, String[] strings) {
            // only offered for the user and user group search category
            if (((Byte) SummaChangeEventReportDPSection.this.model.get("searchCategory")).byteValue() == 3
                    && com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
                // The viewer is captured so the action built below reads the same table later.
                SimpleTableReportViewer viewer = SummaChangeEventReportDPSection.this.getResultSimpleTableReportViewer();
                final LNTableCell focusedCell = viewer.getSelection().getFocusedCell();
                if (focusedCell != null) {
                    // Each index stays -1 until its key is found; the scan stops early once all
                    // three columns are known.
                    int column = -1;
                    int oidColumn = -1;
                    int objectNameColumn = -1;
                    for (int i = 0, len = viewer.getTableModel().getColumnCount(); i < len; i++) {
                        Optional<String> optionalColumnKey = viewer.getColumnKey(i);
                        if (optionalColumnKey.map(s -> categoryColumnKey.equals(s)).orElse(false)) {
                            column = i;
                        }
                        if (optionalColumnKey.map(s -> objectIdColumnKey.equals(s)).orElse(false)) {
                            oidColumn = i;
                        }
                        if (optionalColumnKey.map(s -> objectNameColumnKey.equals(s)).orElse(false)) {
                            objectNameColumn = i;
                        }
                        if (column >= 0 && oidColumn >= 0 && objectNameColumn >= 0) {
                            break;
                        }

                    }
                    final int finalColumn = column;
                    final int finalOidColumn = oidColumn;
                    final int finalObjectNameColumn = objectNameColumn;
                    final int row = focusedCell.getRow();
                    // The category column of the focused row decides whether the row is a user, a
                    // user group or neither; for neither, no action is added.
                    final Object type = viewer.getTableModel().getDataItem(row, finalColumn);
                    if (!EqualsAndHashCodeUtil.equals(type, SarahKeys.ChangeEvent.USER_LABEL) && !EqualsAndHashCodeUtil.equals(type, SarahKeys.ChangeEvent.USER_GROUP_LABEL)) {
                        return;
                    }
                    // The name is read now and captured, so the action label and the dialog both
                    // use the name shown when the menu was built.
                    final Name nameData = Name.safeValueOf(viewer.getTableModel().getDataItem(row, finalObjectNameColumn).toString());

                    // The label inserts that name in place of the %1 placeholder.
                    userActionList.add(new ClientUserAction(SummaChangeEventReportDPSection.this.context, UIName.nameDE("Änderungen an Berechtigungen für '%1' anzeigen").param("%1", nameData).build()) {
                        protected void doExecute(ActionEvent event) {
                            // At execution the action checks that some cell still has focus, but
                            // it reads the row captured when the menu was built.
                            if (viewer.getSelection().getFocusedCell() != null) {
                                Object dataItem = viewer.getTableModel().getDataItem(row, finalOidColumn);
                                // The assert only runs with assertions enabled; without them a
                                // non-Long value fails at the cast with ClassCastException.
                                assert dataItem instanceof Long;
                                IdentifiableView view = new IdentifiableView(((Long) dataItem).longValue());
                                view.setNameData(nameData);
                                // The row's category picks the user dialog for user labels and the
                                // user group dialog for anything else that got this far, which can
                                // only be a user group label.
                                if (EqualsAndHashCodeUtil.equals(type, SarahKeys.ChangeEvent.USER_LABEL)) {
                                    PermissionChangesDialogCreator.showForUser(getUIContext(), view);
                                } else {
                                    PermissionChangesDialogCreator.showForUserGroup(getUIContext(), view);
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}

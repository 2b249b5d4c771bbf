/*
 * Builds the ticket detail panel: a collapsible general form holding type, URI, title, category,
 * team, sprint, tags and state fields, with a participants table and a time sheet table beside
 * them, plus a tab area for a content tab and the integrates tab. initDPSection binds each input
 * to a key of the section model, registers a veto condition on the title and then lays everything
 * out. activate, deactivate and setUsableComponents forward their calls to the tab manager, the
 * selection fields and the tables. Both tables route their column width controller through one
 * method, so their sheets receive the same controller.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.client.sections.rfc.ParticipantsOverviewTable;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.feature.TicketCategory;
import com.calnolio.adam.shared.feature.TicketState;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class TicketNodeDPSection extends NonScrollingDPSection {

    /**
     * Collapsible general form. buildLayout saves its open state under "TicketNode_generalPanel".
     */
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    /**
     * The sheet argument is ignored. Whichever controller arrives is applied to both tables, as
     * with the time sheet table below.
     */
    private final ParticipantsOverviewTable participantsTable = ParticipantsOverviewTable.createForTicket(
            (sheet, controller) -> applyColumnWidthController(controller)
    );
    private final TicketTimeSheetTable overviewTable = new TicketTimeSheetTable(this::applyColumnWidthController, true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelStringField uriField = new PanelStringField();
    private final PanelStringField titleField = new PanelStringField();
    private final PanelStringArea tagsField = new PanelStringArea();
    private final ListSelectionField stateField = new ListSelectionField();
    private final ListSelectionField categoryField = new ListSelectionField();
    /**
     * Created in initDPSection rather than at construction. activate, deactivate and
     * setUsableComponents therefore require that initDPSection has already run.
     */
    private SimpleCategorySelectionField teamField;
    private SimpleCategorySelectionField sprintField;
    /**
     * Also created in initDPSection. The lifecycle methods below dereference it.
     */
    private DPSectionTabManager tabManager;

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // The model is passed through a supplier, so the title component reads the section's model
        // at the time it asks, not a value captured here.
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public @NotNull Data getTitle() {
        return UIText.DE("Ticket");
    }

    @Override
    public void initDPSection() {
        super.initDPSection();

        //noinspection ConstantConditions: cast ok
        ((ConditionedCommitDPSectionModel) model).addVetoCondition(
                "ticketTitle", StringUtil::isEmpty, UIText.DE("Bitte geben Sie einen Titel ein!")
        );

        // create tabs
        DescriptionDPSectionTab contentTab = new DescriptionDPSectionTab(
                UIText.DE("Inhalt"), "descriptionMediaDocument", "name", () -> true
        );
        // The integrates tab reads "ticketIntegrates" from this same section model.
        IntegratesDPSectionTab integratesTab = new IntegratesDPSectionTab(model);
        // The content tab is passed on its own; the integrates tab goes in the array of further
        // tabs.
        tabManager = new DPSectionTabManager(contentTab, new DPSectionTab[]{integratesTab});
        tabManager.initDPSection(this);

        // init input components
        typeLabel.setModelAndKey(model, "key_type", "oid");
        // Bound like the other fields, but setUsableComponents always passes false for it.
        uriField.setModelAndKey(model, "ticketURI");
        // This key is the one the veto condition above checks with StringUtil::isEmpty.
        titleField.setModelAndKey(model, "ticketTitle");
        teamField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.SD_TEAM, context, false);
        sprintField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.SPRINT, context, false);
        teamField.setModelAndKey(model, "ticketSDTeam");
        sprintField.setModelAndKey(model, "ticketSprint");
        tagsField.setModelAndKey(model, "ticketTags");
        // The state and category combo boxes get every value of their enum as items and are bound
        // to their own model key.
        final PanelComboBoxModel panelStateModel = new PanelComboBoxModel(model, "ticketState");
        panelStateModel.setItemList(TicketState.values());
        stateField.setLNComboBoxModel(panelStateModel);
        final PanelComboBoxModel panelCategoryModel = new PanelComboBoxModel(model, "ticketCategory");
        panelCategoryModel.setItemList(TicketCategory.values());
        categoryField.setLNComboBoxModel(panelCategoryModel);

        // init tables
        participantsTable.initForEditor(model);
        overviewTable.bindModel(model);

        // build layout
        buildLayout();
    }

    @Override
    public Class getDPSectionModelClass() {
        // initDPSection casts model to this class, so the two must stay in step.
        return ConditionedCommitDPSectionModel.class;
    }

    @Override
    public void activate() {
        super.activate();

        // deactivate calls the same components in the same order.
        tabManager.activate();
        teamField.activate();
        sprintField.activate();
        categoryField.activate();
        stateField.activate();
        participantsTable.activate();
        overviewTable.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        tabManager.deactivate();
        teamField.deactivate();
        sprintField.deactivate();
        categoryField.deactivate();
        stateField.deactivate();
        participantsTable.deactivate();
        overviewTable.deactivate();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);
        tabManager.setUsable(usable);
        generalPanel.setUsable(usable);
        // Fixed to false, so the URI stays uneditable even when the section is usable.
        uriField.setUsable(false);
        titleField.setUsable(usable);
        categoryField.setUsable(usable);
        teamField.setUsable(usable);
        sprintField.setUsable(usable);
        tagsField.setUsable(usable);
        stateField.setUsable(usable);
        participantsTable.setUsable(usable);
        overviewTable.setUsable(usable);
    }

    /**
     * Called once, at the end of initDPSection, after all fields and tables are bound to the
     * model.
     */
    private void buildLayout() {
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        titleField.setFont(LookAndFeel.FONT_STANDARD);
        stateField.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        // content of general panel
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // Eight rows, numbered 0 to 7: type, URI, title, category, team, sprint, tags and state.
        int row = 0;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
        // In row 0 the type label spans columns 1 and 2, because both tables start lower down in
        // column 2.
        generalPanel.add(1, row, 2, 1, typeLabel, FormAlignment.HORIZONTAL_FILL);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("URI:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, uriField, FormAlignment.HORIZONTAL_FILL);
        // The participants table starts at row 1 in column 2 and spans as many form rows as its
        // own row count reports.
        generalPanel.add(2, row, 1, participantsTable.getRowCount(), participantsTable, FormAlignment.NORTHEAST);
        generalPanel.setHorizontalGapBefore(participantsTable, FormGap.GAP_BETWEEN_COLUMNS);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Titel:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, titleField, FormAlignment.HORIZONTAL_FILL);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Kategorie:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, categoryField);
        // The time sheet table starts at row 3 in column 2 and spans its own row count in the same
        // way.
        generalPanel.add(2, row, 1, overviewTable.getRowCount(), overviewTable, FormAlignment.NORTHEAST);
        generalPanel.setHorizontalGapBefore(overviewTable, FormGap.GAP_BETWEEN_COLUMNS);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Team:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, teamField);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Sprint:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, sprintField);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Schlagworte:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, tagsField, FormAlignment.HORIZONTAL_FILL);
        ++row;
        generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, row, stateField);

        // let the typeLabel column fill, crunched down to no less than the wider of state and category field
        generalPanel.addColToFillIfSpaceAvailable(typeLabel);
        generalPanel.setColToCrunchIfNecessary(typeLabel,
                () -> Math.max(stateField.getPreferredSize().width, categoryField.getPreferredSize().width));

        // save opened states
        generalPanel.enableToggling("TicketNode_generalPanel");

        // layout main panel
        tabManager.initUI();
        // tabManager.initUI() above must run before its UI component is added as the second row.
        VerticalFormFlowLayout mainPanelLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        mainPanelLayout.addRow(generalPanel);
        // Only the tab area fills in both directions. The general panel is added without an
        // alignment.
        mainPanelLayout.addRow(tabManager.getUIComponent(), FormAlignment.BOTH_FILL);
    }

    /** Applies new column width controller to participants table and overview table */
    private void applyColumnWidthController(ColumnWidthController controller) {
        // Reached from the callbacks of both tables. Each call sets the same controller on both
        // sheets.
        participantsTable.getSheet().setColumnWidthController(controller);
        overviewTable.getSheet().setColumnWidthController(controller);
    }
}

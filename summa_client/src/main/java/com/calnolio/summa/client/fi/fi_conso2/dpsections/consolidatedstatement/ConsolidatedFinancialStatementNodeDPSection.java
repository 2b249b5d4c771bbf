/*
 * Configures and runs a consolidated financial statement node in a detail panel. Initialization
 * links a period range chooser to the section model's "monthRange" entry. The chooser's allowed
 * range is recomputed whenever the "timeLevel" property or the time level data model changes.
 * Activation and deactivation attach and detach the chooser, its model and the data model listener
 * as a pair. executeAction reads the error behaviour and the name from the model and opens the
 * assistant execution dialog for the current explorer node, passing a ChangeEventStateUpdater for
 * that node.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.periodrangechooser.PanelPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.program.AbstractTaskableNodeDPSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

public final class ConsolidatedFinancialStatementNodeDPSection extends AbstractTaskableNodeDPSection {
    public ConsolidatedFinancialStatementNodeDPSection() {
        super(UIText.DE("Konzernabschluss durchführen"));
    }

    @Override
    public Class getDPSectionModelClass() {
        return ConsolidatedFinancialStatementNodeDPSectionModel.class;
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Verhalten bei Fehlern");
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("ConsoldatedFinancialStatementDPSection");
    }

    @Override
    protected void completeInitDPSection() {
        // Selecting another time level in the section recomputes the chooser's maximum range at
        // once.
        getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("timeLevel", event -> updatePeriodRange());

        periodRangeModel.setModelAndKey(model, "monthRange");
        addComponents2();
    }

    @Override
    protected void completeActivate() {
        periodRangeChooser.activate();
        periodRangeModel.activate();
        // The time level data model can change independently of this section's property, so that
        // source is watched too; completeDeactivate removes the same listener instance.
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelListener);
        // Refreshes once on activation, since changes made while the section was inactive were not
        // observed.
        updatePeriodRange();
    }

    @Override
    protected void completeDeactivate() {
        periodRangeModel.deactivate();
        periodRangeChooser.deactivate();
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelListener);
    }

    @Override
    protected boolean doShouldSetExecutionHyperlinkUsable(boolean execOrSimulationDone) {
        // Stays unusable once an execution or simulation is done, and otherwise the base class
        // decides; for example, true yields false without asking the superclass.
        return !execOrSimulationDone && super.doShouldSetExecutionHyperlinkUsable(execOrSimulationDone);
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        return new DPSectionTabManager(
                new ExecutionConfigurationDPSectionTab(),
                new DPSectionTab[]{new SubordinateElementsDPSectionTab(),
                new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
    }

    @Override
    protected void executeAction() {
        // Reads the choice made in ExecutionConfigurationDPSectionTab, which writes this same key.
        Boolean continueOnError = (Boolean) this.model.get("continueExecutionOnError");
        NameData taskName = (NameData) this.model.get("name");
        assert context != null : "snh: context must be set";
        TreeDataNode currentNode = (TreeDataNode) context.getCurrentExplorerNode();
        assert currentNode != null : "snh: current explorer node must be set to view detail panel section";
        // The updater gets the same node as its target, so a change event is created for it once
        // its count of OK states equals the nodesToDo it is given.
        AssistantExecutionDialogCreator.showDialog(getDetailPanelContext(), taskName, currentNode, getStateCommunicator(),
                continueOnError, new ChangeEventStateUpdater(currentNode, context));
    }

    private void updatePeriodRange() {
        // Unboxed to long, so a null "timeLevel" fails here with a NullPointerException.
        long timeLevelObjectID = (Long) this.model.get("timeLevel");
        MonthRange maxRange = DimensionAccess.getInstance().getTimeLevel(timeLevelObjectID).getTimeLevelMonthRange();
        // The maximum range comes from the time level, and the current selection comes from
        // "monthRange".
        this.periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                maxRange, (MonthRange) this.model.get("monthRange"),
                new Periodicity(DeviantYear.calendarYear, (byte) 2)));
    }

    private void addComponents2() {
        addTypComponent();
        addNameComponent();
        addLabelWithComponentRow(UIText.DE("Zeitraum:"), periodRangeChooser);
        addExecutionComponents();
    }

    private final PanelPeriodRangeChooserModel periodRangeModel =
            new PanelPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());
    private final PeriodRangeChooser periodRangeChooser =
            new PeriodRangeChooser(
                    CalendarYearPeriodModel.monthly, periodRangeModel, PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

    /**
     * Kept in a field so the identical instance can be removed in completeDeactivate.
     */
    private final DataModelListener timeLevelListener = event -> updatePeriodRange();
}

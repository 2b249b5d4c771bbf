/*
 * Detail panel for a financial statement node, with a period-range chooser bound to the model's
 * "monthRange". The range a user may pick is limited by the month range of the time level stored
 * under "timeLevel". Initialisation binds the chooser model, computes that range and adds the
 * components. Activation and deactivation add and remove the same three listeners. Chooser state
 * changes mark the model as changed, commit/abort event 3 commits the chooser, and time-level data
 * changes recompute the range. The action opens an assistant dialog for the current explorer node.
 */
package com.calnolio.summa.client.sections.smartaccounting;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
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
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantExecutionDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ExecutionConfigurationDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.SubordinateElementsDPSectionTab;
import com.calnolio.summa.client.program.AbstractTaskableNodeDPSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section for smart accounting records of type
 * 'SmartAccountingFinancialStatement'
 * 
 */
public final class SmartAccountingFinancialStatementNodeDPSection extends
		AbstractTaskableNodeDPSection {

	/**
	 * The lambda reads model only when it fires. Registered in completeActivate, it flags the
	 * section as changed on any chooser state change.
	 */
	private final PropertyChangeListener changeListener = evt -> model
			.propHasChanged().set(true);

	/**
	 * Built on the shared period model. It is bound to the section model's "monthRange" key in
	 * completeInitDPSection.
	 */
	private final PanelPeriodRangeChooserModel periodRangeModel = new PanelPeriodRangeChooserModel(
			DimensionAccess.getInstance().getPeriodModel());
	private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(
			CalendarYearPeriodModel.monthly, periodRangeModel,
			PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);
	/**
	 * Recomputes the allowed range when the time-level data model changes. It is registered only
	 * while the section is active.
	 */
	private final DataModelListener timeLevelModelListener = evt -> updatePeriodRange();

	private final DPSectionModel.CommitAbortListener commitAbortListener = new DPSectionModel.CommitAbortListener() {
		@Override
		public void handle(final byte event) {
			// Only event value 3 pushes the chooser's pending state through commit(); every other
			// event is ignored.
			if (event == 3) {
				periodRangeChooser.commit();
			}
		}

		@Override
		public boolean isShowPleaseWaitMessage() {
			// No please-wait message is shown while this listener runs.
			return false;
		}
	};

	/**
	 * Creates a new SmartAccountingFinancialStatementNodeDPSection
	 */
	public SmartAccountingFinancialStatementNodeDPSection() {
		super(UIText
				.DE("Alle untergeordneten Elemente ausführen"));
	}

	@Override
	public Class getDPSectionModelClass() {
		// The model class validates the name before committing and sets "timeLevel" before the
		// other properties.
		return SmartAccountingFinancialStatementNodeDPSectionModel.class;
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Einzelabschluss");
	}

	@Nullable
	@Override
	public HelpID getHelpID() {
		return HelpID.create("SmartAccountingFinancialStatementNodeDPSection");
	}

	@Override
	protected void completeInitDPSection() {
		// Added once at init, this reacts to edits of this section's own "timeLevel" property,
		// unlike the listener that watches the global time-level data.
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
				"timeLevel", evt -> updatePeriodRange());
		// The binding comes before the first updatePeriodRange call, so the computed state lands
		// on the bound model.
		periodRangeModel.setModelAndKey(model, "monthRange");
		updatePeriodRange();
		// Components are added only after the chooser has its initial state.
		addComponents();
	}

	/**
	 * Activates the period range chooser and registers the listeners
	 */
	@Override
	protected void completeActivate() {
		// Chooser and range model are activated before listeners are attached.
		periodRangeChooser.activate();
		periodRangeModel.activate();
		periodRangeChooser.addStateChangeWrapperModelListener(changeListener);
		model.addCommitAbortListener(commitAbortListener);
		DataModelAccess.addDataModelListener(DimensionAccess.getInstance()
				.getTimeLevelDataModel(), timeLevelModelListener);
		// Recomputes the range in case the time level changed while the section was inactive.
		updatePeriodRange();
	}

	@Override
	protected void completeDeactivate() {
		// Removes everything added in completeActivate, roughly in reverse order.
		model.removeCommitAbortListener(commitAbortListener);
		periodRangeChooser.removeStateChangeWrapperModelListener(changeListener);
		periodRangeModel.deactivate();
		periodRangeChooser.deactivate();
		DataModelAccess.removeDataModelListener(DimensionAccess.getInstance()
				.getTimeLevelDataModel(), timeLevelModelListener);
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// The execution configuration tab is passed separately from the array of other tabs. The
		// description tab uses the "descriptionMediaDocument" and "name" keys.
		return new DPSectionTabManager(new ExecutionConfigurationDPSectionTab(), new DPSectionTab[] {
				new SubordinateElementsDPSectionTab(),
				new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
	}

	@Override
	protected void executeAction() {
		// Execution settings and the dialog title come from the current model values. The current
		// explorer node must be a TreeDataNode.
		Boolean continueExecutionOnError = (Boolean) model
				.get("continueExecutionOnError");
		NameData dialogTitle = (NameData) model.get("name");
		AssistantExecutionDialogCreator.showDialog(getDetailPanelContext(),
				dialogTitle,
				(TreeDataNode) context.getCurrentExplorerNode(), getStateCommunicator(),
				continueExecutionOnError);
	}

	/**
	 * Updates the allowed period range based on the time level
	 */
	private void updatePeriodRange() {
		// Requires a non-null Long under "timeLevel"; unboxing a null value throws a
		// NullPointerException.
		final long timeLevelOID = (Long) model.get("timeLevel");
		final MonthRange timeLevelRange = DimensionAccess.getInstance()
				.getTimeLevel(timeLevelOID).getTimeLevelMonthRange();
		// The new state combines the time level's allowed range, the currently stored "monthRange"
		// and a calendar-year periodicity.
		periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
				timeLevelRange, (MonthRange) model.get("monthRange"),
				new Periodicity(DeviantYear.calendarYear, (byte) 2)));
	}

	/**
	 *
	 * Adds the GUI-components
	 */
	private void addComponents() {
		// Rows appear in this order: type, name, period, then the execution components.
		addTypComponent();
		addNameComponent();
		addLabelWithComponentRow(UIText.DE("Zeitraum:"),
				periodRangeChooser);
		addExecutionComponents();
	}
}

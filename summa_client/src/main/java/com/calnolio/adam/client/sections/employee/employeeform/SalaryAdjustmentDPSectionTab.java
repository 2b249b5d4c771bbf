package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.panels.SalaryAdjustmentFormPanel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class SalaryAdjustmentDPSectionTab extends AbstractScrollFormDPSectionTab {

	private SalaryAdjustmentFormPanel salaryAdjustmentPanel;
	
	public SalaryAdjustmentDPSectionTab() {
		super((Data) UIText.DE("Gehaltsanpassung"), true);
	}
	
	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		// && binds tighter than ||, so HR gets (TEAM_L and FINISHED) or TALK or SIGN. Example: HR
		// in TEAM_L at WORK_IN_PROGRESS sees nothing. Talk types other than ANNUAL_INTERVIEW are
		// always hidden.
		setShow(
				// Only visible for annual interviews
				talkType == TalkType.ANNUAL_INTERVIEW &&
				(
					// HR user may access once TEAM_L is finished and in TALK and SIGN phases
					(isHrRated && (talkPhase == Phase.TEAM_L && phaseState == PhaseState.FINISHED || talkPhase == Phase.TALK || talkPhase == Phase.SIGN))
					||
					// Editors may access during SIGN phase
					(talkPhase == Phase.SIGN && role.isEditor())
					||
					// Supervisor may access in TALK phase
					(talkPhase == Phase.TALK && role == EmployeeRole.SUPERVISOR)
					||
					// Editors may access in TALK phase once it is at least WORK_IN_PROGRESS
					(talkPhase == Phase.TALK && phaseState.isEqualOrLater(PhaseState.WORK_IN_PROGRESS) && role.isEditor())
				)
		);
		salaryAdjustmentPanel.updateBy(role, talkPhase, phaseState, isHrRated);
	}

	@Override
	protected void activate() {
		salaryAdjustmentPanel.activate();
	}

	@Override
	protected void deactivate() {
		salaryAdjustmentPanel.deactivate();
	}

	@Override
	protected void initUI() {
		// The panel exists only after initUI. Usability is not overridden here, so the base class
		// decides it.
		salaryAdjustmentPanel = new SalaryAdjustmentFormPanel(model, context);
		FormLayout innerLayout = getInnerLayout();
		innerLayout.add(0, 0, salaryAdjustmentPanel, BOTH_FILL);
		innerLayout.addColumnToFillIfSpaceAvailable(0);
		innerLayout.addRowToFillIfSpaceAvailable(0);
	}

}

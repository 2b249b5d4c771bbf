/*
 * Detail-panel tab for development planning that stacks a development form above a training form
 * in a scroll form. updateBy merges an HR rule and a general role rule into one visibility flag
 * and passes the talk context to both panels. The panels are created in initUI, which has to run
 * before updateBy, activate or deactivate use them.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.panels.DevelopmentFormPanel;
import com.calnolio.adam.client.sections.employee.panels.TrainingFormPanel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class DevelopmentDPSectionTab extends AbstractScrollFormDPSectionTab {
	
	private DevelopmentFormPanel developmentPanel;
	private TrainingFormPanel trainingPanel;
	
	public DevelopmentDPSectionTab() {
		super((Data) UIText.DE("Planung"), true);
	}
	
	@Override
	public boolean shouldSetUsable(Usable source, boolean expectedValue) {
		if(model == null) {
			return super.shouldSetUsable(source, expectedValue);
		}
		// Editing is blocked in the SIGN phase, and when the state is FINISHED for an editor who
		// is not an HR user. Without a model the decision is left to the base class.
		return !(getPhaseState().equals(PhaseState.FINISHED) && getRole().isEditor() && !isHrUser()) 
				&& !(getPhase() == Phase.SIGN) 
				&& super.shouldSetUsable(source, expectedValue);
	}
	
	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		// This covers HR viewers whose role alone may not grant access. For example, role NONE,
		// HR-rated, phase EMPLOYEE and state FINISHED gives true here, so the tab is shown even
		// though the role clause below fails.
		boolean allowToViewAndEdit = 
				// Allow HR to see development plan if phase is at least TEAM_L
				(isHrRated && (talkPhase.isEqualOrLater(Phase.TEAM_L) || 
						// or if phase is EMPLOYEE and phase state is FINISHED
						(talkPhase == Phase.EMPLOYEE && phaseState == PhaseState.FINISHED)));
		// Either clause alone is enough to show the tab.
		setShow(
				// all roles may see and edit if phase is at least PREPARE
				(role != EmployeeRole.NONE && talkPhase.isEqualOrLater(Phase.PREPARE)) ||
				allowToViewAndEdit
		);
		developmentPanel.updateBy(role, talkPhase, phaseState, isHrRated);
		trainingPanel.updateBy(role, talkPhase, phaseState, isHrRated);
	}

	@Override
	protected void activate() {
		developmentPanel.activate();
		trainingPanel.activate();
	}

	@Override
	protected void deactivate() {
		developmentPanel.deactivate();
		trainingPanel.deactivate();
	}

	@Override
	protected void initUI() {
		// Row 0 fills only horizontally and row 1 takes the spare height, so the training panel
		// grows while the development panel keeps its preferred height.
		developmentPanel = new DevelopmentFormPanel(model, context);
		trainingPanel = new TrainingFormPanel(model, context);
		FormLayout innerLayout = getInnerLayout();
		innerLayout.add(0, 0, developmentPanel, HORIZONTAL_FILL);
		innerLayout.add(0, 1, trainingPanel, BOTH_FILL);
		innerLayout.addColumnToFillIfSpaceAvailable(0);
		innerLayout.addRowToFillIfSpaceAvailable(1);
	}

}

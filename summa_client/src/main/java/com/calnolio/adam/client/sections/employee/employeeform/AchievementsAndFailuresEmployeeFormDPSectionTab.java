/*
 * Detail-panel tab that shows an achievements form above a failures form inside the scroll form of
 * its base class. updateBy works out visibility from the talk phase, phase state, role and HR
 * flag, then passes the same context to both panels. activate and deactivate only delegate to the
 * panels. Both panels are created in initUI, so updateBy, activate and deactivate must not run
 * before initUI has assigned them.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.panels.AchievementsFormPanel;
import com.calnolio.adam.client.sections.employee.panels.FailuresFormPanel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class AchievementsAndFailuresEmployeeFormDPSectionTab extends
		AbstractScrollFormDPSectionTab {

	/**
	 * Both panel fields stay null until initUI runs.
	 */
	private AchievementsFormPanel achievementsPanel;
	private FailuresFormPanel failuresPanel;

	public AchievementsAndFailuresEmployeeFormDPSectionTab() {
		super((Data) UIText.DE("Erfolge und Fehlschl\u00e4ge"), true);
	}
	
	@Override
	public boolean shouldSetUsable(Usable source, boolean expectedValue) {
		if (model == null) {
			return super.shouldSetUsable(source, expectedValue);
		}
		// Without a model only the base rule applies. With a model, editing is blocked in the SIGN
		// phase, and also for an editor who is not an HR user once the phase state is FINISHED.
		// For example, an editor who is not an HR user with state FINISHED gives false || false ||
		// false, so the result is false no matter what the base class returns.
		return (!getPhaseState().equals(PhaseState.FINISHED) 
						|| !getRole().isEditor()
						|| isHrUser())
				&& (getPhase() != Phase.SIGN)
				&& super.shouldSetUsable(source, expectedValue);
	}

	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		// For example, an HR-rated viewer whose role is NONE and whose talk is in the EMPLOYEE
		// phase sees the tab only once phaseState is FINISHED, through the last branch.
		setShow(
				// Every participating role can see the achievements from the employee phase on
				(talkPhase.isEqualOrLater(Phase.EMPLOYEE) && !role.equals(EmployeeRole.NONE)) ||
				// Supervisor can update achievements in preparation phase
				(talkPhase.equals(Phase.PREPARE) && role.isEditor()) ||
				(
					isHrRated && (
						// HR may see/edit the achievements from the TEAM_L phase on
						talkPhase.isEqualOrLater(Phase.TEAM_L) ||
						// HR is allowed to update achievements after employee rating is finished
						(
							(talkPhase.equals(Phase.EMPLOYEE) && phaseState.equals(PhaseState.FINISHED))
						)
					)
				)
		);
		// The panels are updated even when the tab has just been hidden, so their state follows
		// the context either way.
		achievementsPanel.updateBy(role, talkPhase, phaseState, isHrRated);
		failuresPanel.updateBy(role, talkPhase, phaseState, isHrRated);
	}
	
	@Override
	protected void activate() {
		achievementsPanel.activate();
		failuresPanel.activate();
	}

	@Override
	protected void deactivate() {
		achievementsPanel.deactivate();
		failuresPanel.deactivate();
	}

	@Override
	protected void initUI() {
		achievementsPanel = new AchievementsFormPanel(model, context);
		failuresPanel = new FailuresFormPanel(model, context);
		
		FormLayout innerLayout = getInnerLayout();
		// The achievements panel fills only horizontally in row 0. Row 1 is the one marked to take
		// spare height, so only the failures panel grows vertically.
		innerLayout.add(0, 0, achievementsPanel, HORIZONTAL_FILL);
		innerLayout.add(0, 1, failuresPanel, BOTH_FILL);
		innerLayout.addColumnToFillIfSpaceAvailable(0);
		innerLayout.addRowToFillIfSpaceAvailable(1);
	}
	
}

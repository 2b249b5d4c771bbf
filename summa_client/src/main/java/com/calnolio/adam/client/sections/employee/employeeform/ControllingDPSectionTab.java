/*
 * Detail-panel tab that shows a goals form and a training-goals form, one above the other, in a
 * scroll form. Both panels come from GoalsFormPanel factory methods in initDPSection, so they
 * exist before initUI lays them out and before updateBy, activate or deactivate reach them.
 * Visibility depends only on read access or the HR flag. The talk phase and state are passed on to
 * the panels.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.panels.GoalsFormPanel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class ControllingDPSectionTab extends AbstractScrollFormDPSectionTab {
	
	private GoalsFormPanel goalsPanel;
	private GoalsFormPanel trainingGoalsPanel;
	
	public ControllingDPSectionTab() {
		super((Data) UIText.DE("Controlling"), true);
	}
	
	@Override
	public boolean shouldSetUsable(Usable source, boolean expectedValue) {
		if(model == null) {
			return super.shouldSetUsable(source, expectedValue);
		}
		// This is the same rule as in the achievements tab, written in negated form. It blocks the
		// SIGN phase, and it blocks FINISHED for an editor who is not an HR user. With no model,
		// only the base rule decides.
		return !(getPhaseState().equals(PhaseState.FINISHED) && getRole().isEditor() && !isHrUser()) 
				&& !(getPhase() == Phase.SIGN)
				&& super.shouldSetUsable(source, expectedValue);
	}
	
	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		// Unlike the other tabs here, the phase does not affect visibility. A role with read
		// access, or any HR-rated view, shows the tab in every phase.
		setShow(role.hasReadAccess() || isHrRated);
		goalsPanel.updateBy(role, talkPhase, phaseState, isHrRated);
		trainingGoalsPanel.updateBy(role, talkPhase, phaseState, isHrRated);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		// The base initialisation runs first, then the panels are built with model and context.
		// Moving panel creation after initUI would leave initUI adding null components.
		super.initDPSection(dpSection);
		goalsPanel = GoalsFormPanel.createForGoals(model, context);
		trainingGoalsPanel = GoalsFormPanel.createForTrainingGoals(model, context);
	}
	
	@Override
	protected void activate() {
		goalsPanel.activate();
		trainingGoalsPanel.activate();
	}

	@Override
	protected void deactivate() {
		goalsPanel.deactivate();
		trainingGoalsPanel.deactivate();
	}

	@Override
	protected void initUI() {
		FormLayout innerLayout = getInnerLayout();
		// The goals panel stretches only horizontally. Row 1 takes the spare height, so the
		// training-goals panel absorbs any extra space.
		innerLayout.add(0, 0, goalsPanel, HORIZONTAL_FILL);
		innerLayout.add(0, 1, trainingGoalsPanel, BOTH_FILL);
		innerLayout.addColumnToFillIfSpaceAvailable(0);
		innerLayout.addRowToFillIfSpaceAvailable(1);
	}
}

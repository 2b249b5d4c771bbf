package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class RatingDPSectionTab extends AbstractRatingDPSectionTab {

	public RatingDPSectionTab() {
		super((Data) UIText.DE("Bewertung"),"formEntryCategories","employee_");
	}
	
	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		// The base update runs first. The setShow below runs after it and fixes the tab's
		// visibility.
		super.updateBy(talkType, role, talkPhase, phaseState, isHrRated);
		// employee doesn't have access to the employee rating in PREPARATION
		boolean allowToViewEdit = 
				// Allow HR to see the rating if phase is at least TEAM_L
				(isHrRated && (talkPhase.isEqualOrLater(Phase.TEAM_L) || 
						// or if phase is EMPLOYEE and phase state is FINISHED
						(talkPhase == Phase.EMPLOYEE && phaseState == PhaseState.FINISHED)));
		// Nothing shows before PREPARE. In PREPARE, read access alone is not enough; only editors
		// or the HR grant show the tab there.
		setShow(
				// only visible if phase is at least PREPARE
				(talkPhase.isEqualOrLater(Phase.PREPARE)) && (
						allowToViewEdit || 
						// Supervisors view and edit even in Phase PREPARE 
						role.isEditor() ||
						// ReadAccess allows to view all phases if not in phase PREPARE
						(role.hasReadAccess() && talkPhase != Phase.PREPARE))
		);
	}
	
	@Override
	protected UIText getNoCategoryText() {
		return UIText.DE("Es sind keine Bewertungskategorien f\u00fcr die aktuelle Stelle des Mitarbeiters hinterlegt.");
	}
	
	/**
	 * This tab adds no content of its own and returns 0.
	 */
	@Override
	protected int prepareUI(FormLayout layout) {
		return 0;
	}

}

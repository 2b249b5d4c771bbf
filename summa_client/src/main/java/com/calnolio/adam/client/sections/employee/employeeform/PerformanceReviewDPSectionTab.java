/*
 * Detail-panel tab that holds a single MAG form panel in a scroll form. It is visible only to
 * editors or HR in the TALK and SIGN phases, and editable only in TALK before that phase is
 * finished. The panel is created in initUI, which must come before updateBy, activate or
 * deactivate.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.panels.MAGFormPanel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class PerformanceReviewDPSectionTab extends
		AbstractScrollFormDPSectionTab {

	private MAGFormPanel magPanel;

	public PerformanceReviewDPSectionTab() {
		super((Data) UIText.DE("Gespr\u00e4ch"), true);
	}
	
	@Override
	public boolean shouldSetUsable(Usable source, boolean expectedValue) {
		if(model == null){
			return super.shouldSetUsable(source, expectedValue);
		}
		// Unlike the sibling tabs, this reads phase and phase state straight from the model under
		// the keys "phase" and "phaseState" and casts them.
		PhaseState phaseState = (PhaseState) model.getValue("phaseState");
		Phase phase = (Phase) model.getValue("phase");
		// For example, phase TALK with a state other than FINISHED allows editing, subject to the
		// base rule. In SIGN the tab stays visible but is never editable.
		return !phaseState.equals(PhaseState.FINISHED) && phase.equals(Phase.TALK) && super.shouldSetUsable(source, expectedValue);
	}
	
	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		setShow(
				// Editors or HR only ...
				(role.isEditor() || isHrRated) && 
				// ... in the talk and sign phases
				(talkPhase == Phase.TALK || talkPhase == Phase.SIGN)
		);
		magPanel.updateBy(role, talkPhase, phaseState, isHrRated);
	}

	@Override
	protected void activate() {
		magPanel.activate();
	}

	@Override
	protected void deactivate() {
		magPanel.deactivate();
	}

	@Override
	protected void initUI() {
		// The single panel fills both directions and column 0 and row 0 take all spare space, so
		// the form occupies the whole inner area.
		magPanel = new MAGFormPanel(model, context);
		FormLayout innerLayout = getInnerLayout();
		innerLayout.add(0, 0, magPanel, BOTH_FILL);
		innerLayout.addColumnToFillIfSpaceAvailable(0);
		innerLayout.addRowToFillIfSpaceAvailable(0);
	}
}

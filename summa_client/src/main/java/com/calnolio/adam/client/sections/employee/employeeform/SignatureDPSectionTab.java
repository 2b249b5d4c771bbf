/*
 * Detail-panel tab holding a single signature form in a scroll form. It is visible only in the
 * SIGN phase, and only to editors or in HR mode. The panel is built in initDPSection right after
 * the base initialisation, so it already exists when initUI lays it out and when updateBy,
 * activate or deactivate forward to it.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.panels.SignatureFormPanel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class SignatureDPSectionTab extends AbstractScrollFormDPSectionTab {

	private SignatureFormPanel signaturePanel;
	
	public SignatureDPSectionTab() {
		super((Data) UIText.DE("Unterschrift"), true);
	}

	@Override
	public void updateBy(TalkType talkType, EmployeeRole role,
			Phase talkPhase, PhaseState phaseState, boolean isHrRated) {
		// For example, an HR-rated viewer without the editor role sees the tab in SIGN. An editor
		// in TALK does not.
		setShow( 
				// Only visible in Signature phase if the user is either editor or in HR mode
				(role.isEditor() || isHrRated) && (talkPhase == Phase.SIGN)
		);
		signaturePanel.updateBy(role, talkPhase, phaseState, isHrRated);
	}
	
	@Override
	protected void initDPSection(DPSection dpSection) {
		super.initDPSection(dpSection);
		// The panel is created here and not in initUI, so a later updateBy can reach it as soon as
		// section initialisation is done.
		this.signaturePanel = new SignatureFormPanel(model, context);
	}
	
	@Override
	protected void activate() {
		signaturePanel.activate();
	}

	@Override
	protected void deactivate() {
		signaturePanel.deactivate();
	}

	@Override
	protected void initUI() {
		FormLayout innerLayout = getInnerLayout();
		// The panel fills both directions, and column 0 and row 0 take all spare space.
		innerLayout.add(0, 0, signaturePanel, BOTH_FILL);
		innerLayout.addColumnToFillIfSpaceAvailable(0);
		innerLayout.addRowToFillIfSpaceAvailable(0);
	}

}

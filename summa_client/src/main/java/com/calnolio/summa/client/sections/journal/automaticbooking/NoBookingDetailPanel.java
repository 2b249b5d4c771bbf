/*
 * Shows a fixed bold red notice that automatic counter-booking is deactivated, inside a titled
 * form that fills the panel. It binds to no model, so the section, activation and financial-area
 * hooks have nothing to do.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class NoBookingDetailPanel extends CounterBookingRulesDetailPanel {
	private FormPanel notActivatedForm = new FormPanel((Data) UIText.DE("Nicht aktiviert"), true);
	private MultiLineLabel messageLabel = new MultiLineLabel((Data) UIText.DE("Die automatische Gegenbuchung ist deaktiviert."));

	public NoBookingDetailPanel() {
		// The layout is built once here, because no later hook touches it.
		initLayout();
	}

	@Override
	public void setUsable(final boolean usable) {
		super.setUsable(usable);
		// Only the notice form needs to follow usability.
		notActivatedForm.setUsable(usable);
	}

	@Override
	protected void initDPSection() {
		// nothing
	}

	@Override
	protected void doActivate() {
		// nothing
	}

	@Override
	protected void doDeactivate() {
		// nothing
	}

	@Override
	protected void financialAreaChanged(final FinancialAreaTreeDataNode financialArea) {
		// nothing
	}

	private void initLayout() {
		messageLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
		messageLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

		notActivatedForm.add(0, 0, messageLabel, FormPanel.BOTH_FILL);
		// Gives spare width to column 0, where the message is filled in both directions.
		notActivatedForm.addColToFillIfSpaceAvailable(0);
		VerticalFormFlowLayout.createEmbeddedDefault(this).addFillableRow(notActivatedForm);
	}

}

/*
 * Carries the outcome of the legal-consolidation configuration dialog: the cancel flag plus the
 * chosen period and configuration view, which the booking action reads only after checking that
 * the dialog was not cancelled.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;

import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

public class NewLegalConsolidationConfigDialogResult extends DialogResult implements BEDialogResult {

	@NotNull
	private final Period period;
	@NotNull
	private final IdentifiableView view;

	NewLegalConsolidationConfigDialogResult(boolean wasDialogCanceled, @NotNull Period period, @NotNull IdentifiableView view) {
		super(wasDialogCanceled);
		this.period = period;
		this.view = view;
	}

	IdentifiableView getView() {
		return view;
	}

	Period getPeriod() {
		return period;
	}
}

/*
 * Shows an explanation text above a list editor in which the user picks the display currencies
 * whose values may be stored to speed up display. The list is bound to the section model's
 * "optionallyStoredDisplayCurrencies" key through a display-currency list model. activate and
 * deactivate do nothing, so the tab only works through its bindings.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.summa.client.fi.fi_conso2.base.DisplayCurrencyListEditorModel;

import ln.base_data.i18n.UIName;

/**
 * Configuration panel tab for the display currencies for which values
 * may be stored to speed up display.
 */
public class PerformanceDPSectionTab extends DPSectionTab{

	private final MultiLineLabel descriptionLabel = new MultiLineLabel(UIName.DE(
	"W\u00e4hlen Sie in dieser Liste die Anzeigew\u00e4hrungen, f\u00fcr die " +
	"ggf. Werte gespeichert werden. Dadurch wird das Anzeigen der Werte in diesen " +
	"Anzeigew\u00e4hrungen beschleunigt. Bitte beachten Sie, dass dadurch der " +
	"Speicherbedarf erh\u00f6ht wird."));
	private final ListEditor currencyListEditor = new ListEditor();

	PerformanceDPSectionTab() {
		super(UIName.DE("Performance"));
		this.descriptionLabel.setFakePreferredSize(true, false);
	}

	@Override
	protected void initDPSection(final DPSection dpSection) {
		DPSectionModel model = dpSection.getDPSectionModel();
		// A new list model is created on each initDPSection, which binds the editor to that
		// section's model.
		this.currencyListEditor.setModel(new DisplayCurrencyListEditorModel(model, "optionallyStoredDisplayCurrencies"));
		// Moving entries is turned off, so the user can only add and remove currencies, not
		// reorder them.
		this.currencyListEditor.setMoveAvailable(false);
	}

	@Override
	protected void activate() {

	}

	@Override
	protected void deactivate() {

	}

	@Override
	protected void initUI() {
		this.add(0, 0, this.descriptionLabel, FormPanel.HORIZONTAL_FILL);
		// The label fills the width and may shrink to 20. The list takes the remaining height and
		// may shrink down to zero.
		this.add(0, 1, this.currencyListEditor, FormLayout.VERTICAL_FILL);

		this.addColToFillIfSpaceAvailable(this.descriptionLabel);
		this.setColToCrunchIfNecessary(this.descriptionLabel, 20);
		this.addRowToFillIfSpaceAvailable(this.currencyListEditor);
		this.setRowToCrunchIfNecessary(this.currencyListEditor, 0);

	}

}

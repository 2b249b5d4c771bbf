/*
 * Specialises the currency panel for transaction currencies. An "Anzeigewährung:" row with a link
 * to the direct display currency is added after the name. For two fixed oids, both that row and
 * the decimal digits are hidden. The link is built in initUI before the base layout, and it
 * follows the section's activate, deactivate and usable calls.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.NavigatablePanelHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import static ln.base_data.i18n.UIText.DE;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel for transaction currencies, with display currency below
 */
public final class TransactionCurrencyDPSection extends CurrencyDPSectionBase {

	private final LNLabel displayCurrencyCaptionLabel = LNLabel.createCaption(DE("Anzeigewährung:"));
	private NavigatablePanelHyperlink<DisplayCurrencyTreeDataNode> displayCurrencyLink;

	@Override
	public void activate() {
		super.activate();
		// Depends on initUI having created the link, that is, on initDPSection having run.
		displayCurrencyLink.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		displayCurrencyLink.deactivate();
	}

	public @Nullable HelpID getHelpID() {
		return HelpID.create("NewTransactionCurrencyDialog");
	}

	public Class getDPSectionModelClass() {
		return TransactionCurrencyDPSectionModel.class;
	}

	@Override
	public void setUsableComponents(final boolean enabled) {
		super.setUsableComponents(enabled);
		// Inverted like the type label: the link is usable only while editing is off.
		displayCurrencyLink.setUsable(! enabled);
	}

	@Override
	protected int addRowAfterName(final FormPanel _formPanel, final int _aktRow) {
		_formPanel.add(0, _aktRow, displayCurrencyCaptionLabel, FormAlignment.LABEL_WEST);
		_formPanel.add(1, _aktRow, displayCurrencyLink, FormAlignment.WEST);
		// With the default layout this fills row 2 and returns 3, so the decimal digits row moves
		// to row 3.
		return _aktRow + 1;
	}

	@Override
	protected void oidChanged() {
		super.oidChanged();
		// some currencies have no display currency
		final boolean visible = ! isExcludedOid();
		displayCurrencyCaptionLabel.setVisible(visible);
		displayCurrencyLink.setVisible(visible);
	}

	/**
	 * The decimal digits are only visible on non excluded oid dimensions.
	 */
	@Override
	protected boolean isDecimalDigitsVisible() {
		return ! isExcludedOid();
	}

	@Override
	protected void initUI() {
		// Must be set before super.initUI, because the base layout calls addRowAfterName, which
		// adds this link to the form. It is bound to the "directDisplayCurrency" model key.
		displayCurrencyLink =
			new NavigatablePanelHyperlink<DisplayCurrencyTreeDataNode>(
				getDetailPanelContext(),
				CurrencyDPSectionBase::getCurrencyName,
				n -> null,
				this::createNavigationPoint
		);

		displayCurrencyLink.setModelAndKey(getDPSectionModel(), "directDisplayCurrency");
		super.initUI();
	}

	/**
	 * @return true iff current oid belongs to an excluded currency
	 */
	private boolean isExcludedOid() {
		// Unboxes the model's "oid", so a missing oid throws NullPointerException. Exactly the two
		// oids 1355 and 1356 are excluded.
		final long oid = ((Long)model.get("oid")).longValue();

		return oid == 1355L ||
			 	oid == 1356L;
	}
}

// vim: set ts=4 sw=4:

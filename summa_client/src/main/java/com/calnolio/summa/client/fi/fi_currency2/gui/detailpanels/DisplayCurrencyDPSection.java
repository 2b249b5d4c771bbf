/*
 * Specialises the currency panel for display currencies. A "Bezug auf:" row is inserted before the
 * name, holding a link to the reference transaction currency, and that row is hidden when the
 * model has no such currency. The decimal digits are hidden for one fixed base oid. The link is
 * created in initUI before the base layout runs, and it follows the section's activate, deactivate
 * and usable calls.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.NavigatablePanelHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import jvm.ui_svg.resources.SwingIcon;

import static ln.base_data.i18n.UIText.DE;

import org.jetbrains.annotations.Nullable;

public class DisplayCurrencyDPSection extends CurrencyDPSectionBase {

	private final LNLabel referenceCaptionLabel = LNLabel.createCaption(DE("Bezug auf:"));
	private final InnerFormPanel referenceInnerPanel = new InnerFormPanel();
	private NavigatablePanelHyperlink<TransactionCurrencyTreeDataNode> referenceCurrencyLink;

	@Override
	public void activate() {
		super.activate();
		// The link is created in initUI, so activation must come after initDPSection.
		referenceCurrencyLink.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		referenceCurrencyLink.deactivate();
	}

	public @Nullable HelpID getHelpID() {
		return HelpID.create("NewDisplayCurrencyDialog");
	}

	public Class getDPSectionModelClass() {
		return DisplayCurrencyDPSectionModel.class;
	}

	@Override
	public void setUsableComponents(final boolean enabled) {
		super.setUsableComponents(enabled);
		// Inverted like the type label: the link is usable only while editing is off.
		referenceCurrencyLink.setUsable(! enabled);
	}

	@Override
	protected int addRowBeforeName(final FormPanel _formPanel, final int _aktRow) {
		_formPanel.add(0, _aktRow, referenceCaptionLabel, FormAlignment.NORTHWEST);
		_formPanel.add(1, _aktRow, referenceInnerPanel, FormAlignment.HORIZONTAL_FILL);
		// Returning row + 1 moves the name row down, to row 2 instead of row 1.
		return _aktRow + 1;
	}

	@Override
	protected void oidChanged() {
		super.oidChanged();
		final TransactionCurrencyTreeDataNode referenceCurrency =
			(TransactionCurrencyTreeDataNode)model.getValue("referenceTransactionCurrency");
		// The whole reference row, caption and inner panel, is hidden when the
		// "referenceTransactionCurrency" value is null.
		final boolean visible = referenceCurrency != null;
		referenceCaptionLabel.setVisible(visible);
		referenceInnerPanel.setVisible(visible);
	}

	@Override
	protected void initUI() {
		// Must exist before super.initUI, which calls addRowBeforeName and places
		// referenceInnerPanel. The link takes its text from getCurrencyName, its second function
		// returns null for every node, and it navigates through createNavigationPoint.
		referenceCurrencyLink =
			new NavigatablePanelHyperlink<TransactionCurrencyTreeDataNode>(
				getDetailPanelContext(),
				CurrencyDPSectionBase::getCurrencyName,
				n -> null,
				this::createNavigationPoint
		);

		referenceCurrencyLink.setModelAndKey(getDPSectionModel(), "referenceTransactionCurrency");

		final FormLayout referenceLayout = FormLayout.createEmbeddedDefault(referenceInnerPanel);
		final LNLabel referenceMediumLabel = LNLabel.createCaption(DE("Transaktionswährung"));
		referenceMediumLabel.setIcon(SwingIcon.Currency_16);
		referenceLayout.add(0, 0, referenceMediumLabel, FormLayout.LABEL_WEST);
		referenceLayout.add(1, 0, referenceCurrencyLink, FormAlignment.WEST);

		super.initUI();
	}

	/**
	 * The decimal digits are only visible on non base currency dimensions.
	 */
	@Override
	protected boolean isDecimalDigitsVisible() {
		return ! isBaseCurrencyOid();
	}

	private boolean isBaseCurrencyOid() {
		// Unboxes the model's "oid" as a Long, so a missing oid throws NullPointerException. Only
		// the single oid 1320 counts as the base.
		final long oid = ((Long)model.get("oid")).longValue();
		return oid == 1320L;
	}
}

// vim: set ts=4 sw=4:

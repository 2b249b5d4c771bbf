package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.businessevent.credit.CommitmentInterestDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

/**
 * Tab for the commitment interest of a credit: the interest period, the base amount and how the
 * costs are shown. The interest/payment elements are kept inside the interest period.
 */
final class CommitmentInterestDPSectionTab extends CreditSectionTab
{
	private final PanelDayField startDayField = new PanelDayField();
	private final PanelDayField endDayField = new PanelDayField();
	private final PanelCheckBox untilDayBeforeBorrowingCheckBox =
			new PanelCheckBox(UIText.DE("Bis zum Tag vor der Auszahlung"));
	private final PanelFormattedNumberField baseAmountField = new PanelFormattedNumberField();
	private final PanelCheckBox startingCreditAmountCheckBox =
			new PanelCheckBox(UIText.DE("Berechnung auf Basis des Kreditbetrags"));
	private final PanelCheckBox showInEveryMonthCheckBox =
			new PanelCheckBox(UIText.DE("Zinsaufwand in jedem Monat ausweisen"));

	private boolean active;

	/** Fits the interest/payment elements to a changed interest period while the tab is active. */
	private final PropertyChangeListener periodListener = e -> {
		if (active) {
			fitElementsToPeriod();
		}
	};

	public CommitmentInterestDPSectionTab()
	{
		super(UIText.DE("Bereitstellungszinsen"));
	}

	@Override
	protected void initDPSection(DPSection dpSection)
	{
		super.initDPSection(dpSection);
		startDayField.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_START_DAY);
		endDayField.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_END_DAY);
		untilDayBeforeBorrowingCheckBox.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_UNTIL_DAY_BEFORE_BORROWING);
		baseAmountField.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_VALUE_CALC_BASE_AMOUNT);
		startingCreditAmountCheckBox.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_IS_STARTING_CREDIT_AMOUNT);
		showInEveryMonthCheckBox.setModelAndKey(getDpSectionModel(), CommitmentInterestDataContainer.CI_SHOW_INTEREST_COSTS_IN_EVERY_MONTH);

		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(CommitmentInterestDataContainer.CI_START_DAY, periodListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(CommitmentInterestDataContainer.CI_END_DAY, periodListener);
	}

	@Override
	protected void initUI()
	{
		FormLayout layout = getContentPanelLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Beginn")), LABEL_WEST);
		layout.add(1, 0, startDayField, WEST);
		layout.add(0, 1, LNLabel.createCaption(UIText.DE("Ende")), LABEL_WEST);
		layout.add(1, 1, endDayField, WEST);
		layout.add(1, 2, untilDayBeforeBorrowingCheckBox, WEST);
		layout.add(0, 3, LNLabel.createCaption(UIText.DE("Berechnungsbasis")), LABEL_WEST);
		layout.add(1, 3, baseAmountField, WEST);
		layout.add(1, 4, startingCreditAmountCheckBox, WEST);
		layout.add(1, 5, showInEveryMonthCheckBox, WEST);
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(5);
	}

	@Override
	protected void activate()
	{
		active = true;
		// Period changes made while the tab was hidden are fitted now.
		fitElementsToPeriod();
	}

	@Override
	protected void deactivate()
	{
		active = false;
	}

	@Override
	protected void transactionCurrencyDecimalDigitsChanged(double factor, TransactionCurrencyTreeDataNode newTransactionCurrency)
	{
		// Same rule as the credit amount: the stored long value stays, only the digits change.
		FormattedNumber baseAmount = getDpSectionModel().get(CommitmentInterestDataContainer.CI_VALUE_CALC_BASE_AMOUNT);
		if (baseAmount != null) {
			getDpSectionModel().set(CommitmentInterestDataContainer.CI_VALUE_CALC_BASE_AMOUNT,
					new FormattedNumber(baseAmount.longValue(), newTransactionCurrency.getDecimalDigits(), baseAmount.isShowZero()));
		}
	}

	private void fitElementsToPeriod()
	{
		Date startDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_START_DAY);
		Date endDay = getDpSectionModel().get(CommitmentInterestDataContainer.CI_END_DAY);
		List<InterestRateAndPaymentElementContainer> elements =
				getDpSectionModel().get(CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS);
		if (startDay == null || endDay == null || elements == null || elements.isEmpty()) {
			return;
		}
		if (CommitmentInterestDataContainer.fitInterestPaymentElementsToRange(
				Month.create(startDay.getYear(), startDay.getMonth()),
				Month.create(endDay.getYear(), endDay.getMonth()), elements)) {
			getDpSectionModel().propHasChanged().set(true);
			getDpSectionModel().firePropertyChange(CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS);
		}
	}
}

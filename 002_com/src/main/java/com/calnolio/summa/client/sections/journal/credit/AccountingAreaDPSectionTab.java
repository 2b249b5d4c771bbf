package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.XDialog;

/**
 * Tab for the running rates of a credit: repayment day, interest calculation base and how the
 * interest is shown. The interest elements are kept inside the credit period.
 */
final class AccountingAreaDPSectionTab extends CreditSectionTab
{
	private static final String startDayKey = "startDay";
	private static final String monthCountKey = "monthCount";

	/** Day of the month the rate is paid, 1 to 31. */
	private final PanelFormattedNumberField repaymentDayField = new PanelFormattedNumberField(40, 1d, 31d);
	private final LNRadioButton dailyButton = new LNRadioButton(UIText.DE("Taggenau"));
	private final LNRadioButton monthEndButton = new LNRadioButton(UIText.DE("Zum Monatsende"));
	private final LNRadioButton monthBeginButton = new LNRadioButton(UIText.DE("Zum Monatsanfang"));
	private final PanelCheckBox showInEveryMonthCheckBox =
			new PanelCheckBox(UIText.DE("Zinsaufwand in jedem Monat ausweisen"));
	private final PanelCheckBox addInterestCheckBox =
			new PanelCheckBox(UIText.DE("Zinsen zur Restschuld hinzuaddieren"));
	private final LNHyperlink interestCalculationLink = new LNHyperlink(UIText.DE("Zinsberechnung anzeigen"));

	private DPSection section;
	private XDialog interestCalculationDialog;
	private boolean active;

	/** Fits the interest elements to a changed credit period while the tab is active. */
	private final PropertyChangeListener periodListener = e -> {
		if (active) {
			fitInterestElementsToPeriod();
		}
	};

	public AccountingAreaDPSectionTab()
	{
		super(UIText.DE("Raten und Zinsen"));
	}

	@Override
	protected void initDPSection(DPSection dpSection)
	{
		super.initDPSection(dpSection);
		this.section = dpSection;
		repaymentDayField.setModelAndKey(getDpSectionModel(), RunningRateDataContainer.RR_AMORTIZATION_VALIDATION);
		showInEveryMonthCheckBox.setModelAndKey(getDpSectionModel(), RunningRateDataContainer.RR_SHOW_INTEREST_COSTS_IN_EVERY_MONTH);
		addInterestCheckBox.setModelAndKey(getDpSectionModel(), RunningRateDataContainer.RR_ADD_INTEREST_TO_REMAINING_DEBT);

		// The three buttons write the value calculation base as a Byte.
		ButtonGroup group = new ButtonGroup();
		bindRadioButton(group, dailyButton, RunningRateDataContainer.VALUE_CALCULATION_DAILY);
		bindRadioButton(group, monthEndButton, RunningRateDataContainer.VALUE_CALCULATION_MONTH_END);
		bindRadioButton(group, monthBeginButton, RunningRateDataContainer.VALUE_CALCULATION_MONTH_BEGIN);

		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(startDayKey, periodListener);
		getDpSectionModel().getPropertyChangeFacade().addPropertyChangeListener(monthCountKey, periodListener);
	}

	private void bindRadioButton(ButtonGroup group, LNRadioButton button, byte value)
	{
		PanelRadioButtonModel buttonModel = new PanelRadioButtonModel(getDpSectionModel(),
				RunningRateDataContainer.RR_VALUE_CALC_BASE, Byte.valueOf(value));
		group.add(button);
		buttonModel.setGroup(group);
		button.setModel(buttonModel);
	}

	@Override
	protected void initUI()
	{
		interestCalculationLink.addActionListener(e -> showInterestCalculation());

		FormLayout layout = getContentPanelLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Zahltag der Rate")), LABEL_WEST);
		layout.add(1, 0, repaymentDayField, WEST);
		layout.add(0, 1, LNLabel.createCaption(UIText.DE("Zinsberechnung")), LABEL_WEST);
		layout.add(1, 1, dailyButton, WEST);
		layout.add(1, 2, monthEndButton, WEST);
		layout.add(1, 3, monthBeginButton, WEST);
		layout.add(1, 4, showInEveryMonthCheckBox, WEST);
		layout.add(1, 5, addInterestCheckBox, WEST);
		layout.add(1, 6, interestCalculationLink, WEST);
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(6);
	}

	@Override
	protected void activate()
	{
		active = true;
		// Period changes made while the tab was hidden are fitted now.
		fitInterestElementsToPeriod();
	}

	@Override
	protected void deactivate()
	{
		active = false;
	}

	@Override
	protected void transactionCurrencyDecimalDigitsChanged(double factor, TransactionCurrencyTreeDataNode newTransactionCurrency)
	{
		// This tab holds rates in percent and days only; no amount depends on the currency digits.
	}

	/** One non-modal dialog per tab; repeated clicks show it again. */
	private void showInterestCalculation()
	{
		if (interestCalculationDialog == null) {
			interestCalculationDialog = InterestCalculationDialog.createDialog(section.getDetailPanelContext(), getDpSectionModel());
		}
		if (!interestCalculationDialog.isVisible()) {
			interestCalculationDialog.show();
		}
	}

	private void fitInterestElementsToPeriod()
	{
		List<InterestElementContainer> elements = getDpSectionModel().get(RunningRateDataContainer.RR_INTEREST_ELEMENTS);
		if (elements == null || getCreditStartDay() == null) {
			return;
		}
		Month startMonth = Month.create(getCreditStartDay().getYear(), getCreditStartDay().getMonth());
		if (RunningRateDataContainer.fitInterestElementsToRange(startMonth, getCreditEndMonth(), elements)) {
			getDpSectionModel().propHasChanged().set(true);
			getDpSectionModel().firePropertyChange(RunningRateDataContainer.RR_INTEREST_ELEMENTS);
		}
	}
}

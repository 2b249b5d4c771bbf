/*
 * Edits payment counter-booking rules one period at a time, with values typed DELTA. Each part
 * panel binds base period, sales tax and payment mode fields to DELTA_ keys of the shared model
 * and adds three account rows. While active it keeps payment mode and base period consistent:
 * INSTANT_PAYMENT forces the current-month base period, and picking another base period while in
 * instant mode switches to DELAYED_PAYMENT. Payment mode changes clear accounts the new mode does
 * not show, and base period changes reset the partial payments. The base period choices offered
 * depend on whether the financial year starts in month 1.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.widgets.SalesTaxSelectionField;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.Util;

/**
 * Details panel for payment rules.
 */
public final class PaymentDetailPanel
		extends CounterBookingRulesTimeDependentDetailPanel<PaymentBookingRulesDataContainer.PaymentBookingTimeDependentPartContainer, PaymentDetailPanel.PaymentPartPanel> {

	/**
	 * Builds the part panel for one period and calls init() before returning it, because the
	 * constructor only forwards its arguments.
	 */
	@Override
	protected PaymentPartPanel createPartPanel(final DetailPanelContext detailPanelContext,
			final AbstractCounterBookingRulesDPSectionModel sectionModel, final int periodNr) {
		final PaymentPartPanel paymentPanel = new PaymentPartPanel(detailPanelContext, sectionModel, periodNr);
		paymentPanel.init();
		return paymentPanel;
	}

	public static final class PaymentPartPanel
			extends CounterBookingRulesTimeDependentDetailPanel.PartPanel<PaymentBookingRulesDataContainer.PaymentBookingTimeDependentPartContainer> {
		/**
		 * Its item list is set in updateBasePeriodModes on each activate, not in initDetailPanel.
		 */
		private final PanelComboBoxModel basePeriodModel = new PanelComboBoxModel();
		// base period fields
		private final ListSelectionField basePeriodField = new ListSelectionField(basePeriodModel);

		private final SalesTaxSelectionField salesTaxField = new SalesTaxSelectionField();

		private final PanelComboBoxModel paymentModeModel = new PanelComboBoxModel();

		private final ListSelectionField paymentModeField = new ListSelectionField(paymentModeModel);

		private final PaymentPartsEditor counterBookingRules = new PaymentPartsEditor();

		private final LNLabel paymentModeLabel = LNLabel.createCaption((Data) UIText.DE("Zahlungswirksamkeit:"));

		private final RowVisibilityController paymentModeRowVisibility = new RowVisibilityController() {
			@Override
			public boolean isRowVisible() {
				// Don't show the fields for the payment mode
				// "instantPayment".
				return getPaymentMode() != PaymentMode.INSTANT_PAYMENT;
			}
		};

		/**
		 * Only DEPOSIT_ACTIVITY shows the deposit row, so a null mode hides it.
		 */
		private final RowVisibilityController depositRowVisibility = new RowVisibilityController() {
			@Override
			public boolean isRowVisible() {
				// Only show the deposit account in deposit activity mode.
				return getPaymentMode() == PaymentMode.DEPOSIT_ACTIVITY;
			}
		};

		/**
		 * Registered only for the two DELTA keys, so any other name ends in IllegalStateException.
		 * Example: in instant mode, choosing a non-current-month base period sets the mode to
		 * DELAYED_PAYMENT, then resets partial payments to one item for the new base period.
		 */
		private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if (Util.equals("DELTA_KEY_paymentMode", evt.getPropertyName())) {
					resetBasePeriodIfInstant();
					clearAccountsForPaymentMode();
					updatePaymentModeVisibility();
				} else if (Util.equals("DELTA_KEY_basePeriodMode", evt.getPropertyName())) {
					// Instant payment requires the current-month base period, so the mode gives
					// way to the user's new base period.
					if ((isCurrentMonthBasePeriod() == false) && (getPaymentMode() == PaymentMode.INSTANT_PAYMENT)) {
						model.set("DELTA_KEY_paymentMode", PaymentMode.DELAYED_PAYMENT);
					}
					resetPartialPayments();
				} else {
					throw new IllegalStateException("snh: unknown key: " + evt.getPropertyName());
				}
			}
		};

		/**
		 * Private, so only createPartPanel can build it, and it always calls init() afterwards.
		 */
		private PaymentPartPanel(final DetailPanelContext detailPanelContext, final AbstractCounterBookingRulesDPSectionModel paymentDPModel,
				final int periodNr) {
			super(detailPanelContext, paymentDPModel, periodNr);
		}

		@Override
		public void timeLevelChanged(final TimeLevelTreeDataNode timeLevel) {
			super.timeLevelChanged(timeLevel);
			initSalesTaxField();
		}

		@Override
		public void financialAreaChanged(final FinancialAreaTreeDataNode financialArea) {
			super.financialAreaChanged(financialArea);
			initSalesTaxField();
		}

		@Override
		public void activate() {
			super.activate();

			basePeriodModel.activate();
			salesTaxField.activate();
			paymentModeModel.activate();

			model.getPropertyChangeFacade().addPropertyChangeListener("DELTA_KEY_paymentMode", modelChangeListener);
			model.getPropertyChangeFacade().addPropertyChangeListener("DELTA_KEY_basePeriodMode", modelChangeListener);

			// These steps run after the listeners are registered, so any change event from a
			// forced base period reaches modelChangeListener. The base period list is rebuilt on
			// each activation from the model's current financial area.
			resetBasePeriodIfInstant();
			updatePaymentModeVisibility();
			updateBasePeriodModes();
		}

		@Override
		public void deactivate() {
			super.deactivate();
			model.getPropertyChangeFacade().removePropertyChangeListener("DELTA_KEY_paymentMode", modelChangeListener);
			model.getPropertyChangeFacade().removePropertyChangeListener("DELTA_KEY_basePeriodMode", modelChangeListener);
			basePeriodModel.deactivate();
			salesTaxField.deactivate();
			paymentModeModel.deactivate();
		}

		@Override
		protected CounterBookingContainerValueType getCounterBookingContainerValueType() {
			return CounterBookingContainerValueType.DELTA;
		}

		@Override
		protected void doSetUsableComponents(final boolean usable) {
			basePeriodField.setUsable(usable);
			salesTaxField.setUsable(usable);
			paymentModeField.setUsable(usable);
			counterBookingRules.setUsable(usable);
			// Reapplies the instant-payment base period rule whenever usability changes.
			resetBasePeriodIfInstant();
		}

		@Override
		protected void initUI(final FormPanel form) {
			// Column 0 holds captions and column 1 holds fields; the base period row places an
			// empty inner form in column 2.
			int row = 0;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Basis:")), FormLayout.LABEL_WEST);
			form.add(1, row, basePeriodField, FormLayout.NORTH_FILL);
			form.add(2, row, new InnerFormPanel(), FormLayout.NORTHWEST);
			row++;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Umsatz-/Vorsteuerkonfiguration:")), FormLayout.LABEL_WEST);
			form.add(1, row, salesTaxField, FormLayout.HORIZONTAL_FILL);
			row++;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormPanel.LABEL_WEST);
			form.add(1, row, paymentModeField, FormLayout.HORIZONTAL_FILL);
			row++;

			form.add(0, row, paymentModeLabel, FormPanel.NORTHWEST);
			form.add(1, row, 2, 1, counterBookingRules.getInnerFormPanel(), FormPanel.HORIZONTAL_FILL);
			form.setRowToCrunchIfNecessary(counterBookingRules.getInnerFormPanel(), 50);
			row++;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Buchen:")), FormPanel.NORTHWEST);
			form.add(1, row, 2, 1, getBookingComponent(), FormPanel.HORIZONTAL_FILL);
		}

		@Override
		protected void initDetailPanel() {
			// The key bindings come first. The base period model gets no items here; activate
			// supplies them.
			basePeriodModel.setModelAndKey(model, "DELTA_KEY_basePeriodMode");
			paymentModeModel.setModelAndKey(model, "DELTA_KEY_paymentMode");
			counterBookingRules.setModel(model);

			initSalesTaxField();
			loadPaymentModes();
			setupAccountFields();
		}

		private void updateBasePeriodModes() {
			// The available base period modes depend on whether the financial
			// year starts in month 1.
			final Boolean isFirstMonthPeriod = ((FinancialAreaTreeDataNode) model.get("financialArea")).getFirstMonthOfFinancialYear() != 1;
			basePeriodModel.setItemList(BasePeriodMode.createAvailablePeriodBaseModeList(isFirstMonthPeriod.booleanValue()));
		}

		private void initSalesTaxField() {
			salesTaxField.initSelectionFieldAndIncludeHyperLink(model, "DELTA_KEY_salesTax", context, context.getAppFrameViewConfig());
		}

		/**
		 * Makes sure the irrelevant parts are invisible.
		 */
		private void updatePaymentModeVisibility() {
			final boolean relevanceFlag = getPaymentMode() != PaymentMode.INSTANT_PAYMENT;
			paymentModeLabel.setVisible(relevanceFlag);
			counterBookingRules.getInnerFormPanel().setVisible(relevanceFlag);
		}

		private void loadPaymentModes() {
			paymentModeModel.setItemList((Object[]) model.get("DELTA_KEY_paymentModeList"));
		}

		private void resetBasePeriodIfInstant() {
			// Example: mode INSTANT_PAYMENT with any base period other than CURRENTMONTH sets
			// CURRENTMONTH. Any other mode leaves the base period as it is.
			if ((getPaymentMode() == PaymentMode.INSTANT_PAYMENT) && (isCurrentMonthBasePeriod() == false)) {
				model.set("DELTA_KEY_basePeriodMode", BasePeriodMode.CURRENTMONTH);
			}
		}

		private boolean isCurrentMonthBasePeriod() {
			// Compares by reference against the enum constant, so a null base period counts as not
			// current month.
			return model.get("DELTA_KEY_basePeriodMode") == BasePeriodMode.CURRENTMONTH;
		}

		private void resetPartialPayments() {
			// Same in-place reset as in the investment panel, on DELTA keys: the list becomes one
			// item for the current base period mode and the change is fired by hand.
			@SuppressWarnings("unchecked")
			final List<PartialPaymentItemContainer> partList = (List<PartialPaymentItemContainer>) model.get("DELTA_KEY_partialPaymentList");
			partList.clear();
			partList.add(new PartialPaymentItemContainer((BasePeriodMode) model.get("DELTA_KEY_basePeriodMode")));
			model.firePropertyChange("DELTA_KEY_partialPaymentList");
		}

		private void clearAccountsForPaymentMode() {
			final PaymentMode paymentMode = getPaymentMode();
			// INSTANT_PAYMENT clears the liability and deposit accounts and resets partial
			// payments. DELAYED_PAYMENT clears only the deposit account. Every other mode clears
			// nothing.
			if (paymentMode == PaymentMode.INSTANT_PAYMENT) {
				model.set("DELTA_liabilityAccount", null);
				model.set("KEY_despositAccount", null);
				resetPartialPayments();
			} else if (paymentMode == PaymentMode.DELAYED_PAYMENT) {
				model.set("KEY_despositAccount", null);
			}
		}

		private PaymentMode getPaymentMode() {
			return (PaymentMode) model.get("DELTA_KEY_paymentMode");
		}

		private void setupAccountFields() {
			// All three rows use the saldo periodic account type. The bank row is always visible,
			// and the deposit row is given its controller but no property key, unlike the
			// liability row.
			final AccountTypeHolder saldoCBRuleAccountTypeHolder = new AccountTypeHolder(). //
					setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE);

			addAccountRow((NameData) UIName.DE("Bankkonto"), saldoCBRuleAccountTypeHolder, "DELTA_cashAccount", null);
			addAccountRow((NameData) UIName.DE("Forderungs- bzw. Verbindlichkeitskonto"), saldoCBRuleAccountTypeHolder, //
					"DELTA_liabilityAccount", paymentModeRowVisibility, "DELTA_KEY_paymentMode");

			addAccountRow((NameData) UIName.DE("Konto für erhaltene bzw. geleistete Anzahlungen"), saldoCBRuleAccountTypeHolder, //
					"KEY_despositAccount", depositRowVisibility);
		}
	}

	/**
	 * Matches the DELTA value type that PaymentPartPanel reports.
	 */
	@Override
	protected CounterBookingContainerValueType getCounterBookingContainerValueType() {
		return CounterBookingContainerValueType.DELTA;
	}

}

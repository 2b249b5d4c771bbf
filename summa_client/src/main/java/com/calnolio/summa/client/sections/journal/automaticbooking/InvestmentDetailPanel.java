/*
 * Edits investment counter-booking rules one period at a time, and marks the values as
 * SALDO_PERIODIC_UPDATE. The outer panel builds one part panel per period. Each part panel binds
 * its fields to SALDO_ keys of the shared section model and lays out sales tax, depreciation rule,
 * payment mode, payment parts and booking rows. It also adds account rows whose visibility follows
 * the payment mode and the spread. While active it listens to those two keys: a payment-mode
 * change clears the liability account and resets partial payments, and choosing NoSpread clears
 * the provision and depreciation accounts. The spread's own properties panel is created by
 * reflection and rebuilt on spread, usability and activation changes.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.sections.journal.automaticbooking.spread.SpreadPanel;
import com.calnolio.summa.client.widgets.SalesTaxSelectionField;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.InvestmentBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.container.automaticbooking.spread.NoSpread;
import com.calnolio.summa.shared.container.automaticbooking.spread.Spread;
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
 * Detail panel for investments.
 */
public final class InvestmentDetailPanel
		extends CounterBookingRulesTimeDependentDetailPanel<InvestmentBookingRulesDataContainer.InvestmentBookingTimeDependentPartContainer, InvestmentDetailPanel.InvestmentPartPanel> {

	/**
	 * Builds the part panel for one period and calls init() before returning it, because the
	 * constructor only forwards its arguments to the base class.
	 */
	@Override
	protected InvestmentPartPanel createPartPanel(final DetailPanelContext detailPanelContext, final AbstractCounterBookingRulesDPSectionModel sectionModel,
			final int periodNr) {
		final InvestmentPartPanel invPartPanel = new InvestmentPartPanel(detailPanelContext, sectionModel, periodNr);
		invPartPanel.init();
		return invPartPanel;
	}

	/**
	 * The part panel's own override returns the same value type.
	 */
	@Override
	protected CounterBookingContainerValueType getCounterBookingContainerValueType() {
		return CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
	}

	public static final class InvestmentPartPanel
			extends CounterBookingRulesTimeDependentDetailPanel.PartPanel<InvestmentBookingRulesDataContainer.InvestmentBookingTimeDependentPartContainer> {

		private final SalesTaxSelectionField salesTaxField = new SalesTaxSelectionField();
		/**
		 * Holds the selected spread's properties panel; refreshSpreadPanel empties and refills it
		 * through spreadLayout.
		 */
		private final InnerFormPanel spreadForm = new InnerFormPanel();
		private final VerticalFormFlowLayout spreadLayout = VerticalFormFlowLayout.createEmbeddedDefault(spreadForm);
		private final ListSelectionField spreadField = new ListSelectionField();
		/**
		 * Gets the list from Spread.getAllSpreads() and is bound to SALDO_KEY_spread in
		 * initDetailPanel.
		 */
		private final PanelComboBoxModel spreadModel = new PanelComboBoxModel();

		/**
		 * Bound to SALDO_KEY_paymentMode; its items come from the array stored under
		 * SALDO_KEY_paymentModeList.
		 */
		private final PanelComboBoxModel paymentModeModel = new PanelComboBoxModel();
		private final ListSelectionField paymentModeField = new ListSelectionField(paymentModeModel);
		/**
		 * Receives the model in initDetailPanel. Its inner form is hidden whenever the payment
		 * mode is INSTANT_PAYMENT.
		 */
		private final PaymentPartsEditor counterBookingRules = new PaymentPartsEditor();

		/**
		 * Kept as a field so updatePaymentModeVisibility can hide it together with the payment
		 * parts editor.
		 */
		private final LNLabel paymentModeLabel = LNLabel.createCaption((Data) UIText.DE("Zahlungswirksamkeit:"));

		/**
		 * Controls the liability account row, which addAccountRow pairs with
		 * SALDO_KEY_paymentMode. A null mode counts as visible.
		 */
		private final RowVisibilityController paymentModeRowVisibility = new RowVisibilityController() {
			@Override
			public boolean isRowVisible() {
				// Don't show the fields for the payment mode "instantPayment".
				return getPaymentMode() != PaymentMode.INSTANT_PAYMENT;
			}
		};
		/**
		 * Shared by the provision and depreciation rows, both paired with SALDO_KEY_spread.
		 */
		private final RowVisibilityController spreadRowVisibility = new RowVisibilityController() {
			@Override
			public boolean isRowVisible() {
				// Don't show the fields if there is no spread.
				return !hasNoSpread();
			}
		};
		/**
		 * Registered for both keys in activate and removed in deactivate. Accounts are cleared
		 * before visibility is updated, so a row that disappears holds no stale value. Example:
		 * switching to INSTANT_PAYMENT nulls the liability account, shrinks the partial payment
		 * list to one item, and hides the caption and editor.
		 */
		private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if (Util.equals(evt.getPropertyName(), "SALDO_KEY_paymentMode")) {
					clearLiabilityAccount();
					updatePaymentModeVisibility();
				} else if (Util.equals(evt.getPropertyName(), "SALDO_KEY_spread")) {
					// Only NoSpread clears the two accounts, but the properties panel is rebuilt
					// for every spread change.
					if (hasNoSpread()) {
						clearProvisionAndDepreciation();
					}
					refreshSpreadPanel();
				}
			}
		};

		protected InvestmentPartPanel(final DetailPanelContext detailPanelContext, final AbstractCounterBookingRulesDPSectionModel investDPModel,
				final int periodNr) {
			super(detailPanelContext, investDPModel, periodNr);
		}

		/**
		 * Listeners are added only after the base and field models are active. The final two calls
		 * sync the view with model values that may have changed while no listener was registered.
		 */
		@Override
		public void activate() {
			super.activate();
			spreadModel.activate();
			salesTaxField.activate();
			paymentModeModel.activate();
			model.getPropertyChangeFacade().addPropertyChangeListener("SALDO_KEY_paymentMode", modelChangeListener);
			model.getPropertyChangeFacade().addPropertyChangeListener("SALDO_KEY_spread", modelChangeListener);
			updatePaymentModeVisibility();
			refreshSpreadPanel();
		}

		/**
		 * Mirrors activate, so a deactivated panel no longer reacts to payment-mode or spread
		 * changes.
		 */
		@Override
		public void deactivate() {
			super.deactivate();
			salesTaxField.deactivate();
			paymentModeModel.deactivate();
			spreadModel.deactivate();
			model.getPropertyChangeFacade().removePropertyChangeListener("SALDO_KEY_paymentMode", modelChangeListener);
			model.getPropertyChangeFacade().removePropertyChangeListener("SALDO_KEY_spread", modelChangeListener);
		}

		@Override
		public void timeLevelChanged(final TimeLevelTreeDataNode timeLevel) {
			// After the base class handles the new time level, the sales tax field is bound again;
			// financialAreaChanged does the same.
			super.timeLevelChanged(timeLevel);
			initSalesTaxField();
		}

		@Override
		public void financialAreaChanged(final FinancialAreaTreeDataNode financialArea) {
			super.financialAreaChanged(financialArea);
			initSalesTaxField();
		}

		@Override
		protected CounterBookingContainerValueType getCounterBookingContainerValueType() {
			return CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
		}

		@Override
		protected void doSetUsableComponents(final boolean usable) {
			salesTaxField.setUsable(usable);
			spreadField.setUsable(usable);
			paymentModeField.setUsable(usable);
			counterBookingRules.setUsable(usable);
			// Rebuilds the spread properties panel so the new panel is created with the current
			// isUsable() value.
			refreshSpreadPanel();
		}

		@Override
		protected void initUI(final FormPanel form) {
			// Column 0 holds captions and column 1 holds fields. The spread form sits in column 2
			// beside the rule selector, and the payment parts and booking rows span columns 1 and
			// 2.
			int row = 0;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Umsatz-/Vorsteuerkonfiguration:")), FormPanel.LABEL_WEST);
			form.add(1, row, salesTaxField, FormPanel.HORIZONTAL_FILL);
			row++;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Abschreibungsregel:")), FormPanel.LABEL_WEST);
			form.add(1, row, spreadField, FormPanel.HORIZONTAL_FILL);
			form.add(2, row, spreadForm, FormPanel.NORTHWEST);
			row++;

			form.add(0, row, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormPanel.LABEL_WEST);
			form.add(1, row, paymentModeField, FormPanel.HORIZONTAL_FILL);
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
			initSalesTaxField();
			// The item list is set before the model is attached to the field and bound to its key.
			// The account rows are added last.
			spreadModel.setItemList(Spread.getAllSpreads());
			spreadField.setModel(spreadModel);
			spreadModel.setModelAndKey(model, "SALDO_KEY_spread");
			paymentModeModel.setModelAndKey(model, "SALDO_KEY_paymentMode");
			counterBookingRules.setModel(model);
			loadPaymentModes();
			setupAccountFields();
		}

		private void initSalesTaxField() {
			// Binds to SALDO_KEY_salesTax. Runs on init and again on every time-level or
			// financial-area change.
			salesTaxField.initSelectionFieldAndIncludeHyperLink(model, "SALDO_KEY_salesTax", context, context.getAppFrameViewConfig());
		}

		private void loadPaymentModes() {
			// The model must hold an Object array under this key, or the cast fails.
			paymentModeModel.setItemList((Object[]) model.get("SALDO_KEY_paymentModeList"));
		}

		/**
		 * Makes sure the irrelevant parts are invisible.
		 */
		private void updatePaymentModeVisibility() {
			// Same rule as paymentModeRowVisibility: only INSTANT_PAYMENT hides the parts, so a
			// null mode leaves them visible.
			final boolean relevanceFlag = getPaymentMode() != PaymentMode.INSTANT_PAYMENT;
			paymentModeLabel.setVisible(relevanceFlag);
			counterBookingRules.getInnerFormPanel().setVisible(relevanceFlag);
		}

		/**
		 * Returns null when the spread names no properties panel class. Otherwise it instantiates
		 * the class through its no-argument constructor and binds it to the spread key. Any
		 * failure inside, including a class that is not a SpreadPanel, is rethrown as
		 * IllegalArgumentException with only the original message.
		 */
		private SpreadPanel createSpreadPanel(final Spread spread) {
			SpreadPanel spreadPanel = null;
			try {
				final String javaClassName = spread.getSpreadPropertiesPanelJavaClassName();
				if (javaClassName != null) {
					spreadPanel = (SpreadPanel) Class.forName(javaClassName).newInstance();
					spreadPanel.init(model, "SALDO_KEY_spread");
				}
			} catch (final Exception e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			return spreadPanel;
		}

		private void refreshSpreadPanel() {
			// A null spread leaves spreadForm untouched. Any other spread empties it first, so a
			// spread without a properties panel leaves the form empty.
			final Spread spread = (Spread) model.get("SALDO_KEY_spread");
			if (spread != null) {
				spreadForm.removeAll();
				final SpreadPanel spreadPanel = createSpreadPanel(spread);
				if (spreadPanel != null) {
					spreadPanel.setUsableComponents(isUsable());
					spreadLayout.addRow(spreadPanel);
					repaint();
				}
			}
		}

		private PaymentMode getPaymentMode() {
			return (PaymentMode) model.get("SALDO_KEY_paymentMode");
		}

		private boolean hasNoSpread() {
			// instanceof is false for null, so a null spread counts as having a spread: its rows
			// stay visible and its accounts are kept.
			return model.get("SALDO_KEY_spread") instanceof NoSpread;
		}

		/**
		 * Changes the model's list in place, then fires the change by hand because model.set is
		 * never called. Example: three partial payments become one item built from the current
		 * base period mode. A null list would throw NullPointerException.
		 */
		private void resetPartialPayments() {
			@SuppressWarnings("unchecked")
			final List<PartialPaymentItemContainer> partList = (List<PartialPaymentItemContainer>) model.get("SALDO_KEY_partialPaymentList");
			partList.clear();
			partList.add(new PartialPaymentItemContainer((BasePeriodMode) model.get("SALDO_KEY_basePeriodMode")));
			model.firePropertyChange("SALDO_KEY_partialPaymentList");
		}

		private void clearLiabilityAccount() {
			// Runs on every payment mode change, whatever the new mode is.
			model.set("SALDO_liabilityAccount", null);
			resetPartialPayments();
		}

		private void clearProvisionAndDepreciation() {
			model.set("SALDO_KEY_provisionAccount", null);
			model.set("SALDO_KEY_depreciationAccount", null);
		}

		private void setupAccountFields() {
			// The bank row has no visibility controller. The depreciation row uses the DELTA
			// account type, while the other three use the saldo periodic type.
			final AccountTypeHolder saldoCBRuleAccountTypeHolder = new AccountTypeHolder(). //
					setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE);

			final AccountTypeHolder deltaCBRuleAccountTypeHolder = new AccountTypeHolder(). //
					setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_DELTA);

			addAccountRow((NameData) UIName.DE("Bankkonto"), saldoCBRuleAccountTypeHolder, "SALDO_cashAccount", null);
			addAccountRow((NameData) UIName.DE("Forderungs- bzw. Verbindlichkeitskonto"), saldoCBRuleAccountTypeHolder, //
					"SALDO_liabilityAccount", paymentModeRowVisibility, "SALDO_KEY_paymentMode");
			addAccountRow((NameData) UIName.DE("Wertberichtigung in der Bilanz"), saldoCBRuleAccountTypeHolder, //
					"SALDO_KEY_provisionAccount", spreadRowVisibility, "SALDO_KEY_spread");
			addAccountRow((NameData) UIName.DE("Abschreibung in der GuV"), deltaCBRuleAccountTypeHolder, //
					"SALDO_KEY_depreciationAccount", spreadRowVisibility, "SALDO_KEY_spread");
		}
	}
}

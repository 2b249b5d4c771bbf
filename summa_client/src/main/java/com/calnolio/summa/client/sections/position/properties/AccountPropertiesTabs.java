/*
 * Builds the account properties detail tabs into one DPSectionTabManager and decides which of them
 * are shown. initDPSection must run first: it reads the section's account model, creates the
 * value-holder and saldo-switch tabs and initialises the manager, and every later call uses those
 * fields. activate refreshes visibility and listens for "accountType" changes until deactivate
 * removes the listener.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger.AccountSaldoSwitchDPSectionTabInLedgerContext;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.awt.Component;
import java.beans.PropertyChangeListener;

final class AccountPropertiesTabs implements Usable {
	private final DPSectionTab dataTypeTab = new DataTypePropertyTab();
	/**
	 * Holds the ledger carried-forward account tab, whose visibility updateVisibility controls.
	 */
	private final DPSectionTab partnerTab = new LedgerCarriedForwardAccountDPSectionTab();
	/**
	 * Holds the partner tab.
	 */
	private final DPSectionTab accountFrameworkTab = new PartnerPropertyTab();
	private final DPSectionTab transactionTypeTab = new TransactionTypePropertyTab();
	private final DPSectionTab currencyDifferenceTab = new CurrencyDifferenceTab();
	private final DPSectionTab valuePercentageTab = new ValuePercentageDPSectionTab();
	private DPSectionTab saldoSwitchTab;
	private DPSectionTab valueHolderTab;

	private boolean usable = false;
	private DPSectionTabManager tabManager;
	private AccountPropertiesDPSectionModel model;
	private final PropertyChangeListener accountTypeListener = event -> {
		if (event.getPropertyName().equals("accountType")) {
			updateVisibility();
		}
	};


	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		tabManager.setUsable(usable);
		// Runs after the manager, so the value-holder tab ends up usable only when the whole set
		// is usable and the account is not currency-difference-bookable.
		valueHolderTab.setUsable(usable && !model.isCurrencyDifferenceBookableAccount());
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	void initDPSection(DPSection section) {
		model = (AccountPropertiesDPSectionModel) section.getDPSectionModel();
		valueHolderTab = AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.VALUEHOLDER);
		saldoSwitchTab = new AccountSaldoSwitchDPSectionTabInLedgerContext();

		// The data type tab is passed separately from the array of the remaining seven tabs.
		tabManager = new DPSectionTabManager(
				dataTypeTab,
				new DPSectionTab[]{partnerTab, accountFrameworkTab, transactionTypeTab, currencyDifferenceTab, saldoSwitchTab, valuePercentageTab, valueHolderTab}
		);
		// The manager's UI is built before it is bound to the section.
		tabManager.initUI();
		tabManager.initDPSection(section);
	}

	void activate() {
		// Visibility is settled before listening, so the tabs are correct even if no accountType
		// change ever arrives.
		updateVisibility();
		model.getPropertyChangeFacade().addPropertyChangeListener("accountType", accountTypeListener);
		tabManager.activate();
	}

	void deactivate() {
		model.getPropertyChangeFacade().removePropertyChangeListener("accountType", accountTypeListener);
		tabManager.deactivate();
	}

	Component getUIComponent() {
		return tabManager.getUIComponent();
	}

	private void updateVisibility() {
		// The tab held in partnerTab is shown only when the parent position resolves to a general
		// ledger OID other than 0; the transaction type tab is always shown.
		long generalLedgerOIDIfSubLedger = StatisticsUtil.getGeneralLedgerOIDIfSubLedger(((PositionTreeDataNode) model.get("parent position")).getPositionModelOID());
		partnerTab.setShow(generalLedgerOIDIfSubLedger != 0);
		transactionTypeTab.setShow(true);
		saldoSwitchTab.setShow(isSaldoSwitchShown());
	}

	private boolean isSaldoSwitchShown() {
		long parentOid = ((PositionTreeDataNode) model.get("parent position")).getPositionModelOID();
		// The saldo switch tab is hidden when the parent position is a statistic book or a
		// sub-ledger.
		return !StatisticsUtil.isStatisticBook(parentOid) && !StatisticsUtil.isSubLedger(parentOid);
	}
}

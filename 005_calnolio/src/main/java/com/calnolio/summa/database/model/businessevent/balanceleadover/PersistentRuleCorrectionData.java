package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.automaticbooking.PartialPaymentItem;
import com.calnolio.summa.database.model.automaticbooking.PaymentConfigCache;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.RuleCorrectionDataContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.TextData;
import ln.base_data.time.point.Date;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Rule correction of a balance lead-over: the plan start value of each partner is paid off over
 * the months by a payment rule, against a cash account.
 */
@Persistent
public final class PersistentRuleCorrectionData extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/** The container carries no base period, so the payment dates count from the current month as in booking rule rows. */
	private static final BasePeriodMode BASE_PERIOD_MODE = BasePeriodMode.CURRENTMONTH;

	private static final int cashAccountIndex = 0;
	private static final int paymentRuleIndex = 1;

	private Account cashAccount;
	private PersistentPaymentRuleData paymentRule;

	PersistentRuleCorrectionData(RuleCorrectionDataContainer container) {
		writeField(SarahServerUtil.getIdentifiableOrNull(container.getCashAccount()), cashAccountIndex);
		writeField(new PersistentPaymentRuleData(container.getPaymentRuleContainer()), paymentRuleIndex);
	}

	/** The names must match those getXMLElement writes. */
	PersistentRuleCorrectionData(LNElement element) {
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "cashAccount"), cashAccountIndex);
		writeField(new PersistentPaymentRuleData(element.getChild("paymentRuleData")), paymentRuleIndex);
	}

	public PersistentRuleCorrectionData(LogConstructorElement element) {
		super(element);
	}

	public PersistentRuleCorrectionData(InstanceConstructorElement element) {
		super(element);
	}

	private Account getCashAccount() {
		return (Account) readField(cashAccountIndex);
	}

	private PersistentPaymentRuleData getPaymentRule() {
		return (PersistentPaymentRuleData) readField(paymentRuleIndex);
	}

	void fillKillingVetos(KillingVetoableSet vetoableSet) {
		vetoableSet.add(getCashAccount());
	}

	void registerAccounts(ListenerRegistrationHelper helper) {
		helper.register(getCashAccount());
	}

	void moveAccounts(AccountUtil.UserMoveAccountHelper helper) {
		helper.checkGeneralLedgerAccount(getCashAccount());
	}

	/** Replaces the cash account when it is one of the accounts to replace; true if it was. */
	boolean replaceAccounts(Set<Account> accountsToReplace, Account newAccount, KillingVetoer vetoer) {
		if (!accountsToReplace.contains(getCashAccount())) {
			return false;
		}
		writeField(newAccount, cashAccountIndex);
		vetoer.fireVetoerModified();
		return true;
	}

	RuleCorrectionDataContainer toContainer() {
		RuleCorrectionDataContainer container = new RuleCorrectionDataContainer();
		container.setCashAccount((AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getCashAccount()));
		container.setPaymentRuleContainer(getPaymentRule().toContainer(BASE_PERIOD_MODE));
		return container;
	}

	void registerBookingDependencies(BalanceLeadOverBE be, EntryUpdateHandler handler) {
		handler.registerAccount(be, getCashAccount());
	}

	/**
	 * Pays off each partner's plan start value: the payment dates count from the last day before
	 * the time level's months, each item books its rounded share (the last one the rest) on the
	 * first day of its month, into the cash account and out of the lead-over's account. Payments
	 * outside the time level's months are not booked.
	 */
	void applyBookingRules(BalanceLeadOverBE be, EntryUpdateHandler.BEHandler beHandler) {
		BookableAccount mainAccount = be.getReceivableAndLiabilitiesData().getBookableAccount();
		ProfitCenter profitCenter = be.getProfitCenter();
		MonthRange monthRange = be.getTimeLevel().getUsableMonthRange();
		List<PartialPaymentItem> items = new ArrayList<>();
		for (PartialPaymentItemContainer item : getPaymentRule().toPartialPaymentItemContainers(BASE_PERIOD_MODE)) {
			items.add(new PartialPaymentItem(item));
		}
		PaymentConfigCache paymentConfig = new PaymentConfigCache(BASE_PERIOD_MODE,
				be.getFinancialArea().getFirstMonthOfFinancialYear(), items, monthRange);
		Date baseDate = LisaTimeUtil.toDate(monthRange.getFirstMonth().createMonth(-1).getLastDay());
		BookingTextData text = new BookingTextData((TextData) UIText.DE("Überleitung - Korrektur nach Zahlungswirksamkeit"));
		Account cashAccount = getCashAccount();

		PersistentReceivableAndLiabilitiesData receivables = be.getReceivableAndLiabilitiesData();
		for (LegalEntityPartnerItem partner : receivables.getLegalEntityPartnerItems()) {
			long value = receivables.getPlanStartValue(partner);
			long rest = value;
			for (int i = 0; i < items.size(); i++) {
				long payment = MathUtil.round(items.get(i).getPercentage() / 100.0 * value);
				rest -= payment;
				if (i == items.size() - 1) {
					payment += rest;
				}
				Month month = LisaTimeUtil.dateToLisaDay(paymentConfig.calcPaymentDay(baseDate, i)).toMonth();
				if (payment != 0 && monthRange.contains(month)) {
					Date day = LisaTimeUtil.toDate(month.getFirstDay());
					beHandler.addEntry(cashAccount, profitCenter, day, null, null, payment, null, text, be.getTransactionCurrency());
					beHandler.addEntry(mainAccount, profitCenter, day, null, partner, -payment, null, text, be.getTransactionCurrency());
				}
			}
		}
	}

	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		element.setAttribute("cashAccount", XMLUtil.toString(getCashAccount().getObjectID()));
		element.addChild(getPaymentRule().getXMLElement("paymentRuleData"));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case cashAccountIndex:
				return cashAccount;
			case paymentRuleIndex:
				return paymentRule;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case cashAccountIndex:
				cashAccount = (Account) value;
				return;
			case paymentRuleIndex:
				paymentRule = (PersistentPaymentRuleData) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case cashAccountIndex:
				return "cashAccount";
			case paymentRuleIndex:
				return "paymentRule";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 0 || index > 1) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}

	private Object readField(int index) {
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void writeField(Object value, int index) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}
}

/*
 * Holds a balance lead-over's rule correction as two persistent fields, a cash account and a
 * payment rule, stored by index through the current transaction's change manager. It is created
 * from a client container or from XML and converted back by toContainer and getXMLElement. At
 * booking time, applyBookingRules passes an anonymous data holder, which reads the lead-over's
 * receivables, delta correction and time level, to RuleValueCalculatorHelper. That helper gives a
 * month-to-amount map for each partner, and each amount becomes a pair of entries. Every accessor
 * calls Transaction.current(), so all calls need a running transaction.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverRuleDataHolder;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.RuleCorrectionDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.RuleValueCalculatorHelper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.List;
import java.util.Map;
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

	/**
	 * Field indexes shared by readField, writeField and the _ln_ switches; they must match
	 * _ln_getFieldCount returning 2 and the range check in _ln_isSwappedField.
	 */
	private static final int cashAccountIndex = 0;
	private static final int paymentRuleIndex = 1;

	/**
	 * Raw slots touched only by the _ln_ methods; everything else goes through readField and
	 * writeField.
	 */
	private Account cashAccount;
	private PersistentPaymentRuleData paymentRule;

	PersistentRuleCorrectionData(RuleCorrectionDataContainer container) {
		writeField(SarahServerUtil.getIdentifiableOrNull(container.getCashAccount()), cashAccountIndex);
		// The payment rule object is created from the container and referenced only by this
		// correction.
		writeField(new PersistentPaymentRuleData(container.getPaymentRuleContainer()), paymentRuleIndex);
	}

	/** The names must match those getXMLElement writes. */
	PersistentRuleCorrectionData(LNElement element) {
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "cashAccount"), cashAccountIndex);
		// The XML child is named paymentRuleData, which differs from the persistent field name
		// paymentRule; the two names are used separately.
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

	/**
	 * Only the cash account is added; the payment rule contributes no veto keys.
	 */
	void fillKillingVetos(KillingVetoableSet vetoableSet) {
		vetoableSet.add(getCashAccount());
	}

	/**
	 * Only the cash account is registered for listening.
	 */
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
		// After the swap, the vetoer is told that its vetoes changed, so the new account is vetoed
		// in place of the old one.
		writeField(newAccount, cashAccountIndex);
		vetoer.fireVetoerModified();
		return true;
	}

	RuleCorrectionDataContainer toContainer() {
		RuleCorrectionDataContainer container = new RuleCorrectionDataContainer();
		container.setCashAccount((AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getCashAccount()));
		// The same BASE_PERIOD_MODE is used here and in the booking holder, so the client sees the
		// same payment dates that are booked.
		container.setPaymentRuleContainer(getPaymentRule().toContainer(BASE_PERIOD_MODE));
		return container;
	}

	/**
	 * Only the cash account is registered with the handler; the partners, plan start values and
	 * delta correction are not registered here.
	 */
	void registerBookingDependencies(BalanceLeadOverBE be, EntryUpdateHandler handler) {
		handler.registerAccount(be, getCashAccount());
	}

	/**
	 * Books the rule's payments of each partner as the values sheet shows them
	 * ({@link RuleValueCalculatorHelper}: the plan start value plus the cumulated delta, paid off
	 * over the time level's usable months), on the first day of their month, into the cash account
	 * and out of the lead-over's account.
	 */
	void applyBookingRules(BalanceLeadOverBE be, EntryUpdateHandler.BEHandler beHandler) {
		BookableAccount mainAccount = be.getReceivableAndLiabilitiesData().getBookableAccount();
		ProfitCenter profitCenter = be.getProfitCenter();
		BookingTextData text = new BookingTextData((TextData) UIText.DE("Überleitung - Korrektur nach Zahlungswirksamkeit"));
		Account cashAccount = getCashAccount();

		// Supplies the main account, the partners to iterate and the plan start value for each
		// partner.
		PersistentReceivableAndLiabilitiesData receivables = be.getReceivableAndLiabilitiesData();
		// Each method reads the lead-over's current state at the time the calculator asks for it;
		// nothing is cached.
		BalanceLeadOverRuleDataHolder ruleData = new BalanceLeadOverRuleDataHolder() {
			public MonthRange getTimeLevelUsableMonthRange() {
				return be.getTimeLevel().getUsableMonthRange();
			}

			public DeviantYear getDeviantYear() {
				// The financial year is defined by the financial area's first month of the
				// financial year.
				return DeviantYear.getDeviantYear(be.getFinancialArea().getFirstMonthOfFinancialYear());
			}

			public long getStartValue(LegalEntityPartnerItemTreeDataNode partner) {
				return receivables.getPlanStartValue(SarahServerUtil.getIdentifiableOrNull(partner));
			}

			public long getCumulatedDeltaValue(LegalEntityPartnerItemTreeDataNode partner) {
				// With no delta correction, the delta is 0. For example, a plan start value of
				// 1000 and a delta of 200 give 1200 to pay off by the rule, but with no delta
				// correction only 1000 is paid off.
				return be.getDeltaCorrectionData() == null ? 0L : be.getDeltaCorrectionData().getPartnerAmount(SarahServerUtil.getIdentifiableOrNull(partner));
			}

			public List<PartialPaymentItemContainer> getRulePaymentItemList() {
				return getPaymentRule().toPartialPaymentItemContainers(BASE_PERIOD_MODE);
			}
		};
		// Each partner gets its own month map, which is computed from the partner's view node.
		for (LegalEntityPartnerItem partner : receivables.getLegalEntityPartnerItems()) {
			for (Map.Entry<Month, Long> payment : RuleValueCalculatorHelper.calculateRuleMonthValueMap(ruleData, partner.createIdentifiableView()).entrySet()) {
				Date day = LisaTimeUtil.toDate(payment.getKey().getFirstDay());
				// The signs are the reverse of the manual correction's. For example, a payment of
				// 300 in April gives -300 on the cash account and +300 on the main account with
				// the partner, both dated April 1, so each pair sums to zero.
				beHandler.addEntry(cashAccount, profitCenter, day, null, null, -payment.getValue(), null, text, be.getTransactionCurrency());
				beHandler.addEntry(mainAccount, profitCenter, day, null, partner, payment.getValue(), null, text, be.getTransactionCurrency());
			}
		}
	}

	/**
	 * Counterpart of the LNElement constructor: the cash account is written as its object ID and
	 * the payment rule as the paymentRuleData child.
	 */
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		element.setAttribute("cashAccount", XMLUtil.toString(getCashAccount().getObjectID()));
		element.addChild(getPaymentRule().getXMLElement("paymentRuleData"));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// The index here is the raw field index the change manager uses, with no offset.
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
		// Only indexes 0 and 1 exist, and neither field is swapped.
		if (index < 0 || index > 1) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}

	/**
	 * Reads through the current transaction's change manager rather than from the raw slot.
	 */
	private Object readField(int index) {
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void writeField(Object value, int index) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}
}

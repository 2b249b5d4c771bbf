/*
 * Builds the booking rule rows for the delta correction of a balance lead-over. The constructor
 * resolves the time level and the financial area, fetches the matching journal counter booking
 * handler, and insists that delta is enabled. addBookingRules clears the delta container and takes
 * the root owner of every subledger in the area's general ledger. It walks each owner tree
 * depth-first and adds one row for each payment booking whose first part is not an instant payment
 * and whose liability account matches the container's account or position. Because the container
 * is cleared first, repeated calls rebuild the rows instead of appending to them.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.automaticbooking.PaymentBookingData;
import com.calnolio.summa.database.model.automaticbooking.PaymentTimeDependentPartData;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.DeltaCorrectionDataContainer;

import java.util.List;

import ln.base_util.Util;

import org.eclipse.collections.impl.list.mutable.FastList;

/**
 * This helper searches all booking rules, that book on an account below the
 * entered accountOrPosition. Found booking rules are added to the DeltaCorrection.
 */
final class SubledgerBookingRuleRowsSearchHelper {

    /**
     * Resolved once in the constructor for the container's time level and financial area, and
     * reused for every owner lookup.
     */
    private JournalCounterBookingHandler journalCounterBookingHandler;
    /**
     * Serves as both the source of the search criteria and the place where the found rows are
     * written.
     */
    private BalanceLeadOverBEDataContainer balanceLeadOverContainer;

    SubledgerBookingRuleRowsSearchHelper(BalanceLeadOverBEDataContainer balanceLeadOverContainer) {
        this.balanceLeadOverContainer = balanceLeadOverContainer;
        final TimeLevel timeLevel = SarahServerUtil.getIdentifiableOrNull(this.balanceLeadOverContainer.getTimeLevel());
        final FinancialArea financialArea =
                SarahServerUtil.getIdentifiableOrNull(this.balanceLeadOverContainer.getFinancialAreaIdentifiable());
        this.journalCounterBookingHandler =
                JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(timeLevel, financialArea);
		// The delta check runs after the handler lookup, so a container with delta disabled causes
		// the constructor to throw.
		if (!balanceLeadOverContainer.isEnableDelta()) {
			throw new IllegalStateException("snh");
		}
    }

    void addBookingRules() {
        DeltaCorrectionDataContainer deltaCorrectionDataContainer = this.balanceLeadOverContainer.getDeltaCorrectionDataContainer();
        // Clearing first removes rows from an earlier call, so rows are not duplicated.
        deltaCorrectionDataContainer.clear();
        deltaCorrectionDataContainer.setDeltaProvideSubPositionAndAccount(true);

        List<CounterBookingOwner> subledgerOwners = getSubledgerOwners();

        for (CounterBookingOwner counterBookingOwner : subledgerOwners) {
            searchOwner(counterBookingOwner);
        }

    }

    private List<CounterBookingOwner> getSubledgerOwners() {
		List<CounterBookingOwner> list = new FastList<CounterBookingOwner>();
		FinancialArea financialArea = SarahServerUtil.getIdentifiableOrNull(this.balanceLeadOverContainer.getFinancialAreaIdentifiable());
		// One owner per subledger OID, namely that subledger's root; the cast fails with a
		// ClassCastException if a root is not a CounterBookingOwner.
		for (Long subledgerOID : financialArea.getGeneralLedger().getSubLedgerOIDList()) {
		    SubLedger subLedger = IdentifiableManager.current().getIdentifiableThrowRuntimeException(subledgerOID.longValue());
		    list.add((CounterBookingOwner) subLedger.getRoot_2());
		}
		return list;
	}

    /**
     * Iterates recursive over the owners and checks all paymentBookingData,
     * if the accounts of the parts match the account of the lead over BE.
     */
    private void searchOwner(CounterBookingOwner counterBookingOwner) {
        // Only owners known to the handler are checked for bookings, but the children below are
        // visited either way, so an owner without bookings still has its subtree searched.
        if (this.journalCounterBookingHandler.containsCounterBooking(counterBookingOwner)) {
            for (CounterBookingData counterBookingDataObject :
                       this.journalCounterBookingHandler.getCounterBookingData(counterBookingOwner).values()) {
				// Counter booking data other than payment bookings is ignored.
				if (counterBookingDataObject instanceof PaymentBookingData) {
					searchPaymentBooking(counterBookingOwner, (PaymentBookingData) counterBookingDataObject);
				}
            }
        }
        for (CounterBookingOwner owner : counterBookingOwner.getOwnerChildren()) {
        	searchOwner(owner);
        }
    }

    private void searchPaymentBooking(CounterBookingOwner counterBookingOwner,
                                      PaymentBookingData counterBookingDataObject) {
        // Only the first part is examined, and the cast assumes it is a time-dependent payment
        // part.
        PaymentTimeDependentPartData paymentTimeDependentPartData =
                (PaymentTimeDependentPartData) counterBookingDataObject.findFirstPart();
		// Instant payments are skipped, and every other payment mode goes on to the account check.
		if (!(paymentTimeDependentPartData.getPaymentMode() == PaymentMode.INSTANT_PAYMENT)) {
        	searchPart(counterBookingOwner, paymentTimeDependentPartData);
        }
    }

    private void searchPart(CounterBookingOwner counterBookingOwner,
                            PaymentTimeDependentPartData paymentTimeDependentPartData) {
        BookableAccount liabilityAccount = paymentTimeDependentPartData.getLiabilityAccount();
        // The account or position is resolved again from the container for each part.
        ValueHolder accountOrPosition =
                SarahServerUtil.getIdentifiableOrNull(this.balanceLeadOverContainer.getReceivableAndLiabilitiesDataContainer().getAccountOrPosition());
        if (matchesAccount(liabilityAccount, accountOrPosition)) {
            addBookingRule(counterBookingOwner, paymentTimeDependentPartData);
		}
    }

	private boolean matchesAccount(BookableAccount liabilityAccount, ValueHolder accountOrPosition) {
		// An account must equal the liability account exactly, while a position matches every
		// account below it; for example, a liability account under position P matches when P is
		// entered but not when a sibling account is entered.
		if (accountOrPosition instanceof Account) {
		    return Util.equals(liabilityAccount, accountOrPosition);
		}
		if (accountOrPosition instanceof Position) {
		    return AccountUtil.isAccountBelowPosition(liabilityAccount, (Position) accountOrPosition);
		}
		// other value holder types not expected
		return false;
	}

    private void addBookingRule(CounterBookingOwner counterBookingOwner, PaymentTimeDependentPartData paymentTimeDependentPartData) {
        DeltaCorrectionDataContainer deltaCorrectionDataContainer = this.balanceLeadOverContainer.getDeltaCorrectionDataContainer();
        BookingRuleRowContainer bookingRuleRowContainer = new BookingRuleRowContainer();
        // The row's account or position is the owner's view rather than the liability account, and
        // the part then fills in the rest of the row.
        bookingRuleRowContainer.setAccountOrPosition(SarahServerUtil.<TreeDataNode>createIdentifiableViewOrNull(counterBookingOwner));
        paymentTimeDependentPartData.fillBookingRuleRow(bookingRuleRowContainer);
        deltaCorrectionDataContainer.addBookingRule(bookingRuleRowContainer);
    }

}

package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.DeltaCorrectionDataContainer;

import java.util.Set;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Captures the rules to consider the delta correction.
 */
@Persistent
public final class PersistentDeltaCorrectionData extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private PersistentList<PersistentBookingRuleRowData> bookingRuleRowList;

    private boolean deltaProvideSubPositionAndAccount;

    /**
     * Builds the booking rule rows from the container. The list must exist before
     * updateFromContainer runs, since that method clears it.
     */
    public PersistentDeltaCorrectionData(DeltaCorrectionDataContainer container) {
        bookingRuleRowList = new PersistentArrayList();
        // Stays true unless the container says otherwise, the same default loadFromXML uses when
        // the attribute is absent.
        deltaProvideSubPositionAndAccount = true;
        // initialize the lists with the provided container
        updateFromContainer(container);
    }

    PersistentDeltaCorrectionData(LNElement node, FinancialArea fiArea) {
        bookingRuleRowList = new PersistentArrayList();
        deltaProvideSubPositionAndAccount = true;
        // loadFromXML only appends rows, so it relies on the list being freshly created and empty
        // here.
        loadFromXML(node, fiArea);
    }

    void applyVetoableSet(KillingVetoableSet vetoableSet) {
        for (PersistentBookingRuleRowData bookingRuleRow : bookingRuleRowList) {
            bookingRuleRow.collectVetoables(vetoableSet);
        }
    }

    void moveAccounts(AccountUtil.UserMoveAccountHelper helper) {
        for (PersistentBookingRuleRowData bookingRuleRow : bookingRuleRowList) {
            bookingRuleRow.checkAccountsForMove(helper);
        }
    }

    void registerListeners(ListenerRegistrationHelper helper) {
        for (PersistentBookingRuleRowData bookingRuleRow : bookingRuleRowList) {
            bookingRuleRow.registerAccounts(helper);
        }
    }

    void unregisterListeners(ListenerRegistrationHelper helper) {
        for (PersistentBookingRuleRowData bookingRuleRow : bookingRuleRowList) {
            bookingRuleRow.registerSalesTax(helper);
        }
    }

    /**
     * Applies the account veto to all booking rule rows.
     *
     * @param accountSet      accounts delete is not allowed for
     * @param toBeDeleted     account to be deleted
     * @param replacingWinner current winner of vetoer
     * @return true, if any booking rule row reported a change
     */
    boolean applyAccountVeto(Set<Account> accountSet, Account toBeDeleted, KillingVetoer replacingWinner) {
        boolean modified = false;
        for (PersistentBookingRuleRowData bookingRuleRow : bookingRuleRowList) {
            // The call comes before "|| modified" so every row gets replaceAccountInSet. With the
            // operands swapped, short-circuiting would skip the remaining rows once one reported a
            // change.
            modified = bookingRuleRow.replaceAccountInSet(accountSet, toBeDeleted, replacingWinner) || modified;
        }
        return modified;
    }

    /**
     * Serializes this delta correction data as container object
     *
     * @return serialized delta correction data
     */
    DeltaCorrectionDataContainer toContainer() {
        DeltaCorrectionDataContainer container = new DeltaCorrectionDataContainer();

        // Rows are copied in list order, so a round trip through updateFromContainer keeps their
        // order.
        for (PersistentBookingRuleRowData bookingRuleRowData : bookingRuleRowList) {
            container.addBookingRule(bookingRuleRowData.toContainer());
        }
        container.setDeltaProvideSubPositionAndAccount(deltaProvideSubPositionAndAccount);

        return container;
    }

    /**
     * Updates this config with the settings of the given container.
     *
     * @param container container to use for the update.
     */
    void updateFromContainer(DeltaCorrectionDataContainer container) {
        // Discards every existing row and rebuilds all of them from the container, even unchanged
        // ones. Unlike the payment rule update, this reports no modified flag.
        bookingRuleRowList.clear();
        for (BookingRuleRowContainer r : container.getBookingRuleList()) {
            bookingRuleRowList.add(new PersistentBookingRuleRowData(r));
        }
        deltaProvideSubPositionAndAccount = container.isDeltaProvideSubPositionAndAccount();
    }

    /**
     * Returns the amount this delta correction stores for the given partner
     *
     * @param partnerItem the partner item (and its business partner)
     * @return the booked amount (0 if no value is assigned to this partner)
     */
    long getPartnerAmount(LegalEntityPartnerItem partnerItem) {
        // Sums the partner's value over all rows. With no rows, or no row holding the partner, the
        // result is 0.
        long value = 0;
        for (final PersistentBookingRuleRowData bookingRuleRow : this.bookingRuleRowList) {
            value += bookingRuleRow.getValueForItem(partnerItem);
        }
        return value;
    }

    /**
     * Registers the booking dependencies of all booking rule rows with the given handler.
     *
     * @param beHandler a known {@link EntryUpdateHandler} which handles the account objects
     */
    void registerBookingDependencies(BalanceLeadOverBE balanceLeadOverBe, EntryUpdateHandler beHandler) {
        for (final PersistentBookingRuleRowData bookingRuleRow : this.bookingRuleRowList) {
            bookingRuleRow.registerBookingDependencies(balanceLeadOverBe, beHandler);
        }
    }

    /**
     * apply the rules to generate the booking
     *
     * @param balanceLeadOverBe the balance lead-over booking business event
     * @param beHandler         the business event handler
     */
    void applyBookingRules(BalanceLeadOverBE balanceLeadOverBe, EntryUpdateHandler.BEHandler beHandler) {
        // Main account, profit center and month range are read once and shared by every row. All
        // rows book against the same account and the same period.
        final BookableAccount mainAccount = balanceLeadOverBe.getReceivableAndLiabilitiesData().getBookableAccount();
        final ProfitCenter profitCenter = balanceLeadOverBe.getProfitCenter();

        MonthRange monthRange = balanceLeadOverBe.getTimeLevel().getUsableMonthRange();

        // Rows book in list order, each with the lead-over's transaction currency.
        for (final PersistentBookingRuleRowData bookingRuleRow : this.bookingRuleRowList) {
            bookingRuleRow.bookBalanceLeadOver(mainAccount, profitCenter, beHandler, monthRange,
                    balanceLeadOverBe.getTransactionCurrency());
        }
    }

    private void loadFromXML(LNElement node, FinancialArea fiArea) {
        // The child name must match the one written by getXMLElement, or saved rows would not load
        // back.
        for (LNElement bookingRuleRow : node.getChildren("bookingRuleRow")) {
            bookingRuleRowList.add(new PersistentBookingRuleRowData(bookingRuleRow, fiArea));
        }

        // A missing attribute yields true, so older XML without it keeps the constructor default.
        deltaProvideSubPositionAndAccount = XMLUtil.getBoolean(node, "deltaProvideSubPositionAndAccount", true);
    }

    @Override
    public LNElement getXMLElement(String nodeName) {
        LNElement node = new LNElement(nodeName);
        for (PersistentBookingRuleRowData bookingRuleRow : bookingRuleRowList) {
            node.addChild(bookingRuleRow.getXMLElement("bookingRuleRow"));
        }
        // Stored as an attribute, while rows are child elements named "bookingRuleRow".
        node.setAttribute("deltaProvideSubPositionAndAccount",
                XMLUtil.toString(deltaProvideSubPositionAndAccount));
        return node;
    }

}

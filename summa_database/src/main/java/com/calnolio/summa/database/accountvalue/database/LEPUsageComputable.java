/*
 * Computes the cached set of legal entity partner items booked under a value holder and passes 200
 * to the FixedEntrySizeComputable constructor. For financial positions and reference positions it
 * combines the sets of their child value holders, accounts or referenced holders, which it looks
 * up through LNValueStorage. For bookable accounts it reads the items from the booked journals,
 * and also from the opposite account when the account is a saldo switch account. Calculated
 * positions have no partners. Any other type throws ClassCastException.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.imdb.Revision;
import ln.imdb.caching.FixedEntrySizeComputable;

public class LEPUsageComputable extends FixedEntrySizeComputable<MutableLEPUsageKey, Set<LegalEntityPartnerItem>> {

    LEPUsageComputable() {
        super(200);
    }

    @Override
    public Set<LegalEntityPartnerItem> compute(MutableLEPUsageKey key, Revision revision) {
        final Set<LegalEntityPartnerItem> bookedLegalEntityPartners = new HashSet<>();
        final ValueHolder valueHolder = key.getValueHolder();

        if (valueHolder instanceof FinancialPosition) {
            final List<Position> children = ((FinancialPosition) valueHolder).getChildren();
            // One mutable key is reused for every child lookup and is re-pointed with
            // setValueHolder each time, so the key passed in is never changed.
            final MutableLEPUsageKey lepUsageKey = new MutableLEPUsageKey();
            for (Position child : children) {
                if (child instanceof ValueHolder) {
                    addBookedPartners(bookedLegalEntityPartners, lepUsageKey, (ValueHolder) child);
                }
            }
            for (Account account : ((FinancialPosition) valueHolder).getAccounts()) {
                addBookedPartners(bookedLegalEntityPartners, lepUsageKey, account);
            }
        } else if (valueHolder instanceof ReferencePosition) {
            final List<ValueHolder> referencedEntities = ((ReferencePosition) valueHolder).getReferencedValueHolders();
            final MutableLEPUsageKey lepUsageKey = new MutableLEPUsageKey();
            for (ValueHolder referenced : referencedEntities) {
                lepUsageKey.setValueHolder(referenced);
                bookedLegalEntityPartners.addAll(LNValueStorage.current()
                        .getBookedLegalEntityPartner(lepUsageKey));
            }
        } else if (valueHolder instanceof BookableAccount) {
            final BookableAccount account = (BookableAccount) valueHolder;
            addBookedItems(bookedLegalEntityPartners, account);

            final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
            // For saldo switch accounts, partners booked on the opposite account are counted as
            // well.
            if (saldoSwitchHandler.isAccountSaldoSwitchAccount(account)) {
                addBookedItems(bookedLegalEntityPartners,
                        saldoSwitchHandler.getOppositeSaldoSwitchAccount(account));
            }
        } else if (valueHolder instanceof CalculatedPosition) {
            // Returns the shared immutable empty set rather than a new HashSet.
            return Collections.emptySet();
        } else {
            // Any value holder type not handled above is rejected, with its class name as the
            // message.
            throw new ClassCastException(((Object) valueHolder).getClass().getName());
        }
        return bookedLegalEntityPartners;
    }

    /**
     * For each booked journal, adds the account's partner items for that journal's time level and
     * financial area. Items repeated across journals collapse in the set.
     */
    private void addBookedItems(Set<LegalEntityPartnerItem> bookedLegalEntityPartners, BookableAccount account) {
        final Iterator<Journal> bookedJournals = account.getBookedJournals();
        while (bookedJournals.hasNext()) {
            final Journal journal = bookedJournals.next();
            bookedLegalEntityPartners.addAll(account.getBookedLegalEntityPartnerItems(journal.getTimeLevel(),
                    journal.getFinancialArea()));
        }
    }

    private void addBookedPartners(Set<LegalEntityPartnerItem> bookedLegalEntityPartners, MutableLEPUsageKey lepUsageKey,
                                   ValueHolder account) {
        lepUsageKey.setValueHolder(account);
        bookedLegalEntityPartners.addAll(LNValueStorage.current()
                .getBookedLegalEntityPartner(lepUsageKey));
    }
}

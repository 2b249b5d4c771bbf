/*
 * Represents an account value update whose financial value holder decides which extra data is
 * available. The constructor resolves, once, the journal object id and whether the holder's
 * financial area is a consolidation accounting area, and keeps the account's position model. The
 * profit-center accessors (getProfitCenter, getJournalOID and, in most cases,
 * hasOnlyCorrespondingDisplayCurrency) throw IllegalArgumentException unless the holder is a
 * ProfitCenter, so callers check isProfitCenterUpdate first.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

public class AccountValueUpdate extends InnerAccountValueUpdate {

    /**
     * Journal of the profit center's financial area for the update's time level, or -1 for any
     * other holder; the -1 is never handed out because getJournalOID throws first.
     */
    private final long journalOid;
    private final boolean consolidationAccountingArea;
    private final FinancialPositionModel positionModel;

    public AccountValueUpdate(Account account, FinancialValueHolder financialValueHolder, TimeLevel timeLevel, ValuationLevel transactionValuationLevel, TransactionCurrency transactionCurrency) {
        super(account, financialValueHolder, timeLevel, transactionValuationLevel, transactionCurrency);
        positionModel = account.getPositionModel();
        // Reads the holder stored by the super constructor, so this test has to stay after the
        // super call.
        if (isProfitCenterUpdate()) {
            ProfitCenter pc = getProfitCenter();
            journalOid = timeLevel.getJournal(pc.getFinancialArea()).getObjectID();
            consolidationAccountingArea = pc.getFinancialArea() instanceof ConsolidationAccountingArea;
        } else {
            // A ProfitCenterReference has no journal of its own, but its target's area still
            // decides the consolidation flag; every other holder gets false.
            if (financialValueHolder instanceof ProfitCenterReference) {
                journalOid = -1;
                ProfitCenterReference reference = (ProfitCenterReference) financialValueHolder;
                consolidationAccountingArea = reference.getTarget().getFinancialArea() instanceof ConsolidationAccountingArea;
            } else {
                journalOid = -1;
                consolidationAccountingArea = false;
            }
        }
    }

    @Override
    public BookableAccount getValueHolder() {
        // Throws ClassCastException if the underlying value holder is not a BookableAccount.
        return (BookableAccount) super.getValueHolder();
    }

    public ProfitCenter getProfitCenter() {
        if (!isProfitCenterUpdate()) {
            throw new IllegalArgumentException("Not a profitCenterUpdate: " + this);
        }
        return (ProfitCenter) getFinancialValueHolder();
    }

    public long getJournalOID() {
        if (!isProfitCenterUpdate()) {
            throw new IllegalArgumentException("Not a profitCenterUpdate: " + this);
        }
        return journalOid;
    }

    public boolean isProfitCenterUpdate() {
        return getFinancialValueHolder() instanceof ProfitCenter;
    }

    /**
     * @return <code>true</code> if the financial value holder is a {@link OrganisationElementReference}
     */
    public boolean isOrganisationElementReferenceUpdate() {
        return getFinancialValueHolder() instanceof OrganisationElementReference;
    }

    /**
     * @return <code>true</code> if the {@link ProfitCenter#getFinancialArea() financial area} of the {@link #getProfitCenter() profit center} is a
     *         ConsolidationAccountingArea or, if the update does not apply to a {@link #getProfitCenter() profit center},
     *         if the financial value holder is a {@link ProfitCenterReference}, and the {@link ProfitCenter#getFinancialArea() financial area} of its
     *         {@link ProfitCenterReference#getTarget() target} is a ConsolidationAccountingArea.
     */
    public boolean isConsolidationAccountingArea() {
        return consolidationAccountingArea;
    }

    final FinancialPositionModel getPositionModel() {
        return positionModel;
    }

    /**
     * Merges by feeding each value information entry of avu into this update's addEntry; avu
     * itself is only read.
     */
    public void addEntriesFrom(final AccountValueUpdate avu) {
        avu.iterateValueInformationEntries(this::addEntry);
    }

    public boolean hasOnlyCorrespondingDisplayCurrency() {
        TransactionCurrency tc = getTransactionCurrency();
        // The || short-circuits, so a technical transaction currency returns true without calling
        // getProfitCenter, and only the other case throws for updates without a profit center.
        // Otherwise the result is true when the profit center's currency support has no active
        // conversion with tc as its source.
        return (tc.isTechnicalTransactionCurrency() || getProfitCenter().getCurrencySupport().getActiveCurrencyConversionsBySource(tc).isEmpty());
    }
}

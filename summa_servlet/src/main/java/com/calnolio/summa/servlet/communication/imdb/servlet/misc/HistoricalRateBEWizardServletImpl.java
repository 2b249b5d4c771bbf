/*
 * Reads the booking entries that a historical-rate booking wizard lists for one time level,
 * financial area, valuation level, source currency and month. The IDs are resolved through the
 * identifiable manager, and the entry manager is queried with a filter. Each matching entry
 * becomes a detail holding account, formatted value, transaction type, profit center and partner
 * views. The details are then ordered by where their account appears in the general ledger
 * position trees; accountOrderIndex builds that order once per call.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.communication.servlet.imdb.HistoricalRateBEWizardServlet;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;

public class HistoricalRateBEWizardServletImpl extends AbstractIMDBServlet implements HistoricalRateBEWizardServlet {

    public HistoricalRateBEWizardServletImpl() {
    }

    @Override
    @NotNull
    public List<HistoricalRateBEDataContainer.Detail> readAllInitialConsolidationDetails(long timeLevelID,
        long financialAreaID,
        long valuationLevelID,
        long fromCurrencyID,
        Month month) {
        // A failed lookup surfaces as an unchecked exception, since this method declares no
        // checked one.
        TimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelID);
        FinancialArea financialArea = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
            financialAreaID);
        ValuationLevel valuationLevel =
            IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevelID);
        TransactionCurrency fromCurrency =
            IdentifiableManager.current().getIdentifiableThrowRuntimeException(fromCurrencyID);

        List<HistoricalRateBEDataContainer.Detail> entryList = new ArrayList<>();

        CurrencyFacade currencyFacade = SummaRoot.current().getCurrencyFacade();

        // The filter keeps an entry only if its business event is not a historical-rate one, its
        // account belongs to a general ledger position model, and its account type has the listed
        // unit and value types. Its day must also fall in the requested month, its valuation level
        // and transaction currency must match the request, and its transaction type must not be
        // the default one.
        Iterator<BookingEntry> bookingEntryIterator = EntryManager.getEntries(timeLevel, financialArea, entry -> {
            final Account account = entry.getAccount();
            AccountType accountType = account.getAccountType();
            return !currencyFacade.isHistoricalRateBE(entry.getBusinessEvent()) &&                    // never rebooked
                account.getPositionModel().getPositionModelType() == PositionModelType.General_Ledger && // only
                // consider fi-entries
                accountType.getUnitType() == 11 &&
                accountType.getValueType() == 2 &&
                LisaTimeUtil.dateToLisaDay(entry.getDay()).toMonth().equals(month) &&           // only of month
                entry.getValuationLevel().equals(valuationLevel) &&                             // same parameters
                entry.getTransactionCurrency().equals(fromCurrency) &&                          // parameters End
                !entry.getTransactionType().isDefaultTransactionType();                         // ignore standard TTs
        });

        while (bookingEntryIterator.hasNext()) {
            BookingEntry entry = bookingEntryIterator.next();
            // The value is formatted with the decimal digits of the entry's own transaction
            // currency, and each referenced object is sent as a view.
            entryList.add(new HistoricalRateBEDataContainer.Detail(
                entry.getAccount().createIdentifiableView(),
                new FormattedNumber(entry.getValue(), entry.getTransactionCurrency().getDecimalDigits(), true),
                entry.getTransactionType().createIdentifiableView(),
                entry.getProfitCenter().createIdentifiableView(),
                entry.getLegalEntityPartnerItem().createIdentifiableView()));
        }

        // sort by the order of the accounts in the general ledger position trees
        Map<Long, Integer> accountOrderIndex = accountOrderIndex();
        // Accounts missing from the index get Integer.MAX_VALUE and so sort after all indexed
        // ones. Collections.sort is stable, so entries with equal indices keep their iteration
        // order. Example: indices 3 and 0 put the second entry first.
        Collections.sort(entryList, (entry1, entry2) -> accountOrderIndex.getOrDefault(entry1.getAccount().getObjectID(),
            Integer.MAX_VALUE).compareTo(accountOrderIndex.getOrDefault(entry2.getAccount().getObjectID(),
            Integer.MAX_VALUE)));
        return entryList;
    }

    /**
     * Maps the object ID of each account of the non-statistic general ledgers to its index
     * in a depth-first traversal of its ledger's position tree.
     */
    private Map<Long, Integer> accountOrderIndex() {
        // put overwrites, so an account reached more than once keeps the last index given to it.
        final Map<Long, Integer> accountOrderIndex = new HashMap<>();
        final List<FinancialPositionModel> financialPositionModels = new ArrayList<>();
        financialPositionModels
            .addAll(SummaRoot.current().getWorkspaceManager().getAllWorkspaces(GeneralLedger.class));
        for (FinancialPositionModel directPositionModel : financialPositionModels) {
            // Statistic books are skipped, so their accounts get no index and sort last.
            if (!((GeneralLedger) directPositionModel).isStatisticBook()) {
                final FinancialPosition rootPosition = directPositionModel.getRoot();
                Iterator<Position> positionTreeIterator =
                    IteratorUtil.getTreeIterator(IteratorUtil.TreeIteratorType.Depth_First, new
                        PositionTree(rootPosition));
                // i counts accounts, not positions, and restarts at zero for each ledger, so
                // indices from different ledgers overlap. Example: a position with accounts A and
                // B, then one with C, gives A 0, B 1, C 2.
                for (int i = 0; positionTreeIterator.hasNext(); ) {
                    Position position = positionTreeIterator.next();
                    // Positions that are not financial positions are walked through but add no
                    // accounts.
                    if (position instanceof FinancialPosition) {
                        FinancialPosition fiPos = (FinancialPosition) position;
                        for (Account account : fiPos.getAccounts()) {
                            accountOrderIndex.put(account.getObjectID(), i++);
                        }
                    }
                }
            }
        }
        return accountOrderIndex;
    }

    /**
     * Tree implementation for Position / FinancialPosition
     */
    private static final class PositionTree implements Tree<Position> {

        private final Position root;

        /**
         * Adapts a position subtree to the Tree interface so the iterator utility can walk it;
         * children come straight from each position.
         */
        PositionTree(final Position root) {
            this.root = root;
        }

        @Override
        public Position getRoot() {
            return root;
        }

        @Override
        public Iterator<Position> getChildren(final Position node) {
            return node.getChildren().iterator();
        }
    }
}

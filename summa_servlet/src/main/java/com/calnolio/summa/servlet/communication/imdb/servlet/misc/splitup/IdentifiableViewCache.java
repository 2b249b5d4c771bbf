/*
 * Memoises one IdentifiableView per Identifiable for the life of an instance, with a separate path
 * for business events. Historical-rate events get a fresh copy of their journal handler's view on
 * every call. Other events get a BEIdentifableViewWrapper carrying the storno flag and, for
 * single-transaction-currency events, that currency's view.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.shared.container.splitup.BEIdentifableViewWrapper;

import java.util.HashMap;
import java.util.Map;

final class IdentifiableViewCache {

    /**
     * Shared by both getters and never cleared; keys are matched through the Identifiable's own
     * equals and hashCode.
     */
    private final Map<Identifiable, IdentifiableView> viewCache = new HashMap<>();

    IdentifiableView getBusinessEventView(BusinessEvent be, boolean storno) {
        // Historical-rate events bypass the cache entirely. The copy takes the object ID, name,
        // delegate class, URI path and symbol of the journal handler's view.
        if (SummaRoot.current().getCurrencyFacade().isHistoricalRateBE(be))  {
            IdentifiableView historicalRateJournalView = be.
                    getJournal().
                    getJournalFolderHandler().
                    getHistoricalRateJournalHandler(
                            (PersistentHistoricalRateBE)be).
                    createIdentifiableView();
            IdentifiableView newView = new IdentifiableView(historicalRateJournalView.getObjectID(),
                    historicalRateJournalView.getNameData(), historicalRateJournalView.getDelegateClass(),
                    historicalRateJournalView.getUriPath());
            newView.setSymbol(historicalRateJournalView.getSymbol());
            return newView;
        }
        IdentifiableView identifiableView = viewCache.get(be);
        // A cached wrapper is reused only when its storno flag matches. Otherwise a new wrapper
        // replaces it, so alternating flags for one event rebuild the view each time.
        if (identifiableView == null || ((BEIdentifableViewWrapper)identifiableView).isStorno() != storno) {
            TreeDataNode beView = (TreeDataNode) be.createIdentifiableView();
            identifiableView =
                    new BEIdentifableViewWrapper(beView, storno,
                            be instanceof SingleTransactionCurrencyCapable ?
                                    ((SingleTransactionCurrencyCapable) be).
                                            getTransactionCurrency().createIdentifiableView() : null);
            identifiableView.setSymbol(beView.getSymbol());
            viewCache.put(be, identifiableView);
        }
        return identifiableView;
    }

    /**
     * Creates a view on the first request and returns that same instance for every later request
     * for an equal key.
     */
    IdentifiableView getIdentifiableView(Identifiable identifiable) {
        IdentifiableView cachedView = viewCache.get(identifiable);
        if (cachedView == null) {
            cachedView = identifiable.createIdentifiableView();
            viewCache.put(identifiable, cachedView);
        }
        return cachedView;
    }
}

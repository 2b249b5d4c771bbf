/*
 * Serves the currency API for one session and actor. Database transaction and display currencies
 * are converted into API references, and creates and lookups run as named write or read accesses
 * that delegate to a shared CurrencyTreeHandler. The transaction and reporting currency trees are
 * exposed as observe promises. Model events for the subscribed keys arrive in modelChanged: a
 * locale change relevant to the current user schedules a rebuild of both trees, while any other
 * event goes to the handler. Each rebuild reads the current Currency2Model, turns its folder
 * hierarchy into TreeDataNodes, then into a WNode<NamedRef> tree, and passes the new root to the
 * handler through runInActor.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Referenceable;
import com.calnolio.fi_api.currency.CurrencyApi;
import com.calnolio.fi_api.currency.ReportingCurrency;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;

import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

public class CurrencyAccess extends AbstractActorAccess<Referenceable<?>> implements CurrencyApi {

    /**
     * The handler receives runInActor so it can route its own updates onto the executing actor; it
     * holds the tree state that the lookups, tree observers and resets below all share.
     */
    private final CurrencyTreeHandler treeState = new CurrencyTreeHandler(this::runInActor);

    public CurrencyAccess(@NotNull String sessionId, @NotNull Actor executingActor) {
        super(AccessRegistry.Type.CURRENCY, sessionId, executingActor);
    }

    @NotNull
    @Override
    public Referenceable<?> convert(@NotNull Identifiable source) {
        // Only transaction and display currencies have a matching converter overload; any other
        // identifiable, such as a folder, fails with a not-found failure wrapped in an
        // ActorRuntimeException.
        if (source instanceof TransactionCurrency) {
            return CurrencyConverter.convert((TransactionCurrency) source);
        }
        if (source instanceof DisplayCurrency) {
            return CurrencyConverter.convert((DisplayCurrency) source);
        }
        throw new ActorRuntimeException(Failure.notFound("method not implemented for instances of Folder"));
    }

    @Override
    public Promise<TransactionCurrencyRef>
    newTransactionCurrency(String id, int numberOfDecimalPlaces) {
        // Runs under the named write access; the handler creates the currency with the given id
        // and decimal places and returns its reference.
        return executeWriteAccess("actor/fi/currencyApi/newTransactionCurrency",
                (Callable<TransactionCurrencyRef>) () -> treeState.createTransactionCurrency2(id,
                        numberOfDecimalPlaces));
    }

    @Override
    public Promise<com.calnolio.fi_api.currency.TransactionCurrency>
    lookupTransactionCurrency(TransactionCurrencyRef transactionCurrencyRef) {
        return executeReadAccess("actor/fi/currencyApi/lookupTransactionCurrency",
                () -> treeState.getTransactionCurrency(transactionCurrencyRef));
    }

    @Override
    public Promise<ReportingCurrency> lookupReportingCurrency(ReportingCurrencyRef reportingCurrencyRef) {
        return executeReadAccess("actor/fi/currencyApi/lookupReportingCurrency",
                () -> treeState.getReportingCurrency(reportingCurrencyRef));
    }

    @Override
    public Promise<IList<com.calnolio.fi_api.currency.TransactionCurrency>> transactionCurrencyList() {
        return executeReadAccess("actor/fi/currencyApi/allTransactionCurrencies", treeState::transactionCurrencyList);
    }

    /**
     * Wraps the handler's tree directly, without opening a read access as the lookups above do.
     */
    @Override
    public ObservePromise<RTree<NamedRef>> transactionCurrencyTree() {
        return ObservePromise.of(treeState.getTransactionCurrencyTree());
    }

    @Override
    public ObservePromise<RTree<NamedRef>> reportingCurrencyTree() {
        return ObservePromise.of(treeState.getReportingCurrencyTree());
    }

    /**
     * Replaces the whole transaction tree in the handler at once, unlike the scheduled resets
     * below, which reach the handler through runInActor.
     */
    public void setTransactionCurrencyTreeRoot(WNode<NamedRef> node) {
        treeState.resetTransactionCurrencyTree(node);
    }

    public void setReportingCurrencyTreeRoot(WNode<NamedRef> node) {
        treeState.resetReportingCurrencyTree(node);
    }

    public void modelChanged(@NotNull ModelEvent event) {
        if (isModelLocaleChangeEvent(event)) {
            // A locale change that is not relevant to this session's user is ignored, so neither
            // tree is rebuilt for it.
            if (!isRelevantForCurrentUser(event)) {
                return;
            }
            // Both trees are rebuilt after a locale change, not just the node the event names.
            scheduleTransactionCurrencyTreeReset();
            scheduleDisplayCurrencyTreeReset();
        } else {
            treeState.onModelEvent(event);
        }
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        // The last key is what lets modelChanged receive the locale change events; the other four
        // cover the currencies and their folders.
        return IList.of(
                TransactionCurrency.NOTIFICATION_KEY,
                TransactionCurrencyFolder.NOTIFICATION_KEY,
                DisplayCurrency.NOTIFICATION_KEY,
                DisplayCurrencyFolder.NOTIFICATION_KEY,
                MODEL_LOCALE_CHANGE_NOTIFICATION_KEY
        );
    }

    private void scheduleTransactionCurrencyTreeReset() {
        // The runner reads the model only after the current database access has run, so the
        // rebuild sees the state that access produced.
        ScheduledSingleMAPostDatabaseAccessRunner resetRunner = new ScheduledSingleMAPostDatabaseAccessRunner(
                "Resetting transaction currency tree", true) {
            public void run() {
                WNode<NamedRef> convertedRoot = CurrencyConverter.convertTreeDataNode(SummaTreeDataNodeToFiBranchConverter
                        .convertToTreeDataNode(Currency2Model.getCurrent().getTransactionCurrencyRoot()),
                        CurrencyConverter::convertToNamedRef);
                // The conversion runs in the runner, and only the swap of the finished root is
                // sent to the actor, so the handler's tree is changed on the actor.
                CurrencyAccess.this.runInActor(() -> treeState.resetTransactionCurrencyTree(convertedRoot));
            }
        };
        // The runner is registered on the current database access and runs after that access.
        DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("Resetting transaction currency tree",
                resetRunner);
    }

    private void scheduleDisplayCurrencyTreeReset() {
        ScheduledSingleMAPostDatabaseAccessRunner displayResetRunner = new ScheduledSingleMAPostDatabaseAccessRunner(
                "Resetting display currency tree", true) {
            public void run() {
                // The display currency root feeds the reporting currency tree, because the API
                // exposes display currencies as reporting currencies.
                WNode<NamedRef> convertedRoot = CurrencyConverter.convertTreeDataNode(SummaTreeDataNodeToFiBranchConverter
                        .convertToTreeDataNode(Currency2Model.getCurrent().getDisplayCurrencyRoot()),
                        CurrencyConverter::convertToNamedRef);
                CurrencyAccess.this.runInActor(() -> treeState.resetReportingCurrencyTree(convertedRoot));
            }
        };
        DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("Resetting display currency tree",
                displayResetRunner);
    }
}

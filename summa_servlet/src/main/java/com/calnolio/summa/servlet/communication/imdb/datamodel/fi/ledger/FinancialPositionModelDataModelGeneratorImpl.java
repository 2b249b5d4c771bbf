/*
 * Maintains a map from object ID to lists of FinancialPositionModelTreeDataNode views for every
 * workspace general ledger and statistic model. createMapDataModel fills the map in full, and
 * modelChanged then patches single entries through putItem and removeItem as edit, insert and
 * remove events arrive. A general ledger's entry holds its own view followed by the views of its
 * sub ledgers, so sub ledgers are never put under keys of their own. A statistic model's entry
 * holds just its own view. collectLedgerNodes builds ledger lists once and hands them to a
 * consumer, which either fills the fresh model or updates the live one.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.ledger;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMADMG;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.communication.datamodel.FinancialPositionModelDataModelGenerator;
import com.calnolio.summa.shared.ledger.FinancialPositionModelDataModel;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class FinancialPositionModelDataModelGeneratorImpl
        extends AbstractMapMADMG
        implements FinancialPositionModelDataModelGenerator {

    /**
     * Only the Workspace class key is returned, and the array is static, so all instances share
     * it.
     */
    private static final NotificationKey[] workspaceNotificationKeys =
            new NotificationKey[]{new ClassNotificationKey(Workspace.class.getName())};

    @Override
    protected NotificationKey[] getNotificationKeys() {
        return workspaceNotificationKeys;
    }

    @Override
    protected MapDataModel createMapDataModel() {
        FinancialPositionModelDataModel model = new FinancialPositionModelDataModel(dataModelGeneratorParameter);

        // put workspace general ledgers into the data model.
        Iterator<GeneralLedger> ledgers = SummaRoot.current().getWorkspaceManager().getAllWorkspaceElements(GeneralLedger.class);
        while (ledgers.hasNext()) {
            GeneralLedger ledger = ledgers.next();
            // Example: ledger 10 with sub ledgers 11 and 12 is stored as 10 -> [view 10, view 11,
            // view 12].
            collectLedgerNodes(ledger, (list) -> model.put(ledger.getObjectID(), list));
        }

        // put statistic models into the data model.
        Iterator<StatisticModel> statisticModels = SummaRoot.current().getWorkspaceManager().getAllWorkspaceElements(StatisticModel.class);
        while (statisticModels.hasNext()) {
            StatisticModel statisticModel = statisticModels.next();
            List<FinancialPositionModelTreeDataNode> treeDataNodes = new ArrayList<>();
            // Statistic models have no child views here, so the list always has exactly one
            // element.
            treeDataNodes.add((FinancialPositionModelTreeDataNode) statisticModel.createIdentifiableView());
            model.put(statisticModel.getObjectID(), treeDataNodes);
        }

        return model;
    }

    /**
     * Collect the tree nodes of the specified ledger (identifiable tree data nodes of the ledger and all its sub ledgers).
     * Passes the list of these tree data nodes as parameter to the specified consumer.
     *
     * @param ledger the ledger
     * @param consumer the consumer
     */
    private void collectLedgerNodes(GeneralLedger ledger, Consumer<List<FinancialPositionModelTreeDataNode>> consumer) {
        // The ledger's own view is added first, so index 0 of every ledger list is the general
        // ledger, with sub ledger views following in iterator order. Each cast fails with
        // ClassCastException if createIdentifiableView returns another type.
        Iterator<SubLedger> subLedgers = ledger.getSubLedgers();
        List<FinancialPositionModelTreeDataNode> treeDataNodes = new ArrayList<>();
        treeDataNodes.add((FinancialPositionModelTreeDataNode) ledger.createIdentifiableView());
        while (subLedgers.hasNext()) {
            SubLedger subLedger = subLedgers.next();
            treeDataNodes.add((FinancialPositionModelTreeDataNode) subLedger.createIdentifiableView());
        }
        // The consumer gets the list once, after all sub ledgers are read; a ledger without sub
        // ledgers still yields a one-element list.
        consumer.accept(treeDataNodes);
    }

    @Override
    public void modelChanged(ModelEvent event) {

        if (event instanceof IdentifiableEditEvent) {
            Identifiable identifiable = ((IdentifiableEditEvent) event).getIdentifiable();
            if (identifiable instanceof FinancialPositionModel) {
                // (re-)register identifiable tree data node of the edited general ledgers or/and their sub ledgers.
                GeneralLedger ledger;
                // An edit to a general ledger or to one of its sub ledgers rebuilds the whole list
                // of the general ledger, because sub ledger views live under the general ledger's
                // key.
                if (identifiable instanceof AbstractLedger) {
                    if (identifiable instanceof GeneralLedger) {
                        ledger = (GeneralLedger) identifiable;
                    } else if (identifiable instanceof SubLedger) {
                        ledger = ((SubLedger) identifiable).getGeneralLedger();
                    } else {
                        // Any other AbstractLedger subtype is rejected. The throw also leaves
                        // ledger definitely assigned on every path that continues, which the
                        // lambda below needs because it captures ledger.
                        throw new IllegalStateException("no known subclass of AbstractLedger found!");
                    }
                    collectLedgerNodes(ledger, (list) -> putItem(ledger.getObjectID(), list, event.getEventCallback()));
                } else if (identifiable instanceof StatisticModel) {
                    putStatisticModel(event, (StatisticModel) identifiable);
                }
            }
        } else if (event instanceof IdentifiableInsertEvent) {
            // Inserted general ledgers get their full list built and inserted statistic models a
            // one-element list; other inserted types are ignored here.
            Identifiable insertedChild = ((IdentifiableInsertEvent) event).getInsertedChild();
            // (re-)register identifiable tree data node of the inserted ledgers or/and their sub ledgers.
            if (insertedChild instanceof GeneralLedger) {
                collectLedgerNodes((GeneralLedger) insertedChild, (list) -> putItem(insertedChild.getObjectID(), list, event.getEventCallback()));
            } else if (insertedChild instanceof StatisticModel) {
                putStatisticModel(event, (StatisticModel) insertedChild);
            }
        } else if (event instanceof IdentifiableRemoveEvent) {
            // Removal drops only the entry keyed by the removed child's OID and passes the event's
            // callback on.
            removeItem(((IdentifiableRemoveEvent) event).getRemovedChildOID(), event.getEventCallback());
        }
    }

    private void putStatisticModel(ModelEvent event, StatisticModel identifiable) {
        // Builds the same one-element list as createMapDataModel, but writes it through putItem
        // with the event's callback.
        List<FinancialPositionModelTreeDataNode> treeDataNodes = new ArrayList<>();
        treeDataNodes.add((FinancialPositionModelTreeDataNode) identifiable.createIdentifiableView());
        putItem(identifiable.getObjectID(), treeDataNodes, event.getEventCallback());
    }
}

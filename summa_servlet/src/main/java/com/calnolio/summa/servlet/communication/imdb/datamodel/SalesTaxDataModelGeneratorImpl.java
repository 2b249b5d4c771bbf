/*
 * Serves sales tax rows as lists keyed by SalesTaxKey, where each key names a financial area and a
 * time level. executeReadingRegister registers each key for notifications and loads its rows from
 * the SalesTaxModel through the time level's journal for that area. Later model events either drop
 * a key's list, when its area or time level can no longer be found, or go to the inherited list
 * operations edit, insert, remove and sort.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.server.modelaccess.NonBlockingEventCallback;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMapMADMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.SalesTaxModel;
import com.calnolio.summa.shared.communication.datamodel.SalesTaxDataModelGenerator;
import com.calnolio.summa.shared.notification.SalesTaxKey;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of SalesTaxDataModelGenerator.
 */
public final class SalesTaxDataModelGeneratorImpl extends
        AbstractListMapMADMG implements SalesTaxDataModelGenerator
{
    @Override
    public ListMapDataModel getListMapDataModel() {
        // A new model is built from the generator parameter on each call, and no rows are passed
        // to it here.
        return new ListMapDataModel(this.dataModelGeneratorParameter);
    }

    @Override
    public void executeReadingRegister(@NotNull List<SalesTaxKey> keys) throws ServerAccessException {
        try {
            final SalesTaxModel model = SalesTaxModel.getInstance();
            // Initial lists are sent with the shared non-blocking callback, while later updates
            // use the callback carried by each event.
            NonBlockingEventCallback eventCallback = NonBlockingEventCallback.INSTANCE;

            for (SalesTaxKey key : keys) {
                // The key is registered before its rows are loaded. If loading then fails, this
                // key stays registered without a list, and keys earlier in the list have already
                // been registered and filled.
                registerNotificationKey(key);
                List<SalesTaxTreeDataNode> salesTaxRows = loadSalesTaxTreeNodes(model, key);
                putList(key, salesTaxRows, eventCallback);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void modelChanged(ModelEvent event) {
        // Every event reaching this method is expected to carry a SalesTaxKey; any other key type
        // fails this cast.
        final SalesTaxKey key = (SalesTaxKey) event.getNotificationKey();

        // This check runs on every event, so a deleted area or time level removes the list and
        // unregisters the key instead of passing the event on.
        if (isKeyObsolete(key)) {
            removeList(key, event.getEventCallback());
            registeredKeys.remove(key);
        } else {
            dispatchModelEvent(event);
        }
    }

    /**
     * @return true if the sales tax positions for the specified key cannot be loaded anymore, i.e. either the financial
     * area or the time level have been deleted
     */
    private boolean isKeyObsolete(SalesTaxKey key) {
        try {
            // Either lookup throwing is enough to make the key obsolete; if the area is missing,
            // the time level is not checked.
            getIdentifiable(key.getFinancialAreaOID());
            getIdentifiable(key.getTimeLevelOID());
            return false;
        } catch (IdentifiableNotFoundException e) {
            return true;
        }
    }

    private List<SalesTaxTreeDataNode> loadSalesTaxTreeNodes(SalesTaxModel model, SalesTaxKey key) throws IdentifiableNotFoundException {
        final FinancialArea financialArea = (FinancialArea) IdentifiableManager.current().getIdentifiable(key.getFinancialAreaOID());
        final TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiable(key.getTimeLevelOID());

        final List<SalesTaxTreeDataNode> salesTaxRows = new ArrayList<>();

        // The rows come from the journal that the time level holds for this area, in iterator
        // order, each turned into its client view.
        final Iterator<? extends SalesTax> i = model.getSalesTaxIterator(timeLevel.getJournal(financialArea));
        while (i.hasNext()) {
            salesTaxRows.add(i.next().createIdentifiableView());
        }

        return salesTaxRows;
    }

    /**
     * Delegates the ModelEvent to the AbstractListMapMADMG methods
     * @param event the edit, insert, remove or sort event
     */
    private void dispatchModelEvent(ModelEvent event) {
        // The key is taken from the event, so the change goes to the list registered under that
        // key.
        final NotificationKey key = event.getNotificationKey();
        if (event instanceof IdentifiableEditEvent) {
            IdentifiableEditEvent editEvent = (IdentifiableEditEvent) event;

            PersistentSalesTax taxRow = (PersistentSalesTax) editEvent.getIdentifiable();
            // An edit replaces the row at the event's list index with a fresh view of the changed
            // row.
            edit(key, editEvent.getListIndex(), taxRow.createIdentifiableView(), event.getEventCallback());
        } else if (event instanceof IdentifiableInsertEvent) {
            IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;

            PersistentSalesTax taxRow = (PersistentSalesTax) insertEvent.getInsertedChild();
            insert(key, insertEvent.getInsertedChildIndex(), taxRow.createIdentifiableView(), event.getEventCallback());
        } else if (event instanceof IdentifiableRemoveEvent) {
            IdentifiableRemoveEvent removeEvent = (IdentifiableRemoveEvent) event;

            // Remove needs only the index, while sort hands over the complete new child order.
            remove(key, removeEvent.getRemovedChildIndex(), event.getEventCallback());
        } else if (event instanceof SalesTaxModel.SalesTaxSortEvent) {
            SalesTaxModel.SalesTaxSortEvent sortEvent = (SalesTaxModel.SalesTaxSortEvent) event;

            sort(key, sortEvent.getNewChildren(), event.getEventCallback());
        } else {
            // Any other event type is rejected with a ClassCastException naming the event class.
            throw new ClassCastException(event.getClass().getName());
        }
    }
}

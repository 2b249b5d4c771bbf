/*
 * Holds the parameters of a delayed merge as a persistent object with transactional slots: a
 * target OID, the list of OIDs to merge, and a kill-others flag. An instance is built from a
 * MergeParameter or from XML. toTransient turns it back into a MergeParameter along with the
 * superclass's action name. fillLNElement writes it to XML, and getUIRepresentation shows it as a
 * labelled list. All field access goes through getField and setField, which use the current
 * Transaction and shift own slot numbers by two, past the superclass's slots.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * Five slots: the superclass owns 0 and 1, and targetOid, killOthers and elementOids take slots 2
 * to 4.
 */
public class PersistentMergeElementsParameter extends DefaultParameterConfiguration implements DefaultObjectGraphMember {

    /**
     * XML names shared by loadFromElement and fillLNElement; renaming one stops previously written
     * XML from loading correctly.
     */
    private static String targetOidKey = "targetOid";
    private static String killOthersKey = "killOthers";
    private static String elementOidKey = "ElementOid";

    /**
     * ArrayUtils.toObject boxes the long array of merge OIDs into Long values for the persistent
     * list.
     */
    PersistentMergeElementsParameter(MergeParameter mergeParameter) {
        super(mergeParameter);
        Transaction tx = Transaction.current();
        setField(mergeParameter.getTargetOID(), targetOidIndex, tx);
        setField(new PersistentArrayList<>(ArrayUtils.toObject(mergeParameter.getElementsToMergeOIDs())), elementOidsIndex, tx);
        setField(mergeParameter.isKillOthers(), killOthersIndex, tx);
    }

    /**
     * Restores the parameter from XML in the layout fillLNElement writes, after the superclass
     * reads its own part.
     */
    PersistentMergeElementsParameter(LNElement element) {
        super(element);
        loadFromElement(element);
    }

    /**
     * Sets none of the fields declared here itself.
     */
    public PersistentMergeElementsParameter(LogConstructorElement element) {
        super(element);
    }

    public PersistentMergeElementsParameter(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Resolves the target and then each element OID, in list order, into stripped views. If any
     * one of them is not found, the result is an empty Optional rather than a partial list.
     */
    @Override
    public Optional<ParameterList> getUIRepresentation() {
        Transaction tx = Transaction.current();
        ParameterList paramsList = new ParameterList();
        ArrayList<Object> elementList = new ArrayList<>();
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        try {
            paramsList.add(new TaskParameter(UIText.DE("Zielelement"),
                identifiableManager.getIdentifiable((long) getField(targetOidIndex, tx)).createIdentifiableView().strip()));
            for (Long oid : (PersistentList<Long>) getField(elementOidsIndex, tx)) {
                elementList.add(identifiableManager.getIdentifiable(oid).createIdentifiableView().strip());
            }
        } catch (IdentifiableNotFoundException e) {
            return Optional.empty();
        }
        paramsList.add(new TaskParameter(UIText.DE("Zu verschmelzende Elemente"), elementList));
        paramsList.add(new TaskParameter(UIText.DE("Alle Elemente löschen, bis auf das Zielelement"), (boolean) getField(killOthersIndex, tx)));
        return Optional.of(paramsList);
    }

    /**
     * Unboxes the persistent Long list into a long array in list order, and passes getActionName
     * from the superclass as the last argument.
     */
    @Override
    public SchedulableRequestMethodParameter toTransient() {
        Transaction tx = Transaction.current();
        long[] elementOidArray = ((PersistentList<Long>) getField(elementOidsIndex, tx)).stream().mapToLong(e -> e).toArray();
        return new MergeParameter((long) getField(targetOidIndex, tx), elementOidArray, (boolean) getField(killOthersIndex, tx),
            getActionName());
    }

    /**
     * A missing killOthers attribute reads as false.
     */
    private void loadFromElement(LNElement element) {
        Transaction tx = Transaction.current();
        setField(XMLUtil.getLong(element, targetOidKey), targetOidIndex, tx);
        setField(XMLUtil.getBoolean(element, killOthersKey, false), killOthersIndex, tx);

        // The list slot has to be filled before the loop, because each add fetches the list back
        // from it. Each ElementOid child holds one OID as its text, appended in document order, so
        // an element with no such children yields an empty list.
        setField(new PersistentArrayList<>(), elementOidsIndex, tx);
        for (LNElement touchpointElement : (List<LNElement>) element.getChildren(elementOidKey)) {
            ((PersistentList<Long>) getField(elementOidsIndex, tx)).add(XMLUtil.getLong(touchpointElement.getText()));
        }
    }

    /**
     * Writes one ElementOid child per OID in list order, which loadFromElement reads back in the
     * same order.
     */
    @Override
    public void fillLNElement(LNElement element) {
        Transaction tx = Transaction.current();
        element.setAttribute(targetOidKey, XMLUtil.toString((long) getField(targetOidIndex, tx)));
        element.setAttribute(killOthersKey, XMLUtil.toString((boolean) getField(killOthersIndex, tx)));

        for (long oid : (PersistentList<Long>) getField(elementOidsIndex, tx)) {
            LNElement touchpointElement = new LNElement(elementOidKey);
            touchpointElement.setText(XMLUtil.toString(oid));
            element.addChild(touchpointElement);
        }
    }

    /**
     * Backing fields touched only by the _ln_ methods below; other code goes through getField and
     * setField under a transaction.
     */
    private long targetOid;
    private boolean killOthers;
    private PersistentList<Long> elementOids;

    // <imdb>
    private static int targetOidIndex = 0;
    /**
     * Own slot numbers follow the order of the switch cases below; getField and setField add 2 to
     * each.
     */
    private static int killOthersIndex = targetOidIndex + 1;
    private static int elementOidsIndex = killOthersIndex + 1;
    private static int spareIndex = elementOidsIndex + 1;

    // indices 0 and 1 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        // Below 2 defers to the superclass; otherwise slot 2 is targetOid, 3 is killOthers and 4
        // is elementOids.
        if (index < 2) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 2) {
            case 0:
                return targetOid;
            case 1:
                return killOthers;
            case 2:
                return elementOids;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 2) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 2) {
            case 0:
                targetOid = (Long) value;
                return;
            case 1:
                killOthers = (Boolean) value;
                return;
            case 2:
                elementOids = (PersistentList<Long>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 2 superclass slots plus the 3 declared here.
        return 5;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 2) {
            return super._ln_getFieldName(index);
        }
        switch (index - 2) {
            case 0:
                return "targetOid";
            case 1:
                return "killOthers";
            case 2:
                return "elementOids";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the fields declared here is swapped; slots below 2 defer to the superclass.
        if (index < 2) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 2) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * The +2 skips the superclass slots, so elementOidsIndex, which is 2, reads slot 4 through the
     * transaction's change manager.
     */
    private Object getField(int index, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, index + 2, tx);
    }

    /**
     * Writes through the same change manager and offset instead of assigning the field directly.
     */
    private void setField(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index + 2, value, tx);
    }

    /**
     * Swap-data slots are offset by the superclass's field count.
     */
    private Object readSwapField(int index, Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
}

/*
 * Keeps the ordered partial payment items of one payment rule and syncs them with a
 * PaymentRuleContainer and an XML element. Both constructors create an empty persistent list
 * first, then fill it from a container or from "partialPaymentItem" children. An update rebuilds
 * the list when item counts differ and otherwise updates items pairwise by index, reporting
 * whether anything changed. Turning items back into containers needs a BasePeriodMode to rebuild
 * each stored relative date.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;

import java.util.List;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;

import org.eclipse.collections.impl.list.mutable.FastList;

/**
 * Captures one of the payment rules to consider during partial payment booking.
 */
@Persistent
public final class PersistentPaymentRuleData extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /** The partial payment items of this payment rule. */
    private PersistentList<PersistentPartialPaymentItemData> partialPaymentItemList;

    public PersistentPaymentRuleData(PaymentRuleContainer container) {
        // The list must exist before updateFromContainer runs, because that method reads its size
        // and may clear it.
        partialPaymentItemList = new PersistentArrayList();
        updateFromContainer(container);
    }

    public PersistentPaymentRuleData(LNElement paymentSchemeNode) {
        partialPaymentItemList = new PersistentArrayList();
        loadFromXML(paymentSchemeNode);
    }

    /**
     * Serializes this payment rule as container object
     *
     * @param basePeriodMode the base period mode for serialization of the relative dates
     * @return serialized payment rule
     */
    PaymentRuleContainer toContainer(BasePeriodMode basePeriodMode) {
        return new PaymentRuleContainer(toPartialPaymentItemContainers(basePeriodMode));
    }

    /**
     * Updates this payment rule with the settings of the given container.
     *
     * @param container container to use for the update.
     */
    boolean updateFromContainer(PaymentRuleContainer container) {
        boolean modified = false;

        // A count mismatch replaces every item: with 2 stored and 3 incoming, the list is cleared,
        // 3 new items are added and true is returned, even if the first two were unchanged.
        if (container.getPaymentItemList().size() != partialPaymentItemList.size()) {
            partialPaymentItemList.clear();
            for (PartialPaymentItemContainer item : container.getPaymentItemList()) {
                partialPaymentItemList.add(new PersistentPartialPaymentItemData(item));
            }
            modified = true;
        } else {
            for (int i = 0; i < container.getPaymentItemList().size(); i++) {
                // The update call comes before the || so every item is updated; with modified
                // placed first, short-circuiting would skip items after the first change.
                modified = partialPaymentItemList.get(i).updateFromContainer(container.getPaymentItem(i)) || modified;
            }
        }

        return modified;
    }

    List<PartialPaymentItemContainer> toPartialPaymentItemContainers(BasePeriodMode basePeriodMode) {
        // Returns a new list on each call, in stored item order.
        List<PartialPaymentItemContainer> containerList = new FastList<PartialPaymentItemContainer>();
        for (PersistentPartialPaymentItemData ppid : partialPaymentItemList) {
            containerList.add(ppid.toContainer(basePeriodMode));
        }
        return containerList;
    }

    @Override
    public LNElement getXMLElement(String nodeName) {
        LNElement node = new LNElement(nodeName);
        for (PersistentPartialPaymentItemData partialPaymentItem : partialPaymentItemList) {
            // This child name must match the one loadFromXML reads, or stored items are not
            // reloaded.
            node.addChild(partialPaymentItem.getXMLElement("partialPaymentItem"));
        }
        return node;
    }

    private void loadFromXML(LNElement paymentSchemeNode) {
        for (LNElement ppiNode : paymentSchemeNode.getChildren("partialPaymentItem")) {
            partialPaymentItemList.add(new PersistentPartialPaymentItemData(ppiNode));
        }
    }

}

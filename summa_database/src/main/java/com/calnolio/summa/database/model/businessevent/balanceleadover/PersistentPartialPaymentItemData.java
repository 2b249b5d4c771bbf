package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;

import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Captures one of the partial payment items for the payment rule to consider during partial payment booking.
 */
@Persistent
public final class PersistentPartialPaymentItemData extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /** The percentage of this partial payment item */
    private long percentage;

    /**
     * The relative date in its persistent string form.
     */
    private String persistentRelativeDate;

    /**
     * Fields start at 0 and null, so this first update sets them from the container.
     */
    public PersistentPartialPaymentItemData(PartialPaymentItemContainer container) {
        updateFromContainer(container);
    }

    public PersistentPartialPaymentItemData(LNElement ppiNode) {
        loadFromXML(ppiNode);
    }

    /**
     * Serializes this partial payment item as container object
     *
     * @param basePeriodMode the base period mode for serialization of the relative date
     * @return serialized partial payment item
     */
    PartialPaymentItemContainer toContainer(BasePeriodMode basePeriodMode) {
        // The relative date is kept only as its persistent string. The caller's base period mode
        // is needed to turn it back into a relative date.
        return new PartialPaymentItemContainer(basePeriodMode.createRelativeDate(
                        persistentRelativeDate),
                percentage);
    }

    /**
     * Updates this partial payment item with the settings of the given container.
     *
     * @param container container to use for the update.
     */
    boolean updateFromContainer(PartialPaymentItemContainer container) {
        // Each field is written only when it differs, so the result is true only if something
        // actually changed.
        boolean modified = false;

        // check percentage
        if (!Util.equals(container.getPercentage(), percentage)) {
            percentage = container.getPercentage();
            modified = true;
        }

        // check relative date
        if (!Util.equals(container.getRelativeDate().makePersistent(), persistentRelativeDate)) {
            persistentRelativeDate = container.getRelativeDate().makePersistent();
            modified = true;
        }

        return modified;
    }

    @Override
    public LNElement getXMLElement(String nodeName) {
        LNElement node = new LNElement(nodeName);
        node.setAttribute("percentage", XMLUtil.toString(percentage));
        // The attribute names must match those read in loadFromXML.
        node.setAttribute("persistentRelativeDate", XMLUtil.toString(persistentRelativeDate));
        return node;
    }

    private void loadFromXML(LNElement ppiNode) {
        percentage = XMLUtil.getLong(ppiNode, "percentage");
        // Reads the relative date back as the raw persistent string. No base period mode is needed
        // until toContainer.
        persistentRelativeDate = XMLUtil.getString(ppiNode, "persistentRelativeDate");
    }

}

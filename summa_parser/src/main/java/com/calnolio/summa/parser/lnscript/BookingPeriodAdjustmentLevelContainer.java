/*
 * Pairs a booking period with the adjustment-level suffix used for it in an ETL process and
 * converts that pair to and from an XML element with the attributes bookingPeriod and
 * adjustmentLevelSuffix. New entries, created only within the package, start with a suffix derived
 * from the period, which the package-private setter can replace.
 */
package com.calnolio.summa.parser.lnscript;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Mapping of booking periods and their adjustment level dimension value suffix for an ETL process
 */
public class BookingPeriodAdjustmentLevelContainer {

    public static final String XML_ELEMENT_NAME = "BookingPeriodAdjustmentLevel";
    private final int bookingPeriod;
    private String adjustmentLevelSuffix;

    BookingPeriodAdjustmentLevelContainer(int bookingPeriod) {
        this.bookingPeriod = bookingPeriod;
        // Default suffix is an underscore plus the period, e.g. period 3 gives "_3".
        adjustmentLevelSuffix = "_" + bookingPeriod;
    }

    /**
     * Reads the same two attributes that getXMLElement writes, so an element round-trips.
     */
    public BookingPeriodAdjustmentLevelContainer(LNElement element) {
        this.bookingPeriod = XMLUtil.getInteger(element, "bookingPeriod");
        this.adjustmentLevelSuffix = XMLUtil.getString(element, "adjustmentLevelSuffix");
    }

    public int getBookingPeriod() {
        return bookingPeriod;
    }

    public String getAdjustmentLevelSuffix() {
        return adjustmentLevelSuffix;
    }

    void setAdjustmentLevelSuffix(String adjustmentLevelSuffix) {
        this.adjustmentLevelSuffix = adjustmentLevelSuffix;
    }

    public LNElement getXMLElement() {
        LNElement el = new LNElement(XML_ELEMENT_NAME);
        el.setAttribute("bookingPeriod", XMLUtil.toString(bookingPeriod));
        el.setAttribute("adjustmentLevelSuffix", XMLUtil.toString(adjustmentLevelSuffix));
        return el;
    }
}

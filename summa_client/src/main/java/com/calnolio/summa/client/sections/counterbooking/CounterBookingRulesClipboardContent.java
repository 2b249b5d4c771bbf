/*
 * Carries counter-booking rules through the clipboard under a class-specific data flavor. It holds
 * the time level, accounting area, owning tree node and the container map wrapper. Together with
 * the clipboard type and flavor, a paste string is passed to the superclass. Pasting code reads it
 * back with fromClipboard and then uses the getters.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.datatransfer.DataFlavor;

import org.jetbrains.annotations.Nullable;

public class CounterBookingRulesClipboardContent extends ClipboardContent {

    /**
     * Stored and read under this one flavor, so fromClipboard only finds content that was placed
     * with this class's flavor.
     */
    public static final DataFlavor DATA_FLAVOR = new DataFlavor(CounterBookingRulesClipboardContent.class, "CounterBookingDataContainer-Array");
    private IdentifiableView timeLevel;
    private IdentifiableView accountingArea;
    private TreeDataNode counterBookingOwner;
    private CounterBookingContainerMapWrapper container;

    /**
     * Casts whatever object the clipboard yields for DATA_FLAVOR to this class. The method may
     * return null.
     */
    @Nullable
    public static CounterBookingRulesClipboardContent fromClipboard() {
        return (CounterBookingRulesClipboardContent)objectFromClipboard(DATA_FLAVOR);
    }

    /**
     * The time level must be a TimeLevelTreeDataNode here, even though it is stored and returned
     * only as an IdentifiableView.
     */
    public CounterBookingRulesClipboardContent(byte clipboardType,
                                               TimeLevelTreeDataNode timeLevel,
                                               IdentifiableView accountingArea,
                                               TreeDataNode counterBookingOwner,
                                               CounterBookingContainerMapWrapper container) {

        // With no container, the paste string falls back to the string form of the
        // senior-configuration container type. Otherwise the container builds it from the time
        // level, so container may be null but then getContainer also returns null.
        super(clipboardType, DATA_FLAVOR,
              container == null ? CounterBookingContainerType.TYPE_SENIOR_CONFIGURATION.toString() :
                                  container.generatePasteString(timeLevel));
        this.timeLevel = timeLevel;
        this.accountingArea = accountingArea;
        this.counterBookingOwner = counterBookingOwner;
        this.container = container;
    }

    public IdentifiableView getTimeLevel() {
        return timeLevel;
    }

    public IdentifiableView getAccountingArea() {
        return accountingArea;
    }

    public TreeDataNode getCounterBookingOwner() {
        return counterBookingOwner;
    }

    public CounterBookingContainerMapWrapper getContainer() {
        return container;
    }

}

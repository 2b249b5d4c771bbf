/*
 * Holds the layout of the external booking dialog: the outer and inner split-pane divider
 * positions, the dialog size and the arrange-by-accounts flag. toPersistent writes these as one
 * "|"-separated string that the package-private String constructor parses back. equals and
 * hashCode cover all four values.
 */
package com.calnolio.summa.client.viewconfig;

import java.awt.Dimension;

import ln.base_util.LNStringTokenizer;

/**
 * Stores view configuration for external booking dialog.
 * 
 */
public class ExternalBookingDialogConfig {
    /**
     * Used both to join the fields in toPersistent and to split them in the String constructor, so
     * the two must stay identical.
     */
    private static final String separator = "|";
    /** The location for divider of the outer split pane */
    private final int outerSplitPaneVerticalDividerLocation;
    /** The location for divider of the inner split pane */
    private int innerSplitPaneVerticalDividerLocation;
    /** The dimension of this dialog. */
    private final Dimension size;

    private boolean arrangeAccordingToAccounts;


    public ExternalBookingDialogConfig() {
        outerSplitPaneVerticalDividerLocation = 300;
        innerSplitPaneVerticalDividerLocation = 150;
        // The defaults give the string "300|901|491|150|false" in toPersistent.
        size = new Dimension(901, 491);
        arrangeAccordingToAccounts = false;
    }

    public ExternalBookingDialogConfig(int outerSplitPaneVerticalDividerLocation, Dimension size,
        boolean arrangeAccordingToAccounts, int innerSplitPaneVerticalDividerLocation) {
        this.outerSplitPaneVerticalDividerLocation = outerSplitPaneVerticalDividerLocation;
        this.innerSplitPaneVerticalDividerLocation = innerSplitPaneVerticalDividerLocation;
        this.size = size;
        this.arrangeAccordingToAccounts = arrangeAccordingToAccounts;
    }

    ExternalBookingDialogConfig(String persistent) {
        // Expects tokens in the order outer|width|height|inner|flag. A token that is not a number
        // throws NumberFormatException.
        LNStringTokenizer st = new LNStringTokenizer(persistent, separator);
        outerSplitPaneVerticalDividerLocation = Integer.parseInt(st.nextToken());
        int w = Integer.parseInt(st.nextToken());
        int h = Integer.parseInt(st.nextToken());
        size = new Dimension(w, h);
        // there was only one split pane in older version
        if (st.hasMoreTokens()) {
            innerSplitPaneVerticalDividerLocation = Integer.parseInt(st.nextToken());
            // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text is
            // read as false.
            arrangeAccordingToAccounts = Boolean.parseBoolean(st.nextToken());
        } else {
            // For a string with only three tokens, the inner divider is half the outer one but at
            // least 60. For example, outer 300 gives 150, and outer 100 gives 60.
            innerSplitPaneVerticalDividerLocation = Math.max(outerSplitPaneVerticalDividerLocation / 2, 60);
            arrangeAccordingToAccounts = false;
        }
    }

    public String toPersistent() {
        // The field order must match the String constructor, because values are read back by
        // position only.
        return (outerSplitPaneVerticalDividerLocation + separator + getWidth() + separator + getHeight()
            + separator + innerSplitPaneVerticalDividerLocation + separator + arrangeAccordingToAccounts);
    }

    public int getOuterSplitPaneVerticalDividerLocation() {
        return outerSplitPaneVerticalDividerLocation;
    }

    public int getWidth() {
        return size.width;
    }

    public int getHeight() {
        return size.height;
    }

    public int getInnerSplitPaneVerticalDividerLocation() {
        return innerSplitPaneVerticalDividerLocation;
    }

    public boolean isArrangeAccordingToAccounts() {
        return arrangeAccordingToAccounts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ExternalBookingDialogConfig))
            return false;

        ExternalBookingDialogConfig that = (ExternalBookingDialogConfig) o;

        if (arrangeAccordingToAccounts != that.arrangeAccordingToAccounts)
            return false;
        if (innerSplitPaneVerticalDividerLocation != that.innerSplitPaneVerticalDividerLocation)
            return false;
        if (outerSplitPaneVerticalDividerLocation != that.outerSplitPaneVerticalDividerLocation)
            return false;
        // Sizes are compared with Dimension.equals, which checks width and height rather than
        // object identity.
        if (size != null ? !size.equals(that.size) : that.size != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual factor of 31, so equal configs get
        // equal hash codes.
        int result = outerSplitPaneVerticalDividerLocation;
        result = 31 * result + innerSplitPaneVerticalDividerLocation;
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (arrangeAccordingToAccounts ? 1 : 0);
        return result;
    }
}

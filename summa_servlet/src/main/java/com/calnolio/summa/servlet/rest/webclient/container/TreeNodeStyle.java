package com.calnolio.summa.servlet.rest.webclient.container;

/**
 * This enum provides details on the type of a
 * {@link com.calnolio.summa.servlet.rest.webclient.container.TreeNode} in order to further describe the element for rendering.
 */
public enum TreeNodeStyle {
    account,
    position,
    folder,
    partner,
    adjustmentlevel,
    reportingunit,
    formula,
    timeSeries,
    /** a total line is only rendered to show otherwise hidden results after the collapsed local totals. */
    totalLine
}

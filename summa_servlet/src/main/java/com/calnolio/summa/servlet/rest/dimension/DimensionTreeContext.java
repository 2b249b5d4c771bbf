package com.calnolio.summa.servlet.rest.dimension;

/**
 * report is the only value, and every tree endpoint handles only this context.
 */
public enum DimensionTreeContext {

    /**
     * The data for reporting in a web client.
     */
    report

}

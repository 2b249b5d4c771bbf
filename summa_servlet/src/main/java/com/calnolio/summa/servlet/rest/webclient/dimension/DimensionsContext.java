package com.calnolio.summa.servlet.rest.webclient.dimension;

/**
 * Context for which dimensions are stored
 */
public enum DimensionsContext {
    /** master mode */
    master,

    /** compare mode */
    compare,
}

/*
 * Symbols a report tree node can show: sum, plus-minus or equals.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

public enum TreeNodeSymbol {
    sum,
    plus_minus,
    equals
}

package com.calnolio.summa.shared.etl.fsa.transformation;

/**
 * How the posting line filters are combined:
 * AND: a line matches if every filter applies to it
 * OR:  a line matches if at least one filter applies to it
 */
public enum FilterConcatenation {
    /**
     * AND is the default. With no filters, both accept every line.
     */
    AND, OR
}

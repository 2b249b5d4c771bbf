/*
 * Gives access to the rows that optional columns inspect, and lets rows be added to that set.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport;

import java.util.Iterator;

public interface OptionColumnSupportHolder {

    Iterator<OptionalColumnSupportable> getOptionalColumnSupportableIterator();

    void addOptionalColumnSupportable(OptionalColumnSupportable optionalColumnSupportable);
}

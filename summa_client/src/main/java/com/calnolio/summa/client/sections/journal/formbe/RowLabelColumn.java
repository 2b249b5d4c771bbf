package com.calnolio.summa.client.sections.journal.formbe;

/**
 * A Column subtype that declares no further methods of its own.
 */
public interface RowLabelColumn extends Column {

}

/*
 * Describes a form column: index, label and its spanning, visibility, design and chart flags, and
 * format.
 */
package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;

public interface Column {

    int getIndex();

    Object getColumnLabel();

    int getColumnLabelSpanning();

    boolean isDesignColumn();

    boolean showColumn();

    boolean isChartColumn();

    ColumnFormat getColumnFormat();

}

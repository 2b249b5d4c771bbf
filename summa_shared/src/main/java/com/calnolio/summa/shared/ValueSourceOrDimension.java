package com.calnolio.summa.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A selectable value source or dimension.
 */
public interface ValueSourceOrDimension {

    enum ValueSource implements ValueSourceOrDimension {
        VALUE_SOURCE
    }

    /**
     * Returns a new list with every dimension in declaration order, followed by VALUE_SOURCE as
     * the last entry.
     */
    static List<ValueAnalyzerAggregationLevel> getSelectionList() {
        // raw list: holds dimensions as well as the value source
        List options = new ArrayList<>();
        options.addAll(Arrays.asList(SummaKeys.Constants.Dimension.values()));
        options.add(ValueSource.VALUE_SOURCE);
        return options;
    }

}

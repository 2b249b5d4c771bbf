/*
 * Offers a year as a dashboard filter value, taken from a static year list rather than from a tree
 * model. Elements are displayed as themselves, and every node validates. The selection field is a
 * plain YearsOfAllTimeLevelSelectionField whatever arguments are passed. The value extractor turns
 * an element's string form into a Long, first as a bare number and otherwise after cutting away
 * wrapping text.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.ValueExtractor;
import com.calnolio.summa.client.widgets.YearsOfAllTimeLevelSelectionField;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;

import java.util.List;

import ln.base_data.Data;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.Nullable;

public class YearsOfAllTimeLevelCategoryHelper<T extends Data> extends AbstractSummaFICategoryHelper<T> {

    /**
     * @param selectionCheckHelperUtility the applied {@link FICategoryHelperAbstractUtility}
     */
    public YearsOfAllTimeLevelCategoryHelper(FICategoryHelperAbstractUtility selectionCheckHelperUtility) {
        // The listener is tied to the time level generator, although getDataList reads only the
        // static year list.
        super(new SingleDataModelListener<>(TimeLevelFilteredDelegatingTreeDataModelGenerator.class), selectionCheckHelperUtility);
    }

    @Override
    public Object toDisplayValue(@Nullable FICategoryHelper category, T element) {
        // The element is its own display value, so whatever toString yields is what gets shown and
        // later parsed.
        return element;
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, @Nullable FICategoryHelper category) {
        // Both arguments are ignored, and the category may be null.
        return YearsOfAllTimeLevelSelectionField.getYearList();
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper category, TreeDataNode nodeToIsInstanceCheck) {
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext context, DashboardDataKey key, T value, T currentValue, DataProvider dataProvider, FIDataModelAccess dataModelAccess, FICategoryHelper category, boolean noLabel) {
        // No configuration or initialisation call is made here, and value and currentValue do not
        // preselect anything.
        return new YearsOfAllTimeLevelSelectionField();
    }

    @Override
    public ValueExtractor getValueExtractor(FICategoryHelper category) {
        return new ValueExtractor() {
            
            @Override
            public Long extractValue(Object element) {
                // A null element throws a NullPointerException here, before any parsing.
                String year = element.toString();
                // The primitive long returned by parseYear is autoboxed into the Long result.
                return parseYear(year);
            }
    
            private long parseYear(String year) {
                // The initial zero is never returned: either one of the two parses assigns a value
                // or an exception leaves the method.
                long yearAsNumber = 0;
                try {
                    // A string made only of digits, with an optional sign, parses directly, and
                    // the fallback is skipped.
                    yearAsNumber = Long.valueOf(year);
                } catch (NumberFormatException e) {
                    // strip the wrapping text around the year before parsing
                    String yearStripped = year.substring(8, year.length() -1);
                    // The cut drops the first eight characters and the last one, so a 13-character
                    // string keeps indexes 8 to 11, four characters. A string of eight characters
                    // or fewer throws StringIndexOutOfBoundsException. Exactly nine characters
                    // leaves an empty string, which throws NumberFormatException. Neither
                    // exception is caught.
                    yearAsNumber = Long.valueOf(yearStripped);
                }
                return yearAsNumber;
            }
        };
    }
}

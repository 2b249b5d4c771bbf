/*
 * Provides dashboard filter support for time levels and time level folders, keyed by OID. The
 * category's FICategoryElement list drives both the rows offered and the selection widget.
 * TimeLevel admits actual and planning time levels, Folder admits time level folders, and either
 * or both may be present. getDataList filters the time level model by permitted class names, while
 * doCreateSelectionComponent maps the same two flags to a TimeLevelSelectionFieldConfig.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.identifier.OID;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

public class TimeLevelCategoryHelper extends AbstractSummaFICategoryHelper<OID> {

    /**
     * @param selectionCheckHelperUtility the applied {@link FICategoryHelperAbstractUtility}
     */
    public TimeLevelCategoryHelper(FICategoryHelperAbstractUtility selectionCheckHelperUtility) {
        // The base class receives a listener tied to the filtered time level generator, together
        // with the caller's utility.
        super(new SingleDataModelListener<>(TimeLevelFilteredDelegatingTreeDataModelGenerator.class), selectionCheckHelperUtility);
    }

    @Override
    public Object toDisplayValue(FICategoryHelper category, OID element) {
        // Only the OID's long value reaches DimensionAccess, which returns the matching time level
        // or folder as the display value.
        return DimensionAccess.getInstance().getTimeLevelOrFolder(element.longValue());
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper category) {
        List<FICategoryElement> ficategoryElements = category.getFICategoryElements();
        List<String> permittedTypes = new ArrayList<String>();
        // The permitted list grows once per requested element. With neither TimeLevel nor Folder
        // present, the validator is built from an empty list.
        if (ficategoryElements.contains(FICategoryElement.TimeLevel)) {
            permittedTypes.add("com.calnolio.summa.database.model.datalevel.ActualTimeLevel");
            permittedTypes.add("com.calnolio.summa.database.model.datalevel.PlanningTimeLevel");
        }
        if (ficategoryElements.contains(FICategoryElement.Folder)) {
            permittedTypes.add("com.calnolio.summa.database.model.datalevel.TimeLevelFolder");
        }
        // Class names are matched as plain strings, so they have to stay equal to the delegate
        // class names carried by the model's nodes.
        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getTimeLevelDataModel(), new PermittedClassesValidator(permittedTypes));
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper category, TreeDataNode nodeToIsInstanceCheck) {
        // TimeLevelCategory does not have any restrictions
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext context, DashboardDataKey key, OID value, OID currentValue, DataProvider dataProvider, FIDataModelAccess dataModelAccess, FICategoryHelper category, boolean noLabel) {

        TimeLevelSelectionFieldConfig config = createSelectionConfig(category.getFICategoryElements());
        // A null config means the category asks for neither time levels nor folders. In that case
        // the base class's empty field is returned instead of a TimeLevelSelectionField.
        if (config == null) {
            return createEmptySelectionField();
        } else {
            TimeLevelSelectionField timeLevelSelectionField = new TimeLevelSelectionField();
            timeLevelSelectionField.initSelectionField(config);
            return timeLevelSelectionField;
        }
    }

    /**
     * Both flags give TIME_LEVEL_AND_FOLDER, TimeLevel alone gives ONLY_TIME_LEVELS and Folder
     * alone gives ONLY_FOLDER. Neither flag falls through to null, which every caller must check.
     */
    private TimeLevelSelectionFieldConfig createSelectionConfig(List<FICategoryElement> ficategoryElements) {
        if (ficategoryElements.contains(FICategoryElement.TimeLevel)) {
            if (ficategoryElements.contains(FICategoryElement.Folder)) {
                return TimeLevelSelectionFieldConfig.TIME_LEVEL_AND_FOLDER;
            } else {
                return TimeLevelSelectionFieldConfig.ONLY_TIME_LEVELS;
            }
        } else {
            if (ficategoryElements.contains(FICategoryElement.Folder)) {
                return TimeLevelSelectionFieldConfig.ONLY_FOLDER;
            }
        }
        return null;
    }

}

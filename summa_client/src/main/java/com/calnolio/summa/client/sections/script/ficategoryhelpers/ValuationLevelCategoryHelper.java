/*
 * Provides dashboard filter support for valuation levels, valuation level groups and
 * consolidation, keyed by OID. Three flags from the category's element list feed two independent
 * derivations. getPermittedClassNames decides which node classes getDataList keeps from the
 * valuation level tree model. createSelectionConfig chooses the selection field setup, and
 * validateFICategoryElements reuses that config's validator to test a single node, so widget and
 * validation share one rule set.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelFilteredDelegatingTreeDataModelGenerator;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.identifier.OID;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.Nullable;

public class ValuationLevelCategoryHelper extends AbstractSummaFICategoryHelper<OID> {
    /**
     * @param selectionCheckHelperUtility the applied {@link FICategoryHelperAbstractUtility}
     */
    public ValuationLevelCategoryHelper(FICategoryHelperAbstractUtility selectionCheckHelperUtility) {
        // The base class receives a listener tied to the filtered valuation level generator,
        // together with the caller's utility.
        super(new SingleDataModelListener<>(ValuationLevelFilteredDelegatingTreeDataModelGenerator.class), selectionCheckHelperUtility);
    }

    @Override
    public Object toDisplayValue(@Nullable FICategoryHelper columnCategory, OID element) {
        // The column category is ignored. The OID's long value alone selects the valuation level
        // or folder returned for display.
        return DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(element.longValue());
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper category) {
        List<FICategoryElement> ficategoryElements = category.getFICategoryElements();

        // The permitted names come from getPermittedClassNames, not from the selection config, so
        // rows and widget rules are derived separately for the same category.
        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getValuationLevelTreeDataModel(), new PermittedClassesValidator(getPermittedClassNames(ficategoryElements)));
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper category, TreeDataNode nodeToIsInstanceCheck) {
        // The flag starts false, so a category for which createSelectionConfig returns null
        // rejects every node.
        boolean validateFICategoryElements = false;
        ValuationLevelSelectionFieldConfig creatSelectionConfig = createSelectionConfig(category.getFICategoryElements());
        if (creatSelectionConfig != null) {
            // The cast requires every config from createSelectionConfig to be a
            // ValuationLevelSelectionFieldConfig.Config. checkSelection signals rejection by
            // throwing, so reaching the next line means the node passed.
            try {
                ((ValuationLevelSelectionFieldConfig.Config) creatSelectionConfig).getValidator().checkSelection(nodeToIsInstanceCheck);
                validateFICategoryElements = true;
            } catch (SelectionException e) {
                // Only SelectionException is turned into false; any other exception from the
                // validator propagates to the caller.
                validateFICategoryElements = false;
            }
        }
        return validateFICategoryElements;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext context, DashboardDataKey key, OID value, OID currentValue, DataProvider dataProvider, FIDataModelAccess dataModelAccess, FICategoryHelper category, boolean noLabel) {
        ValuationLevelSelectionField valuationLevelSelectionField = new ValuationLevelSelectionField();
        ValuationLevelSelectionFieldConfig config = createSelectionConfig(category.getFICategoryElements());
        // A null config means no valuation level element was requested, so the base class's empty
        // field is returned.
        if (config == null) {
            return createEmptySelectionField();
        } else {
            valuationLevelSelectionField.initSelectionField(config);
            return valuationLevelSelectionField;
        }
    }

    @Nullable
    private ValuationLevelSelectionFieldConfig createSelectionConfig(List<FICategoryElement> ficategoryElements) {
        // Consolidation takes precedence over the other flags and hands the full element list,
        // with true, to createBySelectedFICategories. Otherwise, valuation level alone, group
        // alone and both each map to a fixed constant, and no flag gives null.
        boolean needsVL = ficategoryElements.contains(FICategoryElement.ValuationLevel);
        boolean needsGroup = ficategoryElements.contains(FICategoryElement.ValuationLevelGroup);
        boolean needsConsolidation = ficategoryElements.contains(FICategoryElement.ValuationLevelConsolidation);
        if (needsConsolidation) {
            return ValuationLevelSelectionFieldConfig.createBySelectedFICategories(ficategoryElements, true);
        }
        else if (needsVL && !needsGroup) {
            return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_WITHOUT_CONSOLIDATION_OR_NULL;
        }
        else if (!needsVL && needsGroup) {
            return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_GROUPs_OR_NULL;
        }
        else if (needsVL) {
            return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_WITHOUT_CONSOLIDATION_AND_GROUPS_OR_NULL;
        }
        return null;
    }

    private List<String> getPermittedClassNames(List<FICategoryElement> ficategoryElements) {
        List<String> permittedClassNames = new ArrayList<String>();

        // ValuationLevel and ValuationLevelConsolidation both admit ValuationLevelDelta. For
        // example, [ValuationLevelConsolidation, ValuationLevelGroup] yields the delta and the
        // group class names, while an empty element list yields an empty list.
        if (ficategoryElements.contains(FICategoryElement.ValuationLevel) || ficategoryElements.contains(FICategoryElement.ValuationLevelConsolidation)) {
            permittedClassNames.add("com.calnolio.summa.database.model.datalevel.ValuationLevelDelta");
        }
        if (ficategoryElements.contains(FICategoryElement.ValuationLevelGroup)) {
            permittedClassNames.add("com.calnolio.summa.database.model.datalevel.ValuationLevelGroup");
        }

        return permittedClassNames;
    }
}

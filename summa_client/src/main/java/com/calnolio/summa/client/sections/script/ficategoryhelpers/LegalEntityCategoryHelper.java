/*
 * Provides the accounting-area category from the accounting area model held by DimensionAccess.
 * Three FICategoryElement flags, AccountingArea, BusinessUnit and BusinessUnitGroup, drive both
 * the permitted class names for the row list and the selection config. Validation and widget
 * creation share that config. The constructor registers a SingleDataModelListener for
 * AccountingAreaFilteredDelegatingTreeDataModelGenerator.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;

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

public class LegalEntityCategoryHelper extends AbstractSummaFICategoryHelper<OID> {

    public LegalEntityCategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
        super(new SingleDataModelListener<>(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class), abstractUtility);
    }

    @Override
    public Object toDisplayValue(FICategoryHelper fiCategoryHelper, OID value) {
        // Looks up the consolidatable entry for the OID's long value; a null value would fail on
        // longValue().
        return DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatable(value.longValue());
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper fiCategoryHelper) {
        List<FICategoryElement> fiCategoryElements = fiCategoryHelper.getFICategoryElements();
        // Each present flag contributes one class name to the validator; with none of the three
        // present the list is empty.
        List<String> permittedClasses = getPermittedClassNames(fiCategoryElements);
        PermittedClassesValidator validator = new PermittedClassesValidator(permittedClasses);
        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getAccountingAreaDataModel(), validator);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper fiCategoryHelper, TreeDataNode value) {
        // Shares resolveSelectionConfig with doCreateSelectionComponent, but here the check goes
        // through config.getType() instead of a separate validator.
        AccountingAreaSelectionFieldConfig config = resolveSelectionConfig(fiCategoryHelper.getFICategoryElements());
        boolean valid;
        if (config != null) {
            try {
                // A SelectionException marks the node as invalid; a normal return sets valid to
                // true.
                config.getType().checkSelection(value);
                valid = true;
            } catch (SelectionException e) {
                valid = false;
            }
        } else {
            // When these elements resolve to no config, no node validates.
            valid = false;
        }
        return valid;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dashboardDataKey, OID oid, OID oid1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper fiCategoryHelper, boolean b) {
        AccountingAreaSelectionField selectionField = new AccountingAreaSelectionField();
        AccountingAreaSelectionFieldConfig selectionConfig = resolveSelectionConfig(fiCategoryHelper.getFICategoryElements());
        // No resolvable config yields the inherited empty field; the accounting area field is
        // initialised only when a config exists.
        if (selectionConfig == null) {
            return createEmptySelectionField();
        }
        selectionField.initSelectionField(selectionConfig);
        return selectionField;
    }

    private List<String> getPermittedClassNames(List<FICategoryElement> categoryElements) {
        List<String> ret = new ArrayList<>();
        // The three checks are independent; for example [AccountingArea, BusinessUnitGroup] gives
        // PersistentAccountingArea and PersistentBusinessUnitGroup.
        if (categoryElements.contains(FICategoryElement.AccountingArea)) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea");
        }
        if (categoryElements.contains(FICategoryElement.BusinessUnit)) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit");
        }
        if (categoryElements.contains(FICategoryElement.BusinessUnitGroup)) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup");
        }
        return ret;
    }

    @Nullable
    private AccountingAreaSelectionFieldConfig resolveSelectionConfig(List<FICategoryElement> categoryElements) {
        boolean legalEntity = categoryElements.contains(FICategoryElement.AccountingArea);
        boolean businessUnit = categoryElements.contains(FICategoryElement.BusinessUnit);
        boolean businessUnitGroup = categoryElements.contains(FICategoryElement.BusinessUnitGroup);

        AccountingAreaSelectionFieldConfig selectionConfig = null;
        // The chain covers all eight combinations of the three flags; the first four branches test
        // every flag explicitly.
        if ((legalEntity) && (!businessUnit) && (!businessUnitGroup)) {
            selectionConfig = AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_NULL;
        } else if ((!legalEntity) && (businessUnit) && (!businessUnitGroup)) {
            selectionConfig = AccountingAreaSelectionFieldConfig.BUSINESS_UNIT_OR_NULL;
        } else if ((!legalEntity) && (!businessUnit) && (businessUnitGroup)) {
            selectionConfig = AccountingAreaSelectionFieldConfig.BUSINESS_UNIT_GROUP_OR_NULL;
        } else if ((legalEntity) && (businessUnit) && (!businessUnitGroup)) {
            selectionConfig = AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESSUNIT_OR_NULL;
        } else if ((legalEntity) && (!businessUnit)) {
            selectionConfig = AccountingAreaSelectionFieldConfig.
                    CONSOLIDATION_LEGAL_ENTITY_OR_LEGAL_ENTITY_OR_BUSINESSUNIT_GROUP_OR_NULL;
        } else if ((!legalEntity) && (businessUnit)) {
            selectionConfig = AccountingAreaSelectionFieldConfig.BUSINESS_UNIT_OR_BUSINESS_UNIT_GROUP_OR_NULL;
        } else if (legalEntity) {
            selectionConfig = AccountingAreaSelectionFieldConfig.
                    CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_BUSINESSUNIT_OR_BUSINESS_UNIT_GROUP_OR_NULL;
        }

        return selectionConfig;
    }
}

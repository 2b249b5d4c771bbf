/*
 * Provides the organisation-element category: display lookup, row list, selection validation and
 * the selection widget, all driven by the FICategoryElement values that the given FICategoryHelper
 * reports. The constructor registers a SingleDataModelListener for
 * OrganisationElementDataModelGenerator. Display values and rows are both read from the filtered
 * organisation element model held by the DimensionAccess singleton. resolveSelectionConfig is
 * shared by validation and widget creation, so both use the same config for the same elements.
 * getPermittedClassNames builds the class-name list for the row validator with its own branching,
 * which does not mirror resolveSelectionConfig once unit or folder elements are present.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;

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

public class ConsolidationHierarchyCategoryHelper extends AbstractSummaFICategoryHelper<OID> {

    public ConsolidationHierarchyCategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
        super(new SingleDataModelListener<>(OrganisationElementDataModelGenerator.class), abstractUtility);
    }

    @Override
    public Object toDisplayValue(FICategoryHelper fiCategoryHelper, OID value) {
        return DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
                .getTreeDataNodeForOID(value.longValue());
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper fiCategoryHelper) {
        // The permitted persistent class names depend only on the category elements; the data
        // provider is not consulted.
        List<String> permittedClasses = getPermittedClassNames(fiCategoryHelper.getFICategoryElements());
        PermittedClassesValidator validator = new PermittedClassesValidator(permittedClasses);
        // Rows come from the filtered organisation element model, and the validator built from
        // those names is handed to the inherited row builder along with it.
        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel(), validator);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper fiCategoryHelper, TreeDataNode value) {
        // Uses the same config that doCreateSelectionComponent initialises the selection field
        // with, so validation and the widget are driven by one choice.
        OrganisationElementSelectionFieldConfig config = resolveSelectionConfig(fiCategoryHelper.getFICategoryElements());
        if (config != null) {
            try {
                // checkSelection signals rejection by throwing SelectionException, which is mapped
                // to false; a normal return means the node passed.
                config.getValidator().checkSelection(value);
                return true;
            } catch (SelectionException e) {
                return false;
            }
        }
        // When no config matches the elements, every node is reported as invalid.
        return false;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dashboardDataKey, OID oid, OID oid1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper fiCategoryHelper, boolean b) {
        OrganisationElementSelectionField selectionField = new OrganisationElementSelectionField();
        OrganisationElementSelectionFieldConfig selectionConfig = resolveSelectionConfig(fiCategoryHelper.getFICategoryElements());
        // Elements that map to no config get the inherited empty selection field, and the
        // organisation element field created above is left uninitialised and unused.
        if (selectionConfig == null) {
            return createEmptySelectionField();
        }
        selectionField.initSelectionField(selectionConfig);
        return selectionField;
    }

    @Nullable
    private OrganisationElementSelectionFieldConfig resolveSelectionConfig(List<FICategoryElement> fiCategoryElements) {
        // The local names do not match the enum constants they test; each flag is read from the
        // constant on its right.
        boolean containsLegalEntityPartner = fiCategoryElements.contains(FICategoryElement.ReferencesInConsolidation);
        boolean containsLegalEntityPartnerGroup = fiCategoryElements.contains(FICategoryElement.ConsolidationGroup);
        boolean containsConsolidationUnit = fiCategoryElements.contains(FICategoryElement.ReferencesInConso2);
        boolean containsConsolidationUnitGroup = fiCategoryElements.contains(FICategoryElement.Folder);

        OrganisationElementSelectionFieldConfig selectionConfig = null;
        // The three fixed configs are used only when neither ReferencesInConso2 nor Folder is
        // present; otherwise the whole element list goes to createBySelectedFICategories with the
        // flag true.
        if (!containsConsolidationUnit && !containsConsolidationUnitGroup) {
            // Example: [ReferencesInConsolidation] gives the references config,
            // [ConsolidationGroup] gives the groups config, both together give the combined
            // config, and neither (for instance an empty list) leaves null.
            if (containsLegalEntityPartner && !containsLegalEntityPartnerGroup) {
                selectionConfig = OrganisationElementSelectionFieldConfig.CONSOLIDATION_REFERENCES_OR_NULL_FILTERED;
            } else if (!containsLegalEntityPartner && containsLegalEntityPartnerGroup) {
                selectionConfig = OrganisationElementSelectionFieldConfig.CONSOLIDATION_GROUPS_OR_NULL_FILTERED;
            } else if (containsLegalEntityPartner) {
                selectionConfig = OrganisationElementSelectionFieldConfig.CONSOLIDATION_REFERENCES_AND_GROUPS_OR_NULL_FILTERED;
            }
        } else {
            selectionConfig = OrganisationElementSelectionFieldConfig.createBySelectedFICategories(fiCategoryElements, true);
        }

        return selectionConfig;
    }

    private List<String> getPermittedClassNames(List<FICategoryElement> categoryElements) {
        List<String> ret = new ArrayList<>();
        // Same four flags as resolveSelectionConfig, but here the reference/group block runs
        // regardless of the unit and folder flags.
        boolean containsLegalEntityPartner = categoryElements.contains(FICategoryElement.ReferencesInConsolidation);
        boolean containsLegalEntityPartnerGroup = categoryElements.contains(FICategoryElement.ConsolidationGroup);
        boolean containsConsolidationUnit = categoryElements.contains(FICategoryElement.ReferencesInConso2);
        boolean containsConsolidationUnitGroup = categoryElements.contains(FICategoryElement.Folder);
        // Example: [ReferencesInConsolidation, Folder] yields the four reference classes plus
        // PersistentOrganisationFolder, five names in all; an empty element list yields an empty
        // name list.
        if (containsLegalEntityPartner && !containsLegalEntityPartnerGroup) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference");
        } else if (!containsLegalEntityPartner && containsLegalEntityPartnerGroup) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup");
        } else if (containsLegalEntityPartner) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup");
        }

        // The unit and folder additions are independent of each other and of the block above, and
        // no class name appears in more than one block, so the list holds no duplicates.
        if (containsConsolidationUnit) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference");
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference");
        }
        if (containsConsolidationUnitGroup) {
            ret.add("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder");
        }

        return ret;
    }
}

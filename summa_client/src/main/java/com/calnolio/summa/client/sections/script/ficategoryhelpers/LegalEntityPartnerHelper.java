/*
 * Provides the legal entity partner category from the partner model held by DimensionAccess. Rows
 * are limited to one persistent partner item class, and every node passes validation. The
 * selection field's config is chosen from whether the LegalEntityPartner and
 * LegalEntityPartnerGroup elements are present. The constructor registers a
 * SingleDataModelListener for LegalEntityPartnerTreeDataModelGenerator.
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
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.identifier.OID;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.Nullable;

public class LegalEntityPartnerHelper extends AbstractSummaFICategoryHelper<OID> {

    public LegalEntityPartnerHelper(FICategoryHelperAbstractUtility abstractUtility) {
        super(new SingleDataModelListener<>(LegalEntityPartnerTreeDataModelGenerator.class), abstractUtility);
    }

    @Override
    public Object toDisplayValue(FICategoryHelper fiCategoryHelper, OID value) {
        // Resolves the OID's long value to a tree node in the partner model; value must be
        // non-null.
        return DimensionAccess.getInstance().getLegalEntityPartnerDataModel().getTreeDataNodeForOID(value.longValue());
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper fiCategoryHelper) {
        // The permitted class name is fixed and does not depend on the category elements, unlike
        // the selection config.
        PermittedClassesValidator validator = new PermittedClassesValidator(Collections.<String>singletonList(
                "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem"));
        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), validator);

    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper fiCategoryHelper, TreeDataNode value) {
        // Accepts every node without looking at the category elements or at the node itself.
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dashboardDataKey,
                                                        OID oid, OID oid1, DataProvider dataProvider,
                                                        FIDataModelAccess fiDataModelAccess, FICategoryHelper fiCategoryHelper, boolean disabled) {
        LegalEntityPartnerSelectionField.Config selectionConfig = resolveSelectionConfig(fiCategoryHelper.getFICategoryElements());
        // With neither element present the config is null, so the inherited empty field is
        // returned; the partner field is constructed only when a config exists.
        if (selectionConfig == null) {
            return createEmptySelectionField();
        }
        LegalEntityPartnerSelectionField selectionField = new LegalEntityPartnerSelectionField(selectionConfig);
        selectionField.initSelectionField();
        return selectionField;
    }

    @Nullable
    private static LegalEntityPartnerSelectionField.Config
    resolveSelectionConfig(List<FICategoryElement> categoryElements) {
        // The check for both elements must come first, since either single-element check below
        // would otherwise match that case.
        if (categoryElements.contains(FICategoryElement.LegalEntityPartner) &&
                categoryElements.contains(FICategoryElement.LegalEntityPartnerGroup)) {
            return LegalEntityPartnerSelectionField.Config.
                    LEGAL_ENTITY_PARTNER_OR_PARTNER_GROUP_OR_QUERY_OR_DEFAULT_OR_NULL;
        } else if (categoryElements.contains(FICategoryElement.LegalEntityPartnerGroup)) {
            return LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_GROUP_OR_NULL;
        } else if (categoryElements.contains(FICategoryElement.LegalEntityPartner)) {
            return LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_NULL;
        }
        // Reached only when neither LegalEntityPartner nor LegalEntityPartnerGroup is present, for
        // instance with an empty list.
        return null;
    }

}

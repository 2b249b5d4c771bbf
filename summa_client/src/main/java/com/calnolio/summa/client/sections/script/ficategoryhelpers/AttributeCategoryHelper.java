/*
 * Supplies the attribute category. Display values come from the DimensionAccess attribute-element
 * lookup, the value list comes from the tree model of the attribute data model generator, and the
 * selection component is a plain AttributeSelectionField. A single-model listener bound to that
 * generator is passed to the superclass. Every selected node passes validation.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.AttributeSelectionField;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

public class AttributeCategoryHelper<T extends Data> extends AbstractSummaFICategoryHelper<T> {

    public AttributeCategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
        // The listener watches only the data model of AttributeDataModelGenerator.
        super(new SingleDataModelListener<>(AttributeDataModelGenerator.class), abstractUtility);
    }

    @Override
    public Object toDisplayValue(FICategoryHelper categoryHelper, T attributeElementOID) {
        // The category helper is ignored; the element OID alone decides the result.
        return DimensionAccess.getInstance().getAttributeElement(attributeElementOID);
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper categoryHelper) {
        TreeDataModel attributeDataModel = (TreeDataModel) DataModelAccess.get(AttributeDataModelGenerator.class);
        // The rows come from the whole attribute tree, checked by a PermittedClassesValidator
        // given an empty class list. Data provider and category helper are not used.
        return createRowListForDataModelAndCategory(attributeDataModel, new PermittedClassesValidator(Collections.emptyList()));
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper categoryHelper, TreeDataNode selectedValue) {
        // Always true; no check is made on the selected node.
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dimensionId, T attributeElementOID,
                                                        T unattributedElementOID, DataProvider dataProvider,
                                                        FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper, boolean b) {
        // Every argument is ignored, and each call returns a new, unconfigured field.
        return new AttributeSelectionField();
    }
}

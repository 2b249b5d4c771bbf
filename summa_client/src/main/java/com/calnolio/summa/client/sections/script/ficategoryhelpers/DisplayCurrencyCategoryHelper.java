/*
 * Provides the display-currency category. It reads from the currency tree model held by
 * DimensionAccess, limits both rows and validation to the PersistentDisplayCurrency class name,
 * and builds a display currency field with multiple selection. The constructor registers a
 * SingleDataModelListener for Currency2TreeFilteredDelegatingTreeDataModelGenerator, and none of
 * the methods look at the category elements.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.Nullable;

/**
 * T appears only in toDisplayValue and in the ignored inputs of doCreateSelectionComponent.
 */
public class DisplayCurrencyCategoryHelper<T extends Data> extends AbstractSummaFICategoryHelper<T> {

    public DisplayCurrencyCategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
        super(new SingleDataModelListener<>(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), abstractUtility);
    }

    @Override
    public Object toDisplayValue(@Nullable FICategoryHelper fiCategoryHelper, T value) {
        // Passes the value itself, not a long id, to getCurrencyElement; the category helper is
        // never used, which is why it may be null.
        return DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(value);
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper fiCategoryHelper) {
        // A single permitted class name, the same literal that validateFICategoryElements compares
        // against, so rows and validation agree on one persistent type.
        PermittedClassesValidator validator = new PermittedClassesValidator(Collections.<String>
                singletonList("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency"));
        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getCurrency2TreeDataModel(), validator);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper fiCategoryHelper, TreeDataNode value) {
        // Calling equals on the literal means a node whose delegate class is null is rejected
        // instead of throwing.
        return "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency"
                .equals(value.getDelegateClass());
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dashboardDataKey, T input,
                                                        T otherInput, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess,
                                                        FICategoryHelper fiCategoryHelper, boolean disabled) {
        // Every parameter, including disabled, is ignored; each call builds a fresh field with the
        // default display currency flag set to true, and multiple selection is switched on only
        // after initSelectionField.
        DisplayCurrencySelectionField selectionField = DisplayCurrencySelectionField.createWithDefaultDisplayCurrency(true);
        selectionField.initSelectionField();
        selectionField.setMultipleSelection(true);
        return selectionField;
    }
}

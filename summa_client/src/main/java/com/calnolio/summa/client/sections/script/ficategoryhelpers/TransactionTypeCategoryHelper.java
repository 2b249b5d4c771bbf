/*
 * Provides dashboard filter support for transaction types and transaction categories, keyed by
 * OID. Two flags from the category's element list, TransactionTypeElement and
 * TransactionTypeCategory, drive two derivations. getDataList uses them to filter the transaction
 * type tree model by permitted class names. createSelectionConfig uses them to choose how the
 * selection field is set up. Node validation is left open, and display values come from the same
 * tree model the rows are built from.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.identifier.OID;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

public class TransactionTypeCategoryHelper extends AbstractSummaFICategoryHelper<OID> {

    /**
     * @param selectionCheckHelperUtility the applied {@link FICategoryHelperAbstractUtility}
     */
    public TransactionTypeCategoryHelper(FICategoryHelperAbstractUtility selectionCheckHelperUtility) {
        // The base class receives a listener tied to the transaction type generator, together with
        // the caller's utility.
        super(new SingleDataModelListener<>(TransactionTypeDataModelGenerator.class), selectionCheckHelperUtility);
    }

    @Override
    public Object toDisplayValue(FICategoryHelper category, OID element) {
        // The tree node itself, found by the OID's long value, is returned as the display value
        // rather than any further-resolved object.
        return DimensionAccess.getInstance().getTransactionTypeTreeDataModel().getTreeDataNodeForOID(element.longValue());
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper category) {
        List<FICategoryElement> categoryElements = category.getFICategoryElements();

        // The flags are read once and reused for both permitted class groups below.
        boolean needsElement = categoryElements.contains(FICategoryElement.TransactionTypeElement);
        boolean needsCategory = categoryElements.contains(FICategoryElement.TransactionTypeCategory);

        List<String> permittedClasses = new ArrayList<String>();
        // The element flag admits five concrete transaction type classes. A new kind of
        // transaction type needs its class name added here, or its rows will not match the
        // permitted list.
        if (needsElement) {
            permittedClasses.add("com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType");
            permittedClasses.add("com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType");
            permittedClasses.add("com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType");
            permittedClasses.add("com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType");
            permittedClasses.add("com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType");
        }
        // The category flag adds only TransactionCategory. With neither flag set, the validator
        // receives an empty list.
        if (needsCategory) {
            permittedClasses.add("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory");
        }

        return createRowListForDataModelAndCategory(DimensionAccess.getInstance().getTransactionTypeTreeDataModel(), new PermittedClassesValidator(permittedClasses));
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper category, TreeDataNode nodeToIsInstanceCheck) {
        // TransactionTypeCategory does not have any restrictions
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext context, DashboardDataKey key, OID value, OID currentValue, DataProvider dataProvider, FIDataModelAccess dataModelAccess, FICategoryHelper category, boolean noLabel) {

        TransactionTypeSelectionField transactionTypeSelectionField = new TransactionTypeSelectionField();

        TransactionTypeSelectionFieldConfig config = createSelectionConfig(category.getFICategoryElements());
        // A null config means neither flag is set, so the base class's empty field is returned and
        // the field built above goes unused.
        if (config == null) {
            return createEmptySelectionField();
        } else {
            transactionTypeSelectionField.initSelectionField(config);
            return transactionTypeSelectionField;
        }

    }

    /**
     * Element alone gives ALL_NULL_ALLOWED and category alone gives
     * TRANSACTION_CATEGORIES_ONLY_NULL_ALLOWED. Both together give ALL_WITHOUT_GROUPS, and neither
     * gives null.
     */
    private TransactionTypeSelectionFieldConfig createSelectionConfig(List<FICategoryElement> ficategoryElements) {
        boolean needsElement = ficategoryElements.contains(FICategoryElement.TransactionTypeElement);
        boolean needsCategory = ficategoryElements.contains(FICategoryElement.TransactionTypeCategory);

        if (needsElement && !needsCategory) {
            return TransactionTypeSelectionFieldConfig.ALL_NULL_ALLOWED;
        }
        else if (!needsElement && needsCategory) {
            return TransactionTypeSelectionFieldConfig.TRANSACTION_CATEGORIES_ONLY_NULL_ALLOWED;
        }
        else if (needsElement) {
            return TransactionTypeSelectionFieldConfig.ALL_WITHOUT_GROUPS;
        } else {
            return null;
        }
    }

}

/*
 * Lets a dashboard filter pick transaction currencies from the currency tree model, for any Data
 * element type. The PersistentTransactionCurrency class name appears twice: getDataList admits
 * only rows of that class, and validateFICategoryElements accepts a node only when its delegate
 * class equals it. Rows and validation therefore agree only while both literals stay identical.
 * The category's element list is never read, so every category gets the same rows and the same
 * widget.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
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

public class TransactionCurrencyCategoryHelper<T extends Data> extends AbstractSummaFICategoryHelper<T> {

    public TransactionCurrencyCategoryHelper(FICategoryHelperAbstractUtility selectionCheckHelperUtility ) {
        // The base class receives a listener tied to the currency tree generator, together with
        // the caller's utility.
        super( new SingleDataModelListener<>( Currency2TreeFilteredDelegatingTreeDataModelGenerator.class ), selectionCheckHelperUtility );
    }

    @Override
    public Object toDisplayValue( @Nullable FICategoryHelper category, T element ) {
        // The element is passed unchanged to the currency tree model, and its getCurrencyElement
        // result becomes the display value. The category argument is unused and may be null.
        return DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement( element );
    }

    @Override
    public List<Data> getDataList( DataProvider dataProvider, FICategoryHelper category ) {
        // A single permitted class name is supplied, so no category setting can widen the rows
        // beyond transaction currencies.
        return createRowListForDataModelAndCategory( DimensionAccess.getInstance().getCurrency2TreeDataModel(),
                                                     new PermittedClassesValidator( Collections.singletonList( "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency" )  ) );
    }

    @Override
    public boolean validateFICategoryElements( DataProvider dataProvider, FICategoryHelper category, TreeDataNode nodeToIsInstanceCheck ) {
        // This is an exact string match on the delegate class, so subclasses are rejected. A null
        // delegate class yields false, because equals is called on the literal.
        return "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency".equals( nodeToIsInstanceCheck.getDelegateClass() );
    }

    @Override
    protected SelectionField doCreateSelectionComponent( UIContext context, DashboardDataKey key, T value, T currentValue, DataProvider dataProvider, FIDataModelAccess dataModelAccess, FICategoryHelper category, boolean noLabel ) {
        // Both factory flags are true, and value, currentValue and category are all ignored, so
        // every field is built identically.
        TransactionCurrencySelectionField transactionCurrencySelectionField = TransactionCurrencySelectionField.createWithDefaultTransactionCurrencyAndAllTransactionCurrenciesPlaceHolder( true, true );
        transactionCurrencySelectionField.initSelectionField();
        // Multiple selection is switched on after initSelectionField, letting one filter hold
        // several currencies.
        transactionCurrencySelectionField.setMultipleSelection( true );
        return transactionCurrencySelectionField;
    }
}

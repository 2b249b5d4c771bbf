/*
 * Persistent transaction currency, the currency that bookings are recorded in. It has a
 * decimal-digit count, a conversion from long to double and a linked display currency. Its flags
 * separate user-defined, default, all-currencies and technical instances.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the transaction-currency which can be zero to n decimal digit.
 */
@Persistent
public interface TransactionCurrency extends 
        PersistentNotificationKey, 
        ManagedNameIdentifiable, 
        UsageOwner,
        TransactionCurrencyRQLCapable,
        Attributable {

    ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(TransactionCurrency.class.getName());

    String NAMESPACE_TRANSACTION_CURRENCY = "namespaceTransactionCurrency";

    /**
     * The method declares UnsupportedOperationException, so some instances may have no display
     * currency, even though any value it does return is non-null.
     */
    @NotNull DisplayCurrency getDisplayCurrency() throws UnsupportedOperationException;

    int getDecimalDigits();

    double getDoubleValue(long pValue);

    boolean isUserDefinedTransactionCurrency();

    boolean isDefaultTransactionCurrency();

    /**
     * These flags match the special currencies that the facade returns: the default currency, the
     * all-currencies placeholder and the technical currencies.
     */
    boolean isAllTransactionCurrencies();

    boolean isTechnicalTransactionCurrency();

    boolean setName(NameData pNameData, boolean pOverwrite);

    @Override
    @NotNull TransactionCurrencyTreeDataNode createIdentifiableView();

    void setMediaDocument(MediaDocument pMediaDocument);

    /**
     * Legacy byte identifier, looked up by CurrencyFacade.getTransactionCurrencyByByteID.
     */
    byte getByteID();
}

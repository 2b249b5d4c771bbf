/*
 * Persistent display currency: a named, attributable currency that serves as the target of
 * conversions. It has a decimal-digit count, a way to turn a stored long value into a double, an
 * optional linked transaction currency, a default flag and a legacy byte ID. It can be used
 * directly as a persistent notification key, and it provides a tree view node.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface DisplayCurrency extends 
        PersistentNotificationKey, 
        ManagedNameIdentifiable, 
        UsageOwner, 
        Attributable, 
        DisplayCurrencyRQLCapable {

    ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(DisplayCurrency.class.getName());

    String NAMESPACE_DISPLAY_CURRENCY = "namespaceDisplayCurrency";

    int getDecimalDigits();

    double getDoubleValue(long pValue);

    /**
     * May return null. By contrast, TransactionCurrency.getDisplayCurrency is non-null but may
     * throw UnsupportedOperationException.
     */
    @Nullable TransactionCurrency getTransactionCurrency();

    boolean isDefaultDisplayCurrency();

    @Override
    @NotNull DisplayCurrencyTreeDataNode createIdentifiableView();

    // ************************** Overrides from parent interfaces **********************
    @Override
    long getObjectID();

    @Override
    String getNameAsString();

    boolean setName(NameData pNameData, boolean pOverwrite);

    void setMediaDocument(MediaDocument pMediaDocument);

    /**
     * Legacy byte identifier, matched by CurrencyFacade.getDisplayCurrencyByByteID.
     */
    byte getByteID();
}

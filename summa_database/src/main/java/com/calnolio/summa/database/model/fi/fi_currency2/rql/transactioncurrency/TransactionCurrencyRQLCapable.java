/*
 * Gives a transaction currency its REST behaviour through default methods that act on the cast
 * TransactionCurrency instance. Creating, removing and registering the domain ID are delegated to
 * the current SummaRoot's transaction currency manager, which is also the parent resource. The
 * path segment is the encoded domain ID. The read handler fills a response with the currency's
 * name, parent, level, icon, kind and display settings. The update handler sets the parent and
 * name, passing the current values as defaults, and delete removes the instance.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.CurrencyRestUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.RQLCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message._TransactionCurrencyRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public interface TransactionCurrencyRQLCapable extends RQLCurrency, Castable<TransactionCurrency>, DomainIdentifiable {

    @Override
    default int createDomainID() {
        return SummaRoot.current().getTransactionCurrencyManager().createDomainID(getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getTransactionCurrencyManager().removeDomainID(getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getTransactionCurrencyManager().registerDomainID(getCastedInstance());
    }

    @Override
    default URIPathSegment getPathSegment() {
        // Encodes the domain ID with AbstractDynamicRQLResourceManager.encode to form this
        // resource's URI segment.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getTransactionCurrencyManager();
    }

    @Read
    default void read(_TransactionCurrencyRQLCapable.Read rsp) throws OperationException {
        TransactionCurrency transactionCurrency = getCastedInstance();

        rsp.setName(SkinUtil.getUserDefinedName(transactionCurrency));
        // Built once and used both for the AnyName and for the nameAndAttributes field, so both
        // carry the same data.
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(transactionCurrency);
        rsp.setAnyName(AnyName.valueOf(nameAndAttributes));
        rsp.setNameAndAttributes(nameAndAttributes);
        rsp.setParent(CurrencyRestUtil.getParent(transactionCurrency));
        rsp.setLevel(CurrencyRestUtil.calculateLevel(transactionCurrency));
        rsp.setIcon(RQLUtil.getSymbol(transactionCurrency));
        // The flags are checked in a fixed order, user defined first, and the first that holds
        // decides the type. A currency with none of the three flags set stops the read with an
        // IllegalStateException.
        TransactionCurrencyType type;
        if (transactionCurrency.isUserDefinedTransactionCurrency()) {
            type = TransactionCurrencyType.USER_DEFINED;
        } else if (transactionCurrency.isDefaultTransactionCurrency()) {
            type = TransactionCurrencyType.QUERY_ACCOUNTING_AREA_DEFAULT_TRANSACTION_CURRENCY;
        } else if (transactionCurrency.isAllTransactionCurrencies()) {
            type = TransactionCurrencyType.QUERY_SUM_OF_ALL_TRANSACTION_CURRENCIES;
        } else {
            throw new IllegalStateException("snh");
        }
        rsp.setType(type);

        // The display currency and its decimal digits are read only for user-defined currencies;
        // the other kinds send null and Int32.NIL.
        if (transactionCurrency.isUserDefinedTransactionCurrency()) {
            DisplayCurrency displayCurrency = transactionCurrency.getDisplayCurrency();
            rsp.setDisplayCurrency(displayCurrency);
            rsp.setDecimalPlaces(displayCurrency.getDecimalDigits());
        } else {
            rsp.setDisplayCurrency(null);
            rsp.setDecimalPlaces(Int32.NIL);
        }
    }

    @Update
    default void update(_TransactionCurrencyRQLCapable.Update req) throws ResourceException {
        TransactionCurrency transactionCurrency = getCastedInstance();

        // The current parent is passed as the default for the request lookup, and the element it
        // returns must be a Folder for the cast to succeed.
        transactionCurrency.setParent((Folder) req.getParent(CurrencyRestUtil.getParent(transactionCurrency)));
        // The name built from the currency's current state serves as the default, so it is written
        // back when the request yields that default.
        NameAndAttributes nameAndAttributes = req.getNameAndAttributes(SkinUtil.createNameAndAttributes(transactionCurrency));
        RQLUtil.updateNameAndAttributes(transactionCurrency, nameAndAttributes);
    }

    @Delete
    default void deleteResource() {
        // Maps the REST delete onto the instance's own delete.
        this.delete();
    }
}

/*
 * Supplies display currencies with default behaviour as REST resources reached through the display
 * currency manager of SummaRoot.current(). The domain ID methods hand the instance from
 * getCastedInstance to that manager. The same manager is the parent resource, and the path segment
 * is the encoded domain ID, so a currency is addressed under the manager by its ID. The read
 * handler fills a message row from the currency and its transaction currency, the update handler
 * changes parent and name, and the delete handler calls delete().
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency;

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
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message._DisplayCurrencyRQLCapable;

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

public interface DisplayCurrencyRQLCapable extends RQLCurrency, Castable<DisplayCurrency>, DomainIdentifiable {

    default int createDomainID() {
        return SummaRoot.current().getDisplayCurrencyManager().createDomainID(getCastedInstance());
    }

    default void removeDomainID() {
        SummaRoot.current().getDisplayCurrencyManager().removeDomainID(getCastedInstance());
    }

    default void registerDomainID() {
        SummaRoot.current().getDisplayCurrencyManager().registerDomainID(getCastedInstance());
    }

    default URIPathSegment getPathSegment() {
        // The segment depends only on the domain ID, encoded with the same static encode helper of
        // AbstractDynamicRQLResourceManager that the manager's base class provides.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    default Resource getParentResource() {
        return SummaRoot.current().getDisplayCurrencyManager();
    }

    @Read
    default void read(_DisplayCurrencyRQLCapable.Read read) throws OperationException {
        DisplayCurrency currency = getCastedInstance();
        read.setName(SkinUtil.getUserDefinedName(currency));
        // One NameAndAttributes object feeds both the AnyName field and the name-and-attributes
        // field, so the two always agree.
        NameAndAttributes attributes = SkinUtil.createNameAndAttributes(currency);
        read.setAnyName(AnyName.valueOf(attributes));
        read.setNameAndAttributes(attributes);
        read.setParent(CurrencyRestUtil.getParent(currency));
        read.setLevel(CurrencyRestUtil.calculateLevel(currency));
        read.setIcon(RQLUtil.getSymbol(currency));
        TransactionCurrency transactionCurrency = currency.getTransactionCurrency();
        // A currency without a transaction currency is reported as the value holder default type;
        // one with any transaction currency is reported as USER_DEFINED.
        read.setType(transactionCurrency == null
            ? DisplayCurrencyType.VALUE_HOLDER_DEFAULT_DISPLAY_CURRENCY
            : DisplayCurrencyType.USER_DEFINED);
        // Transaction currency and decimal places are filled only for a user-defined transaction
        // currency; a currency with none, or with one that is not user-defined, gets null and
        // Int32.NIL, so a USER_DEFINED row may still carry no decimals.
        if (transactionCurrency != null && transactionCurrency.isUserDefinedTransactionCurrency()) {
            read.setTransactionCurrency(transactionCurrency);
            read.setDecimalPlaces(currency.getDecimalDigits());
        }
        else {
            read.setTransactionCurrency(null);
            read.setDecimalPlaces(Int32.NIL);
        }
    }

    @Update
    default void update(_DisplayCurrencyRQLCapable.Update update) throws ResourceException {
        DisplayCurrency currency = getCastedInstance();
        // The currency's current parent goes in as the argument of getParent; whatever it returns
        // is cast to Folder, so a value that is not a Folder ends in a ClassCastException.
        currency.setParent((Folder) update.getParent(CurrencyRestUtil.getParent(currency)));

        // The current name and attributes are built first so the update message can derive the new
        // value from them before RQLUtil writes it back to the currency.
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(currency);
        nameAndAttributes = update.getNameAndAttributes(nameAndAttributes);
        RQLUtil.updateNameAndAttributes(currency, nameAndAttributes);
    }

    @Delete
    default void deleteResource() {
        // Maps the REST delete onto the instance's own delete().
        delete();
    }
}

/*
 * Exposes a consolidation area as a REST resource, and the consolidation area manager reached
 * through SummaRoot.current() serves as both its domain ID keeper and its parent resource. Each
 * area's path segment is its encoded domain ID under that manager. Read copies naming, hierarchy
 * position, display data, fiscal and currency settings, ledger, group and default consolidation
 * unit into the response, then attaches iterators for children and exchange rate tables. Update
 * applies parent, name, icon and description, then requires a default transaction currency, and
 * replaces exchange rate tables only when the request carries them.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

public interface ConsolidationAreaRQLCapable extends
        DefaultIdentifableBasedResource,
        Castable<ConsolidationArea>,
        DomainIdentifiable {

    /**
     * Each of the three domain ID methods passes the cast area to the same manager that
     * getParentResource returns, so IDs and path segments are kept by one object.
     */
    default int createDomainID(){
        return SummaRoot.current().getConsolidationAreaRestManager().createDomainID(this.getCastedInstance());
    }

    default void removeDomainID(){
        SummaRoot.current().getConsolidationAreaRestManager().removeDomainID(this.getCastedInstance());
    }

    default void registerDomainID(){
        SummaRoot.current().getConsolidationAreaRestManager().registerDomainID(this.getCastedInstance());
    }

    @Override
    default URIPathSegment getPathSegment(){
        // The segment is built only from the domain ID, which is what the manager's getChild
        // receives back as a path segment.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getConsolidationAreaRestManager();
    }

    /* ====== HTTP METHODS ====== */

    @Read
    default void read(_ConsolidationAreaRQLCapable.Read read) throws ResourceException {
        ConsolidationArea ca = getCastedInstance();
        read.setName(SkinUtil.getUserDefinedName(ca));
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(ca);
        // One NameAndAttributes instance feeds both anyName, through a NameData cast, and
        // nameAndAttributes.
        read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
        read.setNameAndAttributes(nameAndAttributes);
        read.setParent((RQLHierarchyElement) ca.getChildParentSupport().getParent());
        read.setLevel(GroupResourceUtil.getLevelInHierarchy(ca));
        read.setIcon(ca.getSymbol());
        read.setRowFormat(RQLUtil.getRowFormat(ca.getRowFormatID()));
        read.setDescription(ca.getDescriptionSupport().toBinary());
        read.setStartOfFiscalYear(ca.getFirstMonthOfFinancialYear());
        read.setDefaultTransactionCurrency(ca.getCurrencySupport().getDefaultTransactionCurrency());
        read.setGeneralLedger(ca.getGeneralLedger());
        read.setGroup(ca.getGroup());
        // The consolidation dimension and the standard consolidation unit both come from the
        // default profit center, with the dimension found through its dimension element.
        ConsolidationUnit consolidationUnit = ca.getDefaultProfitCenter();
        read.setConsolidationDimension(consolidationUnit.getConsolidationDimensionElement().findConsolidationDimension());
        read.setStandardConsolidationUnit(consolidationUnit);

        read.setChildrenIterator(ca.getChildParentSupport().getChildIterator());

        // The response's own row object is handed in, so the iterator rewrites that one object on
        // each step instead of creating new rows.
        Iterator<_ConsolidationAreaRQLCapable.Read.ExchangeRateTables> exchangeRateTableIterator = ConsolidationAreaRQLUtil
                .getExchangeTablesIteratorForRead(ca, read.getExchangeRateTables());
        read.setExchangeRateTablesIterator(exchangeRateTableIterator);

        // Runs only after every setter above and both iterators have been assigned.
        read.fillRowData();
    }

    @Update
    default void update(_ConsolidationAreaRQLCapable.Update update) throws ResourceException {
        ConsolidationArea handle = getCastedInstance();

        // The current parent is the fallback value. The setter runs inside a callback handed to
        // RQLParameterUpdateHelper together with the area's name, and the new parent must be a
        // ConsolidationAreaElement for the cast inside it.
        RQLHierarchyElement parent = update.getParent((RQLHierarchyElement) handle.getChildParentSupport().getParent());
        RQLParameterUpdateHelper.updateParent(parent,
                () -> {
                    handle.getChildParentSupport().setParent((ConsolidationAreaElement) parent);
                },
                handle.getNameAsString());

        // Falls back to the area's current name and attributes, then writes the result through
        // RQLUtil.
        NameAndAttributes nameAndAttributes = update.getNameAndAttributes(SkinUtil.createNameAndAttributes(handle));
        RQLUtil.updateNameAndAttributes(handle, nameAndAttributes);

        // Icon and description use null as their fallback. A null description leaves the stored
        // document as it is, while the decision for a null icon is left to updateSymbol.
        Symbol icon = update.getIcon(null);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> handle.setSymbol(icon));
        Binary description = update.getDescription(null);
        if (description != null) {
            handle.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
        }

        // With the current currency as the fallback, the check below rejects a request only when
        // the resolved value is null. This check runs after parent, name, icon and description
        // have already been handled.
        TransactionCurrency transactionCurrency = (TransactionCurrency) update.getDefaultTransactionCurrency(handle.getCurrencySupport().getDefaultTransactionCurrency());

        if (transactionCurrency != null) {
            handle.getCurrencySupport().setDefaultTransactionCurrency(transactionCurrency);
        } else {
            throw new UpdateException((Data) UIText.DE("Konsolidierungskreise ohne Transaktionswährung sind nicht zulässig!"));
        }

        //set settable parameters
        _ConsolidationAreaRQLCapable.Update.ExchangeRateTables exchangeRateTables = update.getExchangeRateTablesOrNull();
        // When present, the exchange rate tables are replaced as a whole list. When absent, the
        // stored conversions stay untouched.
        if (exchangeRateTables != null) {
            ConsolidationAreaRQLUtil.updateConsolidationAreaExchangeRates(
                    handle, exchangeRateTables);
        }
    }

    @Delete
    default void deleteResource() {
        // HTTP delete maps directly onto the instance's own delete().
        delete();
    }
}

/*
 * Enumerates the three kinds of transaction currency as REST resources. Each constant holds a
 * one-letter path segment and a display name. All three hang under the shared
 * TRANSACTION_CURRENCY_TYPE_RESOURCE, whose own parent is the root of the current transaction's
 * IMDB. That resource maps a segment back to its constant and lists all constants as rows.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency;

import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message._TransactionCurrencyType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message._TransactionCurrencyTypeConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public enum TransactionCurrencyType implements Resource {

    /**
     * The segments P, O and U must stay equal to the cases in
     * TransactionCurrencyTypeResource.getChild, which resolves them by string.
     */
    USER_DEFINED("P", (Name) Name.TYPE.convert(VarChar.valueOf("User defined"))),
    QUERY_ACCOUNTING_AREA_DEFAULT_TRANSACTION_CURRENCY("O", (Name) Name.TYPE.convert(VarChar.valueOf("Query accounting area default transaction currency"))),
    QUERY_SUM_OF_ALL_TRANSACTION_CURRENCIES("U", (Name) Name.TYPE.convert(VarChar.valueOf("Query sum of all transaction currencies")));

    private final URIPathSegment pathSegment;
    private final Name name;

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override
    public Resource getParentResource() {
        return TRANSACTION_CURRENCY_TYPE_RESOURCE;
    }

    /**
     * The letter is converted once here, so getPathSegment returns the same URIPathSegment on
     * every call.
     */
    TransactionCurrencyType(String segmentName, Name name) {
        this.pathSegment = URIPathSegment.valueOf(segmentName);
        this.name = name;
    }

    @Read
    public void read(_TransactionCurrencyTypeConstant.Read rsp) throws ResourceException {
        rsp.setName(name);
        rsp.fillRowData();
    }

    @Override
    public Name getName() {
        return name;
    }

    /**
     * A single shared instance that every constant returns as its parent resource.
     */
    public static final TransactionCurrencyTypeResource TRANSACTION_CURRENCY_TYPE_RESOURCE = new TransactionCurrencyTypeResource();

    public static final class TransactionCurrencyTypeResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("UU");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            // Looked up on each call from the IMDB of Transaction.current() rather than stored.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public TransactionCurrencyType getChild(URIPathSegment path) {
            // The match is exact and case-sensitive, so an unknown segment such as "X" or "p"
            // returns null.
            switch (path.stringValue()) {
                case "P": return USER_DEFINED;
                case "O": return QUERY_ACCOUNTING_AREA_DEFAULT_TRANSACTION_CURRENCY;
                case "U": return QUERY_SUM_OF_ALL_TRANSACTION_CURRENCIES;
                default: return null;
            }
        }

        @Read
        public void read(_TransactionCurrencyType.Read rsp) throws ResourceException {
            // Writes the three constants in declaration order, with one write per row.
            rsp.setTransactionCurrencyType(USER_DEFINED);
            rsp.write();
            rsp.setTransactionCurrencyType(QUERY_ACCOUNTING_AREA_DEFAULT_TRANSACTION_CURRENCY);
            rsp.write();
            rsp.setTransactionCurrencyType(QUERY_SUM_OF_ALL_TRANSACTION_CURRENCIES);
            rsp.write();
        }
    }
}

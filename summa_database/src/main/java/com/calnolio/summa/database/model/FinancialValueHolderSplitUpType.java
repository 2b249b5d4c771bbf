/*
 * Defines the three fixed split-up kinds of a financial value holder and publishes them as
 * read-only REST resources. Each constant is a child of one shared collection resource with path
 * segment "KPP", which sits under the root of the in-memory database reached through the current
 * transaction. The collection resolves the one-letter segments "P", "O" and "U" back to constants
 * and, when read, emits one row per constant. Reading a single constant returns its display name.
 * The letters passed to the constructors and the cases in getChild must stay in step, or lookups
 * return the wrong constant or null.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model._message._FinancialValueHolderSplitUpTypeConstant;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * <p>Enum Class for <i>"KPP"</i>.</p>
 */
public enum FinancialValueHolderSplitUpType implements Resource {

    /**
     *
     * Default split-up of financial values holder
     **/
    DEFAULT("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("DEFAULT"))),

    /**
     *
     * The next following folder hierarchy level will decide
     **/
    ACCOUNTING_AREA("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("ACCOUNTING_AREA"))),

    /**
     *
     * No further splitting up required
     **/
    LEAF("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("LEAF")));



    /*
    * Singleton instance for Resource:'FinancialValueHolderSplitUpTypeResource' with PathSegment:"KPP"
     */
    public static final FinancialValueHolderSplitUpTypeResource FINANCIAL_VALUE_HOLDER_SPLIT_UP_TYPE_RESOURCE = new FinancialValueHolderSplitUpTypeResource();

    private final URIPathSegment pathSegment;
    private final Name name;

    /**
     * Wraps the plain letter once at construction, so getPathSegment returns the same
     * URIPathSegment on every call.
     */
    FinancialValueHolderSplitUpType(String pathSegment, Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }

    @Override public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override public Resource getParentResource() {
        return FINANCIAL_VALUE_HOLDER_SPLIT_UP_TYPE_RESOURCE;
    }

    /**
     * Sets the name before calling fillRowData, so the row is filled once the name is in place.
     */
    @Read public void read(_FinancialValueHolderSplitUpTypeConstant.Read read) throws ResourceException {
        read.setName(name);
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return name;
    }

    public final static class FinancialValueHolderSplitUpTypeResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("KPP");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            // Looked up on each call through Transaction.current() rather than stored in a field,
            // so the parent is whatever root the current transaction's database holds.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public FinancialValueHolderSplitUpType getChild(URIPathSegment childPathSegment) {
            // Matching is exact and case-sensitive: "O" gives ACCOUNTING_AREA, while "o" or any
            // unlisted segment falls through to null, meaning no such child.
            switch (childPathSegment.stringValue()) {
                case "P":
                    return DEFAULT;
                case "O":
                    return ACCOUNTING_AREA;
                case "U":
                    return LEAF;
            }
            return null;
        }

        @Read
        public void read(_FinancialValueHolderSplitUpType.Read read) throws ResourceException {

            // The same read object is reused, so each set must come before its write; rows come
            // out in the order DEFAULT, ACCOUNTING_AREA, LEAF.
            read.setFinancialValueHolderSplitUpType(DEFAULT);
            read.write();

            read.setFinancialValueHolderSplitUpType(ACCOUNTING_AREA);
            read.write();

            read.setFinancialValueHolderSplitUpType(LEAF);
            read.write();

        }

    }

}

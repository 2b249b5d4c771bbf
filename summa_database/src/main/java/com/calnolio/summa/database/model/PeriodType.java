/*
 * Holds the three kinds of period value and serves them as read-only REST resources. Every
 * constant's parent is one shared PeriodTypeResource with segment "NE", whose own parent is the
 * root of the database reached through the current transaction. That resource maps the letters
 * "P", "O" and "U" to constants in getChild and, when read, writes a row for each constant in
 * turn. Reading one constant yields its display name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._PeriodType;
import com.calnolio.summa.database.model._message._PeriodTypeConstant;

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
 * <p>Enum Class for <i>"NE"</i>.</p>
 */
public enum PeriodType implements Resource {

    BALANCE("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Balance"))),

    BALANCE_PERIOD_TRANSFER("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Balance period transfer"))),

    TRANSACTION_FIGURES("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Transaction figures")));



    /*
    * Singleton instance for Resource:'PeriodTypeResource' with PathSegment:"NE"
     */
    public static final PeriodTypeResource PERIOD_TYPE_RESOURCE = new PeriodTypeResource();

    private final URIPathSegment pathSegment;
    private final Name name;

    /**
     * The letter becomes this constant's URI segment and must equal the case that getChild uses to
     * return it, so "O" here pairs with the "O" case for BALANCE_PERIOD_TRANSFER.
     */
    PeriodType(String pathSegment, Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }

    @Override public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override public Resource getParentResource() {
        return PERIOD_TYPE_RESOURCE;
    }

    @Read public void read(_PeriodTypeConstant.Read read) throws ResourceException {
        read.setName(name);
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return name;
    }

    public final static class PeriodTypeResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("NE");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            // Resolved on every call from Transaction.current() instead of being kept in a field,
            // so it reflects whichever root the active transaction's database has.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public PeriodType getChild(URIPathSegment childPathSegment) {
            // An unknown or differently cased segment, such as "p", falls past every case and
            // yields null, meaning no child was found.
            switch (childPathSegment.stringValue()) {
                case "P":
                    return BALANCE;
                case "O":
                    return BALANCE_PERIOD_TRANSFER;
                case "U":
                    return TRANSACTION_FIGURES;
            }
            return null;
        }

        @Read
        public void read(_PeriodType.Read read) throws ResourceException {

            // One read object emits all rows. Setting the value before each write gives three
            // rows, in the order BALANCE, BALANCE_PERIOD_TRANSFER, TRANSACTION_FIGURES.
            read.setPeriodType(BALANCE);
            read.write();

            read.setPeriodType(BALANCE_PERIOD_TRANSFER);
            read.write();

            read.setPeriodType(TRANSACTION_FIGURES);
            read.write();

        }

    }

}

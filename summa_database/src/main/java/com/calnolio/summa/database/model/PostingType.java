/*
 * Publishes a fixed set of posting types as REST resources. Each constant carries a one-letter
 * path segment and a display name. All eleven constants sit under one parent resource with segment
 * "KF", and that parent hangs off the in-memory database root of the current transaction. A
 * request is resolved through getChild, which maps a segment to a constant. Reading the parent
 * writes one row per constant in declaration order, and reading a constant writes its name into a
 * row. The letters in the constructor calls and the cases in getChild are kept in step by hand.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._PostingType;
import com.calnolio.summa.database.model._message._PostingTypeConstant;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

/**
 * Constants for posting types.
 */
public enum PostingType implements Resource {

    /**
     * Each constant gets its path segment and a Name made by converting a VarChar through
     * Name.TYPE. A segment must be unique within this enum, because getChild tells the constants
     * apart by that letter alone.
     */
    POSTING(
            "P",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Posting"))),
    BALANCE_SWITCH(
            "O",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Balance switch"))),
    CONSOLIDATION_BALANCE_SWITCH(
            "U",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Consolidation balance switch"))),
    QUOTATION_OF_CONSOLIDATION_BALANCE_SWITCH(
            "T",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Quotation of consolidation balance switch"))),
    CARRY_FORWARD_FROM_PERIODTYPE_BALANCE_WITH_PERIOD_TRANSFER(
            "H",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Carry forward from periodtype balance with period transfer"))),
    CARRY_FORWARD_FROM_PERIODTYPE_TRANSACTION_FIGURES(
            "W",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Carry forward from periodtype transaction figures"))),
    CLOSING_EXCHANGE_RATE(
            "Q",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Closing exchange rate"))),
    YEAR_TO_DATE_CONVERSION(
            "X",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Year-to-date conversion"))),
    QUOTATION_OF_TRANSACTION_FIGURES(
            "M",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Quoation of transaction figures"))),
    ROUNDING_DIFFERENCES_BY_CURRENCY_CONVERSION(
            "V",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Rounding differences by currency conversion"))),
    ROUNDING_DIFFERENCES_BY_QUOTATION(
            "S",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Rounding differences by quotation")));


    /**
     * Every constant returns this single instance from getParentResource, so all eleven share one
     * parent node.
     */
    public static final PostingTypeResource POSTING_TYPE_RESOURCE
            = new PostingTypeResource();

    /**
     * Set once in the constructor from the letter code. getChild compares the raw string instead
     * and does not read this field.
     */
    private final URIPathSegment pathSegment;

    /**
     * The same Name is handed out by both read and getName_2.
     */
    @NotNull
    private final Name name;


    public URIPathSegment getPathSegment() {
        return pathSegment;
    }


    @Override
    public Resource getParentResource() {
        return POSTING_TYPE_RESOURCE;
    }


    /**
     * The name is the only field this method sets itself, and the rest of the row is left to
     * fillRowData, which is called afterwards.
     */
    @Read
    public void read(_PostingTypeConstant.Read read) throws ResourceException {
        read.setName(name);
        read.fillRowData();
    }


    /**
     * Runs once per constant during enum initialisation, for example turning "P" into the path
     * segment of POSTING.
     */
    PostingType(@NotNull String pathSegment, @NotNull Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }


    @NotNull
    @Override
    public Name getName_2() {
        return name;
    }

    /**
     * Parent node of the posting types. Its own segment is "KF", and its children are found by
     * getChild.
     */
    public static final class PostingTypeResource implements Resource {

        private final URIPathSegment pathSegment
                = URIPathSegment.valueOf("KF");

        public URIPathSegment getPathSegment() {
            return pathSegment;
        }


        /**
         * The parent is looked up on every call through Transaction.current(), so the call only
         * works while a transaction is current.
         */
        @Override
        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }


        /**
         * The switch is case-sensitive and returns null for any unknown segment instead of
         * throwing. For example, "Q" resolves to CLOSING_EXCHANGE_RATE, while "q" or "KF" gives
         * null.
         */
        @Child
        public PostingType getChild(URIPathSegment childSegment) {
            switch (childSegment.stringValue()) {
                case "P":
                    return POSTING;
                case "O":
                    return BALANCE_SWITCH;
                case "U":
                    return CONSOLIDATION_BALANCE_SWITCH;
                case "T":
                    return QUOTATION_OF_CONSOLIDATION_BALANCE_SWITCH;
                case "H":
                    return CARRY_FORWARD_FROM_PERIODTYPE_BALANCE_WITH_PERIOD_TRANSFER;
                case "W":
                    return CARRY_FORWARD_FROM_PERIODTYPE_TRANSACTION_FIGURES;
                case "Q":
                    return CLOSING_EXCHANGE_RATE;
                case "X":
                    return YEAR_TO_DATE_CONVERSION;
                case "M":
                    return QUOTATION_OF_TRANSACTION_FIGURES;
                case "V":
                    return ROUNDING_DIFFERENCES_BY_CURRENCY_CONVERSION;
                case "S":
                    return ROUNDING_DIFFERENCES_BY_QUOTATION;
                default:
                    return null;
            }
        }


        /**
         * Reuses one read object for all eleven rows by setting the posting type and then writing,
         * in declaration order. A new constant needs its own pair here as well as a case in
         * getChild.
         */
        @Read
        public void read(_PostingType.Read read) throws ResourceException {
            read.setPostingType(POSTING);
            read.write();

            read.setPostingType(BALANCE_SWITCH);
            read.write();

            read.setPostingType(CONSOLIDATION_BALANCE_SWITCH);
            read.write();

            read.setPostingType(QUOTATION_OF_CONSOLIDATION_BALANCE_SWITCH);
            read.write();

            read.setPostingType(CARRY_FORWARD_FROM_PERIODTYPE_BALANCE_WITH_PERIOD_TRANSFER);
            read.write();

            read.setPostingType(CARRY_FORWARD_FROM_PERIODTYPE_TRANSACTION_FIGURES);
            read.write();

            read.setPostingType(CLOSING_EXCHANGE_RATE);
            read.write();

            read.setPostingType(YEAR_TO_DATE_CONVERSION);
            read.write();

            read.setPostingType(QUOTATION_OF_TRANSACTION_FIGURES);
            read.write();

            read.setPostingType(ROUNDING_DIFFERENCES_BY_CURRENCY_CONVERSION);
            read.write();

            read.setPostingType(ROUNDING_DIFFERENCES_BY_QUOTATION);
            read.write();
        }

    }

}

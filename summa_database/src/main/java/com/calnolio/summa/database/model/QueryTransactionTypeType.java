/*
 * Publishes the seven query transaction types as REST resources under one parent whose segment is
 * "UF". The parent in turn belongs to the database root of the current transaction. Each constant
 * holds a one-letter path segment and a display name. getChild turns a segment back into a
 * constant, reading the parent writes one row per constant, and reading a constant writes its
 * name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._QueryTransactionTypeType;
import com.calnolio.summa.database.model._message._QueryTransactionTypeTypeConstant;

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
 * Constants for query transaction types.
 */
public enum QueryTransactionTypeType implements Resource {

    /**
     * These letters repeat the ones used by the posting types. That causes no clash, because a
     * segment only has to be unique among the children of the "UF" parent.
     */
    QUERY_ACCOUNT_DEFAULT_VALUE(
            "P",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query account default value"))),
    QUERY_ACCOUNT_START_VALUE(
            "O",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query account start value"))),
    QUERY_ACCOUNT_TRANSACTION_FIGURES(
            "U",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query account transaction figures"))),
    QUERY_ACCOUNT_END_VALUE(
            "T",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query account end value"))),
    QUERY_TRANSACTION_TYPE_GROUP_START_VALUE(
            "H",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query transaction type group start value"))),
    QUERY_TRANSACTION_TYPE_GROUP_TRANSACTION_FIGURES(
            "W",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query transaction type group transaction figures"))),
    QUERY_TRANSACTION_TYPE_GROUP_END_VALUE(
            "Q",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("Query transaction type group end value")));


    /**
     * Every constant returns this single instance as its parent.
     */
    public static final QueryTransactionTypeTypeResource QUERY_TRANSACTION_TYPE_TYPE_RESOURCE
            = new QueryTransactionTypeTypeResource();

    private final URIPathSegment pathSegment;

    /**
     * The same Name is written by read and returned by getName_2.
     */
    @NotNull
    private final Name name;


    public URIPathSegment getPathSegment() {
        return pathSegment;
    }


    @Override
    public Resource getParentResource() {
        return QUERY_TRANSACTION_TYPE_TYPE_RESOURCE;
    }


    /**
     * Sets only the name on the read message and then leaves the rest of the row to fillRowData.
     */
    @Read
    public void read(_QueryTransactionTypeTypeConstant.Read read) throws ResourceException {
        read.setName(name);
        read.fillRowData();
    }


    /**
     * Called once per constant when the enum initialises. The letter is wrapped with
     * URIPathSegment.valueOf, so QUERY_ACCOUNT_END_VALUE gets "T".
     */
    QueryTransactionTypeType(@NotNull String pathSegment, @NotNull Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }


    @NotNull
    @Override
    public Name getName_2() {
        return name;
    }

    /**
     * Parent node of the seven query transaction types, addressed by "UF".
     */
    public static final class QueryTransactionTypeTypeResource implements Resource {


        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        /**
         * Although declared below the getter, this initializer runs when the instance is built, so
         * getPathSegment never sees it unset.
         */
        private final URIPathSegment pathSegment
                = URIPathSegment.valueOf("UF");


        /**
         * Resolved through Transaction.current() on each call, so it needs a current transaction.
         */
        @Override
        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }


        /**
         * The match is exact and case-sensitive. Letters outside P, O, U, T, H, W and Q, such as
         * "X", return null; "X" is valid only among the posting types.
         */
        @Child
        public QueryTransactionTypeType getChild(URIPathSegment childSegment) {
            switch (childSegment.stringValue()) {
                case "P":
                    return QUERY_ACCOUNT_DEFAULT_VALUE;
                case "O":
                    return QUERY_ACCOUNT_START_VALUE;
                case "U":
                    return QUERY_ACCOUNT_TRANSACTION_FIGURES;
                case "T":
                    return QUERY_ACCOUNT_END_VALUE;
                case "H":
                    return QUERY_TRANSACTION_TYPE_GROUP_START_VALUE;
                case "W":
                    return QUERY_TRANSACTION_TYPE_GROUP_TRANSACTION_FIGURES;
                case "Q":
                    return QUERY_TRANSACTION_TYPE_GROUP_END_VALUE;
                default:
                    return null;
            }
        }


        /**
         * Writes seven rows through one reusable read object, each time setting a constant and
         * then writing, in declaration order. Any new constant has to be added here and in
         * getChild.
         */
        @Read
        public void read(_QueryTransactionTypeType.Read read) throws ResourceException {
            read.setQueryTransactionTypeType(QUERY_ACCOUNT_DEFAULT_VALUE);
            read.write();

            read.setQueryTransactionTypeType(QUERY_ACCOUNT_START_VALUE);
            read.write();

            read.setQueryTransactionTypeType(QUERY_ACCOUNT_TRANSACTION_FIGURES);
            read.write();

            read.setQueryTransactionTypeType(QUERY_ACCOUNT_END_VALUE);
            read.write();

            read.setQueryTransactionTypeType(QUERY_TRANSACTION_TYPE_GROUP_START_VALUE);
            read.write();

            read.setQueryTransactionTypeType(QUERY_TRANSACTION_TYPE_GROUP_TRANSACTION_FIGURES);
            read.write();

            read.setQueryTransactionTypeType(QUERY_TRANSACTION_TYPE_GROUP_END_VALUE);
            read.write();
        }
    }

}

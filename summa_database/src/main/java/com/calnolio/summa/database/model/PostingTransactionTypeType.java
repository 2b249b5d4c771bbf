/*
 * Names the three kinds of posting transaction type and publishes them as read-only REST
 * resources. One shared resource at segment "PF", parented by the root of the database reached
 * through the current transaction, owns the constants. Its getChild resolves "P", "O" and "U" to
 * DEFAULT, USER_DEFINED and CURRENCY_CONVERSION. Reading that resource writes one row per
 * constant, and reading a constant returns its display name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._PostingTransactionTypeType;
import com.calnolio.summa.database.model._message._PostingTransactionTypeTypeConstant;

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
 * <p>Enum Class for <i>"PF"</i>.</p>
 */
public enum PostingTransactionTypeType implements Resource {

    DEFAULT("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Default"))),

    USER_DEFINED("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("User defined"))),

    CURRENCY_CONVERSION("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Currency conversion")));



    /*
    * Singleton instance for Resource:'PostingTransactionTypeTypeResource' with PathSegment:"PF"
     */
    public static final PostingTransactionTypeTypeResource POSTING_TRANSACTION_TYPE_TYPE_RESOURCE = new PostingTransactionTypeTypeResource();

    private final URIPathSegment pathSegment;
    private final Name name;

    /**
     * The letter is converted once into the constant's URI segment. It must agree with the
     * matching case in getChild, so "U" here pairs with the "U" case for CURRENCY_CONVERSION.
     */
    PostingTransactionTypeType(String pathSegment, Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }

    @Override public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override public Resource getParentResource() {
        // Every constant shares the same static collection as its parent, so all three appear as
        // children of the "PF" segment.
        return POSTING_TRANSACTION_TYPE_TYPE_RESOURCE;
    }

    @Read public void read(_PostingTransactionTypeTypeConstant.Read read) throws ResourceException {
        read.setName(name);
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return name;
    }

    public final static class PostingTransactionTypeTypeResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("PF");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public PostingTransactionTypeType getChild(URIPathSegment childPathSegment) {
            // Case-sensitive exact match: "P" gives DEFAULT, while an unlisted segment such as "X"
            // or "p" returns null, meaning no child exists.
            switch (childPathSegment.stringValue()) {
                case "P":
                    return DEFAULT;
                case "O":
                    return USER_DEFINED;
                case "U":
                    return CURRENCY_CONVERSION;
            }
            return null;
        }

        @Read
        public void read(_PostingTransactionTypeType.Read read) throws ResourceException {

            // Each value is set on the reused read object before its write, yielding rows for
            // DEFAULT, USER_DEFINED and CURRENCY_CONVERSION in that order.
            read.setPostingTransactionTypeType(DEFAULT);
            read.write();

            read.setPostingTransactionTypeType(USER_DEFINED);
            read.write();

            read.setPostingTransactionTypeType(CURRENCY_CONVERSION);
            read.write();

        }

    }

}

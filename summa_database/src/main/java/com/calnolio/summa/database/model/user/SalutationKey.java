/*
 * Provides a fixed set of two salutation values as REST resources. Each constant is a child of one
 * shared container resource, whose parent is the in-memory database root of the current
 * transaction. The container maps a path segment to a constant, and when read it writes one row
 * per constant. Each constant's own read reports its display name.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.summa.database.model.user._message._SalutationKey;
import com.calnolio.summa.database.model.user._message._SalutationKeyConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public enum SalutationKey implements Resource {

    /**
     * Each constant pairs a path segment with a display name converted through Name.TYPE. The
     * segment strings must match the cases in SalutationKeyResource.getChild, or lookup by path
     * will not find the constant.
     */
    MALE("P", (Name) Name.TYPE.convert(VarChar.valueOf("male"))),
    FEMALE("O", (Name) Name.TYPE.convert(VarChar.valueOf("female")));

    /**
     * The only container instance created here; every constant returns it from getParentResource.
     */
    public static final SalutationKeyResource SALUTATION_KEY_RESOURCE = new SalutationKeyResource();

    private final URIPathSegment pathSegment;

    private final Name displayName;

    private SalutationKey(String pathSegment, Name displayName) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.displayName = displayName;
    }

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override
    public Resource getParentResource() {
        return SALUTATION_KEY_RESOURCE;
    }

    @Read
    public void read(_SalutationKeyConstant.Read read) throws ResourceException {
        read.setName(displayName);
        // The name is set before fillRowData is called.
        read.fillRowData();
    }

    @Override
    public Name getName() {
        return displayName;
    }

    public static final class SalutationKeyResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("TN");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            // The parent is looked up on every call from the current transaction, so a transaction
            // must be active when this runs.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public SalutationKey getChild(URIPathSegment pathSegment) {

            // Matching is exact on the segment string; any other segment returns null.
            switch (pathSegment.stringValue()) {

                case "P":
                    return SalutationKey.MALE;
                case "O":
                    return SalutationKey.FEMALE;
                default:
                    return null;
            }
        }

        @Read
        public void read(_SalutationKey.Read read) throws ResourceException {

            // Each set and write pair emits one row, MALE first and then FEMALE. A new constant
            // needs its own pair here and its own case in getChild.
            read.setSalutationKey(MALE);
            read.write();

            read.setSalutationKey(FEMALE);
            read.write();
        }

    }

}

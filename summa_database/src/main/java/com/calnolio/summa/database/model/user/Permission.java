/*
 * Defines the five access levels used on permission rows and exposes them as REST resources. Each
 * level has a one-letter path segment and a display name. PermissionResource, at segment UN under
 * the IMDB root, maps letters to levels and lists all of them. The include-children levels are
 * constants of their own, not flags on READ and WRITE.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.summa.database.model.user._message._Permission;
import com.calnolio.summa.database.model.user._message._PermissionConstant;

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
 * Letters do not follow declaration order, so getChild's cases, not ordinals, define the mapping.
 * For example, O resolves to WRITE and U to WRITE_INCLUDE_CHILDREN, while READ_INCLUDE_CHILDREN
 * takes H between P and O.
 */
public enum Permission implements Resource {

    READ("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Read"))),
    READ_INCLUDE_CHILDREN("H", (Name) Name.TYPE.convert((Data) VarChar.valueOf("read include children"))),
    WRITE("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Write"))),
    WRITE_INCLUDE_CHILDREN("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("write include children"))),
    /**
     * NONE is a level like the others: reachable at segment T and listed by
     * PermissionResource.read.
     */
    NONE("T", (Name) Name.TYPE.convert((Data) VarChar.valueOf("None")));

    public static final PermissionResource PERMISSION_RESOURCE = new PermissionResource();

    private final URIPathSegment pathSegment;
    private final Name displayName;

    Permission(String pathSegementName, Name displayName) {
        this.pathSegment = URIPathSegment.valueOf(pathSegementName);
        this.displayName = displayName;
    }

    public URIPathSegment getPathSegment() {
        return this.pathSegment;
    }

    public Resource getParentResource() {
        return PERMISSION_RESOURCE;
    }

    @Read
    public void read(_PermissionConstant.Read read) throws ResourceException {
        read.setName(this.displayName);
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return this.displayName;
    }

    public static final class PermissionResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("UN");

        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public Permission getChild(URIPathSegment pathSegement) {
            String constantName = pathSegement.stringValue();

            // Any letter outside P, H, O, U and T leaves the switch and the method returns null.
            switch (constantName) {
                case "P":
                    return READ;
                case "H":
                    return READ_INCLUDE_CHILDREN;
                case "O":
                    return WRITE;
                case "U":
                    return WRITE_INCLUDE_CHILDREN;
                case "T":
                    return NONE;
            }

            return null;
        }

        @Read
        public void read(_Permission.Read read) throws ResourceException {
            // Lists all five levels in declaration order, one set-then-write pair each; a new
            // level needs a pair here and a case in getChild.
            read.setPermission(READ);
            read.write();
            read.setPermission(READ_INCLUDE_CHILDREN);
            read.write();
            read.setPermission(WRITE);
            read.write();
            read.setPermission(WRITE_INCLUDE_CHILDREN);
            read.write();
            read.setPermission(NONE);
            read.write();
        }
    }
}

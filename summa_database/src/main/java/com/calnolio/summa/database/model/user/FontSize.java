/*
 * Exposes the four font size choices as REST resources, following the same pattern as the other
 * constant enums in this package. Each constant has a one-letter path segment and a display name.
 * FontSizeResource, at segment WN under the IMDB root, resolves letters to constants and lists all
 * of them.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.summa.database.model.user._message._FontSize;
import com.calnolio.summa.database.model.user._message._FontSizeConstant;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public enum FontSize implements Resource {

    SMALL("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Small"))),
    MEDIUM("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Medium"))),
    LARGE("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Large"))),
    /**
     * Its display name, user defined, is lower case, unlike the other three, and is returned
     * exactly as given.
     */
    USER_DEFINED("T", (Name) Name.TYPE.convert((Data) VarChar.valueOf("user defined")));

    /**
     * Initialised after the constants, which is why the constructor does not touch it.
     */
    public static final FontSizeResource FONT_SIZE_RESOURCE = new FontSizeResource();

    private final URIPathSegment pathSegment;
    private final Name displayName;

    FontSize(String pathSegementName, Name displayName) {
        this.pathSegment = URIPathSegment.valueOf(pathSegementName);
        this.displayName = displayName;
    }

    public URIPathSegment getPathSegment() {
        return this.pathSegment;
    }

    public Resource getParentResource() {
        return FONT_SIZE_RESOURCE;
    }

    @Read
    public void read(_FontSizeConstant.Read read) throws ResourceException {
        read.setName(this.displayName);
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return this.displayName;
    }

    public static final class FontSizeResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("WN");

        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public FontSize getChild(URIPathSegment pathSegement) {
            String constantName = pathSegement.stringValue();

            // Letters P, O, U and T are also used by DetailedPermissionType and Permission. Here
            // they resolve only against this enum, because lookup is scoped to this collection.
            // Any other letter leaves the switch and the method returns null.
            switch (constantName) {
                case "P":
                    return SMALL;
                case "O":
                    return MEDIUM;
                case "U":
                    return LARGE;
                case "T":
                    return USER_DEFINED;
            }

            return null;
        }

        @Read
        public void read(_FontSize.Read read) throws ResourceException {
            // Lists the four sizes in declaration order, one set-then-write pair each; a new size
            // needs a pair here and a case in getChild.
            read.setFontSize(SMALL);
            read.write();
            read.setFontSize(MEDIUM);
            read.write();
            read.setFontSize(LARGE);
            read.write();
            read.setFontSize(USER_DEFINED);
            read.write();
        }
    }
}

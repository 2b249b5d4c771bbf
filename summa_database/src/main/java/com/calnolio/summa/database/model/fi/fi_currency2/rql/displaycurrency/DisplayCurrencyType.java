/*
 * Enumerates the two kinds of display currency as REST resources, each with a fixed path segment
 * and a display name. Both constants hang under the single static DisplayCurrencyTypeResource,
 * whose own parent is the root of the current transaction's IMDB. That resource resolves a segment
 * back to its constant and lists both constants when read, while reading a constant writes its
 * name and row data. DisplayCurrencyRQLCapable.read uses these constants to type each currency.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency;

import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message._DisplayCurrencyType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency._message._DisplayCurrencyTypeConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

@SuppressWarnings("serial")
public enum DisplayCurrencyType implements Resource {
    //~ ENUM VALUES =======================================================================================================================================================

    USER_DEFINED("P", (Name) Name.TYPE.convert(VarChar.valueOf("User defined"))),
    /**
     * The strings "P" and "O" given here must match the cases in
     * DisplayCurrencyTypeResource.getChild, or a constant's segment would no longer resolve back
     * to it.
     */
    VALUE_HOLDER_DEFAULT_DISPLAY_CURRENCY("O", (Name) Name.TYPE.convert(VarChar.valueOf("Value holder default display currency")));

    //~ STATIC FIELDS / INITIALIZERS ======================================================================================================================================

    public static final DisplayCurrencyTypeResource DISPLAY_CURRENCY_TYPE_RESOURCE = new DisplayCurrencyTypeResource();

    //~ INSTANCE FIELDS / INITIALIZERS ====================================================================================================================================

    private final URIPathSegment pathSegment;
    /**
     * Serves both as the name in the read row and as the result of getName.
     */
    private final Name displayName;

    //~ CONSTRUCTORS ======================================================================================================================================================

    DisplayCurrencyType(String pathSegment, Name displayName) {
        // The plain string is wrapped once here, so getPathSegment returns the same instance on
        // every call.
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.displayName = displayName;
    }

    //~ METHODS ===========================================================================================================================================================

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override
    public Resource getParentResource() {
        return DISPLAY_CURRENCY_TYPE_RESOURCE;
    }

    @Read
    public void read(_DisplayCurrencyTypeConstant.Read read) throws ResourceException {
        read.setName(displayName);
        // The name is set first, then the message fills the remaining row data.
        read.fillRowData();
    }

    @Override
    public Name getName() {
        return displayName;
    }

    public static final class DisplayCurrencyTypeResource implements Resource {
        private final URIPathSegment pathSegment = URIPathSegment.valueOf("SE");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            // Resolved on each call through Transaction.current(), so it needs an active
            // transaction, and the IMDB root is cast to Resource.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public DisplayCurrencyType getChild(URIPathSegment pathSegment) {
            // Any segment other than "P" or "O" yields null rather than an exception; for example,
            // "SE" returns null.
            switch (pathSegment.stringValue()) {
                case "P":
                    return USER_DEFINED;
                case "O":
                    return VALUE_HOLDER_DEFAULT_DISPLAY_CURRENCY;
                default:
                    return null;
            }
        }

        @Read
        public void read(_DisplayCurrencyType.Read read) throws ResourceException {
            // Writes one row per constant, USER_DEFINED first, in the same order as the
            // declarations.
            read.setDisplayCurrencyType(USER_DEFINED);
            read.write();
            read.setDisplayCurrencyType(VALUE_HOLDER_DEFAULT_DISPLAY_CURRENCY);
            read.write();
        }
    }
}

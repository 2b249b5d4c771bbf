/*
 * Exposes a fixed set of detailed permission kinds as REST resources. Each constant is a child
 * resource addressed by a one-letter path segment under a shared collection resource, which in
 * turn sits under the IMDB root. Reading a constant fills one row with its display name, and
 * reading the collection writes one row per constant. Every constant returns the same static
 * collection instance as its parent.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.summa.database.model.user._message._DetailedPermissionType;
import com.calnolio.summa.database.model.user._message._DetailedPermissionTypeConstant;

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
 * Each constant's letter must be unique and must match a case in
 * DetailedPermissionTypeResource.getChild; otherwise the constant cannot be reached from a path.
 */
public enum DetailedPermissionType implements Resource {

    /**
     * Example: this constant is reached at path segment P and reads back the name
     * IMPORT_AND_EXPORT_ATTRIBUTE_VALUES. Every display name here equals its constant's name,
     * converted from a VarChar to a Name through Name.TYPE.
     */
    IMPORT_AND_EXPORT_ATTRIBUTE_VALUES("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("IMPORT_AND_EXPORT_ATTRIBUTE_VALUES"))),
    CREATE_EDIT_OR_DELETE_ATTRIBUTES("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_OR_DELETE_ATTRIBUTES"))),
    REFRESH_DATA_IMPORT("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("REFRESH_DATA_IMPORT"))),
    CREATE_DELETE_DATA_IMPORT("M", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_DELETE_DATA_IMPORT"))),
    CREATE_EDIT_AND_DELETE_DATA_SOURCE("T", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_AND_DELETE_DATA_SOURCE"))),
    CREATE_EDIT_AND_DELETE_ASSIGNMENT_TABLES("H", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_AND_DELETE_ASSIGNMENT_TABLES"))),
    CREATE_EDIT_AND_DELETE_CHARTS_OF_ACCOUNTS("W", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_AND_DELETE_CHARTS_OF_ACCOUNTS"))),
    EXECUTE_SCRIPT("Q", (Name) Name.TYPE.convert((Data) VarChar.valueOf("EXECUTE_SCRIPT"))),
    CREATE_EDIT_OR_DELETE_SCRIPTS("X", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_OR_DELETE_SCRIPTS"))),
    EDIT_POSTINGS_IN_THIS_WORKSPACE("V", (Name) Name.TYPE.convert((Data) VarChar.valueOf("EDIT_POSTINGS_IN_THIS_WORKSPACE"))),
    CREATE_EDIT_DELETE_POSTINGS("S", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_DELETE_POSTINGS"))),
    CREATE_EDIT_COST_CENTERS("Z", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_COST_CENTERS"))),
    MERGE_DELETE_COST_CENTERS("E", (Name) Name.TYPE.convert((Data) VarChar.valueOf("MERGE_DELETE_COST_CENTERS"))),
    CREATE_EDIT_DELETE_ACCOUNTING_AREAS("F", (Name) Name.TYPE.convert((Data) VarChar.valueOf("CREATE_EDIT_DELETE_ACCOUNTING_AREAS")));

    /**
     * Enum static fields are initialised after the constants, so this field is read only from
     * instance methods such as getParentResource and not from the constructor, where it would
     * still be null.
     */
    public static final DetailedPermissionTypeResource DETAILED_PERMISSION_TYPE_RESOURCE = new DetailedPermissionTypeResource();

    private final URIPathSegment pathSegment;
    private final Name displayName;

    /**
     * The letter arrives as a plain String and is turned into a URIPathSegment once, when the
     * constant is created.
     */
    DetailedPermissionType(String pathSegementName, Name displayName) {
        this.pathSegment = URIPathSegment.valueOf(pathSegementName);
        this.displayName = displayName;
    }

    public URIPathSegment getPathSegment() {
        return this.pathSegment;
    }

    public Resource getParentResource() {
        return DETAILED_PERMISSION_TYPE_RESOURCE;
    }

    /**
     * Sets this constant's display name on the read message and then fills the row with it.
     */
    @Read
    public void read(_DetailedPermissionTypeConstant.Read read) throws ResourceException {
        read.setName(this.displayName);
        read.fillRowData();
    }

    /**
     * Returns the same display name that read sets, so both ways of naming a constant agree.
     */
    @Override
    public Name getName_2() {
        return this.displayName;
    }

    public static final class DetailedPermissionTypeResource implements Resource {

        /**
         * Segment of the collection itself; the single-letter constant segments are resolved
         * beneath it by getChild.
         */
        private final URIPathSegment pathSegment = URIPathSegment.valueOf("MUP");

        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        public Resource getParentResource() {
            // The parent is looked up from the current transaction's IMDB on each call rather than
            // stored in a field.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public DetailedPermissionType getChild(URIPathSegment pathSegement) {
            String constantName = pathSegement.stringValue();

            // Maps a letter back to its constant. For example, "Q" yields EXECUTE_SCRIPT, while an
            // unknown segment such as "A" reaches the default case and the method returns null.
            switch (constantName) {
                case "P":
                    return IMPORT_AND_EXPORT_ATTRIBUTE_VALUES;
                case "O":
                    return CREATE_EDIT_OR_DELETE_ATTRIBUTES;
                case "U":
                    return REFRESH_DATA_IMPORT;
                case "M":
                    return CREATE_DELETE_DATA_IMPORT;
                case "T":
                    return CREATE_EDIT_AND_DELETE_DATA_SOURCE;
                case "H":
                    return CREATE_EDIT_AND_DELETE_ASSIGNMENT_TABLES;
                case "W":
                    return CREATE_EDIT_AND_DELETE_CHARTS_OF_ACCOUNTS;
                case "Q":
                    return EXECUTE_SCRIPT;
                case "X":
                    return CREATE_EDIT_OR_DELETE_SCRIPTS;
                case "V":
                    return EDIT_POSTINGS_IN_THIS_WORKSPACE;
                case "S":
                    return CREATE_EDIT_DELETE_POSTINGS;
                case "Z":
                    return CREATE_EDIT_COST_CENTERS;
                case "E":
                    return MERGE_DELETE_COST_CENTERS;
                case "F":
                    return CREATE_EDIT_DELETE_ACCOUNTING_AREAS;
                default:
                    // fall-thru on purpose: no such result
                    break;
            }

            return null;
        }

        @Read
        public void read(_DetailedPermissionType.Read read) throws ResourceException {
            // One set-then-write pair per constant, in declaration order. A new constant needs a
            // pair here as well as a case in getChild and a letter in its constructor call.
            read.setDetailedPermissionType(IMPORT_AND_EXPORT_ATTRIBUTE_VALUES);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_OR_DELETE_ATTRIBUTES);
            read.write();
            read.setDetailedPermissionType(REFRESH_DATA_IMPORT);
            read.write();
            read.setDetailedPermissionType(CREATE_DELETE_DATA_IMPORT);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_AND_DELETE_DATA_SOURCE);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_AND_DELETE_ASSIGNMENT_TABLES);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_AND_DELETE_CHARTS_OF_ACCOUNTS);
            read.write();
            read.setDetailedPermissionType(EXECUTE_SCRIPT);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_OR_DELETE_SCRIPTS);
            read.write();
            read.setDetailedPermissionType(EDIT_POSTINGS_IN_THIS_WORKSPACE);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_DELETE_POSTINGS);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_COST_CENTERS);
            read.write();
            read.setDetailedPermissionType(MERGE_DELETE_COST_CENTERS);
            read.write();
            read.setDetailedPermissionType(CREATE_EDIT_DELETE_ACCOUNTING_AREAS);
            read.write();
        }
    }
}

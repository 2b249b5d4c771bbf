/*
 * Exposes a fixed set of requested attributable types as REST resources, one enum constant per
 * type, each holding a short URI path segment and a display name built once when the class loads.
 * The nested resource at segment "XPP" sits under the current transaction's IMDB root and is the
 * shared parent of all forty constants. A path segment under it is resolved to a constant by
 * getChild, and the constant's read handler reports its display name. Reading the parent itself
 * writes one row per constant. Segment codes are written out again in the switch and the constants
 * again in the listing, so adding or renaming a constant means changing the declaration, the
 * switch and the listing together.
 */
package com.calnolio.summa.database.model.nameandattributes;

import com.calnolio.summa.database.model.nameandattributes._message._RequestedAttributableType;
import com.calnolio.summa.database.model.nameandattributes._message._RequestedAttributableTypeConstant;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public enum RequestedAttributableType implements Resource {
    /**
     * Each display name is made by wrapping a lower-case English phrase in a VarChar, passing it
     * to Name.TYPE.convert as plain Data and casting the result back to Name. This happens once
     * per constant, during enum class initialisation. The first argument is the path segment code
     * that getChild matches against. Codes are one or two letters and no two constants share one,
     * so each code resolves to exactly one constant.
     */
    TRANSACTION_CATEGORY("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("transaction category"))),
    TRANSACTION_GROUP("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("transaction group"))),
    TRANSACTION_TYPE("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("transaction type"))),
    QUERY_TRANSACTION_TYPE("T", (Name) Name.TYPE.convert((Data) VarChar.valueOf("query transaction type"))),
    DATA_LEVEL_FOLDER("H", (Name) Name.TYPE.convert((Data) VarChar.valueOf("data level folder"))),
    ACTUAL_DATA_LEVEL("W", (Name) Name.TYPE.convert((Data) VarChar.valueOf("actual data level"))),
    PLANNING_DATA_LEVEL("Q", (Name) Name.TYPE.convert((Data) VarChar.valueOf("planning data level"))),
    ADJUSTMENT_LEVEL("X", (Name) Name.TYPE.convert((Data) VarChar.valueOf("adjustment level"))),
    CONSOLIDATION_ADJUSTMENT_LEVEL("M",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation adjustment level"))),
    ADJUSTMENT_LEVEL_GROUP("V", (Name) Name.TYPE.convert((Data) VarChar.valueOf("adjustment level group"))),
    ADJUSTMENT_LEVEL_FOLDER("S", (Name) Name.TYPE.convert((Data) VarChar.valueOf("adjustment level folder"))),
    TRANSACTON_CURRENCY("Z", (Name) Name.TYPE.convert((Data) VarChar.valueOf("transaction currency"))),
    DISPLAY_CURRENCY("E", (Name) Name.TYPE.convert((Data) VarChar.valueOf("display currency"))),
    CURRENCY_CONVERSION("F", (Name) Name.TYPE.convert((Data) VarChar.valueOf("currency conversion"))),
    CURRENCY_FOLDER("N", (Name) Name.TYPE.convert((Data) VarChar.valueOf("currency folder"))),
    ORGANISATION_GROUP("KP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("organisation group"))),
    ORGANISATION_REFERENCE("PP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("organisation reference"))),
    ORGANISATION_TOTAL_LINES("OP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("organisation total lines"))),
    ORGANISATION_FOLDER("UP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("organisation folder"))),
    RESIDUAL_VALUE("TP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("residual value"))),
    ACCOUNTING_AREA("HP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("accounting area"))),
    COST_CENTER("WP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("cost center"))),
    COST_CENTER_GROUP("QP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("cost center group"))),
    ACCOUNTING_AREA_FOLDER("XP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("accounting area folder"))),
    CONSOLIDATION_DIMENSION("MP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation dimension"))),
    CONSOLIDATION_DIMENSION_ELEMENT("VP",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation dimension element"))),
    CONSOLIDATION_AREA("SP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation area"))),
    CONSOLIDATION_UNIT("ZP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation unit"))),
    CONSOLIDATION_UNIT_GROUP("EP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation unit group"))),
    CONSOLIDATION_UNIT_TOTAL_LINES("FP",
            (Name) Name.TYPE.convert((Data) VarChar.valueOf("consolidation unit total lines"))),
    GROUP_FOLDER("NP", (Name) Name.TYPE.convert((Data) VarChar.valueOf("group folder"))),
    GROUP("KO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("group"))),
    ACCOUNT("PO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("account"))),
    ITEM("OO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("item"))),
    LEDGER_FOLDER("UO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("ledger folder"))),
    LEDGER_TOTAL_LINES("TO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("ledger total lines"))),
    FORMULA("HO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("formula"))),
    REFERENCE_ITEM("WO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("reference item"))),
    PARTNER("QO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("partner"))),
    PARTNER_FOLDER("XO", (Name) Name.TYPE.convert((Data) VarChar.valueOf("partner folder")));

    /**
     * Single shared parent for every constant. Java initialises enum constants before later static
     * fields, so this field is still null while the constructors run. It is only read from
     * getParentResource, which runs after class initialisation has finished.
     */
    public static final RequestedAttributableTypeResource REQUESTED_ATTRIBUTABLE_TYPE_RESOURCE = new RequestedAttributableTypeResource();

    /**
     * Built from the constructor's string code and returned unchanged by getPathSegment. The same
     * code also appears literally in the switch in getChild.
     */
    private final URIPathSegment pathSegment;
    /**
     * Returned by getName and written by the constant's read handler, so both report the same
     * name.
     */
    private final Name displayName;

    /**
     * Converts the string code to a URIPathSegment once per constant, so getPathSegment does no
     * work and returns the same instance on every call.
     */
    RequestedAttributableType(final String pathSegmentValue, final Name displayName) {
        this.pathSegment = URIPathSegment.valueOf(pathSegmentValue);
        this.displayName = displayName;
    }

    @Override
    public final URIPathSegment getPathSegment() {
        return pathSegment;
    }

    /**
     * Every constant reports the same parent instance, which puts all forty types directly under
     * the "XPP" segment.
     */
    @Override
    public final Resource getParentResource() {
        return REQUESTED_ATTRIBUTABLE_TYPE_RESOURCE;
    }

    /**
     * Read handler for a single type, reached after getChild has resolved a segment to this
     * constant. The name is the only value set on the read before fillRowData is called.
     */
    @Read
    public final void read(final _RequestedAttributableTypeConstant.Read read) throws ResourceException {
        read.setName(displayName);
        read.fillRowData();
    }

    /**
     * Same value that read writes, so a resource's name and its read output cannot disagree.
     */
    @Override
    public Name getName() {
        return displayName;
    }

    /**
     * Container resource for the enum. It has no state beyond its fixed segment and is created
     * exactly once, as REQUESTED_ATTRIBUTABLE_TYPE_RESOURCE. It resolves child segments to
     * constants and lists all constants when read.
     */
    public static final class RequestedAttributableTypeResource implements Resource {
        /**
         * Three letters long, so it matches none of the one- or two-letter codes used by the
         * constants.
         */
        private final URIPathSegment pathSegment = URIPathSegment.valueOf("XPP");

        @Override
        public final URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public final Resource getParentResource() {
            // Looks up the parent on every call instead of storing it, taking the root from the
            // IMDB of Transaction.current(). It can therefore only be called while a transaction
            // is current, and it casts the root to Resource.
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        /**
         * Maps a segment to its constant with an exact, case-sensitive string switch. For example,
         * "KP" gives ORGANISATION_GROUP and "XO" gives PARTNER_FOLDER. A lower-case "kp", the
         * parent's own "XPP" or an empty segment falls through to null.
         */
        @Child
        public final RequestedAttributableType getChild(final URIPathSegment segment) {
            // Declared as Resource but only ever assigned enum constants or null, so the cast in
            // the return statement cannot fail.
            final Resource child;

            // Each case string must equal the code passed to the matching constant's constructor.
            // A constant whose code is missing here can still be listed by the parent's read, but
            // it cannot be reached by its path segment.
            switch (segment.stringValue()) {
                case "P":
                    child = TRANSACTION_CATEGORY;
                    break;
                case "O":
                    child = TRANSACTION_GROUP;
                    break;
                case "U":
                    child = TRANSACTION_TYPE;
                    break;
                case "T":
                    child = QUERY_TRANSACTION_TYPE;
                    break;
                case "H":
                    child = DATA_LEVEL_FOLDER;
                    break;
                case "W":
                    child = ACTUAL_DATA_LEVEL;
                    break;
                case "Q":
                    child = PLANNING_DATA_LEVEL;
                    break;
                case "X":
                    child = ADJUSTMENT_LEVEL;
                    break;
                case "M":
                    child = CONSOLIDATION_ADJUSTMENT_LEVEL;
                    break;
                case "V":
                    child = ADJUSTMENT_LEVEL_GROUP;
                    break;
                case "S":
                    child = ADJUSTMENT_LEVEL_FOLDER;
                    break;
                case "Z":
                    child = TRANSACTON_CURRENCY;
                    break;
                case "E":
                    child = DISPLAY_CURRENCY;
                    break;
                case "F":
                    child = CURRENCY_CONVERSION;
                    break;
                case "N":
                    child = CURRENCY_FOLDER;
                    break;
                case "KP":
                    child = ORGANISATION_GROUP;
                    break;
                case "PP":
                    child = ORGANISATION_REFERENCE;
                    break;
                case "OP":
                    child = ORGANISATION_TOTAL_LINES;
                    break;
                case "UP":
                    child = ORGANISATION_FOLDER;
                    break;
                case "TP":
                    child = RESIDUAL_VALUE;
                    break;
                case "HP":
                    child = ACCOUNTING_AREA;
                    break;
                case "WP":
                    child = COST_CENTER;
                    break;
                case "QP":
                    child = COST_CENTER_GROUP;
                    break;
                case "XP":
                    child = ACCOUNTING_AREA_FOLDER;
                    break;
                case "MP":
                    child = CONSOLIDATION_DIMENSION;
                    break;
                case "VP":
                    child = CONSOLIDATION_DIMENSION_ELEMENT;
                    break;
                case "SP":
                    child = CONSOLIDATION_AREA;
                    break;
                case "ZP":
                    child = CONSOLIDATION_UNIT;
                    break;
                case "EP":
                    child = CONSOLIDATION_UNIT_GROUP;
                    break;
                case "FP":
                    child = CONSOLIDATION_UNIT_TOTAL_LINES;
                    break;
                case "NP":
                    child = GROUP_FOLDER;
                    break;
                case "KO":
                    child = GROUP;
                    break;
                case "PO":
                    child = ACCOUNT;
                    break;
                case "OO":
                    child = ITEM;
                    break;
                case "UO":
                    child = LEDGER_FOLDER;
                    break;
                case "TO":
                    child = LEDGER_TOTAL_LINES;
                    break;
                case "HO":
                    child = FORMULA;
                    break;
                case "WO":
                    child = REFERENCE_ITEM;
                    break;
                case "QO":
                    child = PARTNER;
                    break;
                case "XO":
                    child = PARTNER_FOLDER;
                    break;
                // An unknown segment yields null instead of an exception. What the caller does
                // with a null child is left to the code that invokes this @Child method.
                default:
                    child = null;
            }

            // A null child passes through the cast unchanged, so unknown segments return null.
            return (RequestedAttributableType) child;
        }

        /**
         * Writes one row per constant, in enum declaration order, by pairing each
         * setRequestedAttributableType call with a write call. The set must come before its write:
         * dropping a set would write the previous type again, and dropping a write would silently
         * skip a type. The listing is explicit, so a newly added constant only appears here once a
         * pair is added for it.
         */
        @Read
        public final void read(final _RequestedAttributableType.Read read) throws ResourceException {
            read.setRequestedAttributableType(TRANSACTION_CATEGORY);
            read.write();
            read.setRequestedAttributableType(TRANSACTION_GROUP);
            read.write();
            read.setRequestedAttributableType(TRANSACTION_TYPE);
            read.write();
            read.setRequestedAttributableType(QUERY_TRANSACTION_TYPE);
            read.write();
            read.setRequestedAttributableType(DATA_LEVEL_FOLDER);
            read.write();
            read.setRequestedAttributableType(ACTUAL_DATA_LEVEL);
            read.write();
            read.setRequestedAttributableType(PLANNING_DATA_LEVEL);
            read.write();
            read.setRequestedAttributableType(ADJUSTMENT_LEVEL);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_ADJUSTMENT_LEVEL);
            read.write();
            read.setRequestedAttributableType(ADJUSTMENT_LEVEL_GROUP);
            read.write();
            read.setRequestedAttributableType(ADJUSTMENT_LEVEL_FOLDER);
            read.write();
            read.setRequestedAttributableType(TRANSACTON_CURRENCY);
            read.write();
            read.setRequestedAttributableType(DISPLAY_CURRENCY);
            read.write();
            read.setRequestedAttributableType(CURRENCY_CONVERSION);
            read.write();
            read.setRequestedAttributableType(CURRENCY_FOLDER);
            read.write();
            read.setRequestedAttributableType(ORGANISATION_GROUP);
            read.write();
            read.setRequestedAttributableType(ORGANISATION_REFERENCE);
            read.write();
            read.setRequestedAttributableType(ORGANISATION_TOTAL_LINES);
            read.write();
            read.setRequestedAttributableType(ORGANISATION_FOLDER);
            read.write();
            read.setRequestedAttributableType(RESIDUAL_VALUE);
            read.write();
            read.setRequestedAttributableType(ACCOUNTING_AREA);
            read.write();
            read.setRequestedAttributableType(COST_CENTER);
            read.write();
            read.setRequestedAttributableType(COST_CENTER_GROUP);
            read.write();
            read.setRequestedAttributableType(ACCOUNTING_AREA_FOLDER);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_DIMENSION);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_DIMENSION_ELEMENT);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_AREA);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_UNIT);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_UNIT_GROUP);
            read.write();
            read.setRequestedAttributableType(CONSOLIDATION_UNIT_TOTAL_LINES);
            read.write();
            read.setRequestedAttributableType(GROUP_FOLDER);
            read.write();
            read.setRequestedAttributableType(GROUP);
            read.write();
            read.setRequestedAttributableType(ACCOUNT);
            read.write();
            read.setRequestedAttributableType(ITEM);
            read.write();
            read.setRequestedAttributableType(LEDGER_FOLDER);
            read.write();
            read.setRequestedAttributableType(LEDGER_TOTAL_LINES);
            read.write();
            read.setRequestedAttributableType(FORMULA);
            read.write();
            read.setRequestedAttributableType(REFERENCE_ITEM);
            read.write();
            read.setRequestedAttributableType(PARTNER);
            read.write();
            // The last pair writes PARTNER_FOLDER, the final declared constant, bringing the total
            // to forty rows, one for each constant.
            read.setRequestedAttributableType(PARTNER_FOLDER);
            read.write();
        }
    }
}

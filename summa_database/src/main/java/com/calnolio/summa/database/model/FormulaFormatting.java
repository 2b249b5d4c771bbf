/*
 * Lists the three ways a formula value can be formatted and exposes them as read-only REST
 * resources. A single collection resource at segment "HF" under the current transaction's database
 * root owns the constants. getChild turns "P", "O" or "U" into CHECKSUM, PERCENTAGE or NUMBER.
 * Reading the collection writes one row per constant, and reading a constant reports its display
 * name. The letters given to the constructors must match the cases in getChild.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._FormulaFormatting;
import com.calnolio.summa.database.model._message._FormulaFormattingConstant;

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
 * <p>Enum Class for <i>"HF"</i>.</p>
 */
public enum FormulaFormatting implements Resource {

    CHECKSUM("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Checksum"))),

    PERCENTAGE("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Percentage"))),

    NUMBER("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Number")));



    /*
    * Singleton instance for Resource:'FormulaFormattingResource' with PathSegment:"HF"
     */
    public static final FormulaFormattingResource FORMULA_FORMATTING_RESOURCE = new FormulaFormattingResource();

    private final URIPathSegment pathSegment;
    private final Name name;

    FormulaFormatting(String pathSegment, Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }

    @Override public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override public Resource getParentResource() {
        // Returns the static collection field. Enum constants are built before that field is
        // initialised, which causes no problem because the constructor never reads it.
        return FORMULA_FORMATTING_RESOURCE;
    }

    @Read public void read(_FormulaFormattingConstant.Read read) throws ResourceException {
        read.setName(name);
        // fillRowData runs after setName, so the row carries the constant's display name.
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return name;
    }

    public final static class FormulaFormattingResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("HF");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public FormulaFormatting getChild(URIPathSegment childPathSegment) {
            // Case-sensitive exact match: "U" returns NUMBER. Any other text, including "u",
            // yields null, which reports that no child exists.
            switch (childPathSegment.stringValue()) {
                case "P":
                    return CHECKSUM;
                case "O":
                    return PERCENTAGE;
                case "U":
                    return NUMBER;
            }
            return null;
        }

        @Read
        public void read(_FormulaFormatting.Read read) throws ResourceException {

            // Each setFormulaFormatting must precede its write on the shared read object,
            // producing rows for CHECKSUM, PERCENTAGE and NUMBER in that order.
            read.setFormulaFormatting(CHECKSUM);
            read.write();

            read.setFormulaFormatting(PERCENTAGE);
            read.write();

            read.setFormulaFormatting(NUMBER);
            read.write();

        }

    }

}

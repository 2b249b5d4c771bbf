/*
 * Enumerates three ways of viewing values over a period and exposes them as read-only REST
 * resources. A shared PeriodViewResource at segment "UTP" sits under the current transaction's
 * database root and is the parent of each constant. It maps "P", "O" and "U" to AGGREGATION,
 * LAST_VALUE and AVERAGE, and lists all three when read. Reading a single constant returns its
 * display name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model._message._PeriodView;
import com.calnolio.summa.database.model._message._PeriodViewConstant;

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
 * <p>Enum Class for <i>"UTP"</i>.</p>
 */
public enum PeriodView implements Resource {

    AGGREGATION("P", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Aggregation"))),

    LAST_VALUE("O", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Last value"))),

    AVERAGE("U", (Name) Name.TYPE.convert((Data) VarChar.valueOf("Average")));



    /*
    * Singleton instance for Resource:'PeriodViewResource' with PathSegment:"UTP"
     */
    public static final PeriodViewResource PERIOD_VIEW_RESOURCE = new PeriodViewResource();

    private final URIPathSegment pathSegment;
    private final Name name;

    PeriodView(String pathSegment, Name name) {
        this.pathSegment = URIPathSegment.valueOf(pathSegment);
        this.name = name;
    }

    @Override public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override public Resource getParentResource() {
        return PERIOD_VIEW_RESOURCE;
    }

    /**
     * setName comes first, so fillRowData fills the row after the name is set.
     */
    @Read public void read(_PeriodViewConstant.Read read) throws ResourceException {
        read.setName(name);
        read.fillRowData();
    }

    @Override
    public Name getName_2() {
        return name;
    }

    public final static class PeriodViewResource implements Resource {

        private final URIPathSegment pathSegment = URIPathSegment.valueOf("UTP");

        @Override
        public URIPathSegment getPathSegment() {
            return pathSegment;
        }

        @Override
        public Resource getParentResource() {
            return (Resource) Transaction.current().getIMDB().getRoot();
        }

        @Child
        public PeriodView getChild(URIPathSegment childPathSegment) {
            // Only the exact letters "P", "O" and "U" resolve; for example "O" returns LAST_VALUE,
            // and anything else returns null, so no child is found.
            switch (childPathSegment.stringValue()) {
                case "P":
                    return AGGREGATION;
                case "O":
                    return LAST_VALUE;
                case "U":
                    return AVERAGE;
            }
            return null;
        }

        @Read
        public void read(_PeriodView.Read read) throws ResourceException {

            // The shared read object is set and then written once per constant, giving three rows
            // in the order AGGREGATION, LAST_VALUE, AVERAGE.
            read.setPeriodView(AGGREGATION);
            read.write();

            read.setPeriodView(LAST_VALUE);
            read.write();

            read.setPeriodView(AVERAGE);
            read.write();

        }

    }

}

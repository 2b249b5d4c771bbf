/*
 * Journal key for sales tax, equal only to other sales tax keys with the same OIDs.
 */
package com.calnolio.summa.shared.notification;

public final class SalesTaxKey extends AbstractJournalKey {

    public SalesTaxKey(long financialAreaOID, long timeLevelOID) {
        super(financialAreaOID, timeLevelOID);
    }



}

/*
 * Journal key for a financial area and time level, also usable as a SearchContext search
 * parameter.
 */
package com.calnolio.summa.shared.notification;

import com.calnolio.lisa.util.SearchContext;

public class JournalKey extends AbstractJournalKey implements SearchContext.SearchParameter {

    public JournalKey(long financialAreaOID, long timeLevelOID) {
        super(financialAreaOID, timeLevelOID);
    }

}

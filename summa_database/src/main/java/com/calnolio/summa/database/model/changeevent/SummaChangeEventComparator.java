/*
 * Orders change event parameter column keys for display. Keys in a fixed sequence come first, in
 * sequence order: the Sarah keys, then the Summa keys added here. Every other object follows,
 * compared case-insensitively by toString().
 */
package com.calnolio.summa.database.model.changeevent;

import com.calnolio.sarah.database.model.changeevent.SarahChangeEventComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SummaChangeEventComparator implements Comparator<Object> {

    /**
     * Static and shared by all instances, filled once when the class loads. A key's list position
     * is its rank, and indexOf uses the first occurrence if a key repeats.
     */
    private static final List<Object> keySequence = new ArrayList<>();

    static {
        // Adding the Sarah keys first makes them outrank every key added below.
        keySequence.addAll(SarahChangeEventComparator.getChangeEventParameterColumnKeySequence());
        keySequence.add("monthRangeParameterColumnKey");
        keySequence.add("conversionTypeParameterColumnKey");
        keySequence.add("ytdBeginParameterColumnKey");
        keySequence.add("instantRateParameterColumnKey");
        keySequence.add("durationRateParameterColumnKey");
        keySequence.add("ytdRateParameterColumnKey");
        keySequence.add("reasonParameterColumnKey");
        keySequence.add("idParameterColumnKey");
        keySequence.add("decimalDigitsParameterColumnKey");
        keySequence.add("currencyRateParameterColumnKey");
        keySequence.add("targetAccountParameterColumnKey");
        keySequence.add("targetBusinessUnitParameterColumnKey");
        keySequence.add("targetValuationLevelParameterColumnKey");
        keySequence.add("legalEntityPartnerParameterColumnKey");
        keySequence.add("templateParameterColumnKey");
        keySequence.add("valuationLevelParameterColumnKey");
        keySequence.add("transactionCategoryParameterColumnKey");
        keySequence.add("positiveParentParameterColumnKey");
        keySequence.add("negativeParentParameterColumnKey");
        keySequence.add("positivePositionParameterColumnKey");
        keySequence.add("negativePositionParameterColumnKey");
        keySequence.add("counterBookingParameterColumnKey");
        keySequence.add("shareOwnerParameterColumnKey");
        keySequence.add("shareOwnerShipParameterColumnKey");
        keySequence.add("companyGroupParameterColumnKey");
        keySequence.add("targetContextualBEFolderValuationLevelParameterColumnKey");
        keySequence.add("PhaseKey");
        keySequence.add("PhaseStateKey");
        keySequence.add("RFCStateKey");
        keySequence.add("RFCTitleKey");
        keySequence.add("RFCAuthorKey");
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Identity check, which also makes two nulls compare equal without reaching toString().
        if (o1 == o2) {
            return 0;
        }
        int i1 = keySequence.indexOf(o1);
        int i2 = keySequence.indexOf(o2);
        //strings should be ordered alphabetically
        if (i1 == -1 && i2 > -1) { //o2 in list, o1 no
            // Pushes an unlisted object after every listed one. The subtraction cannot overflow
            // because the other index is at least 0.
            i1 = Integer.MAX_VALUE;
        } else if (i2 == -1 && i1 > -1) { //o1 in list, o2 not
            i2 = Integer.MAX_VALUE;
        }
        if (i1 == -1 && i2 == -1) { //both objects are not found in the list, use their string conversion
            return o1.toString().compareToIgnoreCase(o2.toString());
        } else {
            // Example: "monthRangeParameterColumnKey" sits six places before
            // "reasonParameterColumnKey", so comparing them yields -6.
            return i1 - i2;
        }
    }
}

/*
 * Builds navigation points for the planning configuration view, each created under the key
 * "planningConfigKey". A point comes either from an InternalURL, through the static factory, or
 * from a benOID, a time-level OID and an identifiable object. getInternalURL writes the type and
 * both OIDs back under the keys the URL constructor reads.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class CounterBookingRulesNavigationPoint extends AbstractJournalNavigationPoint {
    private static final String benOidKey = "benOID";
    private static final String showTypeKey = "showType";
    private static final String timeLevelOidKey = "timeLevelOID";
    public static final String TYPE = "PlanningConfig";

    // show types that cannot be navigated to
    private static final byte showTypeTypeFour = 4;
    private static final byte showTypeTypeFive = 5;

    /**
     * Reads both OIDs as longs from the URL and also takes the object ID from it; no tree location
     * is kept. createNavigationPoint calls this only after it has rejected the unsupported show
     * types.
     */
    public CounterBookingRulesNavigationPoint(InternalURL url, @NotNull NameData summaAccountLabel) {
        super("planningConfigKey",
            url.getLong(benOidKey),
            url.getLong(timeLevelOidKey),
            null,
            summaAccountLabel,
            url.getObjectID());
    }

    public CounterBookingRulesNavigationPoint(long benOID, long timeLevelOID, IdentifiableView identifiable) {
        super(
            "planningConfigKey",
            benOID,
            timeLevelOID,
            null,
            identifiable.getNameData(),
            identifiable.getObjectID());
    }

    /**
     * Only this constructor passes a tree location; the other two pass null.
     */
    public CounterBookingRulesNavigationPoint(
        long benOID,
        long timeLevelOID,
        TreeDataNode[] location,
        IdentifiableView identifiable) {
        super("planningConfigKey",
              benOID,
              timeLevelOID,
              location,
              identifiable.getNameData(),
              identifiable.getObjectID());
    }

    public static CounterBookingRulesNavigationPoint createNavigationPoint(InternalURL url, @NotNull NameData userAccountLabel) throws NavigationException {
        // The showType byte is read from the URL and compared with both rejected values. A match
        // fails with invalidNotFound carrying the URL text; any other value builds the point from
        // the URL.
        if (url.getByte(showTypeKey) == showTypeTypeFour || url.getByte(showTypeKey) == showTypeTypeFive)
            throw NavigationException.invalidNotFound(url.toString());
        else
            return new CounterBookingRulesNavigationPoint(url, userAccountLabel);
    }

    @Override
    public InternalURL getInternalURL() {
        // The base URL is extended in place. TYPE marks it, and the two OIDs are written as
        // decimal strings. getFinancialAreaOID supplies the value stored under the benOID key.
        InternalURL url = super.getInternalURL();
        url.putType(TYPE);
        url.put(timeLevelOidKey, String.valueOf(getTimeLevelOID()));
        url.put(benOidKey, String.valueOf(getFinancialAreaOID()));
        return url;
    }
}

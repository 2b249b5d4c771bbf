/*
 * Journal-style navigation point under the key "salesTaxKey" that round-trips through an
 * InternalURL. getInternalURL writes the type, time level OID and financial area OID as
 * properties. The InternalURL constructor reads them back, taking the URL's object ID as the
 * account OID.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Navigation point for taxes, e.g. salestax report.
 *
 */
public class SalesTaxNavigationPoint extends AbstractJournalNavigationPoint {
    /**
     * Set by getInternalURL to mark a URL as a sales tax point.
     */
    public static final String TYPE = "SalesTaxType";

    public static final String PROP_TIME_LEVEL_OID = "timeLevelOID";
    public static final String PROP_BEN_OID = "benOID";

    /**
     * Factory form of the InternalURL constructor.
     */
    public static SalesTaxNavigationPoint createNavigationPoint(InternalURL internalURL, @NotNull NameData nameData) throws NavigationException {
        return new SalesTaxNavigationPoint(internalURL, nameData);
    }

    public SalesTaxNavigationPoint(InternalURL internalURL, @NotNull NameData nameData) {
        // benOID supplies the financial area and timeLevelOID the time level; both must be
        // present, as getInternalURL writes them.
        super("salesTaxKey", internalURL.getLong(PROP_BEN_OID), internalURL.getLong(PROP_TIME_LEVEL_OID), null, nameData, internalURL.getObjectID());
    }

    public SalesTaxNavigationPoint(long financialAreaOID, long timeLevelOID, long accountOID, @NotNull NameData nameData) {
        super("salesTaxKey", financialAreaOID, timeLevelOID, null, nameData, accountOID);
    }

    public SalesTaxNavigationPoint(long financialAreaOID, long timeLevelOID, TreeDataNode[] treePath, IdentifiableView identifiableView) {
        super("salesTaxKey", financialAreaOID, timeLevelOID, treePath, identifiableView.getNameData(), identifiableView.getObjectID());
    }

    @Override
    public InternalURL getInternalURL() {
        InternalURL url = super.getInternalURL();
        url.putType(TYPE);
        // Both OIDs are stored as decimal strings.
        url.put(PROP_TIME_LEVEL_OID, "" + getTimeLevelOID());
        url.put(PROP_BEN_OID, "" + getFinancialAreaOID());
        return url;
    }

}

/*
 * Section dialog navigation point that also holds a financial area and time level, so the dialog's
 * section is sent to a SalesTaxNavigationPoint instead of the default object ID point.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public final class SalesTaxSectionDialogNavigationPoint extends SectionDialogNavigationPoint {

    private final long financialAreaOID;
    private final long timeLevelOID;
    public SalesTaxSectionDialogNavigationPoint(@NotNull NameData nameData, long objectID, String pointType,
                                                String sectionDialogCreatorClassName, long financialAreaOID,
                                                long timeLevelOID) {
        super(nameData, objectID, pointType, sectionDialogCreatorClassName);
        this.financialAreaOID = financialAreaOID;
        this.timeLevelOID = timeLevelOID;
    }

    @Override
    protected InternalNavigationPoint createDelegateNavigationPoint(String pointType, long objectID) {
        // pointType is ignored here; objectID becomes the account OID.
        return new SalesTaxNavigationPoint(financialAreaOID, timeLevelOID, objectID, getName());
    }

}

/*
 * Multidimensional taskable folder section whose only change is overriding getHelpID to return its
 * own fixed help identifier.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.help.HelpID;

import org.jetbrains.annotations.Nullable;

public class SmartAccountingMultidimensionalTaskableFolderNodeDPSection
        extends MultidimensionalTaskableFolderNodeDPSection
{
    @Nullable
    @Override
    public HelpID getHelpID()
    {
        return HelpID.create("SmartAccountingMultidimensionalTaskableFolderDPSection");
    }

}

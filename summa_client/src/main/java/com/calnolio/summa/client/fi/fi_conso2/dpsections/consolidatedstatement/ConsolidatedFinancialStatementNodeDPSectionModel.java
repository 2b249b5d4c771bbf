/*
 * Section model that refuses to commit while no name is entered and takes the "timeLevel" value
 * from the properties map in setPropertiesFirst.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

/**
 * Basic model for the {@link ConsolidatedFinancialStatementNodeDPSection}.
 *
 */
public final class ConsolidatedFinancialStatementNodeDPSectionModel extends DefaultDPSectionModel {
    @Override
    protected boolean doCommitChanges() {
        // Short-circuits: a NIL name shows an error and returns false without calling the
        // superclass commit.
        return validateName() && super.doCommitChanges();
    }

    /**
     * Only "timeLevel" is set here; the section reads it to bound its period range.
     */
    @Override
    protected void setPropertiesFirst(Map<String, Object> propertiesMap) {
        set("timeLevel", propertiesMap.get("timeLevel"));
    }

    private boolean validateName() {
        final UIText title = UIText.DE("Konzernabschluss speichern");
        if (((NameData)get("name")).isNIL()) {
            LNOptionPane.showErrorMessage(context.getXWindow(), title, UIText.DE("Bitte geben Sie einen Namen ein!"));
            return false;
        }
        return true;
    }

}

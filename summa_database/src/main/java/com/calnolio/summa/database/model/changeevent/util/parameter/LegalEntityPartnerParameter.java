/*
 * Records a legal entity partner in a change event by its object ID, marked as an object-ID value.
 * The item constructor reads getObjectID once. The String constructor parses the decimal text
 * produced by getPersistentValue, so only the long is kept.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter identifying a legal entity partner
 */
public final class LegalEntityPartnerParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Partner");
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Object getColumnKey() {
        return "legalEntityPartnerParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return partnerId;
    }

    @Override
    protected String getPersistentValue() {
        return Long.toString(partnerId);
    }

    private final long partnerId;

    public LegalEntityPartnerParameter(LegalEntityPartnerItem partnerItem) {
        super(5022);
        // The partner item itself is not retained; only its ID at construction time is stored.
        partnerId = partnerItem.getObjectID();
    }

    public LegalEntityPartnerParameter(String value) {
        super(5022);
        partnerId = Long.parseLong(value);
    }
}

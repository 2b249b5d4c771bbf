/*
 * Records an RFC title in a change event as a plain string, used unchanged as both the display
 * value and the persistent value. The single String constructor accepts either a new title or the
 * persisted text, since both have the same form.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies the title of a rfc
 */
public final class RFCTitleParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Titel");
    }

    @Override
    public Object getColumnKey() {
        return "RFCTitleKey";
    }

    @Override
    public Object getValue() {
        return title;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    protected String getPersistentValue() {
        return title;
    }

    private final String title;

    public RFCTitleParameter(String title) {
        super(5038);
        this.title = title;
    }
}

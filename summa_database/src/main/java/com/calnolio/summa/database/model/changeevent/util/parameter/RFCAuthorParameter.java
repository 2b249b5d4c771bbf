/*
 * Records an author name in a change event as a plain string taken from the user's getName_2
 * value. The same string is displayed and persisted unchanged.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.user.database.model.User;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies the author of a rfc
 */
public final class RFCAuthorParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Autor");
    }

    @Override
    public Object getColumnKey() {
        return "RFCAuthorKey";
    }

    @Override
    public Object getValue() {
        return author;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    protected String getPersistentValue() {
        return author;
    }

    private final String author;

    public RFCAuthorParameter(User user) {
        super(5039);
        // A null user yields an empty author instead of an exception, so getPersistentValue then
        // returns "".
        this.author = (user == null) ? "" : user.getName_2().stringValue();
    }

    public RFCAuthorParameter(String value) {
        super(5039);
        // The restoring constructor takes the persisted name as is, without looking up any user.
        this.author = value;
    }
}

/*
 * Carries a free-text reason as a change-event parameter, shown under a German column header and
 * found by a fixed column key. The same string is returned as both the display value and the
 * persistent value, so restoring it needs no parsing.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter identifying a reason for unlocking an audit trail
 */
public final class AuditTrailUnlockedParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Grund");
    }

    @Override
    public Object getColumnKey() {
        return "auditTrailReasonParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return reason;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    protected String getPersistentValue() {
        return reason;
    }

    private final String reason;

    public AuditTrailUnlockedParameter(String reason) {
        super(5025);
        // The reason is stored as given, so a null reason would be returned by both getValue and
        // getPersistentValue.
        this.reason = reason;
    }
}

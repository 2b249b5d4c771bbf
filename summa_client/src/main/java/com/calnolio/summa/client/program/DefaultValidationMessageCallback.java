/*
 * Collects validation hints and warnings in two separate lists, each kept in the order the
 * messages were added. The getters hand out the live lists themselves, so callers see later
 * additions and their own changes reach this object.
 */
package com.calnolio.summa.client.program;

import com.calnolio.document.locale.TranslatableString;
import com.calnolio.fi_app_integration.ValidationMessageCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DefaultValidationMessageCallback implements ValidationMessageCallback {

    /**
     * No null or duplicate check is made here; any message passed in is appended.
     */
    private final List<TranslatableString> hintMessages = new ArrayList<>();
    private final List<TranslatableString> warningMessages = new ArrayList<>();

    @Override
    public void addHintMessage(@NotNull TranslatableString hintMessage) {
        hintMessages.add(hintMessage);
    }

    @Override
    public void addWarningMessage(@NotNull TranslatableString warningMessage) {
        warningMessages.add(warningMessage);
    }

    @NotNull
    @Override
    public List<TranslatableString> getHintMessages() {
        return hintMessages;
    }

    @NotNull
    @Override
    public List<TranslatableString> getWarningMessages() {
        return warningMessages;
    }
}

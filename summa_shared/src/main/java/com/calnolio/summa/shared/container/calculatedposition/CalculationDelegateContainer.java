/*
 * Abstract base for the settings of a calculated position. It fixes the position's
 * CalculatedPositionType at construction and takes the display name from that type's description,
 * while each subclass supplies its own copy, validation message and help id.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.shared.CalculatedPositionType;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public abstract class CalculationDelegateContainer implements Serializable {

    private final CalculatedPositionType calculatedPositionType;

    protected CalculationDelegateContainer(CalculatedPositionType calculatedPositionType) {
        this.calculatedPositionType = calculatedPositionType;
    }

    public abstract CalculationDelegateContainer createCopy();

    @NotNull
    public abstract UIText validate();

    @NotNull
    public final UIText getDisplayName() {
        return calculatedPositionType.getDescription();
    }

    public abstract HelpID getHelpId();

    /**
     * Defaults to readable; the formula container overrides this with a permission check on its
     * variables.
     */
    public boolean hasReadPermissions() {
        return true;
    }

}

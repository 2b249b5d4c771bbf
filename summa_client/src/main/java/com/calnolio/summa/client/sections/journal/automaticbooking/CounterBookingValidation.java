/*
 * Decides whether a tree node may carry automatic counter bookings and supplies the matching error
 * text. The four exclusions are calculated positions and empty positions (matched by delegate
 * class name), percentage or decimal unit types, and reference positions.
 * isValidCounterBookingNode accepts only TreeDataNode instances that fail all four checks.
 * getErrorMessage reports the first check that matches, tested in a fixed order.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataNodeWrapper;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CounterBookingValidation {

    /**
     * Throwing here blocks instantiation even through reflection, so the class is used only
     * through its static methods.
     */
    private CounterBookingValidation() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Returns an error message for invalid counter bookings.
     */
    @NotNull
    public static Data getErrorMessage(@Nullable TreeDataNode node) {
        // The checks run in the same order as in isValidCounterBookingNode; a node that matches
        // several checks gets the message of the earliest one.
        if (isCalculatedPosition(node)) {
            return (Data) UIText.DE("Auf berechneten Positionen kann keine automatische Gegenbuchung definiert werden.");
        }
        if (isEmptyPosition(node)) {
            return (Data) UIText.DE("Auf Trennzeilen kann keine automatische Gegenbuchung definiert werden.");
        }
        if (isPercentOrDecimal(node)) {
            return (Data) UIText
                    .DE("Für Positionen oder Konten vom Datentyp 'Prozentsatz' oder 'Dezimalzahl' können keine automatischen Gegenbuchungen definiert werden.");
        }
        if (isReference(node)) {
            return (Data) UIText.DE("Für Referenzen können keine automatischen Gegenbuchungen definiert werden.");
        }
        // The generic text is also returned for valid nodes, so this method never returns null; a
        // null node gets Text.NIL in place of its name.
        return (Data) UIText.textDE("Unbekannter Fehler für '%1'").param("%1", node != null ? node.getNameData() : (Data) Text.NIL).build();
    }

    public static boolean isValidCounterBookingNode(@Nullable Object node) {
        if (node instanceof TreeDataNode) {
            TreeDataNode treeDataNode = (TreeDataNode) node;
            return !(isCalculatedPosition(treeDataNode) || isEmptyPosition(treeDataNode) || isPercentOrDecimal(treeDataNode) || isReference(treeDataNode));
        } else {
            return false;
        }
    }

    private static boolean isPercentOrDecimal(@Nullable TreeDataNode node) {
        // A wrapper is unwrapped so that the wrapped node's account type is checked; the Object
        // casts allow the instanceof test and the cast across unrelated static types.
        TreeDataNode wrappedNode = (Object) node instanceof TreeDataNodeWrapper ? ((TreeDataNodeWrapper) (Object) node).getWrappedNode() : node;
        if (wrappedNode instanceof TypeOwnerTreeDataNode) {
            AccountType type = ((TypeOwnerTreeDataNode) wrappedNode).getType();
            if (type != null) {
                byte unitType = type.getUnitType();
                // Only these two unit-type codes count as percent or decimal; a node without an
                // account type is never excluded by this check.
                return (unitType == 13 || unitType == 12);
            }
        }
        return false;
    }

    private static boolean isReference(TreeDataNode node) {
        // instanceof makes null return false, so null needs no separate check.
        return node instanceof ReferencePositionTreeDataNode;
    }

    private static boolean isCalculatedPosition(@Nullable TreeDataNode node) {
        // The match is on the exact fully qualified class name as a string, so renaming or moving
        // that class stops this check from matching.
        return node != null
                && Util.equals(node.getDelegateClass(),
                        "com.calnolio.summa.database.model.financial.calculated.CalculatedPosition");
    }

    private static boolean isEmptyPosition(@Nullable TreeDataNode node) {
        return node != null
                && Util.equals(node.getDelegateClass(),
                        "com.calnolio.summa.database.model.statistic.EmptyPosition");
    }

}

package com.calnolio.summa.database.modelutil;

import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_app_ui.format.NegativeNumberPresentation;
import com.calnolio.fi_app_ui.format.NumberFormat;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode;

import java.util.Arrays;
import java.util.Optional;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is an util class that provides static functions to simplify the implementation of
 * the Assistant.
 */

public final class AssistantUtil {

    /**
     * This class shouldn't be instantiated.
     */
    private AssistantUtil() {}

    /**
     * Returns the first parent {@link Node} which is a {@link
     * ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode}.
     *
     * @param nodeID The node ID of the original {@link Node} which parent is asked.
     * @param node The original {@link Node} which parent is asked.
     *
     * @return The found {@link
     * ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode}.
     */
    public static @NotNull ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode getParentConsolidatableStatementNode(
        final long nodeID,
        final Node node
    ) {
        // Resolving the parent first and passing nodeID only into the message keeps the lookup
        // logic in one place; nodeID is not checked against node.
        final ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode possibleParent = findParentConsolidatableStatementNode(
            node
        );
        // A missing consolidated statement ancestor is a hard error here; callers that can
        // tolerate it should use findParentConsolidatableStatementNode.
        if (possibleParent == null) {
            throw new IllegalStateException("Node " + nodeID + " doesn't belong to a consolidated statement node.");
        }
        return possibleParent;
    }

    /**
     * Returns the first parent {@link Node} which is a {@link
     * ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode} or null if no such parent
     * exists.
     *
     * @param node The original {@link Node} which parent is asked.
     *
     * @return The found {@link
     * ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode} or null if no parent could
     * be found.
     */
    public static @Nullable ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode findParentConsolidatableStatementNode(
        final Node node
    ) {
        // The walk starts at node itself, so a node of the searched type is returned as its own
        // parent. A null node returns null at once.
        Node parent = node;
        while (parent != null) {
            if (parent instanceof ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) {
                return (ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Creates the {@link MonthOfYearInterval} equivalent to a given {@link MonthRange}.
     *
     * @param monthRange {@link MonthRange} object.
     *
     * @return an equivalent {@link MonthOfYearInterval} object.
     */
    public static MonthOfYearInterval createPeriodInterval(MonthRange monthRange) {
        final Month firstMonth = monthRange.getFirstMonth();
        final Month lastMonth = monthRange.getLastMonth();

        // Only the year and month of each end are carried over, so both bounds of the range map to
        // the same bounds in the interval.
        return MonthOfYearInterval.of(
            MonthOfYear.of(firstMonth.getYear(), firstMonth.getMonthOfYear()),
            MonthOfYear.of(lastMonth.getYear(), lastMonth.getMonthOfYear())
        );
    }

    /**
     * Method maps the values of the {@link UILocaleManager#getUINumberFormat()} and {@link
     * UILocaleManager#getUINegativeNumberFormat()} to a {@link NumberFormatSetting} value.
     *
     * @return currently used {@link NumberFormatSetting}.
     */
    public static @NotNull NumberFormatSetting numberFormatSettingsByLocaleManager() {
        final UINumberFormat uiNumberFormat = UILocaleManager.getUINumberFormat();
        // Both separators must match. If several formats qualify, the order of
        // NumberFormat.values() decides which one is taken.
        final Optional<NumberFormat> optionalNumberFormat = Arrays
            .stream(NumberFormat.values())
            .filter(format -> format.decimalSeparator() == uiNumberFormat.getDecimalSeperator())
            .filter(format -> format.groupingSeparator() == uiNumberFormat.getGroupingSeparator())
            .findFirst();
        // If no format matches, or the negative format is neither MINUS_SIGN nor BRACKETED, the
        // matched separators are dropped and the default setting is returned.
        if (optionalNumberFormat.isPresent()) {
            final UINegativeNumberFormat uiNegativeNumberFormat = UILocaleManager.getUINegativeNumberFormat();

            if (uiNegativeNumberFormat == UINegativeNumberFormat.MINUS_SIGN) {
                return NumberFormatSetting.of(optionalNumberFormat.get(), NegativeNumberPresentation.MINUS);
            }

            if (uiNegativeNumberFormat == UINegativeNumberFormat.BRACKETED) {
                return NumberFormatSetting.of(optionalNumberFormat.get(), NegativeNumberPresentation.BRACKETS);
            }
        }
        return NumberFormatSetting.ofDefault();
    }
}

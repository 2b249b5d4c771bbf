package com.calnolio.summa.shared.container.excel;

import com.calnolio.sarah.shared.misc.NodePermissionContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Container for all placeholders (See {@link ExcelReportingPlaceholderKey}) in an Excel Report.
 */
public class ExcelReportingPlaceholderMap implements Serializable {

    /**
     * This list sets the order used by sortByType. A type missing from it gets index -1 and sorts
     * before every listed type.
     */
    private static final List<Byte> typeOrder = Arrays.asList(
            ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT,
            ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL,
            ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL,
            ExcelReportingPlaceholderKey.TYPE_PERIOD,
            ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE,
            ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY,
            ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY,
            ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER
    );

    /**
     * placeholders keeps the display order and may hold equal keys more than once. constraints
     * holds one entry per distinct key.
     */
    private List<ExcelReportingPlaceholderKey> placeholders = new ArrayList<>();
    private Map<ExcelReportingPlaceholderKey, ExcelReportingPlaceholderConstraint> constraints = new HashMap<>();

    /**
     * Returns all configured Placeholders in the order as configured
     *
     * @return all Placeholders in the order as configured
     */
    public List<ExcelReportingPlaceholderKey> getPlaceholders() {
        return Collections.unmodifiableList(placeholders);
    }

    /**
     * Add a new ExcelReportingPlaceholderKey with the default Constraint
     *
     * @param key The Key.
     */
    public void add(ExcelReportingPlaceholderKey key) {
        this.placeholders.add(key);
        // Adding a key that is already present appends it again and resets its constraint to the
        // default.
        this.constraints.put(key, ExcelReportingPlaceholderConstraint.getDefaultConstraint(key));
    }

    /**
     * Allows changing the constraint for a given ExcelReportingPlaceholderKey.
     * Preconditions: the key must already be added
     *
     * @param key        The key for which to change the constraint
     * @param constraint The new Constraint
     */
    public void setConstraint(ExcelReportingPlaceholderKey key, ExcelReportingPlaceholderConstraint constraint) {
        if (!constraints.containsKey(key)) {
            throw new IllegalArgumentException("Unknown Placeholder: " + key);
        }

        constraints.put(key, constraint);
    }

    /**
     * Returns the constraint for a given ExcelReportingPlaceholderKey.
     * Preconditions: the key must already be added
     *
     * @param key The key for which to get the constraint
     */
    public ExcelReportingPlaceholderConstraint getConstraint(ExcelReportingPlaceholderKey key) {
        if (!constraints.containsKey(key)) {
            throw new IllegalArgumentException("Unknown Placeholder: " + key);
        }

        return constraints.get(key);
    }

    /**
     * Check if a key is in this Map...
     *
     * @param key The Key...
     * @return the result if this Map is containing that key...
     */
    public boolean containsKey(ExcelReportingPlaceholderKey key) {
        return this.constraints.containsKey(key);
    }

    /**
     * Moves one Placeholder up one position (allows multiple placeholders with the same key)
     *
     * @param key The key to move up one position
     * @return if the move operation was successful or not (if not its because the key is already in the first positions)
     */
    public boolean shiftUp(ExcelReportingPlaceholderKey key) {
        // indexOf and remove(Object) both act on the first equal key, so with duplicates only the
        // first copy moves. For example, [A,B] shiftUp(B) gives [B,A].
        int index = this.placeholders.indexOf(key);
        if (index <= 0) {
            return false;
        }

        placeholders.remove(key);
        placeholders.add(index - 1, key);

        return true;
    }

    /**
     * Moves one Placeholder down one position (allows multiple placeholders with the same key)
     *
     * @param key The key to move down one position
     * @return if the move operation was successful or not (if not its because the key is already in the last position)
     */
    public boolean shiftDown(ExcelReportingPlaceholderKey key) {
        int index = this.placeholders.indexOf(key);
        // After the removal the list is one shorter, so inserting at index + 1 lands after the
        // former successor. For example, [A,B,C] shiftDown(A): removing gives [B,C], and inserting
        // at 1 gives [B,A,C].
        if (index < 0 || index == placeholders.size() - 1) {
            return false;
        }

        placeholders.remove(key);
        placeholders.add(index + 1, key);

        return true;
    }

    /**
     * Sorts all Placeholders by their 'type' - as defined by typeOrder. All entries with the same 'type' can be in the
     * original order.
     */
    public void sortByType() {
        // Collections.sort is stable, so keys of the same type keep their current relative order.
        Collections.sort(placeholders, new Comparator<ExcelReportingPlaceholderKey>() {
            @Override
            public int compare(ExcelReportingPlaceholderKey o, ExcelReportingPlaceholderKey o1) {
                if (o == o1) return 0;
                return (typeIndex(o) < typeIndex(o1) ? -1 : (typeIndex(o) > typeIndex(o1) ? 1 : 0));
            }

            private int typeIndex(ExcelReportingPlaceholderKey key) {
                return typeOrder.indexOf(key.getType());
            }
        });
    }

    /**
     * Checks that we have a (Special) Time Level, Valuation Level and Organisation Element configured and returns a
     * corresponding {@link NodePermissionContainer}
     *
     * @return A NodePermissionContainer representing this Placeholder Map
     */
    public NodePermissionContainer getNodePermissionContainer() {
        boolean tl = false;
        boolean ol = false;
        boolean oe = false;

        for (ExcelReportingPlaceholderKey key : getPlaceholders()) {
            ExcelReportingPlaceholderConstraint constraint = getConstraint(key);
            // Only Special and FixedIdentifiableView constraints set a flag. Other constraint
            // kinds are skipped.
            if (!(constraint instanceof ExcelReportingPlaceholderConstraint.Special)
                    && !(constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView)) {
                continue;
            }

            byte type = key.getType();
            if (type == ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL) {
                tl = true;
            } else if (type == ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL) {
                ol = true;
            } else if (type == ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT) {
                oe = true;
            }

            // The loop stops once all three flags are set.
            if (tl && ol && oe) {
                break;
            }
        }

        // The flags are passed in order: time level, valuation level, organisation element. No
        // financial-area read access is requested.
        return new NodePermissionContainer(tl, ol, oe, NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
    }
}

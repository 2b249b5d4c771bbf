/*
 * Keeps a set of labelled booking-period ranges so any booking period can be looked up to its
 * label. addLabel normalises the label with XMLUtil.enhanceName. It then cuts the new range out of
 * every overlapping entry and re-adds the leftover pieces. Finally it extends an adjacent entry
 * with the same label or stores a new entry. getLabel scans the entries for one whose range
 * contains the period. When nothing matches, the required flag decides between an exception and an
 * empty label.
 */
package com.calnolio.summa.parser.util.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.xml.XMLUtil;

class PeriodLabels {

    /**
     * LabelEntry does not override equals or hashCode, so this set compares entries by identity;
     * that lets setFirstPeriod and setLastPeriod change an entry's range while it sits in the set.
     */
    private Set<LabelEntry> entries = new HashSet<>();
    /**
     * When true, a period with no label is an error in getLabel instead of yielding an empty
     * string.
     */
    private boolean required;

    PeriodLabels(boolean required) {
        this.required = required;
    }

    @Override
    public String toString() {
        // return the representation as string
        StringBuilder sb = new StringBuilder();
        int cnt = 0;
        // The order follows HashSet iteration, so the listing is not sorted by period.
        for (LabelEntry entry : entries) {
            if (cnt++ > 0) {
                sb.append(", ");
            }
            sb.append(entry.getLabel()).append(" (").append(entry.getRange()).append(")");
        }
        return sb.toString();
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    String getLabel(BookingPeriod bookingPeriod) {
        // return the label whose range contains the booking period
        for (LabelEntry entry : entries) {
            // Returns the first entry, in set iteration order, whose range contains the period.
            if (entry.getRange().contains(bookingPeriod)) {
                return entry.getLabel();
            }
        }
        if (required) {
            throw new IllegalArgumentException(DisplayDataFormatContextManager.toDisplayString(UIText.textDE("Für die Buchungsperiode '%1' ist keine Bezeichnung vorhanden!").param("%1", Text.safeValueOf(bookingPeriod.toString())).build()));
        } else {
            return "";
        }
    }

    void addLabel(String label, BookingPeriodRange range) {
        // adds a label
        String enhancedLabel = XMLUtil.enhanceName(label);
        // Changes are collected first because removing from or adding to entries while iterating
        // it would throw ConcurrentModificationException.
        List<LabelEntry> toRemove = new ArrayList<>();
        List<LabelEntry> toAdd = new ArrayList<>();
        for (LabelEntry entry : entries) {
            if (entry.getRange().intersects(range)) {
                toRemove.add(entry);
                // Each overlapped entry keeps only the parts of its range outside the new range,
                // under its old label.
                for (BookingPeriodRange intersection : entry.getRange().getMeButIntersection(range)) {
                    toAdd.add(new LabelEntry(entry.getLabel(), intersection));
                }
            }
        }
        for (LabelEntry entry : toRemove) {
            entries.remove(entry);
        }
        for (LabelEntry entry : toAdd) {
            // Leftover pieces go back through addLabel so they can merge with adjacent entries of
            // the same label.
            addLabel(entry.getLabel(), entry.getRange());
        }
        // Only the first adjacent same-label entry is extended before returning, so a new range
        // touching two such entries joins just one of them.
        for (LabelEntry entry : entries) {
            if (entry.getLabel().equals(enhancedLabel)) {
                // Example: entry "A" covering P1..P3 and a new "A" range P4..P5 give one entry
                // P1..P5, because P3.next() equals P4.
                if (entry.range.getLastBookingPeriod().next().equals(range.getFirstBookingPeriod())) {
                    entry.setLastPeriod(range.getLastBookingPeriod());
                    return;
                } else if (range.getLastBookingPeriod().next().equals(entry.range.getFirstBookingPeriod())) {
                    entry.setFirstPeriod(range.getFirstBookingPeriod());
                    return;
                }
            }
        }
        entries.add(new LabelEntry(enhancedLabel, range));
    }

    private static class LabelEntry {
        private String label;
        private BookingPeriodRange range;

        private LabelEntry(String label, BookingPeriodRange range) {
            this.label = label;
            this.range = range;
        }

        private BookingPeriodRange getRange() {
            return range;
        }

        private String getLabel() {
            return label;
        }

        private void setLastPeriod(BookingPeriod last) {
            // change the last period
            range = BookingPeriod.create(range.getFirstBookingPeriod(), last);
        }

        private void setFirstPeriod(BookingPeriod first) {
            // change the first period
            range = BookingPeriod.create(first, range.getLastBookingPeriod());
        }

    }

}

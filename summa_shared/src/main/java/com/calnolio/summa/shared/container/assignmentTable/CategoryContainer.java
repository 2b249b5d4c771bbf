/*
 * Holds one named category of assignment entries, keyed and deduplicated by source string and kept
 * in insertion order. Callers add or update entries, read them through plain or target-filtered
 * iterators, and sort them in place. The tab label and the unassigned count both come from how
 * many entries have a null target.
 */
package com.calnolio.summa.shared.container.assignmentTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CategoryContainer implements Serializable{
    /**
     * Marker name for the catch-all category; getTabName shows a localized label for it instead of
     * this raw string.
     */
    public static final String DEFAULT_CATEGORY_NAME = "000_Default";
    private final String name;
    /**
     * A LinkedHashMap keeps the order of insertion, which is the order the iterators expose and
     * the order sortAssignments rebuilds.
     */
    private final Map<String, AssignmentEntry> assignments = new LinkedHashMap<>();

    public CategoryContainer(String name, List<AssignmentEntry> assignments) {
        this.name = name;
        setAssignments(assignments);
    }

    public CategoryContainer(String name) {
        this.name = name;
    }

    @NotNull
    public Data getTabName() {
        if (Util.equals(DEFAULT_CATEGORY_NAME, name)) {
            // The default category shows a fixed German label with the count put in for %1.
            return UIText.textDE("Keine Kategorie (%1) ").param("%1", getUnassignedEntryCount()).build();
        }
        else {
            // Other categories show their raw name followed by the count; a category named A with
            // two null-target entries yields "A (2)".
            return Text.safeValueOf(name + " (" + getUnassignedEntryCount() + ")");
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Counts entries whose target is null, checking every entry on each call.
     */
    public int getUnassignedEntryCount() {
        int unassignedCount = 0;
        for (AssignmentEntry entry : assignments.values()) {
            if (entry.getTarget() == null) {
                unassignedCount++;
            }
        }
        return unassignedCount;
    }

    @NotNull
    public Iterator<AssignmentEntry> getAllAssignmentsIterator() {
        return assignments.values().iterator();
    }

    @NotNull
    public Iterator<AssignmentEntry> getAssignmentsWithTargetIterator() {
        // Filtered view over the live entries that yields only those with a non-null target.
        return new IteratorUtil.FilterIterator<AssignmentEntry>(getAllAssignmentsIterator()) {
            @Override
            public boolean accept(AssignmentEntry assignmentEntry) {
                return assignmentEntry.getTarget() != null;
            }
        };
    }

    @NotNull
    public Iterator<AssignmentEntry> getAssignmentsWithoutTargetIterator() {
        // Filtered view over the live entries that yields only those with a null target.
        return new IteratorUtil.FilterIterator<AssignmentEntry>(getAllAssignmentsIterator()) {
            @Override
            public boolean accept(AssignmentEntry assignmentEntry) {
                return assignmentEntry.getTarget() == null;
            }
        };
    }

    public void sortAssignments(@NotNull Comparator<AssignmentEntry> comparator) {
        // The map cannot be sorted in place, so the entries are copied, sorted, and reinserted
        // through setAssignments, which clears the map first.
        List<AssignmentEntry> sortedList = new ArrayList<>(assignments.values());
        Collections.sort(sortedList, comparator);
        setAssignments(sortedList);
    }

    /**
     * @param copyTarget if true, the target of the new entry is copied onto an existing entry with the same source
     * @return the existing entry with the same source, or the new entry if none existed
     */
    @NotNull
    public AssignmentEntry addOrUpdateAssignmentEntry(@NotNull AssignmentEntry newEntry, boolean copyTarget) {
        // Lookup is by source only; when an entry with that source exists, newEntry is discarded
        // and not stored.
        AssignmentEntry existingEntry = assignments.get(newEntry.getSource());
        if (existingEntry != null) {
            if (copyTarget) {
                // Copies whatever target the new entry has, including null, so this can also clear
                // an existing assignment.
                existingEntry.setTarget(newEntry.getTarget());
            }
            return existingEntry;

        } else {
            assignments.put(newEntry.getSource(), newEntry);
            return newEntry;
        }
    }

    /**
     * Unlike addOrUpdateAssignmentEntry, this never inserts; it returns false and leaves the map
     * unchanged when the source is unknown. A null newTarget marks the entry as unassigned.
     */
    public boolean updateAssignmentEntryIfAvailable(@NotNull AssignmentEntry newEntry, @Nullable Object newTarget) {
        AssignmentEntry existingEntry = assignments.get(newEntry.getSource());
        if (existingEntry != null) {
            existingEntry.setTarget(newTarget);
            return true;
        }
        return false;
    }

    @Nullable
    public AssignmentEntry getAssignment(@NotNull String sourceName) {
        return assignments.get(sourceName);
    }

    @Nullable
    public AssignmentEntry removeAssignment(@NotNull String sourceName) {
        return assignments.remove(sourceName);
    }

    public long getAllAssignmentCount() {
        return assignments.size();
    }

    @NotNull
    CategoryContainer copy() {

        // Each entry is replaced by the object its createClone returns, so setTarget on the copy
        // does not touch the entries stored here.
        List<AssignmentEntry> assignments = new ArrayList<>();
        for (AssignmentEntry assignmentEntry : this.assignments.values()) {
            assignments.add(assignmentEntry.createClone());
        }
        return new CategoryContainer(name, assignments);
    }

    private void setAssignments(List<AssignmentEntry> assignmentsList) {
        // Clearing first makes this a full replacement rather than a merge.
        assignments.clear();
        for (AssignmentEntry assignmentDTO : assignmentsList) {
            String sourceKey = assignmentDTO.getSource();
            // With assertions off, a repeated source overwrites the earlier entry's value but
            // keeps that entry's original position in the map.
            assert !this.assignments.containsKey(sourceKey);
            this.assignments.put(sourceKey, assignmentDTO);
        }
    }
}

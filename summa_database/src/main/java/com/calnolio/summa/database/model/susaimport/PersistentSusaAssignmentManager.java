package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment.AssignmentType;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment.PersistentTechnicalConfigAssignment;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.indices.MultiKeyIndex;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers over the persistent assignment index. Lookups key on the table OID, then type
 * name, source name and source type.
 */
final class PersistentSusaAssignmentManager {

    private PersistentSusaAssignmentManager() {
        // Throws so the class cannot be instantiated, even reflectively.
        throw new AssertionError("not meant to be called");
    }

    /**
     * Factory method to create and store PersistentAssignments.
     *
     * @param table the assignment table
     * @param type the assignment type
     * @param sourceName source identifier
     * @param sourceType rom type
     * @param target the assignment target
     * @param addTechnicalConfig Whether a technical config assignment should be created.
     * @return the created assignment (or potentially a previously created one, if one with
     * specified parameters already exists)
     */
    public static PersistentAssignment createPersistentAssignment(SuSaAssignmentTable table,
                                                                  PersistentAssignment.AssignmentType type,
                                                                  String sourceName, String sourceType, Identifiable target,
                                                                  boolean addTechnicalConfig) {
        PersistentAssignment ret;
        // Both branches use getOrAdd, so if the index already holds a matching entry, that entry
        // is returned and the new object is dropped.
        if (addTechnicalConfig) {
            ret = new PersistentAssignment.PersistentTechnicalConfigAssignment(
                    table.getObjectID(), sourceName, sourceType, target, type);
            return SummaIndexManager.current().getPersistentAssignmentIndex().getOrAdd(ret);
        } else {
            ret = new PersistentAssignment(table.getObjectID(), sourceName, sourceType, target, type);
            return SummaIndexManager.current().getPersistentAssignmentIndex().getOrAdd(ret);
        }
    }

    /**
     * Factory method to create and store PersistentAssignments.
     *
     * @param table the assignment table
     * @param type the assignment type
     * @param element xml-node containing information about the assignment
     * @return the created assignment (or potentially a previously created one, if one with
     * specified parameters already exists)
     */
    public static PersistentAssignment createPersistentAssignment(SuSaAssignmentTable table,
                                                                  PersistentAssignment.AssignmentType type, LNElement element) {
        PersistentAssignment ret;
        // Any TechnicalConfig child selects the technical config subclass. Unlike the other
        // factory, XML input goes through mergeLegacyDuplicates and may come back as a plain
        // assignment without a target.
        if (element.getChildren("TechnicalConfig").isEmpty()) {
            ret = new PersistentAssignment(table.getObjectID(), element, type);
            ret = mergeLegacyDuplicates(ret);
        } else {
            ret = new PersistentTechnicalConfigAssignment(table.getObjectID(), element, type);
            ret = mergeLegacyDuplicates(ret);
        }
        return ret;
    }

    /**
     * Get all assignments for a given assignment table that have a specified
     * target.
     *
     * @param table the assignment table
     * @param target the target the search for
     * @return the list of assignments
     */
    public static Iterator<PersistentAssignment> getAssignments(SuSaAssignmentTable table, final Identifiable target) {
        // Scans every assignment of the table and keeps those whose target equals the given one.
        // Cost grows with the table size, not the match count.
        return new IteratorUtil.FilterIterator<PersistentAssignment>(SummaIndexManager.current()
                .getPersistentAssignmentIndex().getElements(table.getObjectID())) {

            @Override
            public boolean accept(PersistentAssignment obj) {
                return Util.equals(obj.getTarget(), target);
            }
        };
    }

    /**
     * Replaces original assignment targets with new targets.
     *
     * @param table assignment table to use
     * @param original target of assignments to be removed
     * @param target new target
     */
    public static void replaceTarget(SuSaAssignmentTable table, Identifiable original, Identifiable target) {
        // Each matching assignment is retargeted in place; nothing is added or removed.
        Iterator<PersistentAssignment> iterator = PersistentSusaAssignmentManager.getAssignments(table, original);
        while (iterator.hasNext()) {
            PersistentAssignment assignment = iterator.next();
            assignment.setTarget(target);
        }
    }

    /**
     * Get all assignments of the given type for a given assignment table.
     *
     * @param table the assignment table
     * @param type the assignment type
     * @return the list of matching assignments
     */
    public static Iterator<PersistentAssignment> getAssignments(SuSaAssignmentTable table, AssignmentType type) {
        // The type is keyed by its enum name, so renaming a constant changes which stored entries
        // it finds.
        return SummaIndexManager.current().getPersistentAssignmentIndex().getElements(table.getObjectID(), type.name());
    }

    /**
     * Get all assignments for a given assignment table.
     *
     * @param table the assignment table
     * @return the list of assignments for the given table
     */
    public static Iterator<PersistentAssignment> getAssignments(SuSaAssignmentTable table) {
        IteratorUtil.MultipleIterator<PersistentAssignment> result =
                new IteratorUtil.MultipleIterator<PersistentAssignment>();
        // Concatenates the per-type iterators in enum declaration order.
        for (AssignmentType type : AssignmentType.values()) {
            result.addIterator(getAssignments(table, type));            
        }
        return result;
    }

    /**
     * Get the assignment target for a given combination of assignment type and
     * source.
     *
     * @param table the assignment table
     * @param type the assignment type
     * @param sourceName source identifier
     * @param sourceType rom type
     * @return the corresponding target, or <tt>null</tt> if no target is
     *         assigned
     */
    public static Identifiable getAssignmentTarget(SuSaAssignmentTable table, AssignmentType type, String sourceName, String sourceType) {
        PersistentAssignment assignment = getAssignment(table, type, sourceName, sourceType);
        // Returns null both when no assignment exists and when one exists without a target, as
        // created by mergeLegacyDuplicates.
        return assignment == null ? null : assignment.getTarget();
    }

    /**
     * Get the PersistentAssignment for a given combination of assignment type
     * and source.
     *
     * @param table the assignment table
     * @param type the assignment type
     * @param sourceName source identifier
     * @param sourceType rom type
     * @return the corresponding PersistentAssignment, or <tt>null</tt> if no
     * assignment is found
     */
    public static PersistentAssignment getAssignment(SuSaAssignmentTable table, AssignmentType type, String sourceName, String sourceType) {
        Iterator<PersistentAssignment> it = SummaIndexManager.current()
                .getPersistentAssignmentIndex().getElements(table.getObjectID(), type.name(), sourceName, sourceType);
        // Only the first match is returned; further entries with the same key are ignored.
        return it.hasNext() ? it.next() : null;
    }


    /**
     * Deletes all assignments for a persistent object.
     *
     * @param table reference to assignment table
     * @param target the assigned persistent object
     */
    public static void removeAllPersistentAssignments(SuSaAssignmentTable table, Identifiable target) {
        Iterator<PersistentAssignment> it = getAssignments(table, target);
        MultiKeyIndex<PersistentAssignment> assignmentMultiKeyIndex = SummaIndexManager.current().getPersistentAssignmentIndex();
        while (it.hasNext()) {
            assignmentMultiKeyIndex.remove(it.next());        
        }
    }

    /**
     * Removes the passed assignment from the persistent assignment index.
     *
     * @param assignment the assignment to remove
     */
    public static void removePersistentAssignment(PersistentAssignment assignment) {
       SummaIndexManager.current().getPersistentAssignmentIndex().remove(assignment);
    }

    /**
     * Checks if there are already persistent assignments for the given assignment data.
     * If so, they are deleted and replaced by a new assignment without target (an
     * extended account assignment becomes an account assignment). The resulting
     * assignment is added to the index.
     *
     * @param assignment information to be stored
     * @return        the stored assignment
     */
    @NotNull
    private static PersistentAssignment mergeLegacyDuplicates(@NotNull PersistentAssignment assignment) {
        MultiKeyIndex<PersistentAssignment> index = SummaIndexManager.current().
                getPersistentAssignmentIndex();
        Iterator<PersistentAssignment> duplicates = index.getElements(assignment.getAssignmentTableOID(),
                assignment.getAssignmentType().name(), assignment.getSourceName(), assignment.getSourceType());
        if (duplicates.hasNext()) {
            // The duplicates are copied into a list first, so the index is not changed while its
            // own iterator is still open.
            for (PersistentAssignment duplicate : IteratorUtil.buildList(duplicates)) {
                // Logged at fatal level so every removed entry leaves a trace.
                Logger.fatal((Data) Text.valueOf("Legacy: Deleted duplicate persistent import assignment: "
                        + duplicate + "."));
                index.remove(duplicate);
            }
            
            // Extended_Account collapses to Account and the target is cleared. A technical config
            // assignment also becomes a plain one here.
            AssignmentType assignmentType = assignment.getAssignmentType() == AssignmentType.Extended_Account ? AssignmentType.Account : assignment.getAssignmentType();
            assignment = new PersistentAssignment(assignment.getAssignmentTableOID(), assignment.getSourceName(), assignment.getSourceType(), null, assignmentType);
        }

        // Reached with the original assignment when no duplicate exists, otherwise with the
        // target-less replacement.
        index.getOrAdd(assignment);

        return assignment;
    }
}

/*
 * Describes one mapping from a named source of a given type to a target Identifiable, tagged with
 * its owning table's OID and an assignment type.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.shared.container.SuSaDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Assignment extends Indexable {

    /**
     * Delegates to SuSaDocument; the result is annotated non-null even when the source is null.
     */
    @NotNull
    static String validateSourceName(@Nullable String source) {
        return SuSaDocument.validateSourceName(source);
    }

    String getSourceName();

    String getSourceType();

    Identifiable getTarget();

    long getAssignmentTableOID();

    PersistentAssignment.AssignmentType getAssignmentType();
}

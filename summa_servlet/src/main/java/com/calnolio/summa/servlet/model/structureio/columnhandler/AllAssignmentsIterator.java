package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.susaimport.Assignment;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;

import ln.base_util.IteratorUtil;

/**
 * Iterates over the assignments of the writer's assignment table that are needed for the requested output columns.
 */
class AllAssignmentsIterator extends IteratorUtil.MultipleIterator<Assignment> {
    final MappingColumnWriter writer;

    AllAssignmentsIterator(MappingColumnWriter writer) {
        this.writer = writer;
        // Without mapping columns, only account assignments are iterated, and only if the fix
        // partner column is requested; otherwise the iterator is empty and no column blocks are
        // written.
        if (!this.writer.owner.hasMappingColumns()) {
            // only the fix partner column will be printed,
            // we output entries for each account
            if (this.writer.owner.hasFixPartnerColumn()) {
                addIterator(((SuSaAssignmentTable) this.writer.getElement()).getAccountAssignments());
            }
        } else {
            // The order of these calls fixes the output order of the blocks. Extended account
            // assignments are not iterated; they only feed the fix partner column.
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getAccountAssignments());
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getCompanyAssignments());
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getTransactionTypeAssignments());
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getValuationLevelAssignments());
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getTimeLevelAssignments());
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getLegalEntityPartnerAssignments());
            addIterator(((SuSaAssignmentTable) this.writer.getElement()).getTransactionCurrencyAssignments());
        }
    }
}

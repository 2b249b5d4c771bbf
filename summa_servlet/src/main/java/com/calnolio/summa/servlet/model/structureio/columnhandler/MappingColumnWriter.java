/*
 * Fills one column block per assignment of a single assignment table. The constructor builds an
 * AllAssignmentsIterator, which walks all seven assignment kinds when mapping columns are
 * requested, only account assignments when only the fix partner column is, and nothing otherwise.
 * Each processNextColumnBlock call takes the next assignment and derives the target dimension,
 * target ID, fix partner target and general ledger values. Extended account assignments are loaded
 * once, on first need, into a map keyed by source name.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.susaimport.Assignment;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import ln.base_util.IteratorUtil;

/**
 * Writes one column block per assignment of an assignment table.
 */
class MappingColumnWriter extends ElementColumnWriter<DefaultIdentifiable> {

    /**
     * In the handler this is the same object as the one given to super; it supplies the general
     * ledger for every block.
     */
    final DefaultIdentifiable element;
    /**
     * Supplies the column options; it must be set before the iterator is built, because
     * AllAssignmentsIterator reads writer.owner in its constructor.
     */
    final ImportMappingTableElementHandler owner;

    private final IteratorUtil.MultipleIterator<Assignment> assignmentIterator;
    /**
     * Null until getExtendedAccountsBySource first runs, and then reused for all later blocks.
     */
    private Map<String, Assignment> extendedAccountsBySource;
    MappingColumnWriter(ImportMappingTableElementHandler owner, DefaultIdentifiable obj, DefaultIdentifiable element) {
        super(obj);
        this.owner  = owner;
        this.element = element;
        this.assignmentIterator = new AllAssignmentsIterator(this);
    }

    @Override
    protected boolean hasNextColumnBlock() {
        return this.assignmentIterator.hasNext();
    }

    @Override
    protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
        // clear the columns written by this writer
        for (String columnName : Arrays.asList("SourceName", "TargetElementID", "TargetDimensionID",
                "TargetElement_Attribute", "TargetFixPartnerElementID", "GeneralLedgerID")) {
            // GeneralLedgerID and TargetFixPartnerElementID are cleared too, even though they are
            // set only in some blocks.
            rowOutputHandler.clearValue(columnName);
        }
    }

    @Override
    protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException {
        // Calling past the last assignment throws instead of writing a partial row.
        if (!hasNextColumnBlock()) {
            throw new NoSuchElementException("snh: iterator has no elements.");
        }
        Assignment currentAssignment = this.assignmentIterator.next();
        // main purpose of the "writer": fill columns belonging to current assignment
        Identifiable target = currentAssignment.getTarget();
        // Kept when the target type matches none of the branches; for example a TransactionGroup
        // gives "TransactionType" and a ValuationLevel gives "AdjustmentLevel", while an Account
        // uses its position model's mnemonic.
        String targetDimensionID = "UNDEFINED_CATEGORY";
        if (target instanceof Account) {
            targetDimensionID =  ((Account)target).getParentPosition().getPositionModel().getMnemonic();
        } else if (target instanceof AccountingArea || target instanceof BusinessUnit) {
            targetDimensionID =  "AccountingArea";
        } else if (target instanceof TransactionType || target instanceof TransactionGroup
                || target instanceof TransactionCategory) {
            targetDimensionID = "TransactionType";
        } else if (target instanceof ValuationLevel) {
            targetDimensionID = "AdjustmentLevel";
        } else if (target instanceof TimeLevel) {
            targetDimensionID = "DataLevel";
        } else if (target instanceof LegalEntityPartnerItem) {
            targetDimensionID = "Partner";
        } else if (target instanceof TransactionCurrency) {
            targetDimensionID = "Currency";
        }
        rowOutputHandler.setValue("SourceName", currentAssignment.getSourceName());
        rowOutputHandler.setValue("TargetElement_Attribute", (String) null); // not filled at the moment
        // With no target, both the dimension and the element ID are written as null; otherwise a
        // target with object ID 42 gives "42".
        rowOutputHandler.setValue("TargetDimensionID", target != null ? targetDimensionID : null);
        rowOutputHandler.setValue("TargetElementID", target != null ? Long.toString(target.getObjectID()) : null);

        // extended account handling
        if (this.owner.hasFixPartnerColumn()) {
            // Left as the empty string, not null, unless an extended account matches.
            String extendedAccountTargetId = "";
            Assignment extendedAssignment = getExtendedAccountsBySource().get(currentAssignment.getSourceName());
            // A fix partner ID is written only when the current assignment is an Account
            // assignment and the assignment with the same source name is an Extended_Account
            // assignment.
            if (extendedAssignment != null
                    && currentAssignment.getAssignmentType() == PersistentAssignment.AssignmentType.Account
                    && extendedAssignment.getAssignmentType() == PersistentAssignment.AssignmentType.Extended_Account) {
                extendedAccountTargetId = String.valueOf(extendedAssignment.getTarget().getObjectID());
            }
            rowOutputHandler.setValue("TargetFixPartnerElementID", extendedAccountTargetId);
        }

        // general ledger of the assignment table
        rowOutputHandler.setValue("GeneralLedgerID",
                String.valueOf(((SuSaAssignmentTable) element).getFinancialPositionModel().getObjectID()));
    }

    private Map<String, Assignment> getExtendedAccountsBySource() {
        // fill extended account map
        if (this.extendedAccountsBySource == null) {
            // If two extended assignments share a source name, the later one replaces the earlier
            // in the map.
            this.extendedAccountsBySource = new HashMap<String, Assignment>();
            Iterator<? extends Assignment> extendedIt = ((SuSaAssignmentTable) getElement()).getExtendedAccountAssignments();
            while (extendedIt.hasNext()) {
                Assignment assignment = extendedIt.next();
                this.extendedAccountsBySource.put(assignment.getSourceName(), assignment);
            }
        }
        return this.extendedAccountsBySource;
    }
}

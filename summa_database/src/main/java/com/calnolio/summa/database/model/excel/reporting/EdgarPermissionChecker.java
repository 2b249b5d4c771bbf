/*
 * Decides whether the current user may read a given object, and remembers each verdict by object
 * id so the same id is not queried against the SecurityManager twice. checkPermission looks at the
 * object's runtime type and routes it to one check method: accounts and positions are checked
 * through their position model, journals through their financial area and time level, and tree
 * nodes through their tree. Each check method first calls isChecked, which returns false for an
 * unseen id, true for an id already granted, and throws again for an id already denied. A fresh
 * query records the id in checkedIds and, when allowed, also in grantedIds; a refusal throws
 * NoPermissionException. Verdicts last as long as the instance and are not keyed by user.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.workspace.PermissionDependentWorkspace;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.AbstractLegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.exception.LNCheckedException;
import ln.base_data.i18n.UIText;

public class EdgarPermissionChecker {

    @SuppressWarnings("serial")
    public static class NoPermissionException extends LNCheckedException {
        /**
         * The message names the refused object by loading it from its id, so building this
         * exception performs an identifiable lookup.
         */
        NoPermissionException(long objectID) {
            super(
                UIText.textDE("Kein Zugriff auf '%1'")
                    .param("%1", IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID).getNameData())
                    .build());
        }
    }

    /**
     * Holds every id whose check has started, whether granted or refused; the ids in here but not
     * in grantedIds are the refused ones.
     */
    private Set<Long> checkedIds = new HashSet<Long>();
    /**
     * Always a subset of checkedIds and consulted only for ids already in checkedIds.
     */
    private Set<Long> grantedIds = new HashSet<Long>();
    public EdgarPermissionChecker() {
    }

    /** Throws a NoPermissionException if the current user has no permission
     * to access this object. */
    public void checkPermission(Identifiable iden) throws NoPermissionException {
        // The branches are tested in order, so an object matching several types is handled by the
        // first branch that matches.
        if (iden instanceof Node) {
            long idenId = iden.getObjectID();
            checkNodePermission(idenId);
        }
        else if (iden instanceof ValuationLevel) {
            long idenId = iden.getObjectID();
            checkValuationLevelPermission(idenId);
        }
        else if (iden instanceof TimeLevel) {
            long idenId = iden.getObjectID();
            checkTimeLevelPermission(idenId);
        }
        else if (iden instanceof JournalElement) {
            long idenId = iden.getObjectID();
            checkJournalPermission(idenId);
        }
        else if (iden instanceof OrganisationElement
                || iden instanceof ConsolidationAreaElement ||
                iden instanceof AccountingAreaElement) {
            long idenId = iden.getObjectID();
            checkConsolidatablePermission(idenId);
        }
        else if (iden instanceof Account) {
            // An account is judged by the position model of its parent position, so the cache key
            // is the model id; all accounts under one model share a single verdict.
            Account acc = (Account)iden;
            Set<Long> ids = new HashSet<Long>();
            // A one-element set is built so the set-based model check can be reused.
            ids.add(acc.getParentPosition().getPositionModel().getObjectID());
            checkPositionModelPermissions(ids);
        }
        else if (iden instanceof Position) {
            Position position = (Position)iden;
            Set<Long> ids = new HashSet<Long>();
            ids.add(position.getPositionModel().getObjectID());
            checkPositionModelPermissions(ids);
        }
        else if (iden instanceof TransactionType
                || iden instanceof TransactionGroup
                || iden instanceof TransactionCategory
                || iden instanceof YearToDateValue
                || iden instanceof LegalEntityPartnerItem
                || iden instanceof CurrencyConversion
                || iden instanceof DisplayCurrency
                || iden instanceof TransactionCurrency
                || iden instanceof Folder
                || iden instanceof AbstractLegalEntityPartnerElement
                || iden instanceof DefaultBlueprint
        ) {
            // these types need no separate check
            return;
        }
        else if (iden instanceof PermissionDependentWorkspace) {
            final PermissionDependentWorkspace workspace = (PermissionDependentWorkspace)iden;
            checkWorkspacePermission(workspace);
        }
        else {
            // Unsupported types raise an unchecked IllegalArgumentException, which passes by
            // callers that only catch NoPermissionException.
            throw new IllegalArgumentException("snh: " + iden.getClass().getName());
        }
    }

    @SuppressWarnings("unchecked")
    public void checkPositionModelPermissions(Set ids) throws NoPermissionException {
        // The raw set is cast, so any element that is not a Long fails with ClassCastException
        // here. The loop stops at the first refused id and leaves the remaining ids unchecked.
        // Because a HashSet's order is undefined, which id is reported when several are refused
        // depends on the set.
        for (Long id : (Set<Long>)ids) {
            if (!isChecked(id)) {
                // Access is tested as section access to the position model, using the model id.
                boolean modelGranted = SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(id));
                checkedIds.add(id);
                if (modelGranted) {
                    grantedIds.add(id);
                }
                else {
                    throw new NoPermissionException(id);
                }
            }
        }
    }

    public void checkTimeLevelPermission(long timeLevelId) throws NoPermissionException {
        if (!isChecked(timeLevelId)) {
            boolean granted = SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevelId, false));
            checkedIds.add(timeLevelId);
            if (granted) {
                grantedIds.add(timeLevelId);
            }
            else {
                throw new NoPermissionException(timeLevelId);
            }
        }
    }

    public void checkValuationLevelPermission(long valuationLevelId) throws NoPermissionException {
        if (!isChecked(valuationLevelId)) {
            // The level is loaded so it can build its own permission; an id of any other type
            // fails at this cast.
            ValuationLevel valuationLevel = (ValuationLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevelId);
            boolean granted = SecurityManager.current().hasPermission(valuationLevel.createPermission(false));
            checkedIds.add(valuationLevelId);
            if (granted) {
                grantedIds.add(valuationLevelId);
            }
            else {
                throw new NoPermissionException(valuationLevelId);
            }
        }
    }

    /**
     * Example: if id 7 was refused earlier, checkedIds holds 7 and grantedIds does not, so this
     * throws again without consulting the SecurityManager. An unseen id returns false, and the
     * caller then runs the real query.
     */
    private boolean isChecked(long id) throws NoPermissionException {
        if (!checkedIds.contains(id)) {
            return false;
        }
        else if (!grantedIds.contains(id)) {
            throw new NoPermissionException(id);
        }
        else {
            return true;
        }
    }

    public void checkConsolidatablePermission(long id) throws NoPermissionException {
        if (!isChecked(id)) {
            boolean granted = false;

            // The object is loaded to choose which area permission applies; the checks run in
            // order accounting area, consolidation area, organisation element.
            Identifiable object = IdentifiableManager.current().getIdentifiableThrowRuntimeException(id);

            if (object instanceof AccountingAreaElement)
                granted = SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(object.getObjectID(), false));
            else if (object instanceof ConsolidationAreaElement)
                granted = SecurityManager.current().hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(object.getObjectID(), false, false));
            else if (object instanceof OrganisationElement)
                granted = SecurityManager.current().hasPermission(SummaPermissions.createOrganizationElementAccessPermission(object.getObjectID(), false));

            // If the object matches none of the three types, granted stays false and the id is
            // recorded and reported as refused.
            checkedIds.add(id);
            if (granted) {
                grantedIds.add(id);
            }
            else {
                throw new NoPermissionException(id);
            }
        }
    }

    private void checkNodePermission(long id) throws NoPermissionException {
        if (!isChecked(id)) {
            boolean granted = false;
            Node node = (Node)IdentifiableManager.current().getIdentifiableThrowRuntimeException(id);
            Tree tree = node.getTree();
            // With assertions disabled, a null tree reaches tree.getObjectID() and throws
            // NullPointerException instead.
            assert tree != null : "permission check failed, tree is null";
            granted = SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(tree.getObjectID(), false));

            // The task fallback is consulted only when tree access is refused.
            if (!granted && node instanceof TaskNode) {
                // users assigned to or watching the task may access it
                TaskNode taskNode= (TaskNode) node;
                // The cached result depends on whoever is the current user at the first check of
                // this node id.
                User currentUser = UserModel.currentUser();
                if (taskNode.isUserAssigned(currentUser) || taskNode.isUserWatching(currentUser)) {
                    granted = true;
                }
            }
            
            checkedIds.add(id);
            if (granted) {
                grantedIds.add(id);
            }
            else {
                throw new NoPermissionException(id);
            }
        }
    }

    private void checkJournalPermission(long id) throws NoPermissionException {
        if (isChecked(id)) return;
        // The id is marked as checked before any query, so every exit by exception leaves it
        // checked but not granted; later calls for this id then throw NoPermissionException from
        // isChecked.
        checkedIds.add(id);
        // The general journal-viewing permission is required first; without it, the journal itself
        // is never loaded.
        if (!SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)) {
            throw new NoPermissionException(id);
        }
        Journal journal = ((JournalElement)IdentifiableManager.current().getIdentifiableThrowRuntimeException(id)).getJournal();
        // The journal's financial area decides which area permission is tested; in both branches
        // the journal's time level must also be accessible.
        if (journal.getFinancialArea() instanceof AccountingAreaElement) {
            boolean accountingAreaAccess = SecurityManager.current().hasPermission(
                    SummaPermissions.createAccountingAreaAccessPermission(journal.getFinancialArea().getObjectID(),
                            false));
            // Because && short-circuits, the time-level permission is queried only when area
            // access is granted.
            boolean timeLevelAccess = accountingAreaAccess
                    && SecurityManager.current().hasPermission(
                            SummaPermissions.createTimeLevelAccessPermission(journal.getTimeLevel().getObjectID(),
                                    false));
            if (!timeLevelAccess) {
                throw new NoPermissionException(id);
            }
        }
        else if (journal.getFinancialArea() instanceof ConsolidationAreaElement) {
            boolean consolidationAreaAccess = SecurityManager.current().hasPermission(
                    SummaPermissions.createConsolidationAreaAccessPermission(journal.getFinancialArea().getObjectID(),
                            false, false));
            boolean timeLevelAccess = consolidationAreaAccess
                    && SecurityManager.current().hasPermission(
                            SummaPermissions.createTimeLevelAccessPermission(journal.getTimeLevel().getObjectID(),
                                    false));
            if (!timeLevelAccess) {
                throw new NoPermissionException(id);
            }
        }
        else {
            // A financial area of any other type is an error and not a refusal, but the id still
            // stays recorded as refused.
            throw new IllegalStateException("snh: unexpected financialArea type " + journal.getFinancialArea().getClass());
        }
        // The grant is recorded only after every test above has passed.
        grantedIds.add(id);
    }

    private void checkWorkspacePermission(final PermissionDependentWorkspace workspace) throws NoPermissionException {
        if (!isChecked(workspace.getObjectID())) {
            // The workspace supplies its own permission object, and the verdict is cached under
            // the workspace id.
            boolean granted = SecurityManager.current().hasPermission(workspace.getPermission(false));
            checkedIds.add(workspace.getObjectID());
            if (granted) {
                grantedIds.add(workspace.getObjectID());
            }
            else {
                throw new NoPermissionException(workspace.getObjectID());
            }
        }
    }
}

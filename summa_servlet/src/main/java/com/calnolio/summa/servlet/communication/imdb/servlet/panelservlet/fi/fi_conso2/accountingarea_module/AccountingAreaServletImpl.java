/*
 * Serves client requests about accounting areas. Read calls inspect an area's profit centers,
 * currency conversions and booking state, or build reports. Write calls create folders, areas,
 * business units, groups and subtotals, or merge business units. Objects are found by object ID
 * through the current IdentifiableManager, and a failed lookup is turned into a
 * ServerAccessException for the client. Most creation calls delegate to an
 * AccountingAreaElementType constant, while the default and batch business unit calls use
 * AccountingAreaModuleFactory directly. The profit center reads filter by the current user's
 * permission store through grantsAccess, which picks the permission kind from the holder's type.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.accountingarea_module;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaServletHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaServletReportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BookingStateHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no fields, so every call works only on its arguments and on the current managers and
 * session.
 */
public class AccountingAreaServletImpl extends AbstractIMDBServlet implements AccountingAreaServlet {


    /**
     * Answers whether the area has any financial unit by asking its iterator for a first element,
     * without walking the rest. It checks getAllFinancialUnits rather than the profit center
     * iterator used by the reads below.
     */
    @Override
    public boolean readHasFinancialAreaProfitCenters(long accountingAreaOID) throws ServerAccessException {
        FinancialArea financialArea = getFinancialArea(accountingAreaOID);
        return financialArea.getAllFinancialUnits().hasNext();
    }

    /**
     * Returns a view of the first profit center, in the area's iterator order, that the current
     * user may access. With no current user, or with no permitted center, the result is null.
     */
    @Nullable
    @Override
    public IdentifiableView readGetFirstBookableAndPermittedProfitCenter(long accountingAreaOID)
        throws ServerAccessException {
        // The area is looked up before the user check, so an unknown OID raises
        // ServerAccessException even when there is no current user.
        FinancialArea financialArea = getFinancialArea(accountingAreaOID);
        final User currentUser = UserModel.currentUser();
        if (currentUser == null) {
            return null;
        }
        // A single permission store serves every check in the loop.
        final UserPermissionStore userPermissionStore = currentUser.createPermissionStore();
        final Iterator<ProfitCenter> financialUnits = financialArea.getAllProfitCenters();
        while (financialUnits.hasNext()) {
            ProfitCenter firstBookableProfitCenter = financialUnits.next();
            if (grantsAccess(firstBookableProfitCenter, userPermissionStore)) {
                return firstBookableProfitCenter.createIdentifiableView();
            }
        }
        return null;
    }

    /**
     * Works like the profit center read, but tests each center's references rather than the center
     * itself. It returns the first permitted reference found, scanning centers in order and each
     * center's references in order; a center with no references adds nothing.
     */
    @Nullable
    @Override
    public IdentifiableView readGetFirstBookableAndPermittedProfitCenterReference(long accountingAreaOID)
        throws ServerAccessException {
        FinancialArea financialArea = getFinancialArea(accountingAreaOID);
        final User currentUser = UserModel.currentUser();
        if (currentUser == null) {
            return null;
        }
        final UserPermissionStore userPermissionStore = currentUser.createPermissionStore();
        final Iterator<ProfitCenter> financialUnits = financialArea.getAllProfitCenters();
        while (financialUnits.hasNext()) {
            ProfitCenter firstBookableProfitCenter = financialUnits.next();
            for (ProfitCenterReference reference : firstBookableProfitCenter.getReferences()) {
                if (grantsAccess(reference, userPermissionStore)) {
                    return reference.createIdentifiableView();
                }
            }
        }
        return null;
    }

    /**
     * Converts each active conversion into a bare tree data node for the client; an area with no
     * active conversions yields an empty list.
     */
    @NotNull
    @Override
    public List<TreeDataNode> readGetActiveCurrencyConversions(long accountingAreaOID)
        throws ServerAccessException {
        final FinancialArea financialArea = getFinancialArea(accountingAreaOID);
        final List<CurrencyConversion> activeCurrencyConversions =
            financialArea.getCurrencySupport().getActiveCurrencyConversions();
        return activeCurrencyConversions
            .stream()
            .map(conversion -> conversion.createIdentifiableView().stripToTreeDataNode())
            .collect(Collectors.toList());
    }

    /**
     * Only a failed lookup is turned into ServerAccessException; an object that is not a
     * PersistentAccountingArea fails the cast with a ClassCastException.
     */
    @NotNull
    @Override
    public BookingStateHolder createBookingInfoHolderFor(long accountingAreaOID) throws ServerAccessException {
        try {
            final PersistentAccountingArea accountingArea =
                (PersistentAccountingArea) IdentifiableManager.current().getIdentifiable(accountingAreaOID);
            return accountingArea.createDefaultProfitCenterContainer().getBookingStateHolder();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Report building is left to AccountingAreaServletReportHelper; this read and the two below
     * only forward their arguments.
     */
    @NotNull
    @Override
    public SimpleTableReport readBusinessUnitSimpleTableReport(long accountingAreaOID) {
        return AccountingAreaServletReportHelper.createBusinessUnitSimpleTableReport(accountingAreaOID);
    }

    @NotNull
    @Override
    public SimpleTableReport readConsolidatableReport(boolean areaConsolidatable) {
        return AccountingAreaServletReportHelper.createConsolidatableReport(areaConsolidatable);
    }

    @NotNull
    @Override
    public SimpleTableReport readConsolidatableCategoryReport() {
        return AccountingAreaServletReportHelper.createConsolidatableCategoryReport();
    }

    /**
     * The list of created IDs is dropped, so the client gets no ID back from this call.
     */
    @Override
    public void createBusinessUnitSubTotal(long parentOID, Map<String, Object> attributeMap, boolean isCockpit)  {
        AccountingAreaElementType.BUSINESS_UNIT_SUB_TOTAL.createElements(parentOID, attributeMap, isCockpit);
    }

    /**
     * As with the subtotal, the IDs of the created groups are not returned.
     */
    @Override
    public void createBusinessUnitGroup(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
       AccountingAreaElementType.BUSINESS_UNIT_GROUP.createElements(parentOID, attributeMap, isCockpit);
    }

    /**
     * Creates one business unit from an already parsed name, stores its attribute values against
     * the new object ID and returns that ID.
     */
    @Override
    public long createDefaultBusinessUnit(long financialAreaOID, NameData basicName, boolean isCockpit,
        Map<String, Object> attributeValueMap) throws ServerAccessException {

        //update status
        Status businessUnitCreationNotificationState = new Status("createBunsinessUnit",
            (Data) UIText
                .textDE("Die Kostenstelle '%1' wird erzeugt...")
                .param("%1", basicName).build(),
            (byte) 3);
        ((LNFCSession) getSession()).statusChanged(businessUnitCreationNotificationState);

        //get parent
        final IdentifiableManager im = IdentifiableManager.current();
        // The status above is sent before this lookup, so the client sees the progress message
        // even when the OID is unknown.
        final AccountingAreaElement parent;
        try {
            parent = (AccountingAreaElement) im.getIdentifiable(financialAreaOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        AccountingArea financialArea;
        // Uses the same parent resolution as AccountingAreaElementType.BUSINESS_UNIT: an area is
        // used directly, and anything else is cast to a business unit group, so another type
        // throws ClassCastException.
        if (parent instanceof AccountingArea) {
            financialArea = (AccountingArea) parent;
        } else {
            BusinessUnitGroup businessUnitGroup = (BusinessUnitGroup) parent;
            financialArea = businessUnitGroup.getFinancialArea();
        }
        //create business unit
        BusinessUnit businessUnit =
            AccountingAreaModuleFactory.createBusinessUnit(basicName, isCockpit, financialArea, parent);

        //set attribute value map
        ModelRoot.current().getAttributeValueModel()
            .updateAttributeValues(businessUnit.getObjectID(), attributeValueMap);

        return businessUnit.getObjectID();
    }

    /**
     * Returns the IDs of all units created, one for each entry of the attribute map's "name" list.
     */
    @Override
    public List<Long> createBusinessUnit(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
        return AccountingAreaElementType.BUSINESS_UNIT.createElements(parentOID, attributeMap, isCockpit);
    }

    /**
     * Fills the given map in place: each key's source name becomes a new cockpit business unit
     * under the group, its value is replaced by a view of that unit, and the same map is returned.
     * An empty map triggers no lookups, so unknown OIDs raise nothing in that case.
     */
    @Override
    public Map<AssignmentTableContainer.Assignment, IdentifiableView> createBusinessUnits(long groupOid, long fiAreaOid,
                                                                                         Map<AssignmentTableContainer.Assignment, IdentifiableView> bunitsToCreate)
        throws ServerAccessException {
        try {
            for (Map.Entry<AssignmentTableContainer.Assignment, IdentifiableView> entry : bunitsToCreate.entrySet()) {
                final AssignmentTableContainer.Assignment currAssign = entry.getKey();
                // Both lookups run once per entry. The area must be an AccountingArea and the
                // group any accounting area element; otherwise the casts throw ClassCastException.
                final AccountingArea parent = (AccountingArea) IdentifiableManager.current().getIdentifiable(fiAreaOid);

                final AccountingAreaElement accAreaElem = (AccountingAreaElement) IdentifiableManager.current().getIdentifiable(groupOid);
                final BusinessUnit businessUnit = AccountingAreaModuleFactory.createBusinessUnit(
                    (NameData) Name.safeValueOf(currAssign.getSourceName()),
                    true, parent, accAreaElem);
                // Values are replaced through the entry, which changes no keys, so the iteration
                // over the entry set carries on.
                entry.setValue(businessUnit.createIdentifiableView());
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        return bunitsToCreate;
    }

    /**
     * Does the same in-place fill as the overload above, but derives the area from the group
     * through financialAreaOf and creates units with the cockpit flag set to false.
     */
    @Override
    public Map<AssignmentTableContainer.Assignment, IdentifiableView> createBusinessUnits(long groupOid,
                                                                                         Map<AssignmentTableContainer.Assignment, IdentifiableView> bunitsToCreate)
        throws ServerAccessException {
        try {
            for (Map.Entry<AssignmentTableContainer.Assignment, IdentifiableView> entry : bunitsToCreate.entrySet()) {
                final AssignmentTableContainer.Assignment currAssign = entry.getKey();
                final AccountingAreaElement accAreaElem =
                    (AccountingAreaElement) IdentifiableManager.current().getIdentifiable(groupOid);
                final BusinessUnit businessUnit =
                    AccountingAreaModuleFactory.createBusinessUnit(
                        (NameData) Name.safeValueOf(currAssign.getSourceName()),
                        false, financialAreaOf(accAreaElem), accAreaElem);
                entry.setValue(businessUnit.createIdentifiableView());
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        return bunitsToCreate;
    }

    @Override
    public void createAccountingAreaFolder(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
       AccountingAreaElementType.ACCOUNTING_AREA_FOLDER.createElements(parentOID, attributeMap, isCockpit);
    }

    @Override
    public void createConsolidationAccountingArea(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
        AccountingAreaElementType.CONSOLIDATION_ACCOUNTING_AREA.createElements(parentOID, attributeMap, isCockpit);
    }

    @Override
    public List<Long> createAccountingArea(long parentOID, Map<String, Object> attributeMap, boolean isCockpit) {
        return AccountingAreaElementType.ACCOUNTING_AREA.createElements(parentOID, attributeMap, isCockpit);
    }


    /**
     * The target must be a PersistentBusinessUnit. The merge of the listed OIDs, and whether the
     * others are removed, is left to AccountingAreaServletHandler.
     */
    @Override
    public void createMergedBusinessUnits(@NotNull MergeParameter mergeParameter) throws ServerAccessException {
        try {
            AccountingAreaServletHandler.mergeBusinessUnits(
                (PersistentBusinessUnit) IdentifiableManager.current().getIdentifiable(mergeParameter.getTargetOID()),
                mergeParameter.getElementsToMergeOIDs(),
                mergeParameter.isKillOthers());
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Shared lookup for the read calls: an unknown OID becomes ServerAccessException, while an
     * object that is not a FinancialArea fails the cast.
     */
    private FinancialArea getFinancialArea(long financialAreaOID) throws ServerAccessException {
        try {
            return (FinancialArea) IdentifiableManager.current().getIdentifiable(financialAreaOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Check if the {@link PermissionStore} grants access to the {@link FinancialValueHolder}.
     *
     * @param holder          The holder to check.
     * @param userPermissions The permission store to check.
     * @return true if access to the holder is granted.
     */
    private boolean grantsAccess(@NotNull final FinancialValueHolder holder,
                                 @NotNull final PermissionStore userPermissions) {
        // The holder's type picks the permission. Accounting area and consolidation area elements
        // are checked with both flags false, and organisation elements with their single flag
        // false; the types are tested in this order and the first match decides.
        if (holder instanceof AccountingAreaElement) {
            return userPermissions.grantsPermission(
                SummaPermissions.createAccountingAreaAccessPermission(holder.getObjectID(), false, false));
        } else if (holder instanceof ConsolidationAreaElement) {
            return userPermissions.grantsPermission(
                SummaPermissions.createConsolidationAreaAccessPermission(holder.getObjectID(), false, false));
        } else if (holder instanceof OrganisationElement) {
            return userPermissions.grantsPermission(
                SummaPermissions.createOrganizationElementAccessPermission(holder.getObjectID(), false));
        } else {
            // A holder of none of the three types is not treated as denied; it stops the read with
            // an IllegalStateException.
            throw new IllegalStateException("snh: Unknown FinancialValueHolder." + holder);
        }
    }

    /**
     * Resolves the area a new business unit belongs to: an area is its own area, a group gives its
     * financial area, and any other element is rejected with IllegalArgumentException.
     */
    private AccountingArea financialAreaOf(AccountingAreaElement parent) {
        if (parent instanceof AccountingArea) {
            return (AccountingArea) parent;
        } else if (parent instanceof BusinessUnitGroup) {
            BusinessUnitGroup businessUnitGroup = (BusinessUnitGroup) parent;
            return businessUnitGroup.getFinancialArea();
        } else {
            throw new IllegalArgumentException("snh: Illegal parent type for business unit");
        }
    }
}

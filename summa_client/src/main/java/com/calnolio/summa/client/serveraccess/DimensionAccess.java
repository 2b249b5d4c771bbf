/*
 * Gives client code typed access to the dimension data of the application: time levels, legal
 * entity partners, transaction types, accounting, consolidation and organisation areas,
 * currencies, BI integration and valuation levels. Most methods look a data model up in
 * DataModelAccess by its generator class and cast it; "filtered" getters use the
 * FilteredDelegating generators, while "unfiltered" ones use the plain generators. A few methods
 * call servlets through ServletAccess, show any ServerAccessException with ServerAccessUIUtil and
 * return a fallback value. One instance, reached through getInstance, caches the workspace root
 * folder OID, the filtered currency and valuation level models and the period model in plain
 * fields.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahPeriodModel;
import com.calnolio.sarah.client.session.SessionComponent;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.WorkspaceLicenseFilteredDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.CommentDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuePercentageDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.YearToDateDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.red.CommentKeyForRed;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModel;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.datamodel.TimeLevelDataModel;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.datamodel.ValuePercentageDataModel;
import com.calnolio.summa.shared.datamodel.WorkspaceAccessFilteredDataModel;
import com.calnolio.summa.shared.datamodel.YearToDateDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;
import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DimensionAccess extends AbstractApplicationComponent implements SessionComponent
{
    /**
     * Derived from the class itself; getInstance looks the component up by this ID and
     * createApplicationComponentBuilder registers it under the same ID, so the two must stay
     * identical.
     */
    private static final ApplicationComponentID componentId = ApplicationComponentID
        .createWithApplicationComponentClass(DimensionAccess.class);

    /**
     * Spans from the first month of 1995 to the last month of 2099: 105 years, or 1260 months.
     */
    public static final MonthRange MAX_MONTHRANGE = PeriodFactory.createMonthRange(Month.create(1995, 1), Month.create(2099, 12));

    /**
     * Null until getPeriodModel first runs, which then keeps the created instance for the life of
     * this component.
     */
    private PeriodModel periodModel;

    /**
     * OID of the workspace manager's root folder, cached after the first read; -1 if not yet read.
     */
    private long workspaceRootFolderOid = -1;
    /**
     * Both cached models are set only by their getters when null and are never reset here, so
     * every later call returns the first instance obtained.
     */
    private ValuationLevelTreeDataModel valuationLevelTreeDataModel = null;
    private CurrencyTreeDataModel currency2TreeDataModel = null;

    /**
     * Reads whether the default valuation level is locked for manual bookings.
     * On a server error the error is shown and the level is treated as locked.
     */
    public static BooleanSupplier readDefaultValuationLevelLockedForManualBookingsBooleanSupplier = () -> {
        // Boxed so the servlet result can be returned as is; the lambda's boolean return unboxes
        // it.
        Boolean locked;
        try
        {
            locked = ServletAccess.get(ValuationLevelPanelServlet.class).readIsDefaultValuationLevelLockedForManualBookings();
        }
        catch (ServerAccessException ex)
        {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            return true;
        }
        return locked;
    };

    /**
     * Returns the singleton instance of DimensionAccess.
     */
    public static synchronized DimensionAccess getInstance()
    {
        // Synchronized on the class; it casts whatever the application registered under
        // componentId, which is the instance built by createApplicationComponentBuilder.
        return (DimensionAccess) Application.getApplicationComponent(componentId);
    }

    public static ApplicationComponentBuilder createApplicationComponentBuilder()
    {
        // The constructor reference is the only way an instance gets created, because the
        // constructor is private.
        return new DefaultApplicationComponentBuilder(componentId, false, DimensionAccess::new);
    }

    private DimensionAccess()
    {
    }

    /**
     * The lifecycle hooks do nothing: nothing is opened at start, and the cached fields are simply
     * dropped with the component.
     */
    @Override
    protected void executeStart()
    {
    }

    @Override
    protected void executePrepareStop()
    {
    }

    @Override
    protected void executeStop()
    {
    }

    /** Returns the DataModel containing all comments. */
    public MapMapDataModel<CommentKeyForRed, Map<Long, CommentContainer>, Long, CommentContainer> getCommentDataModel()
    {
        // Unchecked cast: the outer map is keyed by CommentKeyForRed, and each inner map is keyed
        // by a Long and holds CommentContainer values.
        return (MapMapDataModel<CommentKeyForRed, Map<Long, CommentContainer>, Long, CommentContainer>) DataModelAccess.get(CommentDataModelGenerator.class);
    }

    /** Returns all comments. */
    public Iterator<CommentContainer> getAllComments()
    {
        // Maps each outer entry to its inner map, so the next step sees one map per comment key.
        Iterator<Map<Long, CommentContainer>> mapIterator = IteratorUtil.getTypeFilterIterator(getCommentDataModel().entrySet().iterator(), Map.Entry::getValue);
        // Flattens every inner map's values into one lazy iterator, which gives the comments of
        // all keys in one sequence.
        Iterator<CommentContainer> commentIterator = IteratorUtil.buildStream(mapIterator).flatMap(map -> map.values().stream()).iterator();

        // unmodifiable Iterator
        return new IteratorUtil.WrapperIterator<>(commentIterator);
    }

    public WorkspaceLicenseFilteredDataModel getLicenseFilteredWorkspaceDataModel()
    {
        return (WorkspaceLicenseFilteredDataModel) DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
    }

    public WorkspaceElementTreeDataNode getWorkspaceElement(Data rawTreeDataNode)
    {
        // Resolves the raw data into its node in the access-filtered workspace model; the cast
        // assumes that node is a workspace element, and a null lookup result passes through as
        // null.
        var model = (WorkspaceAccessFilteredDataModel) DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);
        return (WorkspaceElementTreeDataNode) model.getTreeDataNode(rawTreeDataNode);
    }

    public TreeDataNode getAttributeElement(Data rawTreeDataNode)
    {
        // Attribute nodes live in the attribute tree held by the AttributeDataModel, not in the
        // attribute model itself.
        return ((AttributeDataModel) DataModelAccess.get(AttributeDataModelGenerator.class))
            .getAttributeTreeDataModel()
            .getTreeDataNode(rawTreeDataNode);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Time levels
    // -----------------------------------------------------------------------------------------------------------------
    public TimeLevelDataModel getTimeLevelDataModel()
    {
        // The filtered time level model; the getTimeLevel*, list and iterator methods below all
        // read from it, not from the unfiltered one.
        return (TimeLevelDataModel) DataModelAccess.get(TimeLevelFilteredDelegatingTreeDataModelGenerator.class);
    }

    public TreeDataModel getUnfilteredTimeLevelDataModel()
    {
        return (TreeDataModel) DataModelAccess.get(TimeLevelDataModelGenerator.class);
    }

    public List<TimeLevelTreeDataNode> getTimeLevelList(final boolean includeDeactivatedTimeLevels)
    {
        // Copies the filtered iterator into a new list; the activation filtering itself happens in
        // getTimeLevelIterator.
        List<TimeLevelTreeDataNode> timeLevelsList = new ArrayList<>();
        for (Iterator<TreeDataNode> it = getTimeLevelIterator(includeDeactivatedTimeLevels); it.hasNext();)
        {
            timeLevelsList.add((TimeLevelTreeDataNode) it.next());
        }
        return timeLevelsList;
    }

    /**
     * @param includeDeactivatedTimeLevels
     *            if true, contains also deactivated time levels
     * @return an iterator over time levels
     */
    public Iterator<TreeDataNode> getTimeLevelIterator(final boolean includeDeactivatedTimeLevels)
    {
        // The anonymous filter captures the flag: with false, a node is accepted only if it is
        // activated; with true, every node is accepted, whatever its state.
        return new IteratorUtil.FilterIterator<TreeDataNode>(getTimeLevelDataModel().getTimeLevelIterator())
        {
            @Override
            @SuppressWarnings("cast")
            public boolean accept(TreeDataNode node)
            {
                // Checked only when assertions are enabled; without them, a node of another type
                // fails at the cast below instead.
                assert node instanceof TimeLevelTreeDataNode;

                return ((TimeLevelTreeDataNode) node).isActivated() || includeDeactivatedTimeLevels;
            }
        };
    }

    public TimeLevelTreeDataNode getActualTimeLevel()
    {
        return ((ActualTimeLevelDataModel) DataModelAccess.get(ActualTimeLevelDataModelGenerator.class)).getActualTimeLevel();
    }

    /**
     * @return the time level or folder with the given oid
     */
    public TreeDataNode getTimeLevelOrFolder(long oid)
    {
        // Returns folders as well as time levels, unlike getTimeLevel, whose cast accepts only
        // time level nodes or null.
        return getTimeLevelDataModel().getTreeDataNodeForOID(oid);
    }

    public TimeLevelTreeDataNode getTimeLevel(long oid)
    {
        return (TimeLevelTreeDataNode) getTimeLevelDataModel().getTreeDataNodeForOID(oid);
    }

    public MonthRange getActualTimeLevelMonthRange()
    {
        return getActualTimeLevel().getTimeLevelMonthRange();
    }

    public MonthRange getTimeLevelMonthRange(IdentifiableView timeLevel)
    {
        // The lookup goes through the filtered model, so a level missing from it yields null here
        // and takes the fallback path.
        TimeLevelTreeDataNode timeLevelTreeDataNode = getTimeLevel(timeLevel.getObjectID());
        if (timeLevelTreeDataNode != null)
            return timeLevelTreeDataNode.getTimeLevelMonthRange();

        // Instead of returning null, logs a fatal message and falls back to the actual time
        // level's range, so callers still get a range.
        Logger.fatal(Text.safeValueOf("TimeLevelTreeDataNode " + timeLevel + ", OID: " + timeLevel.getObjectID() + " appears to be deleted!"));
        return getActualTimeLevelMonthRange();
    }

    /**
     * Returns the month range joining the actual time level and all activated time levels.
     */
    public MonthRange calculateCompleteTimeLevelMonthRange()
    {
        // Starts from the actual level's range and joins in the range of each activated level;
        // getTimeLevelList(false) leaves deactivated levels out.
        MonthRange completeTimeLevelTimeRange = getActualTimeLevelMonthRange();
        for (TimeLevelTreeDataNode dataNode : getTimeLevelList(false))
            completeTimeLevelTimeRange = completeTimeLevelTimeRange.join(dataNode.getTimeLevelMonthRange());
        return completeTimeLevelTimeRange;
    }

    /**
     * Returns the earliest first month of all time levels other than the actual one, or null if there is none.
     */
    public Month calculateFirstUsableMonthOfPlanningTimeLevels()
    {
        TimeLevelTreeDataNode actualTimeLevel = getActualTimeLevel();
        Month firstUsableMonth = null;
        // Unlike calculateCompleteTimeLevelMonthRange, this passes true, so deactivated levels
        // also count toward the earliest month.
        for (TimeLevelTreeDataNode timeLevel : getTimeLevelList(true))
        {
            // Skips the actual level; the first other level sets the month, and later ones replace
            // it only if strictly earlier. Example: levels starting at M3 and then at M1 (M1
            // earlier) end with M1, and a tie keeps the first found.
            if (!Util.equals(timeLevel, actualTimeLevel) && (firstUsableMonth == null || timeLevel.getTimeLevelMonthRange().getFirstMonth().before(firstUsableMonth)))
            {
                firstUsableMonth = timeLevel.getTimeLevelMonthRange().getFirstMonth();
            }
        }
        return firstUsableMonth;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Legal entity partner
    // -----------------------------------------------------------------------------------------------------------------

    @Nullable
    public LegalEntityPartnerElementTreeDataNode findLegalEntityPartner(long legalEntityPartner)
    {
        // Searches the partner tree from its root for the given ID; the result is null when no
        // node matches, as the @Nullable annotation allows.
        return (LegalEntityPartnerElementTreeDataNode) getLegalEntityPartnerDataModel().getRoot().searchFirstRepresentant(legalEntityPartner);
    }

    @NotNull
    public LegalEntityPartnerItemTreeDataNode findDefaultLegalEntityPartner()
    {
        // Looks up a fixed ID and casts the result to the item subtype; the assert is checked only
        // when assertions are enabled.
        LegalEntityPartnerItemTreeDataNode defaultLegalEntityPartner = (LegalEntityPartnerItemTreeDataNode) findLegalEntityPartner(4201L);
        assert defaultLegalEntityPartner != null : "snh: legal entity partner must be found";
        return defaultLegalEntityPartner;
    }

    @NotNull
    public LegalEntityPartnerItemTreeDataNode findQueryLegalEntityPartner()
    {
        // Same pattern as findDefaultLegalEntityPartner, with a different fixed ID.
        LegalEntityPartnerItemTreeDataNode queryLegalEntityPartner = (LegalEntityPartnerItemTreeDataNode) findLegalEntityPartner(4203L);
        assert queryLegalEntityPartner != null : "snh: legal entity partner must be found";
        return queryLegalEntityPartner;
    }

    @NotNull
    public com.calnolio.summa.shared.fi.fi_conso2.datamodel.partner.LegalEntityPartnerDataModel getLegalEntityPartnerDataModel()
    {
        // The fully qualified name is used for this data model type, since no import names it.
        return (com.calnolio.summa.shared.fi.fi_conso2.datamodel.partner.LegalEntityPartnerDataModel) DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class);
    }

    /**
     * @return true if at least one Legal Entity Partner is defined by the user
     */
    public boolean hasUserDefinedLegalEntityPartner()
    {
        // Stops at the first user-defined item; an empty partner tree gives false.
        Iterator<LegalEntityPartnerItemTreeDataNode> leps = getAllLegalEntityPartnerItems();
        while (leps.hasNext())
        {
            if (leps.next().isUserDefined())
            {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public Iterator<LegalEntityPartnerItemTreeDataNode> getAllLegalEntityPartnerItems()
    {
        // Walks the whole partner tree model, cast to Tree; the filter casts nodes that are items
        // and returns null for every other node type.
        Iterator<TreeDataNode> treeIterator = IteratorUtil.getTreeIterator((Tree) getLegalEntityPartnerDataModel());
        return new IteratorUtil.TypeFilterIterator<LegalEntityPartnerItemTreeDataNode, TreeDataNode>(treeIterator)
        {
            @Override
            public LegalEntityPartnerItemTreeDataNode filter(TreeDataNode node)
            {
                return node instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) node : null;
            }
        };
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Legal consolidation structure
    // -----------------------------------------------------------------------------------------------------------------
    public TreeDataModel getLegalConsolidationTreeDataModel()
    {
        return (TreeDataModel) DataModelAccess.get(LegalConsolidationTreeDataModelGenerator.class);
    }

    public boolean readHasFinancialAreaProfitCenters(FinancialAreaTreeDataNode financialArea)
    {
        try
        {
            // The servlet result is cast to Boolean and unboxed; on a server error the message is
            // shown and false is returned, so "no profit centers" and "failed" look alike to
            // callers.
            return (Boolean) ServletAccess.get(AccountingAreaServlet.class).readHasFinancialAreaProfitCenters(financialArea.getObjectID());
        }
        catch (ServerAccessException ex)
        {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            return false;
        }
    }

    @Nullable
    public IdentifiableView getFirstReadPermittedProfitCenter(@Nullable FinancialAreaTreeDataNode financialAreaTreeDataNode)
    {
        // A null area returns null at once, without a server call.
        if (financialAreaTreeDataNode == null)
            return null;

        try
        {
            // Asks the server with the area's object ID; null means there was no area, nothing
            // came back, or the call failed after its error was shown.
            return ServletAccess.get(AccountingAreaServlet.class).readGetFirstBookableAndPermittedProfitCenter(financialAreaTreeDataNode.getObjectID());
        }
        catch (ServerAccessException ex)
        {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            return null;
        }
    }

    @Nullable
    public OrganisationElementTreeDataNode getFirstReadPermittedProfitCenterReference(@Nullable FinancialAreaTreeDataNode financialAreaTreeDataNode)
    {
        if (financialAreaTreeDataNode == null)
            return null;

        try
        {
            // Same server pattern as getFirstReadPermittedProfitCenter, but the reply is cast to
            // an organisation element node.
            return (OrganisationElementTreeDataNode) ServletAccess.get(AccountingAreaServlet.class)
                .readGetFirstBookableAndPermittedProfitCenterReference(financialAreaTreeDataNode.getObjectID());
        }
        catch (ServerAccessException ex)
        {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            return null;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // TransactionType structure
    // -----------------------------------------------------------------------------------------------------------------
    public TreeDataModel getTransactionTypeTreeDataModel()
    {
        return (TreeDataModel) DataModelAccess.get(TransactionTypeDataModelGenerator.class);
    }

    public TransactionTypeTreeDataNode getDefaultTransactionType()
    {
        // Searches the transaction type tree from its root for a fixed ID and casts the match;
        // there is no check here for a missing node.
        return (TransactionTypeTreeDataNode) getTransactionTypeTreeDataModel().getRoot().searchFirstRepresentant(
            1501L);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Accounting area structure
    // -----------------------------------------------------------------------------------------------------------------
    public AccountingAreaDataModel getAccountingAreaDataModel()
    {
        // Filtered accounting area model; getUnfilteredAccountingAreaDataModel returns the same
        // type from the plain generator.
        return (AccountingAreaDataModel) DataModelAccess.get(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class);
    }

    public AccountingAreaDataModel getUnfilteredAccountingAreaDataModel()
    {
        return (AccountingAreaDataModel) DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);
    }

    /**
     * @return the filtered data model of the consolidation areas
     */
    public ConsolidationAreaDataModel getConsolidationAreaDataModel()
    {
        // The consolidation area and organisation element getters follow the same filtered and
        // unfiltered pairing as the accounting area getters.
        return (ConsolidationAreaDataModel) DataModelAccess.get(ConsolidationAreaFilteredDelegatingTreeDataModelGenerator.class);
    }

    public ConsolidationAreaDataModel getUnfilteredConsolidationAreaDataModel()
    {
        return (ConsolidationAreaDataModel) DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
    }

    public OrganisationElementDataModel getFilteredOrganisationElementDataModel()
    {
        return (OrganisationElementDataModel) DataModelAccess.get(OrganisationElementFilteredDelegatingTreeDataModelGenerator.class);
    }

    public OrganisationElementDataModel getUnfilteredOrganisationElementDataModel()
    {
        return (OrganisationElementDataModel) DataModelAccess.get(OrganisationElementDataModelGenerator.class);
    }

    /**
     * @return the first month of the financial year of the first accounting area
     */
    public int getFirstMonthOfFinancialYearOfFirstAccountingArea()
    {
        // Fills the list from the filtered model with the flags true and false, then reads index
        // 0; an empty result throws IndexOutOfBoundsException, and the cast assumes the first
        // entry is an accounting area node.
        ArrayList<IdentifiableView> accountingAreas = new ArrayList<>();
        getAccountingAreaDataModel().fillAccountingAreas(accountingAreas, true, false);
        return ((AccountingAreaTreeDataNode) accountingAreas.get(0)).getFirstMonthOfFinancialYear();
    }

    public long getWorkspaceRootFolderOID()
    {
        // Any value from 0 upward counts as cached, so only the -1 sentinel triggers a server
        // read.
        if (workspaceRootFolderOid > -1)
        {
            return workspaceRootFolderOid;
        }

        try
        {
            // Stored before returning, so later calls are answered from the field.
            workspaceRootFolderOid = (ServletAccess.get(MiscServlet.class)).readWorkspaceManagerRootFolderOID();
            return workspaceRootFolderOid;
        }
        catch (ServerAccessException ex)
        {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            // Returns -1 without storing it, so the field stays at -1 and the next call asks the
            // server again.
            Logger.fatal(ex);
            return -1;
        }
    }

    public List<TreeDataNode> createCurrencyConversionList()
    {
        // Uses the cached filtered currency model, while the unfiltered variant below looks its
        // model up again on each call.
        return createCurrencyList(getCurrency2TreeDataModel());
    }

    public List<TreeDataNode> createUnfilteredCurrencyConversionList()
    {
        return createCurrencyList(getUnfilteredCurrency2TreeDataModel());
    }

    /**
     * @return The filtered data model for the currency dimension, cached after the first call.
     */
    public CurrencyTreeDataModel getCurrency2TreeDataModel()
    {
        // Looked up only once; later changes to what DataModelAccess returns for this generator
        // are not seen through this getter.
        if (currency2TreeDataModel == null)
        {
            currency2TreeDataModel = (CurrencyTreeDataModel) DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
        }

        return currency2TreeDataModel;
    }

    /**
     * @return The unfiltered data model for the currency dimension.
     */
    public CurrencyTreeDataModel getUnfilteredCurrency2TreeDataModel()
    {
        return (CurrencyTreeDataModel) DataModelAccess.get(Currency2TreeDataModelGenerator.class);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // BI Integration tree.
    // -----------------------------------------------------------------------------------------------------------------
    public TreeDataModel getBIIntegrationTreeDataModel()
    {
        // Filtered BI integration tree; the unfiltered variant below uses the plain generator and
        // is not cached.
        return (TreeDataModel) DataModelAccess.get(BIIntegrationFilteredDelegatingTreeDataModelGenerator.class);
    }

    public TreeDataModel getUnfilteredBIIntegrationTreeDataModel()
    {
        return (TreeDataModel) DataModelAccess.get(BIIntegrationDataModelGenerator.class);
    }
    
    /**
     * @return The filtered data model for the valuation level dimension, cached after the first call.
     */
    public ValuationLevelTreeDataModel getValuationLevelTreeDataModel()
    {
        // Cached the same way as the currency model, so the filtered valuation level model is
        // fetched only once per component.
        if (valuationLevelTreeDataModel == null)
        {
            valuationLevelTreeDataModel = (ValuationLevelTreeDataModel) DataModelAccess.get(ValuationLevelFilteredDelegatingTreeDataModelGenerator.class);
        }

        return valuationLevelTreeDataModel;
    }

    /**
     * @return The unfiltered data model for the valuation level dimension.
     */
    public TreeDataModel getUnfilteredValuationLevelTreeDataModel()
    {
        return (TreeDataModel) DataModelAccess.get(ValuationLevelDataModelGenerator.class);
    }
    
    /**
     * @return the value percentage data model for the given oid.
     */
    public ValuePercentageDataModel getValuePercentageDataModel(long valuationLevelOID)
    {
        // A parameterised lookup: the generator class and the valuation level OID go in an
        // ObjectDataModelGeneratorParameter beside the generator class key.
        return (ValuePercentageDataModel) DataModelAccess.get(ValuePercentageDataModelGenerator.class,
            new ObjectDataModelGeneratorParameter(ValuePercentageDataModelGenerator.class, valuationLevelOID));
    }

    /**
     * @return the period model, created on first use
     */
    public PeriodModel getPeriodModel()
    {
        // Created lazily without synchronization; the first caller's instance is kept.
        if (periodModel == null)
        {
            periodModel = new SarahPeriodModel();
        }
        return periodModel;
    }

    public ListDataModel getYearToDateListDataModel()
    {
        // Exposes only the list model held by the year-to-date model, which stays private.
        return getYearToDateDataModel().getListDataModel();
    }

    private YearToDateDataModel getYearToDateDataModel()
    {
        return (YearToDateDataModel) DataModelAccess.get(YearToDateDataModelGenerator.class);
    }

    /**
     * Depth-first: a node whose delegate class name equals the currency conversion class is added
     * and its children are not visited, while any other node recurses into its children. Example:
     * root, then a folder, then two conversions gives a list of those two in child order. A null
     * node adds nothing; when dataTypeOK is false, the whole tree is still walked but nothing is
     * added.
     */
    private void collectCurrencyNodes(TreeDataNode node, List<TreeDataNode> conversions, boolean dataTypeOK)
    {
        if (node != null)
        {
            if (dataTypeOK && Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion"))
            {
                conversions.add(node);
            }
            else
            {
                // Raw-cast so the children list can be read as TreeDataNode; the flag is passed
                // down unchanged.
                for (TreeDataNode childNode : (List<TreeDataNode>) (List) node.getChildren())
                    collectCurrencyNodes(childNode, conversions, dataTypeOK);
            }
        }
    }

    private List<TreeDataNode> createCurrencyList(TreeDataModel currency2TreeDataModel)
    {
        // Starts from the model's root with the flag set; a null root leaves the returned list
        // empty.
        ArrayList<TreeDataNode> conversions = new ArrayList<>();
        TreeDataNode root = currency2TreeDataModel.getRoot();
        collectCurrencyNodes(root, conversions, true);
        return conversions;
    }

    private static ServerAccessException toAccessException(ServerAccessException ex)
    {
        return ex;
    }
}

package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.journal.wizard.BEDialogResult;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The purpose of this abstract class is to define the behavior of how a new BusinessEvent is created. It further provides default
 * implementations to simplify and align creation implementations.
 * The T1 generic describes the {@link BEDialogResult} that is delivered by the wizard that gathers the necessary information
 * from the user. The T2 generic describes the {@link BusinessEventDataContainer} that is used for the actual creation
 * of the business event.
 *
 * @see #initNewEventNode(BEDialogResult, BusinessEventDataContainer)
 */
public abstract class BusinessEventCreation<
        T1 extends BEDialogResult,
        T2 extends BusinessEventDataContainer> extends ClientUserAction
{
    /**
     * One map per concrete subclass, keyed by class name. It is static so values outlive each
     * action instance, which is created anew per toolbar click. Entries are never removed.
     */
    private static final Map<String, HashMap<String, Object>> transientPropsByClass = new HashMap<>();
    /**
     * parentNode is null in case of using the {@link #BusinessEventCreation(UIContext, Data, Symbol, BusinessEventDetailPanelDialogBuilder, DimObjects)}
     * constructor.
     */
    private final TreeDataNode parentNode;
    /**
     * dimObjects is null in case of using the {@link #BusinessEventCreation(UIContext, Data, Symbol, TreeDataNode, BookingTreeViewModel)}
     * constructor.
     */
    private final DimObjects dimObjects;
    /**
     * eventDetailPanelDialogBuilder is null in case of using the {@link #BusinessEventCreation(UIContext, Data, Symbol, TreeDataNode, BookingTreeViewModel)}
     * constructor.
     */
    private final BusinessEventDetailPanelDialogBuilder eventDetailPanelDialogBuilder;
    /**
     * bookingTreeViewModel is null in case of using the {@link #BusinessEventCreation(UIContext, Data, Symbol, BusinessEventDetailPanelDialogBuilder, DimObjects)}
     * constructor.
     */
    private final BookingTreeViewModel bookingTreeViewModel;
    /**
     * The {@link UIContext} on which to base the user interaction.
     */
    protected final UIContext context;

    /**
     * Constructor for creating a BusinessEventCreation instance for use in the journal section.
     *
     * @param uiContext            the {@link UIContext} on which to base the user interaction.
     * @param name                 the name of the creation action.
     * @param description          the symbol of the creation action.
     * @param parentNode           the parent node in which the business event is to be created.
     * @param bookingTreeViewModel the tree view model the created event is to be added to.
     */
    public BusinessEventCreation(final UIContext uiContext,
                                 @NotNull final Data name,
                                 @NotNull final Symbol description,
                                 final TreeDataNode parentNode,
                                 final BookingTreeViewModel bookingTreeViewModel)
    {
        super(uiContext, name, description);
        // Exactly one of bookingTreeViewModel and eventDetailPanelDialogBuilder is ever non-null.
        // isJournalContext() depends on this constructor always setting bookingTreeViewModel.
        if (bookingTreeViewModel == null)
        {
            throw new IllegalArgumentException("The bookingTreeViewModel is null. This should not happen when invoking this constructor.");
        }
        if (parentNode == null)
        {
            throw new IllegalArgumentException("The parentNode is null. This should not happen when invoking this constructor.");
        }
        if (uiContext == null)
        {
            throw new IllegalArgumentException("The UIContext is null. This should not happen when invoking this constructor.");
        }
        this.context = uiContext;
        this.parentNode = parentNode;
        this.bookingTreeViewModel = bookingTreeViewModel;
        // The non-journal fields stay null here. Code that reads dimObjects or
        // eventDetailPanelDialogBuilder only does so when isJournalContext() is false.
        this.dimObjects = null;
        this.eventDetailPanelDialogBuilder = null;
    }

    /**
     * Constructor for creating a BusinessEventCreation instance for use outside the journal section.
     *
     * @param uiContext                     the {@link UIContext} on which to base the user interaction.
     * @param name                          the name of the creation action.
     * @param description                   the symbol of the creation action.
     * @param eventDetailPanelDialogBuilder the {@link BusinessEventDetailPanelDialogBuilder} used to show the new business event.
     * @param dimObjects                    holds the current state of the dimensions to use while constructing the new node.
     */
    public BusinessEventCreation(final UIContext uiContext,
                                 @NotNull final Data name,
                                 @NotNull final Symbol description,
                                 final BusinessEventDetailPanelDialogBuilder eventDetailPanelDialogBuilder,
                                 final DimObjects dimObjects)
    {
        super(uiContext, name, description);
        if (eventDetailPanelDialogBuilder == null)
        {
            throw new IllegalArgumentException("The eventDetailPanelDialogBuilder is null. This should not happen when invoking this constructor.");
        }
        if (dimObjects == null)
        {
            throw new IllegalArgumentException("The dimObjects is null. This should not happen when invoking this constructor.");
        }
        this.context = uiContext;
        this.eventDetailPanelDialogBuilder = eventDetailPanelDialogBuilder;
        this.dimObjects = dimObjects;
        // Leaving bookingTreeViewModel null is what makes isJournalContext() false for instances
        // built by this constructor.
        this.parentNode = null;
        this.bookingTreeViewModel = null;
    }

    /**
     * @param creationData as the dialog result of the creation wizard
     * @param container    to add to the resulting business event
     */
    public final void initNewEventNode(final T1 creationData, T2 container)
    {
        // The subclass builds the node first. Where it goes then depends only on which constructor
        // created this instance.
        final IdentifiableView view = createNewTreeDataNode(creationData, container);

        if (isJournalContext())
        {
            // The view is cast to TreeDataNode, so in the journal createNewTreeDataNode must
            // return a TreeDataNode or this throws ClassCastException. The container is not passed
            // on in this branch.
            this.bookingTreeViewModel.startNewEvent(parentNode, (TreeDataNode) view);
        } else
        {
            // Outside the journal the container goes along with the view, and the subclass
            // supplies the dialog title.
            eventDetailPanelDialogBuilder.showNewBusinessEvent(view, container, this.getDialogTitle());
        }
    }

    /**
     * Finds the transactionCurrency either via the transactionCurrencyOID of the dimObjects (for contexts outside of the journal
     * section) or via the transactionCurrencyOID of the {@link #getFinancialArea()}.
     */
    protected TransactionCurrencyTreeDataNode getTransactionCurrency()
    {
        // In the journal the financial area's default transaction currency is always used,
        // whatever the dimensions hold.
        if(isJournalContext())
        {
            return CurrencyClientUtil.findTransactionCurrency(getFinancialArea().getDefaultTransactionCurrencyOID());
        }
        else
        {
            TransactionCurrencyTreeDataNode currency = CurrencyClientUtil.findTransactionCurrency(
                ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionCurrencies)).getIdentifiableView().getObjectID());
            // The "all transaction currencies" placeholder names no single currency. The display
            // currency's transaction currency is used instead, or the financial area's default
            // when the display currency is itself the default placeholder.
            if (currency.isAllTransactionCurrenciesPlaceHolder())
            {
                final DisplayCurrencyTreeDataNode displayCurrency = CurrencyClientUtil.findDisplayCurrency(
                    ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.DisplayCurrencies)).getIdentifiableView().getObjectID());
                if(displayCurrency.isDefaultDisplayCurrencyPlaceHolder())
                {
                    return CurrencyClientUtil.findTransactionCurrency(getFinancialArea().getDefaultTransactionCurrencyOID());
                }
                return CurrencyClientUtil.findTransactionCurrency(displayCurrency.getTransactionCurrencyOID());
            }
            return currency;
        }
    }

    /**
     * Gets a persistent {@link Map map} for the creation context. To avoid unwanted side effects, each creation type
     * should only store a single transient property. Since a new action is instantiated each
     * time the toolbar button is clicked, the transient properties are not stored in the action itself, but rather
     * a static map in this abstract class. If more than a single property is required in a specific implementation,
     * the subclass requiring multiple properties should initialize a own map or list within their implementation and
     * use it as a transient property with this method.
     *
     * @return a map that may contain transient information about the context of this creation implementation.
     */
    protected final Map<String, Object> getTransientPropsMap()
    {
        // Because the key is the runtime class name, all instances of one subclass share a map,
        // while different subclasses never do. The map is created lazily on first access.
        final String name = this.getClass().getName();
        if (!transientPropsByClass.containsKey(name))
        {
            transientPropsByClass.put(name, new HashMap<>());
        }
        return transientPropsByClass.get(name);
    }


    /**
     * Creates the new node with the given information. The {@link BEDialogResult dialogResult} passed to the method
     * contains the user input from the creation wizard.
     *
     * @param dialogResult      the result of the wizard.
     * @param businessEventData the container of the business event to create.
     * @return a new node that contains all necessary information for the new business event.
     * @see #initNewEventNode(BEDialogResult, BusinessEventDataContainer)
     */
    protected abstract IdentifiableView createNewTreeDataNode(
        final T1 dialogResult, T2 businessEventData);

    /**
     * Gets the title of the dialog to be opened in order to display the new business event.
     *
     * @return a {@link UIName} representing the title to be set in the dialog.
     */
    @NotNull
    protected abstract UIName getDialogTitle();

    /**
     * Gets the {@link ValuationLevelTreeDataNode} to use for the creation context.
     * In the journal section the default booking valuation level of the configuration is used; otherwise the
     * valuation level of the dimObjects is used if it is a valuation level delta.
     *
     * @param uiConfig an up-to-date instance of the configuration object for the main app-frame.
     * @return the valuation level that is selected for the currently active sections of the application.
     */
    @NotNull
    protected ValuationLevelTreeDataNode getValuationLevel(final ClarkAppFrameViewConfig uiConfig)
    {
        ValuationLevelTreeDataNode valuationLevel = null;

        if (isJournalContext())
        {
            // component has its own value
            valuationLevel = uiConfig.getDefaultBookingValuationLevel();
        }
        else
        {
            // component may have a value of type ValuationLevelDelta set
            valuationLevel = (ValuationLevelTreeDataNode) ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValuationLevels)).getIdentifiableView();
            // Outside the journal, only a valuation level delta from the dimensions is kept. Any
            // other selection is replaced by the configured default booking valuation level.
            if (!valuationLevel.isValuationLevelDelta())
            {
                valuationLevel = uiConfig.getDefaultBookingValuationLevel();
            }
        }

        // The valuation level is only valid if it exists in the model, is not a folder
        // and access permission is granted; otherwise the model's default is used
        if (valuationLevel != null)
        {
            ValuationLevelTreeDataModel valuationLevelTreeDataModel = DimensionAccess.getInstance().getValuationLevelTreeDataModel();
            // The level is looked up by object ID in the current model. Folders (group nodes)
            // cannot be booked on, and a level without access permission is rejected as well.
            if ( isValuationLevelMissing(valuationLevel, valuationLevelTreeDataModel)
                || valuationLevel instanceof ValuationLevelGroupTreeDataNode
                || !SummaPermissions.isValuationLevelAccessPermissionGranted(valuationLevel, true) )
            {
                // The model's fallback may itself be null, in which case the check below throws.
                valuationLevel = valuationLevelTreeDataModel.getDefaultBookingValuationLevel(DimensionAccess.readDefaultValuationLevelLockedForManualBookingsBooleanSupplier);
            }
        }
        // Reached when the configuration has no default booking valuation level or the model
        // fallback returned none.
        if (valuationLevel == null)
        {
            throw new IllegalStateException("snh: no valuationLevel available!");
        }
        return valuationLevel;
    }

    /**
     * @return the {@link FinancialAreaTreeDataNode} of the current context.<p>
     * For contexts outside of the journal view, it is found via the consolidatable selected in the dimObjects.<p>
     * For the journal view, we get the FinancialArea from the {@link BookingTreeViewModel}.
     */
    protected FinancialAreaTreeDataNode getFinancialArea()
    {
        if (isJournalContext())
        {
            return bookingTreeViewModel.getFinancialArea();
        }
        // The selected consolidatable is mapped to its financial area. Types other than financial
        // area and organisation element throw IllegalStateException.
        return getFinancialAreaTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView());
    }

    /**
     * @return the currently selected {@link TimeLevelTreeDataNode}. If the month range of the current
     * time level does not intersect with the current period filter, the actual time level is returned if its
     * month range intersects with the period filter, otherwise the current time level.
     * @see DimensionAccess#getActualTimeLevel()
     */
    protected TimeLevelTreeDataNode getTimeLevel()
    {
        if (isJournalContext())
        {
            return bookingTreeViewModel.getTimeLevel();
        }
        IdentifiableView objectView = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels)).getIdentifiableView();
        // The dimension only holds a view, so the time level is fetched again by object ID to get
        // the node and its month range.
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(objectView.getObjectID());
        MonthRange timeRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
        Period periodFilter = ((PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod();
        // A null intersection means the selected time level has no month inside the period filter.
        // For example, a filter of Jan–Mar against a level covering Apr–Jun.
        if (periodFilter.getInterSection(timeRange) == null)
        {
            TimeLevelTreeDataNode actualTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
            // Switching helps only if the actual time level differs and overlaps the filter.
            // Otherwise the selected level is kept, even though it lies outside the filter.
            if (actualTimeLevel.equals(timeLevel)
                || periodFilter.getInterSection(actualTimeLevel.getTimeLevelMonthRange()) == null)
            {
                return timeLevel;
            }
            return actualTimeLevel;
        }
        return timeLevel;
    }

    protected final boolean isJournalContext()
    {
        // The context is decided solely by which constructor was used, not by any runtime state.
        return bookingTreeViewModel != null;
    }

    protected DimObjects getDimObjects()
    {
        return dimObjects;
    }

    protected BookingTreeViewModel getBookingTreeViewModel()
    {
        return bookingTreeViewModel;
    }

    private boolean isValuationLevelMissing(final ValuationLevelTreeDataNode valuationLevel,
                                            final ValuationLevelTreeDataModel valuationLevelTreeDataModel)
    {
        // The lookup includes folders, so null means the object ID no longer exists in the model
        // at all.
        return valuationLevelTreeDataModel.getValuationLevelOrFolder(valuationLevel.getObjectID()) == null;
    }

    public static FinancialAreaTreeDataNode getFinancialAreaTreeDataNode(IdentifiableView consolidatable)
    {
        // An organisation element is resolved to its financial area through the filtered
        // organisation element model, using the element's object ID.
        if (consolidatable instanceof FinancialAreaTreeDataNode)
        {
            return (FinancialAreaTreeDataNode)consolidatable;
        }
        else if (consolidatable instanceof OrganisationElementTreeDataNode)
        {
            OrganisationElementTreeDataNode oeData = (OrganisationElementTreeDataNode)consolidatable;
            return ConsolidatableElementClientUtil.getFinancialArea(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
                .findFinancialAreaOID(oeData.getObjectID()));
        }
        else
        {
            throw new IllegalStateException("snh: unhandled case of getting FinancialArea for given consolidatable " + consolidatable);
        }
    }
}

/*
 * Reads and writes the position hierarchy of one FinancialPositionModel (a statistic model, a
 * general ledger or a sub ledger) as rows of a tabular structure, on top of the generic
 * ElementHandler. For output, the position tree is walked from the model root together with every
 * account whose position model matches. Each element becomes an OutputElementContainer tagged with
 * a type string such as Group, Folder, Total or Reference, and a list of per-element column
 * writers fills the extra columns. For input, rows create groups, folders, totals, references and
 * accounts, move elements under new parents after account-type checks, and apply data type, period
 * type, debit/credit, reference flags, transaction categories and saldo switches to the element
 * the base class has made current through getElement(). Two URL flags, read once in the
 * constructor, decide whether non-subtotal calculated positions and separator lines take part.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AbstractAccount;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.TimeSeriesCalculationDelegate;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.ledger.LedgerType;
import com.calnolio.summa.shared.positionelement.SeparationLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialPositionModelElementHandler extends ElementHandler<DefaultIdentifiable>
{
    /**
     * Values of the structure's type column that doCreateElement can create; createOutputElement
     * and elementTypeName write the same strings, so an exported row can be fed back in.
     */
    private static final String ACCOUNT_TYPE = "Account";
    private static final String GROUP_TYPE = "Group";
    private static final String FOLDER_TYPE = "Folder";
    private static final String TOTAL_TYPE = "Total";
    private static final String SUBTOTAL_TYPE = "SubTotal";
    private static final String REFERENCE_TYPE = "Reference";

    /**
     * Type strings that elementTypeName only ever produces on output: the three calculated kinds
     * are refused by doCreateElement, and SeparatorLine has no creation branch there, so it ends
     * in the unknown-type error.
     */
    private static final String FORMULA_TYPE = "Formula";
    private static final String TIME_SERIES_TYPE = "TimeSeries";
    private static final String USER_DEFINED_TIME_SERIES_TYPE = "UserDefinedTimeSeries";
    private static final String SEPARATOR_LINE_TYPE = "SeparatorLine";

    /**
     * Textual values of the DataType, PeriodType and AggregationType columns. createAccountTypeFor
     * and valueTypeFor turn Decimal, Percentage and MonetaryItem into unit types 13, 12 and 11 and
     * Instant, InstantCarryForward and Duration into value types 3, 2 and 1; DataTypeColumnWriter
     * maps them back, so a value read out can be written in unchanged. The last three are only
     * written by AggregationTypeColumnWriter.
     */
    private static final String DECIMAL_TYPE = "Decimal";
    private static final String INSTANT_TYPE = "Instant";
    private static final String INSTANT_CARRY_FORWARD_TYPE = "InstantCarryForward";
    private static final String DURATION_TYPE = "Duration";
    private static final String PERCENTAGE_TYPE = "Percentage";
    private static final String MONETARY_ITEM_TYPE = "MonetaryItem";
    private static final String AGGREGATION_TYPE = "Aggregation";
    private static final String MEAN_VALUE_TYPE = "MeanValue";
    private static final String LAST_VALUE_TYPE = "LastValue";

    /**
     * Input column names read through StructureColumnHandler.getStringValueFor.
     * structureColumnMatchesType ties the three reference source columns to Reference rows and
     * TransferAccountID to Account rows; the others are written on output.
     */
    static final String REFERENCE_SOURCE_CATEGORY_COLUMN = "ReferenceSourceCategory";
    static final String REFERENCE_SOURCE_ID_COLUMN = "ReferenceSourceID";
    static final String REFERENCE_SOURCE_ID_ATTRIBUTE_COLUMN = "ReferenceSourceID_Attribute";
    private static final String TRANSACTION_TYPE_CATEGORY_COLUMN = "TransactionTypeCategory";
    static final String TRANSFER_ACCOUNT_ID_COLUMN = "TransferAccountID";
    private static final String TRANSFER_ACCOUNT_COLUMN = "TransferAccount";
    private static final String SEPARATOR_LINE_TYPE_COLUMN = "SeparatorLineType";

    /**
     * Output names of the transfer account columns; they hold the same strings as the input
     * constants above, and they only join the output when requested by name or by the wildcard
     * "*".
     */
    private static final String TRANSFER_ACCOUNT_ID_OUTPUT_COLUMN = "TransferAccountID";
    private static final String TRANSFER_ACCOUNT_OUTPUT_COLUMN = "TransferAccount";

    /**
     * The two parameters are URL property names read once in the constructor; AggregationType is
     * an optional output column.
     */
    static final String AGGREGATION_TYPE_COLUMN = "AggregationType";
    private static final String INCLUDE_SEPARATORS_PARAMETER = "IncludeSeparators";
    static final String INCLUDE_CALCULATED_ELEMENTS_PARAMETER = "includeCalculatedElements";

    /**
     * Balance column values; BalanceColumnWriter writes them and debitCreditTypeFor parses them,
     * rejecting any other non-empty text.
     */
    private static final String DEBIT_VALUE = "Debit";
    private static final String CREDIT_VALUE = "Credit";

    /**
     * The model that scopes every lookup, permission, membership check and root used by this
     * handler.
     */
    private final FinancialPositionModel model;
    /**
     * Set once from the URL; when false, calculated positions other than subtotals are left out of
     * the listings built by fillDeepIdentifiableList and getAllIdentifiables.
     */
    private final boolean includeCalculatedElements;
    /**
     * Set once from the URL; decides whether EmptyPosition separator lines appear in
     * getAllIdentifiables and whether the SeparatorLineType output column is declared.
     */
    private final boolean includeSeparators;

    public FinancialPositionModelElementHandler(FinancialPositionModel model, AdditionalRequestInfo additionalRequestInfo)
    {
        super(additionalRequestInfo.getAdditionalColumnsForOutput());
        this.model = model;

        // A flag is true only when its URL property is present and equals "true"; an absent
        // property or any other value leaves it false, and neither flag can change afterwards.
        String paramValue = additionalRequestInfo.getURLPropertyValue(INCLUDE_CALCULATED_ELEMENTS_PARAMETER);
        includeCalculatedElements = paramValue != null && Util.equals(paramValue, "true");
        paramValue = additionalRequestInfo.getURLPropertyValue(INCLUDE_SEPARATORS_PARAMETER);
        includeSeparators = paramValue != null && Util.equals(paramValue, "true");
    }

    protected FinancialPositionModel getModel()
    {
        return model;
    }

    @Override
    protected boolean structureColumnMatchesType(@NotNull String structureType, @NotNull String columnName)
    {
        if(  (Util.equals(structureType, REFERENCE_TYPE)
                && (   Util.equals(columnName, REFERENCE_SOURCE_CATEGORY_COLUMN)
                    || Util.equals(columnName, REFERENCE_SOURCE_ID_COLUMN)
                    || Util.equals(columnName, REFERENCE_SOURCE_ID_ATTRIBUTE_COLUMN)))
          || (Util.equals(structureType, ACCOUNT_TYPE) && Util.equals(columnName, TRANSFER_ACCOUNT_ID_COLUMN)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The model mnemonic is the category name; the same mnemonic appears in each output row and in
     * the ReferenceSourceCategory column, which doCreateElement hands to ColumnHandlerFactory to
     * find the handler of a referenced model.
     */
    @Override
    public String getCategory()
    {
        return model.getMnemonic();
    }

    /**
     * Accepts an object only if it belongs to this model and returns it cast for the base class.
     * Positions, subtotals, other calculated positions on request and EmptyPositions must have
     * this model as their position model; an account is checked through its parent position and
     * passes when it has none; any other kind of object fails with the same "not part of the
     * category" error. The writeAccess argument is not consulted.
     */
    @Override
    protected DefaultIdentifiable checkAccessibility(Identifiable identifiable, boolean writeAccess) throws LNActionException
    {
        if (((identifiable instanceof CalculatedPosition
                    && (((CalculatedPosition) identifiable).getCalculationDelegate() instanceof SubTotalCalculationDelegate
                        || includeCalculatedElements))
                || identifiable instanceof Position)
            && !(identifiable instanceof EmptyPosition))
        {
            Position position = (Position) identifiable;
            if (!Util.equals(position.getPositionModel(), model))
            {
                throw LNActionException.createInternalError(
                        UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
                                .param("%1", identifiable.getObjectID())
                                .param("%2", Text.safeValueOf(model.getMnemonic()))
                                .build());
            }
        }
        else if (identifiable instanceof Account)
        {
            Account account = (Account) identifiable;
            if (account.getParentPosition() != null
                    && !Util.equals(account.getParentPosition().getPositionModel(), model))
            {
                throw LNActionException.createInternalError(
                        UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
                                .param("%1", identifiable.getObjectID())
                                .param("%2", Text.safeValueOf(model.getMnemonic()))
                                .build());
            }
        }
        else if (identifiable instanceof EmptyPosition)
        {
            EmptyPosition position = (EmptyPosition) identifiable;
            if (!Util.equals(position.getPositionModel(), model))
            {
                throw LNActionException.createInternalError(
                        UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
                                .param("%1", identifiable.getObjectID())
                                .param("%2", Text.safeValueOf(model.getMnemonic()))
                                .build());
            }
        }
        else
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
                            .param("%1", identifiable.getObjectID())
                            .param("%2", Text.safeValueOf(model.getMnemonic()))
                            .build());
        }

        return (DefaultIdentifiable) identifiable;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType()
    {
        return AttributableDimensionType.VALUEHOLDER;
    }

    /**
     * The model itself acts as the workspace, so its object ID and name identify the workspace for
     * the base class.
     */
    @Override
    public long getWorkspaceOID()
    {
        return model.getObjectID();
    }

    @Override
    public @NotNull Data getWorkspaceName()
    {
        return model.getName();
    }

    @Override
    protected boolean supportsAttributables()
    {
        return true;
    }

    /**
     * Collects an element and everything below it depth first: the element itself if it passes the
     * filter, then each child position's subtree in child order, then the direct accounts of a
     * FinancialPosition. Accounts are added without the filter and without further descent. The
     * filter only decides inclusion, so children of a skipped element are still visited.
     */
    @Override
    protected void fillDeepIdentifiableList(List<DefaultIdentifiable> searchedList, DefaultIdentifiable identifiable)
    {
        // calculated elements other than sub totals are only listed on request, empty positions never
        if ((!(identifiable instanceof CalculatedPosition)
                || ((CalculatedPosition) identifiable).getCalculationDelegate() instanceof SubTotalCalculationDelegate
                || includeCalculatedElements)
            && !(identifiable instanceof EmptyPosition))
        {
            searchedList.add(identifiable);
        }

        if (identifiable instanceof Position)
        {
            Position position = (Position) identifiable;
            for (Position child : position.getChildren())
            {
                fillDeepIdentifiableList(searchedList, child);
            }
            if (position instanceof FinancialPosition)
            {
                FinancialPosition fp = (FinancialPosition) position;
                searchedList.addAll(fp.getAccounts());
            }
        }
    }

    /**
     * Only the model root counts as the changeable root; the comparison is by reference against
     * the object model.getRoot() returns.
     */
    @Override
    protected ElementType getElementType()
    {
        if (getElement() == model.getRoot())
        {
            return ElementType.ROOT_CHANGEABLE;
        }
        else
        {
            return ElementType.NON_ROOT;
        }
    }

    /**
     * Wraps the unfiltered positions-and-accounts sequence with the two URL flags: calculated
     * positions other than subtotals are dropped unless includeCalculatedElements is set, and
     * EmptyPositions unless includeSeparators is set. Unlike fillDeepIdentifiableList, which never
     * lists EmptyPositions, this sequence can contain them.
     */
    @Override
    protected Iterator<? extends Attributable> getAllIdentifiables()
    {
        IteratorUtil.MultipleIterator<Attributable> iterator = new IteratorUtil.MultipleIterator<Attributable>();

        iterator.addIterator(new IteratorUtil.FilterIterator<Attributable>(getAllPositionsAndAccounts())
        {
            @Override
            public boolean accept(Attributable item)
            {
                if (item instanceof CalculatedPosition
                        && !(((CalculatedPosition) item).getCalculationDelegate() instanceof SubTotalCalculationDelegate)
                        && !includeCalculatedElements)
                {
                    return false;
                }
                if (item instanceof EmptyPosition
                        && !includeSeparators)
                {
                    return false;
                }
                return true;
            }
        });
        return iterator;
    }

    /**
     * Creates one new element from an input row. The type string selects the factory method, and
     * each factory attaches the new element to its parent and then moves it to the requested index
     * among its siblings.
     */
    @Override
    protected DefaultIdentifiable doCreateElement(String type, @NotNull Name name, String parentId, String parentAttr,
                                                  int index, @NotNull StructureColumnHandler info, @NotNull RowContext<ElementHandler<?>> context)
            throws LNActionException
    {
        // The parent is looked up by ID and attribute with write permission; when the lookup
        // yields null, the model root becomes the parent, so the new element lands at the top
        // level.
        DefaultIdentifiable element = findIdentifiable(parentId, parentAttr, ObjectHandler.PermissionCheckType.WRITE, context.getAttributableCache());
        if (element == null)
        {
            element = getRootPosition();
        }
        // The name is checked before the type is examined, so an empty name fails even for a type
        // that would be refused anyway.
        checkNameNotEmpty((NameData) name);

        if (Util.equals(type, GROUP_TYPE))
        {
            return createFinancialPosition(name, element, index, false);
        }
        else if (Util.equals(type, ACCOUNT_TYPE))
        {
            return createAccount(name, element, index, info.getStringValueFor(TRANSFER_ACCOUNT_ID_COLUMN, context));
        }
        else if (Util.equals(type, FOLDER_TYPE))
        {
            return createFinancialPosition(name, element, index, true);
        }
        else if (Util.equals(type, TOTAL_TYPE) || Util.equals(type, SUBTOTAL_TYPE))
        {
            return createSubTotalPosition(name, element, index, Util.equals(type, SUBTOTAL_TYPE));
        }
        else if (Util.equals(type, REFERENCE_TYPE))
        {
            // A reference needs its source as category plus ID; the attribute column is optional
            // and is resolved through the row context.
            String categoryName = info.getStringValueFor(REFERENCE_SOURCE_CATEGORY_COLUMN, context);
            String id = info.getStringValueFor(REFERENCE_SOURCE_ID_COLUMN, context);
            String attr = info.getStringValueFor(REFERENCE_SOURCE_ID_ATTRIBUTE_COLUMN, context);
            if (!StringUtil.isEmpty(categoryName) && !StringUtil.isEmpty(id))
            {
                // The source is searched by the handler of the given category, with read
                // permission only, so it can lie in another model; it must turn out to be a
                // FinancialPosition or an Account.
                Identifiable reference =
                        ColumnHandlerFactory.getElementHandlerForInput(categoryName)
                                .searchIdentifiableThrowException(context.getAttribute(attr), id, ObjectHandler.PermissionCheckType.READ, context.getAttributableCache());
                if (reference instanceof FinancialPosition || reference instanceof Account)
                {
                    return createReferencePosition(name.stringValue(), element, index, reference);
                }
                else
                {
                    throw LNActionException.createInternalError(
                            UIText.DE("Beim Erzeugen einer Referenz muss als Quelle eine Position oder ein Konto angegeben sein!"));
                }
            }
            else
            {
                throw LNActionException.createInternalError(
                        UIText.textDE("Beim Erzeugen einer Referenz muss die Quelle in den Spalten '%1' und '%2' angegeben sein!")
                                .param("%1", Text.valueOf(REFERENCE_SOURCE_CATEGORY_COLUMN))
                                .param("%2", Text.valueOf(REFERENCE_SOURCE_ID_COLUMN))
                                .build());
            }
        }
        else if (Util.equals(type, FORMULA_TYPE))
        {
            // Formula and time series rows are produced on output by elementTypeName but can not
            // be created through this handler, so feeding such a row back in fails here.
            throw LNActionException.createInternalError(
                    UIText.textDE("Für die Kategorie '%1' kann keine Formel angelegt werden!")
                            .param("%1", Text.safeValueOf(model.getMnemonic()))
                            .build());
        }
        else if (Util.equals(type, TIME_SERIES_TYPE))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Für die Kategorie '%1' kann keine Zeitreihe angelegt werden!")
                            .param("%1", Text.safeValueOf(model.getMnemonic()))
                            .build());
        }
        else if (Util.equals(type, USER_DEFINED_TIME_SERIES_TYPE))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Für die Kategorie '%1' kann keine benutzerdefinierte Zeitreihe angelegt werden!")
                            .param("%1", Text.safeValueOf(model.getMnemonic()))
                            .build());
        }
        else
        {
            // Every other type string ends here, SeparatorLine included.
            throw LNActionException.createInternalError(
                    UIText.textDE("Für die Kategorie '%1' wurde der unbekannte Typ '%2' für die Neuanlage angegeben!")
                            .param("%1", Text.safeValueOf(model.getMnemonic()))
                            .param("%2", Text.safeValueOf(type))
                            .build());
        }
    }

    /**
     * Moves the current element under a new parent, with the literal "[ROOT]" standing for the
     * model root; any other ID is searched with write permission. The new parent must be a
     * FinancialPosition, and the error message names a position or an account depending on the
     * element's class.
     */
    @Override
    protected void moveElement(String newParentAttribute, String newParentId, int index, @NotNull RowContext<ElementHandler<?>> context)
            throws LNActionException
    {
        DefaultIdentifiable newParent;

        if(newParentId.equals("[ROOT]")){
            newParent = getRootPosition();
        }else{
            newParent = searchIdentifiableThrowException(newParentAttribute, newParentId, ObjectHandler.PermissionCheckType.WRITE, context.getAttributableCache());
        }

        if (newParent instanceof FinancialPosition)
        {
            final FinancialPosition newParentPosition = (FinancialPosition) newParent;

            // Unless the new parent is a folder, a parent with an account type only takes
            // positions and accounts of exactly that type; a parent without an account type takes
            // anything.
            if (!newParentPosition.isFolder())
            {
                AccountType newParentAccountType = newParentPosition.getAccountType();
                if (getElement() instanceof FinancialPosition && newParentAccountType != null)
                {
                    if (!newParentAccountType.equals(((FinancialPosition) getElement()).getAccountType()))
                    {
                        throw LNActionException.createInternalError(
                                    UIText.textDE("Die Position '%1' kann nicht verschoben werden, " +
                                                 "da es nicht den gleichen Typ hat wie die neue übergeordnete Zielposition '%2'!")
                                       .param("%1", getElement().getName())
                                       .param("%2", newParentPosition.getName())
                                       .build());
                    }
                }
                else if (getElement() instanceof Account && newParentAccountType != null)
                {
                    if (!newParentAccountType.equals(((Account) getElement()).getAccountType()))
                    {
                        throw LNActionException.createInternalError(
                                UIText.textDE("Das Konto '%1' kann nicht verschoben werden, " +
                                             "da es nicht den gleichen Kontotyp hat wie die neue übergeordnete Zielposition '%2'!")
                                   .param("%1", getElement().getName())
                                   .param("%2", newParentPosition.getName())
                                   .build());
                    }
                }
            }

            // The account is only reparented when its parent actually changes. This type check
            // runs whether or not the new parent is a folder, so a folder with an account type
            // also rejects accounts of another type.
            if (getElement() instanceof Account && ((Account) getElement()).getParentPosition() != newParentPosition)
            {
                if (newParentPosition.getAccountType() != null
                        && !newParentPosition.getAccountType().equals(((Account) getElement()).getAccountType()))
                {
                    throw LNActionException.createInternalError(
                            UIText.textDE("Das Konto '%1' kann nicht verschoben werden, " +
                                         "da es nicht den gleichen Typ hat wie die neue übergeordnete Zielposition '%2'!")
                               .param("%1", getElement().getName())
                               .param("%2", newParentPosition.getName())
                               .build());
                }
                ((Account) getElement()).setParentPosition(newParentPosition, false);
            }
            else if (getElement() instanceof FinancialPosition && ((FinancialPosition) getElement()).getParent() != newParentPosition)
            {
                // Refused before anything changes if the position would end up below itself or one
                // of its own descendants.
                checkNotOwnAncestor(((FinancialPosition) getElement()), newParentPosition);
                ((FinancialPosition) getElement()).setParentPosition(newParentPosition, ParentPositionChangeProperties.getDefault());

            }
            else if (getElement() instanceof ReferencePosition && ((ReferencePosition) getElement()).getParent() != newParentPosition)
            {
                ((ReferencePosition) getElement()).setParentPosition(newParentPosition, ParentPositionChangeProperties.getDefault());
            }

            // Runs for every element kind, so moving within an unchanged parent still reorders the
            // element to the requested index.
            insertAtIndex(newParentPosition, getElement(), index);
        }
        else
        {
            throw LNActionException.createInternalError(
                    UITextBlock.iif(getElement() instanceof FinancialPosition)
                            .thenDE("Die Position '%1' kann nicht verschoben werden, da das neue Elternelement '%2' keine Position ist!")
                            .otherwise("Das Konto '%1' kann nicht verschoben werden, da das neue Elternelement '%2' keine Position ist!")
                            .param("%1", getElement().getNameData())
                            .param("%2", newParent.getNameData())
                            .build());
        }
    }

    /**
     * Every element of these models falls under the same license module, whatever identifiable is
     * passed in.
     */
    @Override
    public LicenseModule getLicenseModule(Identifiable identifiable)
    {
        return LicenseModule.FI_BASIS;
    }

    /**
     * Both permissions are scoped to the model's object ID, so read rights cover every element of
     * the model alike; the identifiable given to getReadPermission is not used.
     */
    @Override
    protected Permission getModifyPermission()
    {
        return SummaPermissions.HierarchyPermissions.createSectionModifyPermission(model.getObjectID());
    }

    @Override
    protected Permission getReadPermission(DefaultIdentifiable identifiable)
    {
        return SummaPermissions.HierarchyPermissions.createSectionAccessPermission(model.getObjectID());
    }

    @Override
    void throwWorkspaceEditDenied() throws LNActionException
    {
        throw LNActionException.createInternalError(
                UIText.textDE("Sie verfügen nicht über die benötigten Rechte um die Kontenhierarchie '%1' zu bearbeiten!")
                        .param("%1", model.getName())
                        .build());
    }

    @Override
    void throwReadDenied(DefaultIdentifiable identifiable) throws LNActionException
    {
        throw LNActionException.createInternalError(
                UIText.textDE("Sie verfügen nicht über die benötigten Rechte um Objekte der Kontenhierarchie '%1' zu sehen!")
                        .param("%1", model.getName())
                        .build());
    }

    /**
     * Row formats and symbols exist only on positions; for an account the value is dropped without
     * an error.
     */
    @Override
    protected void setRowFormatID(int rowFormatID)
    {
        if (getElement() instanceof Position)
        {
            Position position = (Position) getElement();
            position.setRowFormatID(rowFormatID);
        }
    }

    @Override
    protected void setSymbol(Symbol symbol)
    {
        if (getElement() instanceof Position)
        {
            Position position = (Position) getElement();
            position.setSymbol(symbol);
        }
    }

    /**
     * Turns off the saldo switch of the current account. checkSaldoSwitchDeactivation runs first
     * and rejects non-accounts and any non-debit member of a switch pair; after that the switch is
     * only disabled in ledger models and only when the account takes part in one, otherwise the
     * call does nothing.
     */
    void disableSaldoSwitch()
    {
        checkSaldoSwitchDeactivation();
        if(canUseSaldoSwitch())
        {
            LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
            if (saldoSwitchHandler.isAccountSaldoSwitchAccount((BookableAccount) getElement()))
            {
                saldoSwitchHandler.disableAccountSaldoSwitch((BookableAccount) getElement());
            }
        }
    }

    /**
     * Only a BookableAccount whose debit/credit type is DEBIT may start a saldo switch; anything
     * else gets an IllegalUserActionException. The opposite side is looked up with write
     * permission even when canUseSaldoSwitch is false, in which case the lookup is all that
     * happens. The found object is handed on as a FinancialPosition.
     */
    public void enableSaldoSwitch(String oppositeAccountIdentifiableType, String oppositeAccountOid, RowContext context) throws LNActionException
    {
        if (getElement() instanceof BookableAccount
                && Util.equals(((BookableAccount) getElement()).getDebitCreditType(), DebitCreditType.DEBIT))
        {
            Identifiable oppositeAccount = searchIdentifiableThrowException(
                                                oppositeAccountIdentifiableType,
                                                oppositeAccountOid,
                                                ObjectHandler.PermissionCheckType.WRITE, context.getAttributableCache());
            if (canUseSaldoSwitch())
            {
                enableAccountSaldoSwitch((FinancialPosition) oppositeAccount);
            }
        }
        else
        {
            throw new IllegalUserActionException(UIText.DE("Der Saldowechsel kann nur für Soll-Konten aktiviert werden!"));
        }
    }

    /**
     * Adds the columns specific for financial position models to output.
     */
    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columns)
    {
        // These columns are declared for every output of this model kind, whatever element kinds
        // the output holds.
        columns.put("NegativeParentID_Attribute", DataTypes.VARCHAR_UNLIMITED);
        columns.put("NegativeParentID", DataTypes.VARCHAR_UNLIMITED);
        columns.put("NegativeChildIndex", DataTypes.INT);
        columns.put(DataTypeColumnWriter.DATA_TYPE_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columns.put(DataTypeColumnWriter.FRACTIONAL_DIGITS_COLUMN, DataTypes.INT);
        columns.put(DataTypeColumnWriter.PEROIDBALANCE_TYPE_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columns.put("IconID", DataTypes.INT);
        columns.put("RowFormatID", DataTypes.INT);
        columns.put(BalanceColumnWriter.BALANCE_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columns.put(REFERENCE_SOURCE_CATEGORY_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columns.put(REFERENCE_SOURCE_ID_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columns.put("DirectReference", DataTypes.BOOLEAN);
        columns.put("ShowDescendants", DataTypes.BOOLEAN);
        columns.put("Factor", DataTypes.INT);
        columns.put(TRANSACTION_TYPE_CATEGORY_COLUMN, DataTypes.LONG);

        // Optional columns appear when requested by exact name or by the wildcard "*".
        if (additionalColumnsForOutput.contains("*")
            || additionalColumnsForOutput.contains(TRANSFER_ACCOUNT_ID_OUTPUT_COLUMN))
        {
            columns.put(TRANSFER_ACCOUNT_ID_OUTPUT_COLUMN, DataTypes.LONG);
        }

        if (additionalColumnsForOutput.contains("*")
                || additionalColumnsForOutput.contains(TRANSFER_ACCOUNT_OUTPUT_COLUMN))
        {
            columns.put(TRANSFER_ACCOUNT_OUTPUT_COLUMN, DataTypes.BOOLEAN);
        }

        if (additionalColumnsForOutput.contains("*")
                || additionalColumnsForOutput.contains(AGGREGATION_TYPE_COLUMN))
        {
            columns.put(AGGREGATION_TYPE_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        }

        // The separator column follows the URL flag rather than the requested column list.
        if (includeSeparators)
        {
            columns.put(SEPARATOR_LINE_TYPE_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        }
    }

    /**
     * Builds the writers for one element; each writer contributes its own columns for that row,
     * and an element can get several of them.
     */
    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable position)
    {
        List<ElementColumnWriter<?>> writers = new ArrayList<ElementColumnWriter<?>>();

        // DataTypeColumnWriter also writes the reference columns, so ReferencePositions get their
        // source and flags only through it.
        if (position instanceof FinancialPosition
                || position instanceof ReferencePosition
                || position instanceof Account
                || position instanceof CalculatedPosition)
        {
            writers.add(new DataTypeColumnWriter((ValueHolder) position));
        }

        if (position instanceof ValueHolder)
        {
            writers.add(new BalanceColumnWriter((ValueHolder) position));
        }

        if (position instanceof TransactionCategoryCapable)
        {
            writers.add(new TransactionTypeCategoryColumnWriter((TransactionCategoryCapable) position));
        }

        // The transfer account ID is only written for bookable accounts of a SubLedger.
        if ((additionalColumnsForOutput.contains("*")
                || additionalColumnsForOutput.contains(TRANSFER_ACCOUNT_ID_OUTPUT_COLUMN))
            && position instanceof BookableAccount
            && model instanceof SubLedger)
        {
            writers.add(new TransferAccountIdColumnWriter((Account) position));
        }

        // The negative-parent columns need all three names requested unless "*" is given, and they
        // only apply to bookable accounts of a GeneralLedger.
        if ((additionalColumnsForOutput.contains("*")
                || additionalColumnsForOutput.containsAll(Arrays.asList(
                        "NegativeParentID_Attribute",
                        "NegativeParentID",
                        "NegativeChildIndex")))
            && position instanceof BookableAccount
            && model instanceof GeneralLedger)
        {
            writers.add(new NegativeParentColumnWriter((Account) position));
        }

        if ((additionalColumnsForOutput.contains("*")
                || additionalColumnsForOutput.contains(TRANSFER_ACCOUNT_OUTPUT_COLUMN))
                && position instanceof BookableAccount
                && model instanceof GeneralLedger)
        {
            writers.add(new TransferAccountColumnWriter((Account) position));
        }

        // Only user-defined time series carry an aggregation type; other calculated positions get
        // no writer for that column.
        if (position instanceof CalculatedPosition)
        {
            CalculationDelegate calculationDelegate = ((CalculatedPosition) position).getCalculationDelegate();
            if (calculationDelegate instanceof TimeSeriesCalculationDelegate && ((TimeSeriesCalculationDelegate) calculationDelegate).isUserDefined())
            {
                if (additionalColumnsForOutput.contains("*")
                     || additionalColumnsForOutput.contains(AGGREGATION_TYPE_COLUMN))
                {
                    writers.add(new AggregationTypeColumnWriter((CalculatedPosition) position));
                }
            }
        }

        if (position instanceof EmptyPosition)
        {
            writers.add(new SeparatorLineTypeColumnWriter((EmptyPosition) position));
        }

        // Collections.singletonList is immutable, so in this case the returned list can not be
        // extended by the caller.
        if (writers.isEmpty())
        {
            writers = Collections.singletonList(ElementColumnWriter.EMPTY_WRITER);
        }

        return writers;
    }

    /**
     * Describes one element for output: the element, its parent, its siblings, its type string and
     * the category mnemonic. Accounts take their siblings from the parent's accounts and get
     * neither symbol nor row format; positions take theirs from the parent's child positions and
     * report icon ID and row format.
     */
    @Override
    protected @NotNull OutputElementContainer createOutputElement(@NotNull DefaultIdentifiable baseElement)
    {
        OutputElementContainer outputElement;

        if (baseElement instanceof Account)
        {
            Account account = (Account) baseElement;

            // An account reaching this point must have a parent position, since the category
            // mnemonic is read through it.
            FinancialPosition parent = account.getParentPosition();
            String categoryName = parent.getPositionModel().getMnemonic();
            List<? extends Identifiable> siblings = parent.getAccounts();

            outputElement = OutputElementContainer.create(
                    baseElement, parent, siblings,
                    ACCOUNT_TYPE, categoryName, null, null);
        }
        else if (baseElement instanceof Position)
        {
            Position position = (Position) baseElement;
            Position parent = position.getParent();
            String categoryName = position.getPositionModel().getMnemonic();
            int symbol = position.getSymbol().getIconID();
            int rowFormat = position.getRowFormatID();

            // A position without parent is the model root and is described as a root element with
            // neither name data nor siblings.
            if (parent == null)
            {
                return OutputElementContainer.createForRootElement(baseElement, categoryName,
                        elementTypeName(position), symbol, rowFormat);
            }
            else
            {
                // For a ReferencePosition this can be the individual name stored for its source
                // rather than the position's own name.
                NameData name = nameDataFor(position);

                List<? extends Identifiable> siblings = parent.getChildren();
                // A statistic position that is a folder is reported with the Folder type.
                if ((baseElement instanceof StatisticPosition && ((FinancialPosition) baseElement).isFolder()))
                {
                    return OutputElementContainer.create(
                            baseElement, name, parent, siblings,
                            FOLDER_TYPE, categoryName, symbol, rowFormat);
                }
                else
                {
                    return OutputElementContainer.create(
                            baseElement, name, parent, siblings,
                            elementTypeName(position), categoryName, symbol, rowFormat);
                }
            }
        }
        else
        {
            throw new IllegalStateException("snh: this elementtype is not allowed.");
        }

        return outputElement;
    }

    /**
     * Applies the given values to the current element, which has to be a {@link ValueHolder}.
     * @param dataType the data type name of the position or account.
     * @param fractionalDigits the amount of fractional digits to be used for showing values.
     * @param periodBalance the period type name of the position or account.
     * @param debitOrCredit the flag for regarding the position or account as debit or credit.
     * @throws LNActionException if a value can not be applied to the element.
     */
    void applyAccountAttributes(String dataType, String fractionalDigits, String periodBalance, String debitOrCredit) throws LNActionException
    {
        // Fractional digits without a data type may only be "0". Example: digits "2" with an empty
        // data type fail here, while digits "0" pass and are then ignored, because the
        // empty-data-type branch of createAccountTypeFor takes its decimals from the existing
        // account type.
        if (!StringUtil.isEmpty(fractionalDigits))
        {
            if (!fractionalDigits.equals("0") && StringUtil.isEmpty(dataType))
            {
                throw LNActionException.createInternalError(
                        UIText.DE("Nachkommastellen dürfen nur zusammen mit vorhandenem Datentypen geändert werden!"));
            }
        }

        // A debit/credit value is only accepted for bookable accounts and financial positions; for
        // other elements an empty value passes and the current or default type is used.
        if (!StringUtil.isEmpty(debitOrCredit))
        {
            if ((!(getElement() instanceof BookableAccount)
                 && !(getElement() instanceof FinancialPosition)))
            {
                throw LNActionException.createInternalError(
                        UIText.textDE("Das Soll/Haben-Flag kann nicht für das Element '%1' verändert werden!")
                           .param("%1", getElement().getName())
                           .build());
            }
        }

        // valueTypeFor is evaluated as an argument before createAccountTypeFor runs, so a bad
        // PeriodType is reported before a bad DataType. Both helpers fall back to the element's
        // current settings when their column is empty, so only the given columns change.
        AccountType accountType = createAccountTypeFor(dataType, fractionalDigits, valueTypeFor(periodBalance));
        DebitCreditType debitCreditType = debitCreditTypeFor(debitOrCredit);

        if (getElement() instanceof ValueHolder)
        {
            try
            {
                // mayTryAgain is true, so a differing-account-types refusal is retried once; any
                // IllegalUserActionException still raised is rewrapped as an internal
                // LNActionException.
                applyAccountType((ValueHolder) getElement(), accountType, debitCreditType, true);
            }
            catch (IllegalUserActionException e)
            {
                throw LNActionException.createInternalError(e);
            }
        }
        else
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Element '%1' ist keine statistische Position oder statistisches Konto!")
                            .param("%1", getElement().getName())
                            .build());
        }

    }

    /**
     * Transaction type categories exist only in ledger models and only on bookable accounts or
     * ledger positions; every other combination fails before the ID is read.
     */
    void setTransactionTypeCategory(String transactionTypeCategoryID) throws LNActionException
    {
        if (!(model instanceof AbstractLedger
                && (getElement() instanceof BookableAccount || getElement() instanceof LedgerPosition)))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Die Bewegungsartenkategorie kann für das Element '%1' nicht geändert werden!")
                            .param("%1", getElement().getName())
                            .build());
        }

        // An empty ID leaves the current category unchanged, so this column can not clear a
        // category.
        if (!StringUtil.isEmpty(transactionTypeCategoryID))
        {
            // The ID is parsed as an object ID and the looked-up object is cast to
            // TransactionCategory; the same ID form is what TransactionTypeCategoryColumnWriter
            // writes.
            TransactionCategory transactionTypeCategory = (TransactionCategory) IdentifiableManager.current()
                                                            .getIdentifiableThrowRuntimeException(
                                                                    Long.parseLong(transactionTypeCategoryID));
            // Accounts and positions are changed through different AccountUtil calls; the position
            // variant receives an additional true flag.
            if (getElement() instanceof BookableAccount)
            {
                AccountUtil.changeTransactionTypeCategoryForAccount(
                        (BookableAccount) getElement(), transactionTypeCategory, false);
            }
            else if (getElement() instanceof FinancialPosition)
            {
                AccountUtil.changeTransactionCategory(
                        (TransactionCategoryCapable) getElement(), transactionTypeCategory, true, false);
            }
        }
    }

    /**
     * Parses exactly "Debit" or "Credit"; other non-empty text is an error. With an empty value
     * the current type is kept for statistic positions and bookable accounts, and every other
     * element falls back to DEBIT.
     */
    private DebitCreditType debitCreditTypeFor(String debitOrCredit) throws LNActionException
    {
        DebitCreditType type;
        if (!StringUtil.isEmpty(debitOrCredit))
        {
            switch (debitOrCredit)
            {
                case DEBIT_VALUE:
                    return DebitCreditType.DEBIT;
                case CREDIT_VALUE:
                    return DebitCreditType.CREDIT;
                default:
                    throw LNActionException.createInternalError(
                            UIText.textDE("Die Zeichenkette '%1' ist kein valider Soll- oder Habentyp!")
                                    .param("%1", Text.valueOf(debitOrCredit))
                                    .build());
            }
        }
        else
        {
            if (getElement() instanceof StatisticPosition)
            {
                type = ((StatisticPosition) getElement()).getDebitCreditType();
            }
            else if (getElement() instanceof BookableAccount)
            {
                type = ((BookableAccount) getElement()).getDebitCreditType();
            }
            else
            {
                type = DebitCreditType.DEBIT;
            }

            return type;
        }
    }

    /**
     * Parses the FractionalDigits column for Decimal and Percentage and clamps it to 0..9: "4"
     * gives 4, "12" gives 9 and "-1" gives 0. Empty text and text that is no integer, such as
     * "2.5", raise errors instead of a default.
     */
    static int fractionalDigitsFrom(String aString) throws LNActionException
    {
        int result = 0;

        if (StringUtil.isEmpty(aString))
        {
            throw LNActionException.createInternalError(
                    UIText.DE("Sofern als Datentyp Decimal oder Percentage gewählt wurde, muss die Anzahl der Nachkommastellen " +
                                     "angegeben werden (Zahl in der Spalte FractionalDigits)!"));
        }

        try
        {
            result = Integer.parseInt(aString);
            if (result < 0)
            {
                return 0;
            }
            else if (result > 9)
            {
                return 9;
            }
        }
        catch (NumberFormatException e)
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Die Zeichenkette '%1' konnte nicht als Ganzzahl interpretiert werden!")
                            .param("%1", Text.valueOf(aString))
                            .build(),
                    e);
        }

        return result;
    }

    /**
     * Changes the reference's container and sets it back only when the flag differs, so an
     * unchanged row causes no write. For an element that is not a reference, false is accepted
     * silently and true is an error.
     */
    void setDirectReference(boolean isDirectReference) throws LNActionException
    {
        if (getElement() instanceof ReferencePosition)
        {
            ReferencePosition referencePosition = (ReferencePosition) getElement();
            ReferencePositionContainer referenceContainer = referencePosition.createContainer();
            if (referenceContainer.isDirectReference() != isDirectReference)
            {
                referenceContainer.setDirectReference(isDirectReference);
                referencePosition.setContainer(referenceContainer);
            }
        }
        else if (isDirectReference)
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Die Spalte '%1' darf nur für Referenzen gesetzt sein!")
                            .param("%1", Text.valueOf("DirectReference"))
                            .build());
        }
    }

    /**
     * Same pattern as setDirectReference for the drill-down flag, which output reports in the
     * ShowDescendants column.
     */
    void setShowDescendants(boolean showDescendants) throws LNActionException
    {
        if (getElement() instanceof ReferencePosition)
        {
            ReferencePosition referencePosition = (ReferencePosition) getElement();
            ReferencePositionContainer referenceContainer = referencePosition.createContainer();
            if (referenceContainer.isDrillDownEnabled() != showDescendants)
            {
                referenceContainer.setDrillDownEnabled(showDescendants);
                referencePosition.setContainer(referenceContainer);
            }
        }
        else if (showDescendants)
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Die Spalte '%1' darf nur für Referenzen gesetzt sein!")
                            .param("%1", Text.valueOf("ShowDescendants"))
                            .build());
        }
    }

    /**
     * The argument is the Factor flag: true inverts the sign, which DataTypeColumnWriter reports
     * as Factor -1, false as 1.
     */
    void setInvertSign(boolean factor) throws LNActionException
    {
        if (getElement() instanceof ReferencePosition)
        {
            ReferencePosition referencePosition = (ReferencePosition) getElement();
            ReferencePositionContainer referenceContainer = referencePosition.createContainer();
            if (referenceContainer.isInvertSign() != factor)
            {
                referenceContainer.setInvertSign(factor);
                referencePosition.setContainer(referenceContainer);
            }
        }
        else if (factor)
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Die Spalte '%1' darf nur für Referenzen gesetzt sein!")
                            .param("%1", Text.valueOf("Factor"))
                            .build());
        }
    }

    /**
     * Applies the given {@link AccountType} and {@link DebitCreditType} to the {@link ValueHolder}, handling
     * differing account types.
     * @param valueHolder the holder to be changed.
     * @param accountType the account type to be applied.
     * @param debitCreditType the debit credit type to be applied.
     * @param mayTryAgain if the action may be tried again on an exception.
     */
    private static void applyAccountType(ValueHolder valueHolder, AccountType accountType,
                                         DebitCreditType debitCreditType, boolean mayTryAgain)
    {
        try
        {
            // mayTryAgain is passed on to changeAccountType; the retry always passes false, so
            // recursion goes at most one level deep.
            valueHolder.changeAccountType(accountType, mayTryAgain);
            // The debit/credit type is only set after the account type change succeeded and only
            // when it differs from the current one.
            if(!Util.equals(valueHolder.getDebitCreditType(), debitCreditType))
            {
                valueHolder.setDebitCreditType(debitCreditType);
            }
        }
        catch (IllegalUserActionException e)
        {
            // If the exception thrown is of the error code "differing account types" and we may
            // try again, set the same attributes again with mayTryAgain set to false.
            if(Util.equals(e.getErrorCode(), "KEY_DifferingAccountTypes:") && mayTryAgain)
            {
                applyAccountType(valueHolder, accountType, debitCreditType, false);
            }
            else
            {
                throw e;
            }
        }
    }

    private void checkSaldoSwitchDeactivation()
    {
        // Deactivation is refused for anything that is not a BookableAccount, whatever the model
        // kind.
        if (!(getElement() instanceof BookableAccount))
        {
            throw new IllegalUserActionException(
                    UIText.DE("Der Saldowechsel kann nur für Konten deaktiviert werden werden!"));
        }

        // Inside a switch pair only the DEBIT member may turn the switch off; the message for a
        // non-debit member names the debit account of that pair.
        if(LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount((Account) getElement()))
        {
            if(!Util.equals(((BookableAccount) getElement()).getDebitCreditType(), DebitCreditType.DEBIT))
            {
                BookableAccount account = LedgerSaldoSwitchHandler.getInstance().getDebitSaldoSwitchAccount((Account) getElement());
                throw new IllegalUserActionException(
                        UIText.textDE("Der Saldowechsel kann nicht auf dem Haben-Konto '%1' deaktiviert werden, weil er auf dem" +
                                             " Soll-Konto '%2' aktiviert wurde!")
                                .param("%1", getElement().getName())
                                .param("%2", account.getName())
                                .build());
            }
        }
    }

    /**
     * Returns the name data for the position depending on its class.
     * For {@link ReferencePosition}s the individual name set for the referenced {@link ValueHolder} is returned
     * if there is one. Otherwise the name data of the position is returned.
     *
     * @param position the Position.
     * @return NameData the individual name of an reference position or the name data for a position.
     */
    private @NotNull NameData nameDataFor(Position position)
    {
        if (position instanceof ReferencePosition)
        {
            ReferencePosition referencePosition = (ReferencePosition) position;
            ValueHolder referencedValueHolder = referencePosition.getValueHolder();
            if (referencedValueHolder != null)
            {
                // The individual name is looked up by the source's object ID, the same key
                // createReferencePosition stores it under; a NIL result counts as not set.
                NameData individualName = (NameData) referencePosition.getIndividualName(referencedValueHolder.getObjectID());
                if (!individualName.isNIL())
                {
                    return individualName;
                }
            }
            return position.getNameData();
        }
        else
        {
            return position.getNameData();
        }
    }

    /**
     * Saldo switches only exist in ledger models and only for bookable accounts.
     */
    private boolean canUseSaldoSwitch()
    {
        return model instanceof AbstractLedger && getElement() instanceof BookableAccount;
    }

    /**
     * If the current account already belongs to a switch pair, the request goes to the pair's
     * existing activation account rather than to the current account; otherwise the current
     * account becomes the activation account. A fresh SaldoSwitchBookingInformation is passed each
     * time.
     */
    private void enableAccountSaldoSwitch(FinancialPosition oppositeAccount)
    {
        BookableAccount saldoSwitchActivationAccount;
        LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();

        if(saldoSwitchHandler.isAccountSaldoSwitchAccount((BookableAccount) getElement()))
        {
            saldoSwitchActivationAccount = saldoSwitchHandler.getSaldoSwitchActivationAccount((BookableAccount) getElement());
        }
        else
        {
            saldoSwitchActivationAccount = (BookableAccount) getElement();
        }

        SaldoSwitchBookingInformation bookingInformation = new SaldoSwitchBookingInformation();
        saldoSwitchHandler.enableAccountSaldoSwitch(
                saldoSwitchActivationAccount, oppositeAccount, bookingInformation);
    }

    /**
     * Maps a position to its output type string, mirroring doCreateElement. A subtotal delegate
     * with isPartialSum true is written as SubTotal and created back with isPartialSum true, false
     * gives Total. Calculated positions with any other delegate class raise IllegalStateException,
     * and positions that are neither reference, calculated, folder nor separator become Group.
     */
    private String elementTypeName(Position aPosition)
    {
        if (aPosition instanceof ReferencePosition)
        {
            return REFERENCE_TYPE;
        }
        else if (aPosition instanceof CalculatedPosition)
        {
            CalculationDelegate delegate = ((CalculatedPosition) aPosition).getCalculationDelegate();
            if (delegate instanceof SubTotalCalculationDelegate)
            {
                SubTotalCalculationDelegate subTotalDelegate = (SubTotalCalculationDelegate) delegate;
                return subTotalDelegate.createContainer().isPartialSum() ? SUBTOTAL_TYPE : TOTAL_TYPE;
            }
            else if (delegate instanceof FormulaCalculationDelegate)
            {
                return FORMULA_TYPE;
            }
            else if (delegate instanceof TimeSeriesCalculationDelegate)
            {
                TimeSeriesCalculationDelegate timeSeriesDelegate = (TimeSeriesCalculationDelegate) delegate;

                return timeSeriesDelegate.isUserDefined() ? USER_DEFINED_TIME_SERIES_TYPE : TIME_SERIES_TYPE;
            }
            else
            {
                throw new IllegalStateException("unknown type for position "
                                                        + aPosition.getName().stringValue() + ": " + delegate.getClass().getName());
            }
        }
        else if (aPosition instanceof StatisticPosition && ((StatisticPosition) aPosition).isFolder()
                || aPosition instanceof LedgerPosition && ((LedgerPosition) aPosition).isFolder())
        {
            // Folders of statistic models and of ledgers share one type string.
            return FOLDER_TYPE;
        }
        else if (aPosition instanceof EmptyPosition)
        {
            return SEPARATOR_LINE_TYPE;
        }
        else
        {
            return GROUP_TYPE;
        }
    }

    /**
     * Walks from the second argument up the parent chain until null and throws if the first
     * argument is met on the way. moveElement passes the moved position first and its new parent
     * second, so moving A under its grandchild C meets A on the path C, B, A and is refused.
     */
    private static void checkNotOwnAncestor(FinancialPosition parentPosition,
                                            Position childPosition)
            throws LNActionException
    {
        while (childPosition != null)
        {
            if (Util.equals(parentPosition, childPosition))
            {
                throw LNActionException.createInternalError(
                        UIText.textDE("Das Element '%1' kann nicht als sein eigener Vorgänger fungieren!")
                                .param("%1", parentPosition.getName())
                                .build());
            }
            childPosition = childPosition.getParent();
        }
    }

    /**
     * Creates an {@link AccountType} for the given string paramters that decide the type of the account.
     * If the data type is decimal or percentage, the fractional digits are also taken into account.
     * @param dataType the data type name as string.
     * @param fractionalDigits the amount of digits to be used for displaying values.
     * @param valueType the value type of the account type.
     * @return the ready created account type instance.
     * @throws LNActionException Thrown if the values are not valid.
     */
    private AccountType createAccountTypeFor(String dataType, String fractionalDigits, byte valueType)
            throws LNActionException
    {
        AccountType accountType;
        // With no DataType, the element's current unit type and decimals are kept and only the
        // value type is replaced; FractionalDigits is not read in this branch. Statistic
        // positions, ledger positions and accounts supply the current type; other elements, or
        // elements without an account type, are rejected.
        if (StringUtil.isEmpty(dataType))
        {
            DefaultIdentifiable element = getElement();

            if (element instanceof StatisticPosition)
            {
                accountType = ((StatisticPosition) element).getAccountType();
            }
            else if (element instanceof LedgerPosition)
            {
                accountType = ((LedgerPosition) element).getAccountType();
            }
            else if (element instanceof AbstractAccount)
            {
                accountType = ((AbstractAccount) element).getAccountType();
            }
            else
            {
               throw LNActionException.createInternalError(statisticElementErrorText());
            }

            if (accountType == null)
            {
                throw LNActionException.createInternalError(statisticElementErrorText());
            }
            byte unitType = accountType.getUnitType();
            int decimals = accountType.getDecimals(2);
            // Unit types 11, 12 and 13 are the only ones rebuilt here, the same three that
            // DataTypeColumnWriter accepts.
            switch(unitType)
            {
               case 11: // monetary item
                   accountType = DefaultAccountType.createCurrencyAccountType(valueType);
                   break;
               case 12: // percentage
               case 13: // decimal
                   accountType = DefaultAccountType.createAccountType(valueType, unitType, decimals);
                   break;
               default:
                   throw new IllegalArgumentException("snh: unit type is not known");
            }
        }
        else if (Util.equals(dataType, DECIMAL_TYPE))
        {
           // Decimal and Percentage require FractionalDigits; for example DataType "Decimal",
           // FractionalDigits "4" and PeriodType "Duration" give createAccountType(1, 13, 4).
           accountType = DefaultAccountType.createAccountType(valueType, (byte) 13, fractionalDigitsFrom(fractionalDigits));
        }
        else if (Util.equals(dataType, PERCENTAGE_TYPE))
        {
           accountType = DefaultAccountType.createAccountType(valueType, (byte) 12, fractionalDigitsFrom(fractionalDigits));
        }
        else if (Util.equals(dataType, MONETARY_ITEM_TYPE))
        {
            // A currency type takes no fractional digits of its own; only an empty value or "0" is
            // accepted.
            if (StringUtil.isEmpty(fractionalDigits) || fractionalDigits.equals("0"))
            {
                accountType = DefaultAccountType.createCurrencyAccountType(valueType);
            }
            else
            {
                throw LNActionException.createInternalError(
                            UIText.DE("Für den Kontotyp 'Währung der Gesellschaft' dürfen keine Nachkommastellen verwendet werden!"));
            }
        }
        else
        {
           throw LNActionException.createInternalError(
                    UIText.textDE("Die Zeichenkette '%1' ist kein valider Datentyp!")
                            .param("%1", Text.safeValueOf(dataType))
                            .build());
        }
        return accountType;
    }

    /**
     * Maps PeriodType Instant, InstantCarryForward and Duration to value types 3, 2 and 1, the
     * inverse of DataTypeColumnWriter. An empty value keeps the current value type of a statistic
     * position or account; every other element raises the statistic-element error.
     */
    private byte valueTypeFor(String periodBalance) throws LNActionException
    {
        byte valueType;
        if (StringUtil.isEmpty(periodBalance))
        {
            if (getElement() instanceof StatisticPosition)
            {
                valueType = ((StatisticPosition) getElement()).getAccountType().getValueType();
            }
            else if (getElement() instanceof AbstractAccount)
            {
                valueType = ((AbstractAccount) getElement()).getAccountType().getValueType();
            }
            else
            {
                throw LNActionException.createInternalError(statisticElementErrorText());
            }
        }
        else if (Util.equals(periodBalance, INSTANT_TYPE))
        {
            valueType = 3;
        }
        else if (Util.equals(periodBalance, INSTANT_CARRY_FORWARD_TYPE))
        {
            valueType = 2;
        }
        else if (Util.equals(periodBalance, DURATION_TYPE))
        {
            valueType = 1;
        }
        else
        {
           throw LNActionException.createInternalError(
                   UIText.textDE("Die Zeichenkette '%1' ist kein valider Periodentyp!")
                           .param("%1", Text.valueOf(periodBalance))
                           .build());
        }
        return valueType;
    }

    /**
     * Shared message for elements that offer no account type to fall back on.
     */
    @NotNull
    private UIText statisticElementErrorText()
    {
        return UIText.textDE("Das Element '%1' ist keine statistische Position oder statistisches Konto!")
                .param("%1", getElement().getNameData())
                .build();
    }

    /**
     * Helper methods for doCreateElement
     */
    private DefaultIdentifiable getRootPosition()
    {
        return model.getRoot();
    }

    /**
     * Creates a group or folder under the parent. The model kind picks the class: a StatisticModel
     * yields StatisticPosition, general and sub ledgers yield LedgerPosition, and any other model
     * an IllegalArgumentException.
     */
    private FinancialPosition createFinancialPosition(Name name, DefaultIdentifiable parent, int index, boolean isFolder)
            throws LNActionException
    {
        checkParentIsFinancialPosition(parent);

        FinancialPosition parentPosition = (FinancialPosition) parent;

        if (isFolder)
        {
            // The folder check runs before any object is created, so a refused folder leaves the
            // model untouched.
            checkCanCreateFolder(parentPosition);
        }
        FinancialPosition newPosition;
        if (model instanceof StatisticModel)
        {
            newPosition = createStatisticPosition(parentPosition, isFolder);
        }
        else if (PositionModelUtil.isGeneralLedger(model) || PositionModelUtil.isSubLedger(model))
        {
            newPosition = createLedgerPosition(parentPosition, isFolder);
        }
        else
        {
            throw new IllegalArgumentException("unknown financial position model type!");
        }
        // The new position is named and attached to its parent before it is moved, since
        // insertAtIndex reorders among the parent's existing children.
        newPosition.forceName((NameData) name);
        newPosition.setParentPosition(parentPosition, ParentPositionChangeProperties.getAllTrue());

        insertAtIndex(parentPosition, newPosition, index);
        return newPosition;
    }

    /**
     * Total and SubTotal differ only in the partial-sum flag of the delegate container. Every new
     * total row gets the equal-sign symbol and the total row format, which output then reports as
     * IconID and RowFormatID.
     */
    private CalculatedPosition createSubTotalPosition(Name name, DefaultIdentifiable parent, int index, boolean isPartialSum)
            throws LNActionException
    {
        if (!(parent instanceof FinancialPosition))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Element '%1' ist nicht als Elternelement für Summenzeilen geeignet!")
                            .param("%1", parent.getNameData())
                            .build());
        }

        FinancialPosition parentPosition = (FinancialPosition) parent;
        SubTotalCalculationDelegateContainer delegateContainer = new SubTotalCalculationDelegateContainer();
        delegateContainer.setPartialSum(isPartialSum);

        CalculatedPosition position = new CalculatedPosition(delegateContainer);
        position.forceName((NameData) name);
        position.setParentPosition(parentPosition, ParentPositionChangeProperties.getAllTrue());
        position.setSymbol(Symbol.SIGN_EQUAL_16);
        position.setRowFormatID(Resources.FORMAT_CONTENT_TOTAL_SUM);

        insertAtIndex(parentPosition, position, index);
        return position;
    }

    /**
     * Creates a reference to a position or account. The container stores the source by object ID,
     * and the position is attached to its parent before its container is set and before it is
     * moved to the requested index.
     */
    private ReferencePosition createReferencePosition(String name, Identifiable parentPosition, int index, Identifiable reference)
            throws LNActionException
    {
        if (!(parentPosition instanceof FinancialPosition))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Element '%1' ist nicht als Elternelement für Referenzen geeignet!")
                            .param("%1", parentPosition.getName())
                            .build());
        }
        FinancialPosition parent = (FinancialPosition) parentPosition;

        ReferencePosition referencePosition = new ReferencePosition();
        ReferencePositionContainer container = new ReferencePositionContainer();
        container.setReferenceValueHolderOID(reference.getObjectID());

        Name newName = Name.valueOf(name);
        // An individual name is recorded only when the row name displays differently from the
        // source's name: naming a reference to source "Revenue" as "Revenue" stores nothing,
        // naming it "Sales" stores "Sales" under the source's ID.
        if(!DisplayDataFormatContextManager.equalDisplayStrings(newName, reference.getName()))
        {
            ReferencePositionContainer.IndividualSetting individualSetting =
                    container.getIndividualSetting(reference.getObjectID());
            individualSetting.setIndividualName(true);
            individualSetting.setName(newName);
        }
        referencePosition.forceName((NameData) newName);

        referencePosition.setParentPosition(parent, ParentPositionChangeProperties.getAllTrue());
        referencePosition.setContainer(container);
        insertAtIndex(parent, referencePosition, index);
        return referencePosition;
    }

    /**
     * Folders are created without an account type; a regular statistic position inherits the
     * parent's account type or the model default.
     */
    private FinancialPosition createStatisticPosition(FinancialPosition parentPosition, boolean isFolder)
    {
        if (isFolder)
        {
            return new StatisticPosition(true);
        }
        else
        {
            return new StatisticPosition(defaultAccountType(parentPosition.getAccountType()));
        }
    }

    /**
     * Ledger folders also get the folder symbol; regular ledger positions inherit the account type
     * like statistic positions and take their debit/credit type from PositionModelUtil based on
     * the parent.
     */
    private FinancialPosition createLedgerPosition(FinancialPosition parentPosition, boolean isFolder)
    {
        FinancialPosition position;
        if (isFolder)
        {
            position = new LedgerPosition(true);
            position.setSymbol(Symbol.FOLDER_16);
        }
        else
        {
            position = new LedgerPosition(defaultAccountType(parentPosition.getAccountType()));
            position.setDebitCreditType(PositionModelUtil.getDefaultDebitCreditType(parentPosition));
        }
        return position;
    }

    /**
     * New positions and accounts inherit the parent's account type; without one they get a
     * currency account type whose value type depends on the model kind.
     */
    private AccountType defaultAccountType(AccountType parentAccountType)
    {
        if (parentAccountType != null)
        {
            return parentAccountType;
        }
        else if (model instanceof AbstractLedger && ((AbstractLedger) model).getLedgerType() == LedgerType.GENERAL_LEDGER)
        {
            // carry-forward value type
            return DefaultAccountType.createCurrencyAccountType((byte) 2);
        }
        else
        {
            // duration value type
            return DefaultAccountType.createCurrencyAccountType((byte) 1);
        }
    }

    /**
     * Creates a BookableAccount under a FinancialPosition with the parent's account type or the
     * model default, names it and attaches it to the parent. Whatever path the carried-forward
     * setup takes, the account is only moved to the requested index at the end.
     */
    private Account createAccount(Name name, DefaultIdentifiable parentPosition, int index, @Nullable String transferAccountIdentifiableOid) throws LNActionException
    {
        if (!(parentPosition instanceof FinancialPosition))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Element '%1' ist nicht als Elternelement für Konten geeignet!")
                            .param("%1", parentPosition.getName())
                            .build());
        }

        FinancialPosition parent = (FinancialPosition) parentPosition;
        AccountType accountType = defaultAccountType(parent.getAccountType());
        BookableAccount account = new BookableAccount(accountType);
        account.forceName((NameData) NameAndAttributes.valueOf(name));

        account.setParentPosition(parent, true, true);

        // monetary sub ledger accounts need a general ledger carried forward account
        if (account.isSubLedger() && account.getAccountType().getUnitType() == 11)
        {
            if (StringUtil.isEmpty(transferAccountIdentifiableOid))
            {
                // Without a TransferAccountID the default configured on the SubLedger that owns
                // the parent position is used, together with its transaction type and
                // original-transaction-type setting.
                GeneralLedgerCarriedForwardConfiguration accountConfiguration
                        = ((SubLedger) ((LedgerPosition) parentPosition).getPositionModel()).getGeneralLedgerCarriedForwardConfiguration();
                BookableAccount carriedForwardAccount = accountConfiguration.getAccount();
                if (carriedForwardAccount != null)
                {
                    if (carriedForwardAccount.getPositionModel() instanceof GeneralLedger)
                    {
                        account.setGeneralLedgerCarriedForwardAccount(carriedForwardAccount);
                        SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager()
                                .registerGeneralLedgerCarriedForwardAccount(carriedForwardAccount, account);
                        account.setGeneralLedgerCarriedForwardAccountTransactionType(accountConfiguration.getTransactionType());
                        account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward(accountConfiguration.usesOriginalTransactionType());
                    }
                    else
                    {
                        throw LNActionException.createInternalError(
                                UIText.textDE("Das Element '%1' ist kein Hauptbuchkonto und kann daher nicht als Übertragskonto gewählt werden!")
                                      .param("%1", carriedForwardAccount.getName())
                                      .build());
                    }
                }
                else
                {
                    throw LNActionException.createInternalError(
                            UIText.textDE("Für das Nebenbuch '%1' ist kein Standardübertragskonto hinterlegt!")
                                  .param("%1", ((LedgerPosition) parentPosition).getPositionModel().getName())
                                  .build());
                }
            }
            else
            {
                // With a TransferAccountID, the ID must parse as a long and name a BookableAccount
                // of a GeneralLedger, and the default transaction type of the transaction type
                // model is used.
                try
                {
                    BookableAccount transferAccount
                            = (BookableAccount) IdentifiableManager.current()
                                                   .getIdentifiableThrowRuntimeException(Long.parseLong(transferAccountIdentifiableOid));

                    if (!(transferAccount.getPositionModel() instanceof GeneralLedger))
                    {
                        throw LNActionException.createInternalError(
                                UIText.textDE("Das Element '%1' ist kein Hauptbuchkonto und kann daher nicht als Übertragskonto gewählt werden!")
                                   .param("%1", transferAccount.getName())
                                   .build());
                    }
                    account.setGeneralLedgerCarriedForwardAccount(transferAccount);
                    SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager()
                            .registerGeneralLedgerCarriedForwardAccount(transferAccount, account);
                    account.setGeneralLedgerCarriedForwardAccountTransactionType(
                            SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType());
                }
                catch (NumberFormatException formatException)
                {
                    throw LNActionException.createInternalError(
                            UIText.textDE("'%1' ist keine gültige ID für ein Übertragskonto!")
                               .param("%1", Text.safeValueOf(transferAccountIdentifiableOid))
                               .build());
                }
                catch (RuntimeException exception)
                {
                    throw LNActionException.createInternalError(
                            UIText.textDE("Es wurde kein gültiges Übertragskonto für die ID '%1' gefunden!")
                               .param("%1", Text.safeValueOf(transferAccountIdentifiableOid))
                               .build());
                }
            }
        }

        insertAtIndex(parent, account, index);

        return account;
    }

    /**
     * Works on snapshots of the parent's child positions and accounts and picks the list matching
     * the element's kind, so positions and accounts are indexed separately. calcInsertChildIndex
     * turns the requested index into a target index; -1 means no move, leaving the element where
     * attaching it put it.
     */
    private static void insertAtIndex(FinancialPosition parent, DefaultIdentifiable element, int index)
    {
        List positions = new ArrayList<>(parent.getChildren());
        List accounts = new ArrayList<>(parent.getAccounts());

        List children = element instanceof Position ? positions : accounts;

        index = calcInsertChildIndex(element, index, children);
        if (index != -1)
        {
            parent.moveChildToIndex(element, index);
        }
    }

    /**
     * Private helper methods
     */
    private Iterator<? extends Attributable> getAllPositionsAndAccounts()
    {
        // Yields every position of the model tree, starting at the root, followed by the accounts
        // of this model. Positions that are not Attributable are mapped to null by the type
        // filter.
        IteratorUtil.MultipleIterator<Attributable> iterator = new IteratorUtil.MultipleIterator<Attributable>();

        iterator.addIterator(new IteratorUtil.TypeFilterIterator<Attributable, Position>(
                IteratorUtil.getTreeIterator(new Tree<Position>()
                {
                    @Override
                    public Position getRoot()
                    {
                        return model.getRoot();
                    }

                    @Override
                    public Iterator<Position> getChildren(Position position)
                    {
                        return position.getChildren().iterator();
                    }
                })
        )
        {
            @Override
            public @Nullable Attributable filter(Position item)
            {
                if (item instanceof Attributable)
                {
                    return (Attributable) item;
                }
                return null;
            }
        });

        // Accounts are found by scanning all accounts and keeping those whose position model OID
        // equals this model's, so the cost grows with the total number of accounts rather than
        // with the size of this model.
        iterator.addIterator(new IteratorUtil.FilterIterator<Attributable>(AccountUtil.getAllAccounts())
        {
            @Override
            public boolean accept(Attributable item)
            {
                return AccountUtil.getPositionModelOID((Account) item) == model.getObjectID();
            }
        });

        return iterator;
    }

    /**
     * Groups and folders can only hang below a FinancialPosition.
     */
    private void checkParentIsFinancialPosition(DefaultIdentifiable parent) throws LNActionException
    {
        if (!(parent instanceof FinancialPosition))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Element '%1' ist nicht als Elternelement für Positionen oder Ordner geeignet!")
                            .param("%1", parent.getNameData())
                            .build());
        }
    }

    /**
     * Folders are never allowed in statistic models; in ledgers they may only be created directly
     * below the model root or inside another folder, so a folder below a plain group is refused.
     */
    private void checkCanCreateFolder(FinancialPosition parentPosition) throws LNActionException
    {
        if (PositionModelUtil.isStatisticModel(model)
            || (!Util.equals(parentPosition, model.getRoot()) && !parentPosition.isFolder()))
        {
            throw LNActionException.createInternalError(
                    UIText.textDE("Unter dem Element '%1' können keine Ordner erstellt werden!")
                            .param("%1", parentPosition.getName())
                            .build());
        }
    }

    /**
     * Writes one block with the DataType, FractionalDigits and PeriodType of a value holder and,
     * for a ReferencePosition, its source category and ID plus the DirectReference,
     * ShowDescendants and Factor flags. Like every writer here it yields exactly one block:
     * blockPending starts true and is cleared by the first processNextColumnBlock, after which
     * hasNextColumnBlock is false and a further call throws.
     */
    private static class DataTypeColumnWriter extends ElementColumnWriter<ValueHolder>
    {
        /**
         * The outer class uses these names when declaring the output columns, so declaration and
         * writer stay in step.
         */
        private static final String DATA_TYPE_COLUMN = "DataType";
        private static final String FRACTIONAL_DIGITS_COLUMN = "FractionalDigits";
        private static final String PEROIDBALANCE_TYPE_COLUMN = "PeriodType";

        private boolean blockPending = true;

        private DataTypeColumnWriter(ValueHolder element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            // Clears every column this writer may set, including the reference columns that only
            // ReferencePositions fill.
            for (String reference : Arrays.asList(
                    DATA_TYPE_COLUMN,
                    FRACTIONAL_DIGITS_COLUMN,
                    PEROIDBALANCE_TYPE_COLUMN,
                    REFERENCE_SOURCE_CATEGORY_COLUMN,
                    REFERENCE_SOURCE_ID_COLUMN,
                    "DirectReference",
                    "ShowDescendants",
                    "Factor"))
            {
                rowOutputHandler.clearValue(reference);
            }
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            ValueHolder element = getElement();

            AccountType accountType = element.getAccountType();

            String dataType;
            String fractionalDigits;
            String periodBalanceType;

            // Without an account type nothing is written, the reference columns included.
            if (accountType != null)
            {
                // The stored decimals are passed to getDecimals, and a negative result is written
                // as 0.
                fractionalDigits = String.valueOf(Math.max(0, accountType.getDecimals(accountType.getStoredDecimals())));
                switch(accountType.getUnitType())
                {
                    case 13:
                        dataType = DECIMAL_TYPE;
                        break;
                    case 11:
                        dataType = MONETARY_ITEM_TYPE;
                        break;
                    case 12:
                        dataType = PERCENTAGE_TYPE;
                        break;
                    default:
                        throw new IllegalArgumentException("snh: no other type is permitted!");
                }
                switch(accountType.getValueType())
                {
                    case 2:
                        periodBalanceType = INSTANT_CARRY_FORWARD_TYPE;
                        break;
                    case 1:
                        periodBalanceType = DURATION_TYPE;
                        break;
                    case 3:
                        periodBalanceType = INSTANT_TYPE;
                        break;
                    default:
                        throw new IllegalArgumentException("snh: no other type is permitted!");
                }
                rowOutputHandler.setValue(DATA_TYPE_COLUMN, dataType);
                rowOutputHandler.setValue(FRACTIONAL_DIGITS_COLUMN, fractionalDigits);
                rowOutputHandler.setValue(PEROIDBALANCE_TYPE_COLUMN, periodBalanceType);

                if (element instanceof ReferencePosition)
                {
                    ReferencePosition referenceChild = (ReferencePosition) element;
                    ValueHolder reference = referenceChild.getValueHolder();
                    if (reference instanceof Position)
                    {
                        // The category is the mnemonic of the source's model, taken directly for a
                        // position and through the parent position for an account, which is what
                        // doCreateElement expects in ReferenceSourceCategory.
                        rowOutputHandler.setValue(REFERENCE_SOURCE_CATEGORY_COLUMN, reference.getPositionModel().getMnemonic());
                    }
                    else if (reference instanceof Account)
                    {
                        rowOutputHandler.setValue(REFERENCE_SOURCE_CATEGORY_COLUMN, reference.getParentPosition().getPositionModel().getMnemonic());
                    }
                    rowOutputHandler.setValue(REFERENCE_SOURCE_ID_COLUMN, Long.toString(reference.getObjectID()));

                    rowOutputHandler.setValue(
                            "DirectReference",
                            Boolean.toString(referenceChild.isDirectReference()));

                    rowOutputHandler.setValue(
                            "ShowDescendants",
                            Boolean.toString(referenceChild.isDrillDownEnabled()));

                    // Factor encodes the invert-sign flag as -1 when inverted and 1 otherwise.
                    int sign = referenceChild.isInvertSign() ? -1 : 1;
                    rowOutputHandler.setValue(
                            "Factor",
                            Integer.toString(sign));
                }
            }
        }
    }

    /**
     * Writes "Credit" for a CREDIT value holder and "Debit" for any other type, a null type
     * included; both are strings debitCreditTypeFor accepts on input.
     */
    private static class BalanceColumnWriter extends ElementColumnWriter<ValueHolder>
    {
        private static final String BALANCE_COLUMN = "Balance";

        private boolean blockPending = true;

        private BalanceColumnWriter(ValueHolder element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            rowOutputHandler.clearValue(BALANCE_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            ValueHolder element = getElement();
            String balance = element.getDebitCreditType() == DebitCreditType.CREDIT ? CREDIT_VALUE : DEBIT_VALUE;

            rowOutputHandler.setValue(BALANCE_COLUMN, balance);
        }
    }

    /**
     * Writes the category's object ID, the form setTransactionTypeCategory parses; without a
     * category the column stays cleared.
     */
    private static class TransactionTypeCategoryColumnWriter extends ElementColumnWriter<TransactionCategoryCapable>
    {
        private boolean blockPending = true;

        private TransactionTypeCategoryColumnWriter(TransactionCategoryCapable element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            rowOutputHandler.clearValue(TRANSACTION_TYPE_CATEGORY_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            TransactionCategory transactionTypeCategory = getElement().getTransactionCategory();
            if (transactionTypeCategory != null)
            {
                rowOutputHandler.setValue(TRANSACTION_TYPE_CATEGORY_COLUMN, Long.toString(transactionTypeCategory.getObjectID()));
            }
        }
    }

    /**
     * Writes the object ID of a sub ledger account's general ledger carried-forward account, the
     * same value createAccount accepts in TransferAccountID; an account without one leaves the
     * column cleared.
     */
    private static class TransferAccountIdColumnWriter extends ElementColumnWriter<Account>
    {
        private boolean blockPending = true;

        private TransferAccountIdColumnWriter(Account element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            rowOutputHandler.clearValue(TRANSFER_ACCOUNT_ID_OUTPUT_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            if (((BookableAccount) getElement()).getGeneralLedgerCarriedForwardAccount() != null)
            {
                rowOutputHandler.setValue(
                        TRANSFER_ACCOUNT_ID_OUTPUT_COLUMN,
                        String.valueOf(((BookableAccount) getElement()).getGeneralLedgerCarriedForwardAccount().getObjectID()));
            }
        }
    }

    /**
     * For a general ledger account in a saldo switch pair, writes the object ID of the opposite
     * account of the pair's activation account and that opposite account's index among its parent
     * position's combined position and account children. The attribute column is always null, and
     * an account outside any pair gets 0 and -1.
     */
    private static class NegativeParentColumnWriter extends ElementColumnWriter<Account>
    {
        private boolean blockPending = true;

        private NegativeParentColumnWriter(Account element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            Arrays.asList(
                    "NegativeParentID_Attribute",
                    "NegativeParentID",
                    "NegativeChildIndex")
                    .forEach(rowOutputHandler::clearValue);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new IllegalStateException("snh: iterator has no elements.");
            }
            blockPending = false;

            // Each lookup only runs when the account belongs to a switch pair; otherwise all three
            // stay null and the defaults below are written.
            boolean accountSaldoSwitchAccount = LedgerSaldoSwitchHandler.getInstance()
                                                        .isAccountSaldoSwitchAccount(getElement());
            BookableAccount switchParentAccount = accountSaldoSwitchAccount
                                                          ? LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchActivationAccount(getElement())
                                                          : null;
            BookableAccount switchChildAccount = accountSaldoSwitchAccount
                                                         ? LedgerSaldoSwitchHandler.getInstance().getOppositeSaldoSwitchAccount(switchParentAccount)
                                                         : null;
            FinancialPosition switchParentPosition = accountSaldoSwitchAccount
                                                             ? switchChildAccount.getParentPosition()
                                                             : null;

            rowOutputHandler.setValue("NegativeParentID_Attribute", (String) null);
            rowOutputHandler.setValue(
                "NegativeParentID",
                String.valueOf(accountSaldoSwitchAccount ? switchChildAccount.getObjectID() : 0L));
            rowOutputHandler.setValue(
                "NegativeChildIndex",
                String.valueOf(accountSaldoSwitchAccount ? switchParentPosition.getPositionAndAccountChildren().indexOf(switchChildAccount) : -1L));
        }
    }

    /**
     * Writes "true" or "false" as returned by isGeneralLedgerCarriedForwardAccount for the general
     * ledger account.
     */
    private static class TransferAccountColumnWriter extends ElementColumnWriter<Account>
    {
        private boolean blockPending = true;

        private TransferAccountColumnWriter(Account element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            rowOutputHandler.clearValue(TRANSFER_ACCOUNT_OUTPUT_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            rowOutputHandler.setValue(
                    TRANSFER_ACCOUNT_OUTPUT_COLUMN,
                    String.valueOf(((BookableAccount) getElement()).isGeneralLedgerCarriedForwardAccount()));
        }
    }

    /**
     * Only user-defined time series calculation types produce a value: AVERAGE becomes MeanValue,
     * LAST_VALUE becomes LastValue and SUM becomes Aggregation. Any other container or calculation
     * type leaves the column cleared, and an unlisted aggregation raises IllegalArgumentException.
     */
    private static class AggregationTypeColumnWriter extends ElementColumnWriter<CalculatedPosition>
    {
        private boolean blockPending = true;

        private AggregationTypeColumnWriter(CalculatedPosition element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            rowOutputHandler.clearValue(AGGREGATION_TYPE_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            CalculationDelegateContainer container = getElement().getCalculationDelegate().createContainer();
            if (container instanceof TimeSeriesCalculationDelegateContainer)
            {
                TimeSeriesCalculationType timeSeriesType = ((TimeSeriesCalculationDelegateContainer) container)
                                                                   .getTimeSeriesCalculationType();

                if (timeSeriesType instanceof UserDefinedCalculationType)
                {
                    UserDefinedCalculationType userDefinedType = (UserDefinedCalculationType) timeSeriesType;

                    String type;
                    switch (userDefinedType.getPeriodAggregationType())
                    {
                        case AVERAGE:
                            type = MEAN_VALUE_TYPE;
                            break;
                        case LAST_VALUE:
                            type = LAST_VALUE_TYPE;
                            break;
                        case SUM:
                            type = AGGREGATION_TYPE;
                            break;
                        default:
                            throw new IllegalArgumentException("snh: no other type is permitted!");
                    }

                    rowOutputHandler.setValue(AGGREGATION_TYPE_COLUMN, type);
                }
            }
        }
    }

    /**
     * Maps empty-position modes 1 to 4 onto the technical names of WHOLELINE, HALFLINE,
     * SEVERALLINE and DOUBLELINE; any other mode writes null into the column.
     */
    private static class SeparatorLineTypeColumnWriter extends ElementColumnWriter<EmptyPosition>
    {
        private boolean blockPending = true;

        private SeparatorLineTypeColumnWriter(EmptyPosition element) { super(element); }

        @Override
        protected boolean hasNextColumnBlock()
        {
            return blockPending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowOutputHandler)
        {
            rowOutputHandler.clearValue(SEPARATOR_LINE_TYPE_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException
        {
            if (!hasNextColumnBlock())
            {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            blockPending = false;

            String separatorLineTechnicalName = null;

            switch (getElement().getEmptyPositionMode())
            {
                case 1:
                    separatorLineTechnicalName = SeparationLine.WHOLELINE.getTechnicalName();
                    break;
                case 2:
                    separatorLineTechnicalName = SeparationLine.HALFLINE.getTechnicalName();
                    break;
                case 3:
                    separatorLineTechnicalName = SeparationLine.SEVERALLINE.getTechnicalName();
                    break;
                case 4:
                    separatorLineTechnicalName = SeparationLine.DOUBLELINE.getTechnicalName();
                    break;
                default:
                    break;
            }

            rowOutputHandler.setValue(SEPARATOR_LINE_TYPE_COLUMN, separatorLineTechnicalName);
        }
    }
}

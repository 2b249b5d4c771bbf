/*
 * Applies the structural part of an import row to an element handler. It first validates which
 * columns may be filled for the given Type. It then deletes, moves or creates the element,
 * depending on whether the handler already holds one and on the ParentID value. The column list is
 * a fixed set extended by columns from provider services, which are loaded once into a static
 * registry. In the update case it also applies a DefaultCurrency value through
 * TransactionCurrencyHandler, whose default methods look up a currency by name or ID and write it
 * only when it differs.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.CustomDefaultTransactionCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_lang.ServiceProvider;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

    /**
     * Built once when the class is initialised, so the provider columns found at that point are
     * shared by every instance, and services that appear later are not picked up.
     */
    private static final ColumnCreatorRegistry COLUMN_CREATOR_REGISTRY = new ColumnCreatorRegistry();

    /**
     * Name of the 'Type' column
     */
    public static final String TYPE = "Type";
    public static final String PARENT_ID_ATTRIBUTE = "ParentID_Attribute";
    /**
     * Name of the 'ParentID' column
     */
    public static final String PARENT_ID = "ParentID";
    public static final String CHILD_INDEX = "ChildIndex";

    public StructureColumnHandler(List<String> rowColumns) throws LNActionException {

        // The anonymous ArrayList subclass fills the column list in its instance initialiser
        // before super receives it; provider columns are added after the fixed ones.
        super(rowColumns, new ArrayList<Column>() {
            {
                add(new Column(TYPE, false));
                add(new Column(PARENT_ID_ATTRIBUTE, false));
                add(new Column(PARENT_ID, false));
                add(new Column(CHILD_INDEX, false));
                add(new Column("TransactionCurrency", false));
                add(new Column("DisplayCurrency", false));
                add(new Column("SourceID", false));
                add(new Column("SourceID_Attribute", false));
                add(new Column("GeneralLedgerID", false));
                add(new Column("Name", false));
                add(new Column("ID", false));
                add(new Column("ID_Attribute", false));
                add(new Column("FirstPeriodOfFiscalYear", false));
                add(new Column("SourceCurrencyID", false));
                add(new Column("SourceCurrencyID_Attribute", false));
                add(new Column("TargetCurrencyID", false));
                add(new Column("TargetCurrencyID_Attribute", false));
                add(new Column("StartMonth", false));
                add(new Column("EndMonth", false));
                add(new Column("TemplateDataLevelID", false));
                add(new Column("TemplateDataLevelID_Attribute", false));
                add(new Column("DefaultCurrency", false));
                add(new Column("DecimalDigits", false));
                add(new Column("ReferenceSourceCategory", false));
                add(new Column("ReferenceSourceID", false));
                add(new Column("ReferenceSourceID_Attribute", false));
                //Transfer account
                add(new Column("TransferAccountID", false));
                add(new Column("SuppressHideIfNull", false));
                add(new Column("TransactionTypeGroupSize", false));
                //Default Display Currency
                add(new Column("DefaultDisplayCurrency", false));
                //Exchange rate table
                add(new Column("ExchangeRateTableID", false));
                add(new Column("ExchangeRateTableID_Attribute", false));
                add(new Column("StandardConsolidationUnit", false));
                add(new Column("CreateAndAssignPartner", false));
                add(new Column("Partner", false));
                add(new Column("ConsolidationDimensionElement", false));
                add(new Column("ForceName", false));
                // additional columns contributed by column provider services
                for (StructureColumnHandlerColumnProviderService.ColumnCreator creator : COLUMN_CREATOR_REGISTRY.getColumnCreators()) {
                    add(creator.createColumn());
                }
            }
        });

    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {

        // When isInUse reports false, the whole row is skipped before any validation.
        if (!isInUse()) {
            return;
        }

        ElementHandler<?> handler = rowContext.getHandler();

        /*
         * Element type check
         */
        String type = getStringValueFor(TYPE, rowContext);

        // Column validation runs first, so a row that breaks a type rule or a [DELETE] rule throws
        // before anything is deleted, moved or created.
        checkColumnsForType(rowContext, handler, type);

        String parentAttribute = getStringValueFor(PARENT_ID_ATTRIBUTE, rowContext);
        String parentKey = getStringValueFor(PARENT_ID, rowContext);

        /*
         * Case Update
         */
        if (handler.hasElement()) {

            /*
             * Special case if ParentID equals [DELETE] keyword (=> single element-delete)
             */
            if (Util.equals(parentKey, "[DELETE]")) {
                // Structure permission is checked before deletion. Other checked columns cannot be
                // filled at this point, because checkColumnsForType rejects them alongside
                // [DELETE].
                handler.checkStructureChangeAllowed(ElementHandler.ElementOperation.DELETE);
                handler.deleteElement();
            } else {
                /*
                 * Move and/or update element
                 */
                if (!StringUtil.isEmpty(parentKey)) {
                    //Move the element
                    handler.checkStructureChangeAllowed(ElementHandler.ElementOperation.MOVE);
                    // A missing ChildIndex later becomes -1, while a value such as "2" goes
                    // through getIntValueFor. An empty ParentID skips the move entirely and leaves
                    // the element where it is.
                    String childIndexString = getStringValueFor(CHILD_INDEX, rowContext);

                    // Modify access is checked after the move permission and before moveElement,
                    // so no move happens when either check throws.
                    handler.checkModifyAccess();
                    String parentAttributeVal = rowContext.getAttribute(parentAttribute);
                    handler.moveElement(parentAttributeVal, parentKey,
                            childIndexString == null ? -1 : getIntValueFor(childIndexString), rowContext);
                }
            }

            //Check for existing transaction currency and apply if filled
            String transactionCurrency = getStringValueFor("DefaultCurrency", rowContext);
            // Reads the DefaultCurrency column, not TransactionCurrency; applyTransactionCurrency
            // ignores an empty value.
            applyTransactionCurrency(transactionCurrency, handler);

        } else {

            /*
             * Special case for erroneous Line containing ParentID-DELETE & no element create information (e.g. ID-Column)
             */
            if (Util.equals(parentKey, "[DELETE]")) {
                // Reached by a row such as ID=X, ParentID=[DELETE] whose element was not found. A
                // row with any other checked column filled would already have failed in
                // checkColumnsForType.
                throw LNActionException.createInternalError(UIText.textDE("Das zu löschende Element mit der ID '%1' konnte nicht gefunden werden!")
                        .param("%1", Text.safeValueOf(getStringValueFor("ID", rowContext)))
                        .build());
            }

            /*
             * Case Creation
             */

            // Check if all required details for creating the Element are set

            int typeIndex = getColumnIndex(TYPE);
            // This code treats Integer.MIN_VALUE as a Type column that is not present in the row
            // columns.
            if (typeIndex == Integer.MIN_VALUE) {
                throw LNActionException.createInternalError(
                        UIText.DE("Bei der Neuanlage muss die Spalte 'Type' angegeben sein!"));
            }

            String elementName = getStringValueFor("Name", rowContext);
            // Name must be non-empty for creation; the same column is read again below for the
            // Name conversion.
            if (StringUtil.isEmpty(elementName)) {
                throw LNActionException.createInternalError(UIText.DE("Beim Anlegen muss für die Spalte 'Name' ein Wert angegeben werden!"));
            }

            // Check validity of parentKey for Initial setup
            if (Util.equals(parentKey, "[DELETE]")) {
                throw LNActionException.createInternalError(UIText.textDE("Bei der Neuanlage darf in der Spalte '%1' nicht das Schlüsselwort '%2' verwendet werden!")
                        .param("%1", Text.valueOf(PARENT_ID))
                        .param("%2", Text.valueOf("[DELETE]"))
                        .build());
            }

            String childIndex = getStringValueFor(CHILD_INDEX, rowContext);

            // Both an empty ParentID and the keyword [ROOT] become null, which createElement
            // receives as no parent.
            if (StringUtil.isEmpty(parentKey) || Util.equals(parentKey, "[ROOT]")) {
                // indicate that no parent-key is given
                parentKey = null;
            }

            //Create the element
            Name elementName0 = Name.TYPE.convert(VarChar.safeValueOf(getStringValueFor("Name", rowContext)));

            // Passes this column handler and the row context along to element creation; childIndex
            // again defaults to -1 when the column has no value.
            handler.createElement(type,
                    elementName0,
                    rowContext.getAttribute(parentAttribute),
                    parentKey, childIndex == null ? -1 : getIntValueFor(childIndex),
                    this,
                    rowContext);
        }
    }

    /**
     * Every handler passes, so this handler runs for all element types and leaves type checks to
     * checkColumnsForType and the handler's own methods.
     */
    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> handler) {
        // Override, since we don't know here what type the element should be.
        return true;
    }

    /**
     * Checks every declared column that has a value in this row, except ID, ID_Attribute and
     * ParentID. Type, ParentID_Attribute, ChildIndex and Name face only the [DELETE] check, as
     * does every column when Type has no value; all others must also pass
     * structureColumnMatchesType. For example, with ParentID [DELETE] and Type filled, Type
     * triggers the rejection, so a delete row may only fill ID, ID_Attribute and ParentID.
     */
    private void checkColumnsForType(RowContext<ElementHandler<?>> rowContext, ElementHandler<?> handler, String type) throws LNActionException {
        /*
         * Columns "ID", "ID_Attribute" and "ParentID" are not checked
         */
        Set<String> checkTypes = new HashSet<>(Arrays.asList("ID", "ID_Attribute", PARENT_ID));
        // A HashSet visits columns in no fixed order, so when a row has several faults, which
        // error it reports is not defined.
        Set<String> columnNames = new HashSet<>(columns.size());
        for (Column c : columns) {
            if (!checkTypes.contains(c.getName())) {
                columnNames.add(c.getName());
            }
        }

        /*
         * Columns with names in this set are always allowed.
         */
        Set<String> allowedGroups = new HashSet<>(Arrays.asList(TYPE,
                PARENT_ID_ATTRIBUTE,
                CHILD_INDEX,
                "Name"
        ));

        for (String columnName : columnNames) {

            // Columns without a value in this row are never checked, so empty cells are always
            // allowed.
            if (getStringValueFor(columnName, rowContext) == null) {
                continue;
            }

            /*
             * If no type is given or it's an always allowed column, ok.
             */
            if (type == null || allowedGroups.contains(columnName)) {
                rejectValueWithDeleteParent(rowContext, columnName);
                continue;
            }

            /*
             * Otherwise verify, whether the column matches the type.
             */
            if (!handler.structureColumnMatchesType(type, columnName)) {
                throw LNActionException.createInternalError(UIText.textDE(
                        "Für die Kombination aus Kategorie '%1' und Typ '%2' wurde in der Spalte '%3' ein Wert gefunden! " +
                                "Die Spalte darf in diesem Kontext keinen Wert enthalten!").param("%1", Text.safeValueOf(handler.getCategory())).param("%2", Text.valueOf(type)).param("%3", Text.valueOf(columnName)).build());
            }
            rejectValueWithDeleteParent(rowContext, columnName);
        }
    }

    /**
     * Takes the found transactionCurrency as new transaction currency of the handler's element
     *
     * @param transactionCurrency the value form the defaultCurrency column
     * @param elementHandler      the elementHandler whose element receives the currency
     */
    private void applyTransactionCurrency(String transactionCurrency, ElementHandler<?> elementHandler) throws LNActionException {

        if (StringUtil.isEmpty(transactionCurrency)) {
            // no transactionCurrency was set
            return;
        }

        // Only element handlers that also implement TransactionCurrencyHandler take the currency;
        // for others a filled DefaultCurrency is silently ignored.
        if (elementHandler instanceof TransactionCurrencyHandler) {
            TransactionCurrencyHandler currencyHandler = (TransactionCurrencyHandler) elementHandler;
            // An unknown currency throws here, so nothing is written.
            TransactionCurrency lookedUpTransactionCurrency = currencyHandler.findTransactionCurrencyOrThrow(transactionCurrency);
            currencyHandler.setTransactionCurrency(elementHandler.getElement(), lookedUpTransactionCurrency);
        }
    }


    /**
     * If 'ParentKey' Column contains DELETE-Keyword, the complete row with some values set is erroneous.
     */
    private void rejectValueWithDeleteParent(RowContext<ElementHandler<?>> rowContext, String columnName) throws LNActionException {

        // ParentID is re-read on each call, so the exception fires at the first filled column met
        // while ParentID is [DELETE].
        if (Util.equals(getStringValueFor(PARENT_ID, rowContext), "[DELETE]")) {

            throw LNActionException.createInternalError(UIText.textDE("Wenn in der Spalte '%1' das Schlüsselwort '%2' " +
                    "verwendet wurde, darf die Spalte '%3' nicht gefüllt sein!")
                    .param("%1", Text.valueOf(PARENT_ID))
                    .param("%2", Text.valueOf("[DELETE]"))
                    .param("%3", Text.safeValueOf(columnName))
                    .build());
        }
    }

    /**
     * Mixin whose default methods look up a currency by name or ID and store it on a FinancialArea
     * or ConsolidationDimensionElement, so implementers need no code of their own.
     */
    interface TransactionCurrencyHandler {

        default @NotNull
        TransactionCurrency findTransactionCurrencyOrThrow(@Nullable String currencyNameOrId) throws LNActionException {
            // An empty anonymous TransactionCurrencyLookup is created only to call its
            // findTransactionCurrency; a null result becomes an error that names the requested
            // currency.
            TransactionCurrency transactionCurrency = new GroupElementHandler.TransactionCurrencyLookup() {
            }.findTransactionCurrency(currencyNameOrId);
            if (transactionCurrency == null) {
                throw LNActionException.createInternalError(UIText.textDE("Die Transaktionswährung '%1' konnte nicht gefunden werden!")
                        .param("%1", Name.safeValueOf(currencyNameOrId))
                        .build());
            } else {
                return transactionCurrency;
            }
        }

        default void setTransactionCurrency(Identifiable element, @NotNull TransactionCurrency currency) {
            // Element types other than these two are left unchanged.
            if (element instanceof FinancialArea) {
                FinancialAreaCurrencySupport currencySupport = ((FinancialArea) element).getCurrencySupport();
                // For a FinancialArea, the current value is read through
                // CustomDefaultTransactionCurrencySupport and written through the plain currency
                // support.
                setIfChanged(currency,
                        ((CustomDefaultTransactionCurrencySupport) currencySupport)::getDefaultTransactionCurrency,
                        currencySupport::setDefaultTransactionCurrency);
            } else if (element instanceof ConsolidationDimensionElement) {
                ConsolidationDimensionElement consolidationDimensionElement = (ConsolidationDimensionElement) element;
                setIfChanged(currency,
                        consolidationDimensionElement::getTransactionCurrency,
                        consolidationDimensionElement::setTransactionCurrency);
            }
        }

        /**
         * The setter is called only when Util.equals finds the old and new values different, so an
         * unchanged currency causes no write.
         */
        private static <T> void setIfChanged(@NotNull T newValue, @NotNull Supplier<T> currentValueProvider, @NotNull Consumer<T> newValueConsumer) {
            if (!Util.equals(currentValueProvider.get(), newValue)) {
                newValueConsumer.accept(newValue);
            }
        }

    }

    /**
     * Collects column creators from every StructureColumnHandlerColumnProviderService found, in
     * iteration order; the list is filled once, in the constructor.
     */
    private static class ColumnCreatorRegistry {
        private final List<StructureColumnHandlerColumnProviderService.ColumnCreator> creators = new ArrayList<>();

        private ColumnCreatorRegistry() {
            loadColumnCreators();
        }

        private void loadColumnCreators() {
            // ServiceProvider receives a supplier that builds a ServiceLoader on this class's
            // class loader.
            Iterator<StructureColumnHandlerColumnProviderService> services = ServiceProvider.getServiceIterator(StructureColumnHandlerColumnProviderService.class,
                    () -> ServiceLoader.load(StructureColumnHandlerColumnProviderService.class, getClass().getClassLoader()));
            while (services.hasNext()) {
                StructureColumnHandlerColumnProviderService service = services.next();
                // Lists from several services are concatenated; duplicate column names are not
                // filtered here.
                creators.addAll(service.getColumnHandlerCreators());
            }
        }

        List<StructureColumnHandlerColumnProviderService.ColumnCreator> getColumnCreators() {
            return creators;
        }
    }
}

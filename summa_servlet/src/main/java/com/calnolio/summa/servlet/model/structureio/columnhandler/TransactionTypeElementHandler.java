/*
 * Reads and writes the tree of transaction categories, groups and transaction types for structure
 * import and export, and handles access checks, permissions and ordering for its elements. Rows
 * with a category key create either a new category or a user-defined transaction type under a
 * resolved group, and moveElement reorders an existing element among its siblings. On output, each
 * element gets a type key from getElementTypeKey, a parent position from createOutputElement, and
 * up to one extra column from a single-use column writer. Methods that act on an existing row use
 * the current element from getElement(), while model-level lookups and sorting go through
 * SummaRoot.current().getTransactionTypeModel(). Wherever a position comes from
 * calcInsertChildIndex, a result of -1 leaves the sibling order unchanged.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.AbstractTransactionTypeImpl;
import com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeElementHandler extends ElementHandler<TransactionTypeModelElement> {
    /**
     * Element type keys written into output rows. structureColumnMatchesType compares incoming
     * categories against them, and of these keys only the category key and the plain transaction
     * type key are accepted for creation.
     */
    private static final String CATEGORY_TRANSACTION_TYPE_CATEGORY = "TransactionTypeCategory";
    private static final String CATEGORY_TRANSACTION_TYPE_GROUP = "TransactionTypeGroup";
    private static final String CATEGORY_DEFAULT_TRANSACTION_TYPE = "DefaultTransactionType";
    public static final String CATEGORY_TRANSACTION_TYPE = "TransactionType";
    private static final String CATEGORY_CURRENCY_CONVERSION_TRANSACTION_TYPE = "CurrencyConversionTransactionType";
    private static final String CATEGORY_QUERY_DEFAULT_TRANSACTION_TYPE = "QueryDefaultTransactionType";
    private static final String CATEGORY_QUERY_START_TRANSACTION_TYPE = "QueryStartTransactionType";
    private static final String CATEGORY_QUERY_END_TRANSACTION_TYPE = "QueryEndTransactionType";
    private static final String CATEGORY_QUERY_DURATION_TRANSACTION_TYPE = "QueryDurationTransactionType";
    /**
     * Extra column holding the number of groups in a category. On creation it sets the size of the
     * new category, and it falls back to 1 when empty.
     */
    static final String TRANSACTION_TYPE_GROUP_SIZE = "TransactionTypeGroupSize";
    /**
     * Extra column holding the show-always flag of a transaction type, written with
     * Boolean.toString, so its value is "true" or "false".
     */
    static final String SUPPRESS_HIDE_IF_NULL = "SuppressHideIfNull";

    public TransactionTypeElementHandler(Set<String> types) {
        super(types);
    }

    @Override
    public long getWorkspaceOID() {
        // Fixed workspace id for this handler.
        return 1500L;
    }

    @Override
    @NotNull
    public UIName getWorkspaceName() {
        return UIName.DE("Bewegungsarten");
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable identifiable) {
        return LicenseModule.FI_BASIS;
    }

    @Override
    protected boolean structureColumnMatchesType(@NotNull String category, @NotNull String column) {
        // Decides which extra column applies to which element type key. For example,
        // "TransactionTypeCategory" with "TransactionTypeGroupSize" gives true, while the group
        // and query keys fall to default and match no extra column.
        return switch (category) {
            case CATEGORY_TRANSACTION_TYPE_CATEGORY -> column.equals(TRANSACTION_TYPE_GROUP_SIZE);

            case CATEGORY_DEFAULT_TRANSACTION_TYPE, CATEGORY_TRANSACTION_TYPE,
                    CATEGORY_CURRENCY_CONVERSION_TRANSACTION_TYPE -> column.equals(SUPPRESS_HIDE_IF_NULL);

            default -> false;
        };
    }

    @Override
    public String getCategory() {
        return CATEGORY_TRANSACTION_TYPE;
    }

    @Override
    protected TransactionTypeModelElement checkAccessibility(Identifiable identifiable, boolean createRoot)
            throws LNActionException {
        // Anything that is not a transaction type model element is rejected with an internal error
        // naming its object id. The createRoot flag plays no part here.
        if (!(identifiable instanceof TransactionTypeModelElement)) {
            throw LNActionException.createInternalError((Data) UIText.textDE("Das Objekt mit der oid '%1' ist keine Bewegungsart!")
                    .param("%1", identifiable.getObjectID()).build());
        }
        return (TransactionTypeModelElement) identifiable;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.TRANSACTIONTYPE;
    }

    @Override
    protected boolean supportsAttributables() {
        return true;
    }

    @Override
    protected void fillDeepIdentifiableList(List<TransactionTypeModelElement> identifiableList,
            TransactionTypeModelElement rootIdentifiable) {
        // Builds a pre-order list: the element itself comes first, then its descendants. A
        // category descends into its child elements and a group into its transaction types, so a
        // category C holding group G with types T1 and T2 gives [C, G, T1, T2].
        identifiableList.add(rootIdentifiable);

        if (rootIdentifiable instanceof TransactionCategory) {
            TransactionCategory category = (TransactionCategory) rootIdentifiable;
            Iterator<? extends TransactionTypeModelElement> it = category.getChildElementsAsIterator();
            while (it.hasNext()) {
                fillDeepIdentifiableList(identifiableList, it.next());
            }
        }
        if (rootIdentifiable instanceof TransactionGroup) {
            TransactionGroup group = (TransactionGroup) rootIdentifiable;

            for (TransactionType tt : group.getTransactionTypes()) {
                // The cast requires every transaction type of a group to also be a model element.
                fillDeepIdentifiableList(identifiableList, (TransactionTypeModelElement) tt);
            }
        }
    }

    @Override
    protected ElementType getElementType() {
        return ElementType.NON_ROOT;
    }

    @Override
    protected Iterator<? extends Attributable> getAllIdentifiables() {
        // The LinkedHashSet keeps the order in which the model returns its attributables and drops
        // any duplicates.
        Set<Attributable> rootIdentifiables = new LinkedHashSet<>();
        TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
        CollectionUtil.addAllToCollection(rootIdentifiables, model.getAllAttributables());
        return rootIdentifiables.iterator();
    }

    @Override
    protected TransactionTypeModelElement doCreateElement(String category, @NotNull Name name, String parentAttribute,
            String parentAttributeValue, int insertOrder, @NotNull StructureColumnHandler columnHandler,
            @NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
        // The name is checked before dispatching, so an empty name fails for both the category and
        // the transaction type path.
        checkNameNotEmpty((NameData) name);

        // Only the category key and the plain transaction type key can create elements. Every
        // other key, including null, ends in the internal error below.
        if (Util.equals(category, CATEGORY_TRANSACTION_TYPE_CATEGORY)) {
            return createCategory(name, insertOrder, columnHandler, context);
        }
        if (Util.equals(category, CATEGORY_TRANSACTION_TYPE)) {
            return createTransactionType(name, insertOrder, parentAttribute, parentAttributeValue, context);
        }
        throw LNActionException.createInternalError(
                (Data) UIText.textDE("Für die Kategorie 'TransactionType' wurde der nicht unterstützte Typ '%1' für die Neuanlage angegeben!")
                        .param("%1", (Data) Text.safeValueOf(category))
                        .build());
    }

    @Override
    protected void moveElement(String attribute, final String attributeValue, int orderNumber,
            @NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
        // Categories sit at the top level only, so any parent value is rejected. Reordering
        // happens among the sortable children of the whole model.
        if (getElement() instanceof TransactionCategory) {
            if (!StringUtil.isEmpty(attributeValue)) {
                throw LNActionException.createInternalError((Data) UIText.DE("Bewegungsartenkategorien dürfen keinen Parent besitzen!"));
            }
            TransactionCategory category = (TransactionCategory) getElement();
            List<? extends TransactionTypeModelElement> children =
                    SummaRoot.current().getTransactionTypeModel().getSortableChildren();
            // Removing the element before inserting it at the computed index keeps it from
            // appearing twice. For example, [A, B, C] with C moved to index 0 becomes [C, A, B].
            int index = calcInsertChildIndex(category, orderNumber, children);
            if (index != -1) {
                final List<TransactionTypeModelElement> sortList = new ArrayList<>(children);
                sortList.remove(category);
                sortList.add(index, category);
                SummaRoot.current().getTransactionTypeModel().sort((List) sortList);
            }
        } else if (getElement() instanceof TransactionType && !(getElement() instanceof QueryTransactionType)) {
            TransactionType subject = (TransactionType) getElement();
            final TransactionGroup group = subject.getTransactionGroup();

            // A given parent must resolve, with write permission, to the group the type already
            // belongs to, or the call fails. A type can therefore be reordered within its own
            // group but never moved to another one.
            if (!StringUtil.isEmpty(attributeValue)) {
                TransactionTypeModelElement parent =
                        searchIdentifiableThrowException(context.getAttribute(attribute), attributeValue,
                                ObjectHandler.PermissionCheckType.WRITE, context.getAttributableCache());
                if (!Util.equals(parent, group)) {
                    throw LNActionException.createInternalError((Data) UIText.DE("Bewegungsarten können nicht verschoben werden!"));
                }
            }

            // Sorting uses the group's sortable children, so the computed index is relative to the
            // type's siblings only.
            List<? extends TransactionType> children = group.getSortableChildren();
            int index = calcInsertChildIndex(getElement(), orderNumber, children);
            if (index != -1) {
                final List<TransactionType> sortList = new ArrayList<>(children);
                sortList.remove(subject);
                sortList.add(index, subject);
                group.sort(sortList);
            }
        }
    }

    @Override
    protected Permission getModifyPermission() {
        return SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES;
    }

    @Override
    protected Permission getReadPermission(TransactionTypeModelElement transactionTypeModelElement) {
        return SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES;
    }

    @Override
    protected void setRowFormatID(int RowFormatID) throws LNActionException {
        // No element in this tree accepts a row format id, so setting one always fails with an
        // error naming the element.
        throw LNActionException.createInternalError(
                (Data) UIText.textDE("Für das Element '%1' kann die RowFormatID nicht gesetzt werden!")
                        .param("%1", (Data) getElement().getName())
                        .build());
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        // Only categories take a symbol, and every other element kind fails with an error naming
        // it.
        if (getElement() instanceof TransactionCategory) {
            TransactionCategory category = (TransactionCategory) getElement();
            category.setSymbol(symbol);
        } else {
            throw LNActionException.createInternalError(
                    (Data) UIText.textDE("Für das Element '%1' kann das Icon nicht gesetzt werden!")
                            .param("%1", (Data) getElement().getName())
                            .build());
        }
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(TransactionTypeModelElement element) {
        // Categories get a writer for the group count; default, user-defined and
        // currency-difference types get one for the show-always flag; all other elements get no
        // extra columns. Each writer emits a single block: pending starts true and is cleared on
        // the first processNextColumnBlock, so hasNextColumnBlock returns false from then on.
        if (element instanceof TransactionCategory) {
            return Collections.singletonList(new ElementColumnWriter<TransactionTypeModelElement>(element) {
                @Override
                protected boolean hasNextColumnBlock() {
                    return pending;
                }

                @Override
                protected void clearColumnValues(RowOutputHandler output) {
                    output.clearValue(TRANSACTION_TYPE_GROUP_SIZE);
                }

                @Override
                protected void processNextColumnBlock(RowOutputHandler output)
                        throws RowOutputHandler.OutputRowFilteredException {
                    pending = false;
                    // The group count is read when the row is written. A category holding 3 groups
                    // is written as "3".
                    int size = ((TransactionCategory)getElement()).getTransactionGroups().size();
                    output.setValue(TRANSACTION_TYPE_GROUP_SIZE, Integer.toString(size));
                }

                private boolean pending = true;
            });
        } else if (element instanceof DefaultTransactionType || element instanceof UserDefinedTransactionType ||
                element instanceof CurrencyDifferenceTransactionType) {
            return Collections.singletonList(new ElementColumnWriter<TransactionTypeModelElement>(element) {
                @Override
                protected boolean hasNextColumnBlock() {
                    return pending;
                }

                @Override
                protected void clearColumnValues(RowOutputHandler output) {
                    output.clearValue(SUPPRESS_HIDE_IF_NULL);
                }

                @Override
                protected void processNextColumnBlock(RowOutputHandler output)
                        throws RowOutputHandler.OutputRowFilteredException {
                    pending = false;
                    // The flag is taken from the element at write time, after casting it to
                    // TransactionType.
                    output.setValue(SUPPRESS_HIDE_IF_NULL,
                            Boolean.toString(((TransactionType)getElement()).isShowAlways()));
                }

                private boolean pending = true;
            });
        } else {
            return Collections.emptyList();
        }
    }

    @NotNull
    @Override
    protected OutputElementContainer createOutputElement(@NotNull TransactionTypeModelElement element) {
        // Non-categorized query types and the default transaction type are written as root entries
        // without a parent. Every other element is written with its parent and list index.
        if (element instanceof NonCategorizedQueryTransactionType || element instanceof DefaultTransactionType) {
            return OutputElementContainer.createForRootElement(element,
                    CATEGORY_TRANSACTION_TYPE, getElementTypeKey(element));
        }
        return OutputElementContainer.create(element, element.getParent(), element.getListIndex(),
                getElementTypeKey(element), CATEGORY_TRANSACTION_TYPE, null, null);
    }

    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columnNamesToTypes) {
        // Declares the output types of the extra columns: the group size as INT and the flag as
        // BOOLEAN, matching the strings the column writers produce.
        columnNamesToTypes.put(TRANSACTION_TYPE_GROUP_SIZE, DataTypes.INT);
        columnNamesToTypes.put(SUPPRESS_HIDE_IF_NULL, DataTypes.BOOLEAN);
    }

    /**
     * Accepts the same three element kinds that get a show-always writer and fails for all others.
     * The cast requires each of those kinds to extend AbstractTransactionTypeImpl.
     */
    void setShowAlways(boolean showAlways) throws LNActionException {
        if (getElement() instanceof DefaultTransactionType || getElement() instanceof UserDefinedTransactionType ||
                getElement() instanceof CurrencyDifferenceTransactionType) {
            ((AbstractTransactionTypeImpl)getElement()).setShowAlways(showAlways);
        } else {
            throw LNActionException.createInternalError(
                    (Data) UIText.textDE("Für das Element '%1' kann 'SuppressHideIfNull' nicht gesetzt werden!")
                            .param("%1", (Data) getElement().getName())
                            .build());
        }
    }

    private TransactionTypeModelElement createCategory(Name name, int insertOrder, StructureColumnHandler columnHandler,
            RowContext<ElementHandler<?>> context) throws LNActionException {
        // The size comes from the row's group size column. An empty value keeps the default of 1,
        // and a non-numeric value such as "abc" becomes an internal error wrapping the
        // NumberFormatException.
        String sizeAsStr = columnHandler.getStringValueFor(TRANSACTION_TYPE_GROUP_SIZE, context);
        int size = 1;
        if (!StringUtil.isEmpty(sizeAsStr)) {
            try {
                size = Integer.parseInt(sizeAsStr);
            } catch (NumberFormatException e) {
                throw LNActionException.createInternalError(e);
            }
        }
        // Every new category gets the same fixed symbol, which setSymbol can replace later.
        TransactionCategory category = new TransactionCategory(NameAndAttributes.valueOf(name), true, size,
                Symbol.ACCOUNT_ACCRUAL_YELLOW_16);
        TransactionTypeModel model = SummaRoot.current().getTransactionTypeModel();
        // Working on a copy of the model's sortable children, the category is removed before
        // insertion; List.remove does nothing when the list does not hold it, so this works
        // whether or not the new category is already listed.
        List<TransactionTypeModelElement> sortedList = new ArrayList<>(model.getSortableChildren());
        int index = calcInsertChildIndex(category, insertOrder, sortedList);
        if (index != -1) {
            sortedList.remove(category);
            sortedList.add(index, category);
            model.sort((List) sortedList);
        }
        return category;
    }

    private TransactionTypeModelElement createTransactionType(final Name name, int insertOrder, String parentAttribute,
            final String parentAttributeValue, final RowContext<ElementHandler<?>> context) throws LNActionException {
        TransactionTypeModelElement parent;
        // Without a parent value, the type goes into the model's default category. Otherwise the
        // parent is looked up with write permission, and the lookup throws if nothing is found.
        if (StringUtil.isEmpty(parentAttributeValue)) {
            parent = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory();
        } else {
            parent = searchIdentifiableThrowException(parentAttribute, parentAttributeValue,
                    ObjectHandler.PermissionCheckType.WRITE, context.getAttributableCache());
        }
        if (parent instanceof TransactionCategory || parent instanceof TransactionGroup) {
            TransactionGroup group;
            // A category parent stands for its default group, while a group parent is used
            // directly. For example, a row naming a category puts the new type into that
            // category's default group.
            if (parent instanceof TransactionCategory) {
                group = ((TransactionCategory) parent).getDefaultTransactionGroup();
            } else {
                group = (TransactionGroup) parent;
            }
            UserDefinedTransactionType transactionType = UserDefinedTransactionType.create(NameAndAttributes.valueOf(name),
                    true, group);
            List<TransactionType> sortedList = new ArrayList<>(group.getSortableChildren());
            int index = calcInsertChildIndex(transactionType, insertOrder, sortedList);
            if (index != -1) {
                sortedList.remove(transactionType);
                sortedList.add(index, transactionType);
                group.sort(sortedList);
            }
            // The persistent assignment state check runs only on this path, after the new type has
            // been created and sorted, and not when a category is created.
            PersistentAssignmentStateController.getInstance().checkAllPersistentAssignmentStateConfigOwner();
            return transactionType;
        } else {
            throw LNActionException.createInternalError(
                    (Data) UIText.textDE("Das Element '%1' ist nicht als Parent für Bewegungsarten geeignet!")
                            .param("%1", (Data) parent.getName())
                            .build());
        }
    }

    private static String getElementTypeKey(TransactionTypeModelElement element) {
        // The model's default transaction type is matched by identity and checked first, so it
        // always gets the default key even if it is also an instance of a class tested further
        // down.
        if (element == SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType()) {
            return CATEGORY_DEFAULT_TRANSACTION_TYPE;
        }
        if (element instanceof UserDefinedTransactionType) {
            return CATEGORY_TRANSACTION_TYPE;
        }
        if (element instanceof TransactionCategory) {
            return CATEGORY_TRANSACTION_TYPE_CATEGORY;
        }
        if (element instanceof TransactionGroup) {
            return CATEGORY_TRANSACTION_TYPE_GROUP;
        }
        if (element instanceof CurrencyDifferenceTransactionType) {
            return CATEGORY_CURRENCY_CONVERSION_TRANSACTION_TYPE;
        }
        if (element instanceof QueryTransactionType) {
            QueryTransactionType queryTransactionType = (QueryTransactionType) element;
            // Maps the query value type to a key: Default, Start and End keep their names, and
            // Change maps to the duration key. Any other value raises IllegalArgumentException.
            switch (queryTransactionType.getValueType()) {
                case Default:
                    return CATEGORY_QUERY_DEFAULT_TRANSACTION_TYPE;
                case Start:
                    return CATEGORY_QUERY_START_TRANSACTION_TYPE;
                case End:
                    return CATEGORY_QUERY_END_TRANSACTION_TYPE;
                case Change:
                    return CATEGORY_QUERY_DURATION_TRANSACTION_TYPE;
                default:
                    throw new IllegalArgumentException("unknown queryValueType: " + queryTransactionType.getValueType().name());
            }
        }
        // An element of none of the listed kinds raises a ClassCastException naming its class.
        throw new ClassCastException("unknown TransactionTypeModelElement: " + element.getClass().getName());
    }
}

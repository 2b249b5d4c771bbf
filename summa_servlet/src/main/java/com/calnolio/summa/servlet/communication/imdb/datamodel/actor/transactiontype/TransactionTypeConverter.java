/*
 * Converts transaction types, groups and categories from the database model into API refs, value
 * objects and display trees. Identifiables become TreeDataNodes, with categories and groups
 * expanded into their children. Those nodes become NamedRefs or generic WNode trees.
 * createDefaultFicoTree then reshapes the converted tree and prepends the default type and a
 * folder of query types. The toTransactionTypeRef/toOid pairs map a fixed set of internal oids to
 * API constants in both directions, so every conversion that emits refs goes through them.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WLeaf;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.transaction_type.TransactionType;
import com.calnolio.fi_api.transaction_type.TransactionTypeApi;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategory;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroup;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroupRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.AbstractCategorizedTransactionTypeImpl;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionTypeValueType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public final class TransactionTypeConverter {

    /**
     * Throwing here stops instantiation even through reflection; the class offers only static
     * helpers.
     */
    private TransactionTypeConverter() {
        throw new ShouldNeverHappenException("snh: don't call constructor");
    }

    /**
     * Converts an identifiable to a NamedRef.
     */
    @NotNull
    public static NamedRef convertIdentifiableToNamedRef(@NotNull Identifiable identifiable) {
        // Converting to a TreeDataNode first means categories and groups arrive with their
        // children attached, although only the top node is used for the ref, name, icon and row
        // format.
        return convertTreeDataNodeToNamedRef(convertIdentifiableToTreeDataNode(identifiable));
    }

    /**
     * Converts a TreeDataNode to a NamedRef.
     */
    @NotNull
    public static NamedRef convertTreeDataNodeToNamedRef(@NotNull TreeDataNode treeDataNode) {
        // The name is rendered in the current display format context, so the same node can yield
        // different names under different locales.
        String name = DisplayDataFormatContextManager.toDisplayString(treeDataNode.getNameData());
        Image iconSource = DocumentSugar.createIconSource(treeDataNode.getSymbol());
        int rowFormatID = treeDataNode.getRowFormatID();

        // nodeToRef picks the ref subtype from the node's delegate class or node type, so the
        // NamedRef carries a category, group, transaction type or folder ref.
        return NamedRef.of(nodeToRef(treeDataNode), name, iconSource, rowFormatID);
    }

    /**
     * Converts an identifiable to a TreeDataNode.
     */
    @NotNull
    public static TreeDataNode convertIdentifiableToTreeDataNode(Identifiable identifiable) {
        // Categories and groups are expanded recursively into nodes with children; any other
        // identifiable gets only its own view, with no children added here.
        if (identifiable instanceof TransactionCategory) {
            return categoryToTreeDataNode((TransactionCategory) identifiable);
        } else if (identifiable instanceof TransactionGroup) {
            return groupToTreeDataNode((TransactionGroup) identifiable);
        }

        // The cast assumes every other identifiable passed in produces a TreeDataNode view;
        // otherwise it fails with a ClassCastException.
        return (TreeDataNode) identifiable.createIdentifiableView();
    }

    /**
     * Converts a TreeDataNode to a WNode&lt;T&gt; using the supplied converter function.
     */
    public static <T> WNode<T>
            convertTreeDataNodeToWNodeUsingConverter(@NotNull TreeDataNode treeDataNode, Function<TreeDataNode, T> converter) {
        // The raw WBranch holds the converted payload; every node, even one with no children,
        // becomes a branch rather than a leaf.
        WBranch branch = WBranch.of(converter.apply(treeDataNode));

        for (TreeDataNode child : treeDataNode.getChildren()) {
            // Skip query transaction types and the default transaction type
            if (isQueryOrDefaultTransactionType(child)) {
                // Query and default types are left out here; createDefaultFicoTree adds them back
                // separately at the top of the tree.
                continue;
            }

            // Lift the transaction types of a group that is the only group in its category
            if (isSoleGroupInCategory(child)) {
                // The group node itself is dropped and its transaction types become direct
                // children of the current branch, each as an empty branch. Their own children are
                // not converted.
                child.getChildren().forEach(transactionType -> {
                    if (!isQueryOrDefaultTransactionType(transactionType)) {
                        // Query and default types are filtered again at this level, because the
                        // group's children are not passed through the outer loop's check.
                        branch.children().inject(WBranch.of(converter.apply(transactionType)));
                    }
                });

                continue;
            }

            // Any other child is converted recursively with the same converter, so the filtering
            // and lifting apply at every depth.
            branch.children().inject(convertTreeDataNodeToWNodeUsingConverter(child, converter));
        }

        return branch;
    }

    /**
     * Produce from the internal oid the API TransactionTypeRef class.
     * Needed for constants like QueryAll.
     */
    public static TransactionTypeRef toTransactionTypeRef(long oid) {
        // Each listed oid maps to one API constant, and toOid maps each constant back to the same
        // oid. For example, 1514 yields querySaldo() and toOid(querySaldo()) returns 1514. Any
        // unlisted oid becomes a plain ref.
        if (oid == -9999) {
            return TransactionTypeApi.queryAll();
        } else if (oid == 1514) {
            return TransactionTypeApi.querySaldo();
        } else if (oid == 1512) {
            return TransactionTypeApi.queryStart();
        } else if (oid == 1513) {
            return TransactionTypeApi.queryVZ();
        } else if (oid == 1501) {
            return TransactionTypeApi.transactionTypeDefault();
        } else if (oid == 1511) {
            return TransactionTypeApi.queryDefault();
        }

        return TransactionTypeRef.of(oid);
    }

    /**
     * Produce the internal oid from the API ref class.
     * Ensures all constants have their internal oid.
     */
    public static long toOid(TransactionTypeRef ref) {
        // Constants are matched with equals before the reserved-range check, so each listed
        // constant still gets its internal oid even if its own ref oid lies in the reserved range.
        if (ref.equals(TransactionTypeApi.queryAll())) {
            return -9999;
        } else if (ref.equals(TransactionTypeApi.querySaldo())) {
            return 1514;
        } else if (ref.equals(TransactionTypeApi.queryStart())) {
            return 1512;
        } else if (ref.equals(TransactionTypeApi.queryVZ())) {
            return 1513;
        } else if (ref.equals(TransactionTypeApi.transactionTypeDefault())) {
            return 1501;
        } else if (ref.equals(TransactionTypeApi.queryDefault())) {
            return 1511;
        } else if (ref.oid < FiBasisActorApi.reserved()) {
            // A ref whose oid is below the reserved bound but matches none of the six constants is
            // rejected as a bad request instead of passing through as a raw oid.
            throw new ActorRuntimeException(Failure.badRequest(String.format("Unknown constant of type %s with oid %d!",
                    ref.getClass().getName(), ref.oid)));
        }

        return ref.oid;
    }

    public static TransactionTypeCategoryRef toTransactionTypeCategoryRef(long oid) {
        // The one category constant: oid 1510 maps to transactionTypeCategoryNone(), and any other
        // oid becomes a plain category ref.
        if (oid == 1510) {
            return TransactionTypeApi.transactionTypeCategoryNone();
        }

        return TransactionTypeCategoryRef.of(oid);
    }

    public static long toOid(TransactionTypeCategoryRef ref) {
        // Mirrors the transaction type version, but an unknown reserved oid raises
        // IllegalArgumentException instead of an actor bad-request failure.
        if (ref.equals(TransactionTypeApi.transactionTypeCategoryNone())) {
            return 1510;
        } else if (ref.oid < FiBasisActorApi.reserved()) {
            throw new IllegalArgumentException(String.format("Unknown constant of type %s with oid %d!",
                    ref.getClass().getName(), ref.oid));
        }

        return ref.oid;
    }

    @NotNull
    public static TransactionType
            toFicoTransactionType(TransactionTypeRef ref, com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType summaTransactionType) {
        // A type counts as a delta type only if it is a query type whose value type is Change; the
        // cast is reached only after isQueryTransactionType() returns true.
        final boolean isDeltaType = summaTransactionType.isQueryTransactionType() &&
                ((QueryTransactionType) summaTransactionType).getValueType() == QueryTransactionTypeValueType.Change;

        final TransactionTypeGroupRef groupRef;
        final TransactionTypeCategoryRef categoryRef;

        // Only categorized implementations get group and category refs; every other type is built
        // with both refs null.
        if (summaTransactionType instanceof AbstractCategorizedTransactionTypeImpl) {
            TransactionGroup group = summaTransactionType.getTransactionGroup();

            groupRef = TransactionTypeGroupRef.of(group.getObjectID());
            // The category oid goes through toTransactionTypeCategoryRef, so the none-category oid
            // becomes its API constant.
            categoryRef = toTransactionTypeCategoryRef(group.getTransactionCategory().getObjectID());
        } else {
            groupRef = null;
            categoryRef = null;
        }

        // The value object is built inside the wrapper with Failure::badRequest as the failure
        // factory, so a construction error is reported as a bad request.
        return ActorErrorWrapperUtil.wrapObjectCreation(() -> TransactionType.of(ref, summaTransactionType.getName().stringValue(), isDeltaType,
                toFicoTransactionTypeKind(summaTransactionType), categoryRef, groupRef), Failure::badRequest);
    }

    @NotNull
    public static TransactionTypeGroup
            toFicoTransactionTypeGroup(TransactionTypeGroupRef ref, TransactionGroup transactionGroup) {
        String name = transactionGroup.getName().stringValue();
        TransactionTypeCategoryRef category =
                TransactionTypeConverter.toTransactionTypeCategoryRef(transactionGroup.getTransactionCategory().getObjectID());
        // The consolidation and currency-difference types are mapped through toTransactionTypeRef,
        // so an oid that stands for an API constant becomes that constant.
        TransactionTypeRef initial =
                TransactionTypeConverter.toTransactionTypeRef(transactionGroup.getInitialConsolidationTransactionType().getObjectID());
        TransactionTypeRef results =
                TransactionTypeConverter.toTransactionTypeRef(transactionGroup.getEndConsolidationTransactionType().getObjectID());
        TransactionTypeRef difference =
                TransactionTypeConverter.toTransactionTypeRef(transactionGroup.getCurrencyDifferenceTT().getObjectID());

        // Every type in the group is converted with its own ref. Collecting into a WSet means
        // entries that are equal under TransactionType equality are kept once.
        WSet<TransactionType> transactionTypes = transactionGroup.getTransactionTypes().stream()
                        .map(summaTT ->
                                toFicoTransactionType(toTransactionTypeRef(summaTT.getObjectID()), summaTT))
                        .collect(WSet.collector());

        return TransactionTypeGroup.of(ref, name, category, transactionTypes, initial, results, difference);
    }

    @NotNull
    public static TransactionTypeCategory
            toFicoTransactionTypeCategory(TransactionTypeCategoryRef ref, TransactionCategory summaCategory) {
        // Each group is converted in full, including its transaction types, so the category value
        // carries the whole three-level hierarchy.
        RSet<TransactionTypeGroup> transactionTypeGroups = summaCategory.getTransactionGroups().stream()
                .map(transactionGroup ->
                        toFicoTransactionTypeGroup(TransactionTypeGroupRef.of(transactionGroup.getObjectID()), transactionGroup))
                .collect(WSet.collector());

        return TransactionTypeCategory.of(ref, summaCategory.getName().stringValue(), transactionTypeGroups);
    }

    public static WNode<NamedRef> createDefaultFicoTree(FolderTreeDataNode folderTreeDataNode) {
        WNode<NamedRef> wNode = convertTreeDataNodeToWNodeUsingConverter(
                folderTreeDataNode, TransactionTypeConverter::convertTreeDataNodeToNamedRef);
        // Collapsing runs on the converted NamedRef tree, where a category with exactly one group
        // child loses that group level.
        collapseSoleGroupCategories(wNode);

        // The default type is taken straight from the model, because the tree conversion skipped
        // it.
        WLeaf defaultNode = WLeaf.of(convertTreeDataNodeToNamedRef(
                        SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType().createIdentifiableView()));

        Data formatValQT = UIText.DE("Wertabfrage-Bewegungsarten");
        // A synthetic folder node, with a fixed folder ref, a translated label, a query icon and a
        // bold folder row format, collects all query types from the model as leaves.
        WNode<NamedRef> formatParent = WBranch.of(NamedRef.of(
                FolderRef.of(1560),
                DisplayDataFormatContextManager.toDisplayString(formatValQT),
                DocumentSugar.createIconSource(Symbol.SQLQUERY_16),
                RowFormat.FORMAT_FOLDER_4_STANDARD_BOLD.getRowFormatID()));
        List<com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType>
                qttQueryTypes = SummaRoot.current().getTransactionTypeModel().getQueryTransactionTypes();
        for (com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType queryTT: qttQueryTypes) {
            WLeaf child = WLeaf.of(convertTreeDataNodeToNamedRef(queryTT.createIdentifiableView()));
            formatParent.asBranch().children().inject(child);
        }

        // Inserting both at index 0 puts the default type first and the query folder second, ahead
        // of the converted hierarchy.
        wNode.asBranch().children().injectAllAt(0, IList.<WNode<NamedRef>>of(defaultNode, formatParent));

        return wNode;
    }

    private static TransactionType.Type
            toFicoTransactionTypeKind(com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType tt) {
        // The first matching check wins, so a query type is always QUERY, even if it would also
        // pass a later check.
        if (tt.isQueryTransactionType()) {
            return TransactionType.Type.QUERY;
        } else if (tt.isCurrencyDifference()) {
            return TransactionType.Type.CURRENCY_CONVERSION;
        } else if (tt.isDefaultTransactionType()) {
            return TransactionType.Type.DEFAULT;
        } else {
            return TransactionType.Type.REGULAR;
        }
    }

    @NotNull
    private static Ref nodeToRef(@NotNull TreeDataNode treeDataNode) {
        final long oid = treeDataNode.getObjectID();

        // Categories and groups are recognised by their delegate class name, and transaction types
        // by node type. This order decides the ref type, and any node matching none of them
        // becomes a folder ref.
        if (StringUtil.equalStrings(treeDataNode.getDelegateClass(),
                "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
            return TransactionTypeCategoryRef.of(oid);
        } else if (StringUtil.equalStrings(treeDataNode.getDelegateClass(),
                "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
            return TransactionTypeGroupRef.of(oid);
        } else if (treeDataNode instanceof TransactionTypeTreeDataNode) {
            // toTransactionTypeRef maps the reserved oids to their API constants instead of
            // creating plain refs.
            return toTransactionTypeRef(oid);
        }
        return FolderRef.of(oid);
    }

    @NotNull
    private static TreeDataNode categoryToTreeDataNode(TransactionCategory transactionCategory) {
        TreeDataNode node = (TreeDataNode) transactionCategory.createIdentifiableView();
        // A category is walked through its child elements, which are converted recursively and can
        // be groups or transaction types.
        Iterator<TransactionTypeModelElement> childIterator = transactionCategory.getChildElementsAsIterator();

        while (childIterator.hasNext()) {
            node.addChild(convertIdentifiableToTreeDataNode(childIterator.next()));
        }

        return node;
    }

    @NotNull
    private static TreeDataNode groupToTreeDataNode(TransactionGroup transactionGroup) {
        TreeDataNode node = (TreeDataNode) transactionGroup.createIdentifiableView();

        // A group's children are its transaction types. Each is converted through the general
        // entry point, so the result is a plain view node.
        for (com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType transactionType: transactionGroup.getTransactionTypes())
        {
             node.addChild(convertIdentifiableToTreeDataNode(transactionType));
        }

        return node;
    }

    private static boolean isQueryOrDefaultTransactionType(TreeDataNode treeDataNode) {
        // Only TransactionTypeTreeDataNodes can match; folders, groups and categories always give
        // false.
        return treeDataNode instanceof TransactionTypeTreeDataNode &&
                (((TransactionTypeTreeDataNode) treeDataNode).isQueryTransactionType() ||
                        ((TransactionTypeTreeDataNode) treeDataNode).isDefaultTransactionType());

    }

    private static boolean isSoleGroupInCategory(TreeDataNode treeDataNode) {
        // The node's oid is resolved through the identifiable manager, so this check needs a live
        // model lookup for every child visited during conversion.
        Identifiable identifiable =
                IdentifiableManager.current().getIdentifiableThrowRuntimeException(treeDataNode.getObjectID());

        // For example, a group whose category holds exactly one group returns true, and with two
        // groups it returns false.
        return identifiable instanceof TransactionGroup &&
                ((TransactionGroup) identifiable).getTransactionCategory().getTransactionGroups().size() == 1;
    }

    private static void collapseSoleGroupCategories(WNode<NamedRef> root) {
        // This selects category nodes with exactly one group child and passes that group to
        // liftChildrenToParent. Categories that also have non-group children still qualify,
        // because only group children are counted.
        root.wDescendants()
                .filter(node -> node.payload().getRef() instanceof TransactionTypeCategoryRef)
                .filter(node -> node.asBranch().wChildren()
                        .filter(child -> child.payload().getRef() instanceof TransactionTypeGroupRef)
                        .count() == 1)
                .flatMap(node -> node.asBranch().wChildren())
                .filter(child -> child.payload().getRef() instanceof TransactionTypeGroupRef)
                .forEach(TransactionTypeConverter::liftChildrenToParent);
    }

    /**
     * Despite the parameter name, this receives the single group node. Its children move up to the
     * group's parent category, and then the group itself is removed.
     */
    private static void liftChildrenToParent(WNode<NamedRef> categoryWhichHasOnlyOneChild) {
        // A node without a parent has nowhere to move its children, so it is left unchanged.
        if (categoryWhichHasOnlyOneChild.hasParent()) {
            categoryWhichHasOnlyOneChild.parent().children().injectAll(categoryWhichHasOnlyOneChild.asBranch().wChildren());
            categoryWhichHasOnlyOneChild.extractFromParent();
        }
    }
}

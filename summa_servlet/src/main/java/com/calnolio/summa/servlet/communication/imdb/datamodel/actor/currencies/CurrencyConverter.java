/*
 * Translates between the database currency model, GUI tree nodes and the actor API's currency
 * values and references, as a stateless static utility. The convert methods build API currencies
 * from persistent records, and a few fixed object IDs become query constants instead. toOid and
 * the to…Ref methods translate references to database oids and back, keeping the same constants
 * paired in both directions. convertTreeDataNode and the two NamedRef converters turn the currency
 * folder trees into API trees, leaving out technical transaction currencies.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.currency.CurrencyApi;
import com.calnolio.fi_api.currency.ReportingCurrency;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrency;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Objects;
import java.util.function.Function;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.RowFormat;

import org.jetbrains.annotations.NotNull;

public final class CurrencyConverter {

    /**
     * Throwing here means the class cannot be instantiated even by reflection.
     */
    private CurrencyConverter() {
        throw new ShouldNeverHappenException("snh: don't call constructor");
    }

    /**
     * Oids 1355 and 1356 return TransactionCurrency.QUERY_ALL and QUERY_DEFAULT without reading
     * the record's name, display currency or digits. Any other record is built inside
     * ActorErrorWrapperUtil.wrapObjectCreation, with Failure::badRequest as the failure it is
     * given.
     */
    public static TransactionCurrency convert(final @NotNull com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency persistent) {
        if(persistent.getObjectID() == 1355L) {
            return TransactionCurrency.QUERY_ALL;
        }
        if(persistent.getObjectID() == 1356L) {
            return TransactionCurrency.QUERY_DEFAULT;
        }
        return ActorErrorWrapperUtil.wrapObjectCreation(() ->
                TransactionCurrency.of(
                        TransactionCurrencyRef.of(persistent.getObjectID()),
                        persistent.getName().stringValue(),
                        ReportingCurrencyRef.of(persistent.getDisplayCurrency().getObjectID()),
                        persistent.getDecimalDigits()
                )
        , Failure::badRequest);
    }

    /**
     * Only oid 1320 is special and yields QUERY_DEFAULT. For any other record, requireNonNull
     * makes a display currency without a linked transaction currency throw inside the wrapped
     * creation rather than build a ref from null.
     */
    public static ReportingCurrency convert(final @NotNull DisplayCurrency persistent) {
        if(persistent.getObjectID() == 1320L) {
            return ReportingCurrency.QUERY_DEFAULT;
        }
        return ActorErrorWrapperUtil.wrapObjectCreation(() ->
                ReportingCurrency.of(
                        ReportingCurrencyRef.of(persistent.getObjectID()),
                        persistent.getName().stringValue(),
                        TransactionCurrencyRef.of(Objects.requireNonNull(persistent.getTransactionCurrency()).getObjectID()),
                        persistent.getDecimalDigits()
                )
        , Failure::badRequest);
    }

    /**
     * Depth-first recursion that applies the factory to the root and to every kept descendant,
     * keeping the source order of children. Every node becomes a WBranch, even a leaf. A technical
     * transaction currency is dropped together with its whole subtree, so children [A, technical
     * T, B] yield a branch with children [A, B].
     */
    public static <T> WNode<T> convertTreeDataNode(final @NotNull TreeDataNode root, final Function<TreeDataNode, T> factory) {
        final WBranch<T> result = WBranch.of(factory.apply(root));
        root.getChildren().forEach(childNode -> {
            if (!(childNode instanceof TransactionCurrencyTreeDataNode && ((TransactionCurrencyTreeDataNode) childNode).isTechnicalTransactionCurrency())) {
                result.children().inject(convertTreeDataNode(childNode, factory));
            }
        });
        return result;
    }

    @NotNull
    public static NamedRef convertToNamedRef(final @NotNull TreeDataNode treeDataNode) {
        // The node's type decides the kind of ref, and currency oids pass through
        // toTransactionCurrencyRef or toReportingCurrencyRef so that constant oids come back as
        // query refs. Any node type not listed throws IllegalArgumentException.
        final String name = DisplayDataFormatContextManager.toDisplayString(treeDataNode.getNameData());
        if(treeDataNode instanceof TransactionCurrencyTreeDataNode) {
            return NamedRef.of(
                    toTransactionCurrencyRef(treeDataNode.getObjectID()),
                    name,
                    DocumentSugar.createIconSource(treeDataNode.getSymbol()),
                    treeDataNode.getRowFormatID()
            );
        }
        else if(treeDataNode instanceof DisplayCurrencyTreeDataNode) {
            return NamedRef.of(
                    toReportingCurrencyRef(treeDataNode.getObjectID()),
                    name,
                    DocumentSugar.createIconSource(treeDataNode.getSymbol()),
                    treeDataNode.getRowFormatID()
            );
        }
        else if(treeDataNode instanceof FolderTreeDataNode) {
            return NamedRef.of(
                    FolderRef.of(treeDataNode.getObjectID()),
                    name,
                    DocumentSugar.createIconSource(treeDataNode.getSymbol()),
                    treeDataNode.getRowFormatID()
            );
        }
        else {
            throw new IllegalArgumentException("Unknown tree element " + treeDataNode.getClass());
        }
    }

    /**
     * Inverse of toTransactionCurrencyRef: the query-all ref gives 1355 and the query-default ref
     * gives 1356. Any other ref whose oid is below FiBasisActorApi.reserved() is rejected. Refs at
     * or above that bound return their own oid.
     */
    public static long toOid(final TransactionCurrencyRef ref) {
        if(ref.equals(CurrencyApi.queryAllTransactionCurrencies())) {
            return 1355L;
        }
        if(ref.equals(CurrencyApi.queryDefaultTransactionCurrency())) {
            return 1356L;
        }
        if(ref.oid < FiBasisActorApi.reserved()) {
            throw new IllegalArgumentException(String.format("Unknown constant of type %s with oid %d!", ref.getClass().getName(), ref.oid));
        }
        return ref.oid;
    }

    public static TransactionCurrencyRef toTransactionCurrencyRef(final long oid) {
        if(oid == 1355L) {
            return CurrencyApi.queryAllTransactionCurrencies();
        }
        if(oid == 1356L) {
            return CurrencyApi.queryDefaultTransactionCurrency();
        }
        return TransactionCurrencyRef.of(oid);
    }

    /**
     * Only the default reporting query ref has an oid constant (1320). queryAllTargetCurrencies
     * and any other reserved oid throw, so such refs never reach a database lookup.
     */
    public static long toOid(final ReportingCurrencyRef ref) {
        if(ref.equals(CurrencyApi.queryDefaultReportingCurrency())) {
            return 1320L;
        }
        if(ref.equals(CurrencyApi.queryAllTargetCurrencies()) || ref.oid < FiBasisActorApi.reserved()) {
            throw new IllegalArgumentException(String.format("Unknown constant of type %s with oid %d!", ref.getClass().getName(), ref.oid));
        }
        return ref.oid;
    }

    /**
     * Oid 1355 is the transaction query-all constant in toTransactionCurrencyRef, so it is refused
     * here. Other oids are wrapped unchecked, with no reserved-range test.
     */
    public static ReportingCurrencyRef toReportingCurrencyRef(long oid) {
        if(oid == 1355L) {
            throw new IllegalArgumentException(String.format("Unknown ReportingCurrencyRef for oid %d", oid));
        }
        if(oid == 1320L) {
            return CurrencyApi.queryDefaultReportingCurrency();
        }
        return ReportingCurrencyRef.of(oid);
    }

    /**
     * Used for database objects, such as those carried by model events, rather than GUI nodes.
     * Refs are built directly with of(), with no mapping of constant oids. The row format is fixed
     * by kind: currencies get FORMAT_CONTENT_BLUE and folders FORMAT_FOLDER_4_STANDARD. Any other
     * type fails as a bad request through ActorRuntimeException.
     */
    static NamedRef convertIdentifiableToNamedRef(final Identifiable identifiable) {
        final String name = DisplayDataFormatContextManager.toDisplayString(identifiable.getNameData());
        if(identifiable instanceof com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency) {
            return NamedRef.of(
                    TransactionCurrencyRef.of(identifiable.getObjectID()),
                    name,
                    DocumentSugar.createIconSource(((com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency) identifiable).getSymbol()),
                    RowFormat.FORMAT_CONTENT_BLUE.getRowFormatID()
            );
        }
        else if(identifiable instanceof DisplayCurrency) {
            return NamedRef.of(
                    ReportingCurrencyRef.of(identifiable.getObjectID()),
                    name,
                    DocumentSugar.createIconSource(((DisplayCurrency) identifiable).getSymbol()),
                    RowFormat.FORMAT_CONTENT_BLUE.getRowFormatID()
            );
        }
        else if(identifiable instanceof DisplayCurrencyFolder || identifiable instanceof TransactionCurrencyFolder) {
            // Both folder kinds are read as SymbolOwner to reach their symbol.
            return NamedRef.of(
                    FolderRef.of(identifiable.getObjectID()),
                    name,
                    DocumentSugar.createIconSource(((SymbolOwner) identifiable).getSymbol()),
                    RowFormat.FORMAT_FOLDER_4_STANDARD.getRowFormatID()
            );
        }
        else {
            throw new ActorRuntimeException(Failure.badRequest("Unknown currency tree element " + identifiable.getClass()));
        }
    }
}

/*
 * Bundles the assistant-side support objects for categories, partners, adjustment levels,
 * transaction types and dialogs, all built from one UIContext. It also offers static helpers that
 * open sort, rename and folder-property dialogs for a tree node. Each helper resolves the node
 * through a caller-supplied function from NamedRef to TreeDataNode and fails at once with a
 * bad-request failure when that yields null. Otherwise it queues the user action on the Swing
 * event thread and returns a pending promise that completes there after the action. The category
 * variant also reads the sortable children from the server and sends the new order back.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.WIntList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.category.CategoryApi;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_app_ui.dimensionsupport.AdjustmentLevelSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.CategorySupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.DialogsSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.DimensionSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.PartnerSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.TransactionTypeSupportFacade;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.MultipleListSortingDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.position.ReferenceLNCellContentFormatter;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public class AssistantDimensionSupport implements DimensionSupportFacade {
    private final CategorySupportFacade categoryFacade;
    private final PartnerSupportFacade partnerFacade;
    private final AdjustmentLevelSupportFacade adjustmentLevelSupport;
    private final TransactionTypeSupportFacade transactionTypeSupport;
    private final DialogsSupportFacade dialogsSupport;

    /**
     * Every facade receives the same context. The facades are created once here, and the accessors
     * below hand out these same instances on every call.
     */
    public AssistantDimensionSupport(@NotNull final UIContext context) {
        categoryFacade = new AssistantCategorySupport(context);
        partnerFacade = new AssistantPartnerSupport(context);
        adjustmentLevelSupport = new AssistantAdjustmentLevelSupport(context);
        transactionTypeSupport = new AssistantTransactionTypeFacade(context);
        dialogsSupport = new AssistantDialogSupportFacade(context);
    }

    @Override
    @NotNull
    public CategorySupportFacade categorySupportFacade() {
        return categoryFacade;
    }

    @Override
    @NotNull
    public PartnerSupportFacade partnerSupportFacade() {
        return partnerFacade;
    }

    @Override
    @NotNull
    public AdjustmentLevelSupportFacade adjustmentLevelFacade() {
        return adjustmentLevelSupport;
    }

    @Override
    @NotNull
    public TransactionTypeSupportFacade transactionTypeFacade() {
        return transactionTypeSupport;
    }

    @Override
    @NotNull
    public DialogsSupportFacade dialogsFacade() {
        return dialogsSupport;
    }

    /**
     * The partner support calls this with a lookup in the partner data model held by
     * DimensionAccess. The returned promise resolves to null once
     * SortChildrenUserAction.executeNow has returned on the event thread.
     */
    public static Promise<Void> showSortDialog(@NotNull final UIContext context, @NotNull final NamedRef ref,
                                               @NotNull final Function<NamedRef, TreeDataNode> objectProvider) {
        // Obtain TreeDataNode from object provider
        final TreeDataNode nodeToSort = objectProvider.apply(ref);
        // A missing node ends here: no action is queued, and the caller gets a failed promise
        // whose message carries the object ID.
        if (nodeToSort == null) {
            return Promise.failed(Failure.badRequest("No element found with object ID " + ref.oid() + " found"))
                          .comment(AssistantDimensionSupport.class, "showSortDialog",
                                   "AssistantDimensionSupport.java", 107);
        }

        // The promise is created before queuing so that the same object can be returned now and
        // completed later from the event thread.
        final PendingPromise pending = Promise.pending()
                                              .comment(AssistantDimensionSupport.class, "showSortDialog",
                                                       "AssistantDimensionSupport.java", 109);

        // Swing components are to be used on the event dispatch thread, so the action is queued
        // there. This method returns before the action runs.
        SwingUtilities.invokeLater(() -> {
            new SarahUserActions.SortChildrenUserAction(context, nodeToSort, false, false).executeNow(null);
            pending.ok(null);
        });

        return pending;
    }

    /**
     * Unlike showSortDialog, this reads the children to sort from FinancialPositionPopupServlet.
     * After the dialog it sends the chosen order through CategoryApi.orderChildren instead of
     * running a generic user action.
     */
    public static Promise<Void> showCategorySortDialog(@NotNull final CategoryApi api, @NotNull final UIContext context,
                                                       @NotNull final NamedRef ref,
                                                       @NotNull final Function<NamedRef, TreeDataNode> objectProvider) {
        // Obtain TreeDataNode from object provider
        TreeDataNode tmpNode = objectProvider.apply(ref);
        if (tmpNode == null) {
            return Promise.failed(Failure.badRequest("No element found with object ID " + ref.oid() + " found"))
                          .comment(AssistantDimensionSupport.class, "showCategorySortDialog",
                                   "AssistantDimensionSupport.java", 135);
        }
        // The node is copied into a final local so that the queued lambda can capture it.
        final TreeDataNode nodeToSort = tmpNode;

        try {
            // The servlet lookup and the read run synchronously on the calling thread, before
            // anything is queued. A ServerAccessException from either is turned into a failed
            // promise carrying its error code.
            final FinancialPositionPopupServlet financialPositionPopupServlet = ServletAccess.get(
                    FinancialPositionPopupServlet.class);
            // Send request to server
            final List<Object>[] initialChildren = financialPositionPopupServlet.readSortableChildrenList(
                    nodeToSort.getObjectID());

            // Create mutable copy of children
            final List<Object>[] currentChildren = new ArrayList[initialChildren.length];
            // The copy keeps the order as read from the server, while initialChildren is the array
            // handed to the dialog; computeOrderIndices later compares the two. Each inner list is
            // copied element by element, so the copy shares the child objects but not the lists.
            for (int i = 0; i < initialChildren.length; i++) {
                currentChildren[i] = new ArrayList<>();
                for (int j = 0; j < initialChildren[i].size(); j++) {
                    currentChildren[i].add(initialChildren[i].get(j));
                }
            }

            final PendingPromise pending = Promise.pending()
                                                  .comment(AssistantDimensionSupport.class, "showCategorySortDialog",
                                                           "AssistantDimensionSupport.java", 146);

            // The server is asked to reorder only when the dialog was not cancelled. The pending
            // promise completes after orderChildren has finished, or at once on cancel.
            SwingUtilities.invokeLater(() -> {
                // Send changes to the server, but only if the user has not
                // cancelled the dialog
                if (!MultipleListSortingDialogCreator.showDialog(
                        context,
                        nodeToSort.getNameData(),
                        ReferenceLNCellContentFormatter.instance,
                        false,
                        null,
                        initialChildren).wasDialogCanceled()) {
                    // The indices are computed here, after the dialog has returned, so they
                    // reflect the order that initialChildren holds at that moment.
                    api.orderChildren(ref, computeOrderIndices(currentChildren, initialChildren))
                       .thenDontWait(() -> pending.ok(null))
                       .comment(AssistantDimensionSupport.class, "lambda$showCategorySortDialog$2",
                                "AssistantDimensionSupport.java", 158);
                } else {
                    // A cancel still completes the promise normally with null, so callers cannot
                    // tell a cancel from a saved order by the result.
                    pending.ok(null);
                }
            });

            return pending;

        } catch (ServerAccessException serverAccessException) {
            return Promise.failed(Failure.badRequest("Exception: " + serverAccessException.getErrorCode()))
                          .comment(AssistantDimensionSupport.class, "showCategorySortDialog",
                                   "AssistantDimensionSupport.java", 164);
        }
    }

    /**
     * This follows the same flow as showSortDialog but runs RenameUserAction. Callers pass their
     * own lookup, either from the partner servlet or from the transaction type tree model. The
     * promise completes with null after the action returns, whatever the action did.
     */
    public static Promise<Void> showRenameDialog(@NotNull final UIContext context, final NamedRef ref,
                                                 @NotNull final Function<NamedRef, TreeDataNode> objectProvider) {
        // Obtain TreeDataNode from object provider
        final TreeDataNode nodeToSort = objectProvider.apply(ref);
        if (nodeToSort == null) {
            return Promise.failed(Failure.badRequest("No element found with object ID " + ref.oid() + " found"))
                          .comment(AssistantDimensionSupport.class, "showRenameDialog",
                                   "AssistantDimensionSupport.java", 178);
        }

        final PendingPromise pending = Promise.pending()
                                              .comment(AssistantDimensionSupport.class, "showRenameDialog",
                                                       "AssistantDimensionSupport.java", 181);

        SwingUtilities.invokeLater(() -> {
            new SarahUserActions.RenameUserAction(context, nodeToSort).executeNow(null);
            pending.ok(null);
        });

        return pending;
    }

    /**
     * This follows the same flow again, running ShowBasicPropertiesUserAction with both boolean
     * flags set and the German UI text "Ordner" passed as its Data argument.
     */
    public static Promise<Void> showFolderPropertyDialog(@NotNull final UIContext context, final NamedRef ref,
                                                         @NotNull final Function<NamedRef, TreeDataNode> objectProvider) {
        // Obtain TreeDataNode from object provider
        final TreeDataNode nodeToSort = objectProvider.apply(ref);

        if (nodeToSort == null) {
            return Promise.failed(Failure.badRequest("No element found with object ID " + ref.oid() + " found"))
                          .comment(AssistantDimensionSupport.class, "showFolderPropertyDialog",
                                   "AssistantDimensionSupport.java", 200);
        }

        final PendingPromise pending = Promise.pending()
                                              .comment(AssistantDimensionSupport.class, "showFolderPropertyDialog",
                                                       "AssistantDimensionSupport.java", 203);

        SwingUtilities.invokeLater(() -> {
            new SarahUserActions.ShowBasicPropertiesUserAction(context, nodeToSort, true, true,
                                              (Data) UIText.DE("Ordner")).executeNow(null);
            pending.ok(null);
        });

        return pending;
    }

    // For each element of the unsorted copy, its index in the sorted lists
    private static IList<IIntList> computeOrderIndices(final List<Object>[] currentChildren,
                                                       final List<Object>[] initialChildren) {
        // The result has one index list per child list, in array order. Example: if the copy holds
        // [A, B, C] and initialChildren[i] now reads [C, A, B], the indices are [1, 2, 0]. indexOf
        // matches by equals and returns the first match, so duplicates map to the same index, and
        // an element no longer present yields -1.
        final WList<IIntList> initialIndices = WList.of();
        for (int i = 0; i < currentChildren.length; i++) {
            final WIntList indices = WIntList.of();
            for (int j = 0; j < currentChildren[i].size(); j++) {
                final int targetIndex = initialChildren[i].indexOf(currentChildren[i].get(j));
                indices.inject(targetIndex);
            }
            initialIndices.inject(IIntList.of(indices));
        }
        return IList.ofAll(initialIndices);
    }

}

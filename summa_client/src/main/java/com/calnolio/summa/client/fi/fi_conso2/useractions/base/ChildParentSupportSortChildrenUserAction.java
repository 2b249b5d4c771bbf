/*
 * Sorts the children of a parent node through a sorting dialog and stores the result through the
 * consolidatable-element servlet. For accounting-area and business-unit-group parents, the
 * constructor swaps in a comparator that orders views by their consolidatable from the
 * accounting-area data model. doExecute loads the children, shows the dialog and turns its outcome
 * into an alphabetical sort type. It hands that type to applySortType, which decides which server
 * calls to make.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.base;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.ConsolidatableComparator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitGroupTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public class ChildParentSupportSortChildrenUserAction<T extends IdentifiableView>
        extends SarahUserActions.SortChildrenUserAction<T> {

    public ChildParentSupportSortChildrenUserAction(UIContext uiContext, T parent,
                                                    boolean sortChildren, boolean parentAlwaysAlphabeticallySortingAvailable) {
        super(uiContext, parent, sortChildren, parentAlwaysAlphabeticallySortingAvailable);
        // Before comparison, each view is resolved by its object ID in the accounting-area data
        // model. Other parent types keep whatever comparator the superclass set.
        if (parent instanceof AccountingAreaTreeDataNode ||
                parent instanceof BusinessUnitGroupTreeDataNode) {
            setComparator((java.util.Comparator) new ConsolidatableComparator(
                    idView -> DimensionAccess.getInstance().getAccountingAreaDataModel()
                            .getConsolidatable(idView.getObjectID())));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute(ActionEvent e) {
        try {
            // Children are read from the server for the parent's ID rather than taken from the
            // tree node, so the dialog lists what the server returns.
            List<IdentifiableView> children = ((ConsolidatableElementServlet)ServletAccess
                    .get(ConsolidatableElementServlet.class))
                    .readChildrenList(getParent().getObjectID());
            // The always-alphabetical option starts from sortChildren and uses the comparator
            // chosen in the constructor.
            ResultMap<String> result =
                    createSortChildrenDialog((T)getParent())
                            .setAlwaysAlphabeticallySortingActive(sortChildren, comparator)
                            .setTitle(getName())
                            .setElements(children)
                            .show();
            FolderServlet.AlphabeticallySortType type;
            if (result.wasDialogCanceled()) {
                return;
            } else if (alwaysAlphabeticallySortingAvailable) {
                if ((Boolean)result.get("isAlwaysAlphabeticallySortingActive")) {
                    type = FolderServlet.AlphabeticallySortType.SELECTED;
                } else {
                    type = FolderServlet.AlphabeticallySortType.DESELECTED;
                }
            } else {
                type = FolderServlet.AlphabeticallySortType.NOT_SUPPORTED;
            }
            // The manual order is passed in every case, although applySortType does not use it for
            // SELECTED.
            applySortType(type, getParent().getObjectID(),
                    stripAll((List<T>)result.get("sortedChildren")));
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
        }
    }

    private void applySortType(@NotNull FolderServlet.AlphabeticallySortType alphabeticallySortType, long parentId, @NotNull List<IdentifiableView> children)
            throws ServerAccessException {
        switch (alphabeticallySortType) {
            // Turning alphabetical sorting off first clears the flag and then writes the user's
            // manual order.
            case DESELECTED:
                ((ConsolidatableElementServlet) ServletAccess.get(ConsolidatableElementServlet.class))
                        .updateSortChildrenAlphabetically(parentId, false);
                ((ConsolidatableElementServlet) ServletAccess.get(ConsolidatableElementServlet.class))
                        .executeWritingSortChildren(parentId, children);
                break;
            // Only the flag is set here, and the dialog's order is not written.
            case SELECTED:
                ((ConsolidatableElementServlet) ServletAccess.get(ConsolidatableElementServlet.class))
                        .updateSortChildrenAlphabetically(parentId, true);
                break;
            // Without the alphabetical option, only the manual order is written.
            case NOT_SUPPORTED:
                ((ConsolidatableElementServlet) ServletAccess.get(ConsolidatableElementServlet.class))
                        .executeWritingSortChildren(parentId, children);
                break;
            default:
                throw new IllegalArgumentException("invalid sort-type" + alphabeticallySortType);
        }
    }

    /**
     * The parent argument is not used here. Title, elements and initial sorting state are added by
     * doExecute before show.
     */
    @Override
    protected SortingDialogCreator.Builder<T> createSortChildrenDialog(T parent) throws ServerAccessException {
        return new SortingDialogCreator.Builder<T>()
                .setUiContext(getUIContext())
                .setAlwaysAlphabeticallySortingAvailable(alwaysAlphabeticallySortingAvailable);
    }
}

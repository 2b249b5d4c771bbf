/*
 * Decides which tree-table actions (new, copy, cut, rename, delete, paste, copy as hyperlink)
 * apply to the current selection of a position tree. The constructor walks the selected objects
 * once and caches, for each MultiDimNode row, its ValueHolders dimension node and the identifiable
 * view behind it, unwrapping reference wrappers to the wrapped position. Most checks resolve a row
 * to that view and test whether it is a position or account node, then consult the optional config
 * container or StatisticsUtil for what may be created. Paste checks read the clipboard on every
 * call, so their answers follow the current clipboard content.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.summa.client.dimension.IdentifiableViewDimNodeArrayClipBoardContent;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionAccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Selection in the position tree table that decides which actions apply to the selected nodes.
 */
final class PositionSelection extends IdentifiableViewSelection {

    /**
     * Used only to count children of non-MultiDimNode parents and to compare objects against the
     * root.
     */
    private final AbstractLNTreeTableViewModel treeModel;

    /**
     * May be null; then canPasteViews always answers false and isCreatableElementFor only rejects
     * reference element kinds.
     */
    private final FinancialPositionModelConfigContainer configContainer;
    /**
     * Filled only by collectSelectedViews; reference rows contribute their wrapped position rather
     * than the wrapper's own view.
     */
    private final List<IdentifiableView> selectedViews = new ArrayList<IdentifiableView>();
    /**
     * Appended in the same loop as selectedViews, one entry per MultiDimNode row, so both lists
     * have equal length and matching order; this one keeps the raw ValueHolders node, wrappers
     * included.
     */
    private final List<DimObject> selectedDimObjects = new ArrayList<DimObject>();

    PositionSelection(LNTreeTableSelection selection, AbstractLNTreeTableViewModel treeModel,
                      FinancialPositionModelConfigContainer configContainer) {
        super(selection);
        this.treeModel = treeModel;
        this.configContainer = configContainer;

        // Runs after super(selection), so getSelectedObjects already reflects the selection, and
        // the field initializers have already created both lists.
        collectSelectedViews();
    }

    /**
     * Returns one view per clipboard entry in clipboard order, or an empty array when the
     * clipboard holds no IdentifiableViewDimNode array; reference wrappers are replaced by the
     * position they wrap.
     */
    public IdentifiableView[] getPasteObjects() {
        IdentifiableViewDimNodeArrayClipBoardContent container = IdentifiableViewDimNodeArrayClipBoardContent.fromClipboard();
        if (container == null) {
            return new IdentifiableView[0];
        }

        IdentifiableView[] views = new IdentifiableView[container.getArray().length];
        IdentifiableViewDimNode[] dimViews = container.getArray();
        for (int i = 0; i < dimViews.length; i++) {
            IdentifiableViewDimNode dimView = dimViews[i];
            if (dimView instanceof ReferencePositionWrapper) {
                views[i] = ((ReferencePositionWrapper) dimView).getWrappedPosition();
            } else {
                views[i] = dimView.getIdentifiableView();
            }
        }
        return views;
    }

    @Override
    public boolean isPasteActionEnabled() {
        // Pasting needs exactly one target row, since every view is checked against
        // getCurrentObject alone.
        if (isMultiNodeSelection()) {
            return false;
        }
        IdentifiableViewDimNodeArrayClipBoardContent container = IdentifiableViewDimNodeArrayClipBoardContent.fromClipboard();
        if (container == null) {
            return false;
        }
        // Each clipboard view must be pastable onto the current row; a container with an empty
        // array skips the loop and yields true.
        for (IdentifiableView view : getPasteObjects()) {
            if (!isPastable(getCurrentObject(), view, container.getType())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDeleteActionEnabled() {
        // The base class rules are applied first; only then is each cached view checked.
        if (!super.isDeleteActionEnabled()) {
            return false;
        }
        for (IdentifiableView view : selectedViews) {
            if (!isDeletable(view)) {
                return false;
            }
        }
        // A selection with no MultiDimNode rows leaves selectedViews empty, so delete stays
        // disabled even if every per-view check passed vacuously.
        return !selectedViews.isEmpty();
    }

    /**
     * True when every selected object is a MultiDimNode whose view node lies in the ValueHolders
     * dimension and wraps an account; an empty selection yields true.
     */
    boolean allSelectedAreAccounts() {
        for (Object obj : getSelectedObjects()) {
            if (!(obj instanceof MultiDimNode)) {
                return false;
            }
            MultiDimNode treeDimNode = (MultiDimNode) obj;
            // The cast in the second condition is reached only when the dimension is ValueHolders,
            // because the || stops at the first true operand.
            if (treeDimNode.getViewNode().getDimension() != SummaKeys.Constants.Dimension.ValueHolders
                    || !(((IdentifiableViewDimNode) treeDimNode.getViewNode()).getIdentifiableView() instanceof AccountTreeDataNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike allSelectedAreAccounts this reads the cached views, so a reference row counts by its
     * wrapped position, and a single-row selection always answers false.
     */
    boolean isAccountMultiSelection() {
        if (!isMultiNodeSelection()) {
            return false;
        }
        for (IdentifiableView view : selectedViews) {
            if (!(view instanceof AccountTreeDataNode)) {
                return false;
            }
        }
        return true;
    }

    boolean isSingleSelectionCopyable() {
        return isPositionOrAccount(getCurrentObject()) && !isMultiNodeSelection();
    }

    /**
     * Multi-row copy accepts only position rows: any reference row or account row makes it false.
     */
    boolean isMultiSelectionCopyable() {
        if (!isMultiNodeSelection() || hasReferenceSelection()) {
            return false;
        }

        for (Object obj : getSelectedObjects()) {
            if (!(obj instanceof MultiDimNode)) {
                return false;
            }

            MultiDimNode treeDimNode = (MultiDimNode) obj;
            // Accounts are rejected by the view node, and isPositionOrAccount then checks the
            // ValueHolders view, so a row passes only when that view is a position node.
            if (treeDimNode.getViewNode().getDimension() != SummaKeys.Constants.Dimension.ValueHolders
                    || (((IdentifiableViewDimNode) treeDimNode.getViewNode()).getIdentifiableView() instanceof AccountTreeDataNode)
                    || !isPositionOrAccount(obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the cached list itself, not a copy, so a caller's changes alter this selection's
     * state.
     */
    List<DimObject> getSelectedDimObjects() {
        return selectedDimObjects;
    }

    List<IdentifiableView> getSelectedViews() {
        return selectedViews;
    }

    /**
     * Precondition: the current object is a MultiDimNode; any other type fails the cast.
     */
    IdentifiableView getCurrentView() {
        MultiDimNode node = (MultiDimNode) getCurrentObject();
        return ((IdentifiableViewDimNode) node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
    }

    /**
     * For a MultiDimNode the count is the view's own tree children plus, for positions, the
     * accounts AccountManager holds for it; e.g. a position with 3 children and 2 accounts gives
     * 5.
     */
    protected int getChildCount(Object parent) {
        if (!(parent instanceof MultiDimNode)) {
            return treeModel.getChildCount(parent);
        }

        MultiDimNode dimNode = (MultiDimNode) parent;
        TreeDataNode node = (TreeDataNode) ((IdentifiableViewDimNode) dimNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        int count = node.getChildCount();
        if (node instanceof PositionTreeDataNode) {
            count += AccountManager.getInstance().getAccounts((PositionTreeDataNode) node).size();
        }
        return count;
    }

    /**
     * Matches either the model root itself or, when the root is a MultiDimNode, its view node, so
     * both forms of the top row count as root.
     */
    protected boolean isRoot(Object object) {
        return Util.equals(treeModel.getRoot(), object)
                || treeModel.getRoot() instanceof MultiDimNode && Util.equals(((MultiDimNode) treeModel.getRoot()).getViewNode(), object);
    }

    /**
     * Only position rows whose element kind is FOLDER, POSITION or a calculated kind accept new
     * children; accounts and other kinds never do.
     */
    protected boolean isNewActionable(Object object) {
        IdentifiableViewDimNode nodeValueHolder = (IdentifiableViewDimNode) ((MultiDimNode) object).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        if (!(nodeValueHolder.getIdentifiableView() instanceof PositionTreeDataNode)) {
            return false;
        }
        CreatableWorkspaceElement creatable = ((PositionTreeDataNode) nodeValueHolder.getIdentifiableView()).getCreatableWorkspaceElement();
        return creatable == CreatableWorkspaceElement.FOLDER
                || creatable == CreatableWorkspaceElement.POSITION
                || CreatableWorkspaceElement.isCalculated(creatable);
    }

    protected boolean isCopyable(Object object) {
        return isPositionOrAccount(object);
    }

    /**
     * A PositionAccountTreeDataNode also qualifies; isSeparatorLine casts the object to
     * MultiDimNode, so this expects tree rows.
     */
    protected boolean isCopyableAsHyperlink(Object object) {
        return (isPositionOrAccount(object) || isPositionAccount(object)) && !isSeparatorLine(object);
    }

    protected boolean isRenamable(Object object) {
        return isPositionOrAccount(object);
    }

    /**
     * The root row is excluded even when it is a position, so it can never be deleted.
     */
    protected boolean isDeletable(Object object) {
        return (isPositionOrAccount(object) || isPositionAccount(object)) && !isRoot(object);
    }

    protected boolean isCuttable(Object object) {
        return isPositionOrAccount(object); // TODO More detailed checks for cuttable
    }

    /**
     * Three kinds of pasted element are handled: reference nodes, positions and accounts; anything
     * that is not a PositionModelElement, or matches none of these, gives false.
     */
    protected boolean isPastable(Object target, Object pasted, byte type) {
        if (!(pasted instanceof PositionModelElement)) {
            return false;
        }
        PositionModelElement pmNode = (PositionModelElement) pasted;

        // canPasteInto rejects targets whose view node is not a position, separator lines, and
        // elements from another position model that the config does not permit.
        if (target instanceof MultiDimNode && !canPasteInto((MultiDimNode) target, pasted)) {
            return false;
        }

        PositionTreeDataNode treeNode = (PositionTreeDataNode) ((IdentifiableViewDimNode) ((MultiDimNode) target).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        if (pmNode instanceof ReferencePositionTreeDataNode) {
            // The referenced element is looked up first as an account by its value-holder OID, and
            // otherwise by searching the referenced position model's tree for its first
            // representant.
            ReferencePositionContainer referenceContainer = ((ReferencePositionTreeDataNode) pmNode).getContainer();
            Object referencedPM = AccountManager.getInstance().getAccount(referenceContainer.getValueHolderOID());
            if (referencedPM == null) {
                referencedPM = (PositionModelElement) StatisticsUtil.getPositionModel(referenceContainer.getReferencePositionModelOID()).getRoot().searchFirstRepresentant(referenceContainer.getValueHolderOID());
            }

            // Within the same ledger model the referenced element's kind must simply be a
            // supported child; in every other case it is treated as pasting a reference to it
            // through canPasteViews.
            if (StatisticsUtil.isLedger(treeNode.getPositionModelOID())
                    && treeNode.getPositionModelOID() == pmNode.getPositionModelOID()) {
                return treeNode.getCreatableWorkspaceElement().supportsChild(((PositionModelElement) referencedPM).getCreatableWorkspaceElement());
            } else {
                return canPasteViews(new IdentifiableView[]{(IdentifiableView) referencedPM});
            }

        } else if (pmNode instanceof PositionTreeDataNode) {
            PositionTreeDataNode refNode = (PositionTreeDataNode) pmNode;
            // Both the element-kind rule and NodeToPasteValidator must accept the position under
            // the target.
            return treeNode.getCreatableWorkspaceElement().supportsChild(refNode.getCreatableWorkspaceElement())
                    && NodeToPasteValidator.isPositionNodePastable(refNode, treeNode);


        } else if (pmNode instanceof AccountTreeDataNode) {

            // Accounts never go into a TransactionCategory position model.
            if (StatisticsUtil.getPositionModelType(treeNode.getPositionModelOID()) == PositionModelType.TransactionCategory) {
                return false;
            }
            AccountTreeDataNode refNode = (AccountTreeDataNode) pmNode;
            // Source and target must agree on being ledgers, and a clipboard type of 1 rejects the
            // account paste.
            return treeNode.getCreatableWorkspaceElement().supportsChild(refNode.getCreatableWorkspaceElement())
                    && StatisticsUtil.isLedger(treeNode.getPositionModelOID()) == StatisticsUtil.isLedger(refNode.getPositionModelOID())
                    && type != 1;
        }
        return false;
    }

    /**
     * Collects distinct position views from the selected rows in first-seen order; duplicates are
     * dropped by equals, and non-MultiDimNode objects and account rows are skipped.
     */
    List getSelectedPositions() {
        List list = new ArrayList();
        for (Object selected : getSelectedObjects()) {
            if (selected instanceof MultiDimNode) {
                IdentifiableViewDimNode dimNode = ((IdentifiableViewDimNode) ((MultiDimNode) selected).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders));
                if (dimNode.getIdentifiableView() instanceof PositionTreeDataNode && !list.contains(dimNode.getIdentifiableView())) {
                    list.add(dimNode.getIdentifiableView());
                }
            }
        }
        return list;
    }

    /**
     * Filters the clipboard views to accounts; since getPasteObjects already unwrapped references,
     * a copied reference appears here as its wrapped element.
     */
    List<IdentifiableView> getPastedAccounts() {
        List<IdentifiableView> list = new ArrayList<IdentifiableView>();
        for (IdentifiableView identifiable : getPasteObjects()) {
            if (identifiable instanceof AccountTreeDataNode) {
                list.add(identifiable);
            }
        }
        return list;
    }

    List<IdentifiableView> getPastedPositions() {
        List<IdentifiableView> list = new ArrayList<IdentifiableView>();
        for (IdentifiableView identifiable : getPasteObjects()) {
            if (identifiable instanceof PositionTreeDataNode) {

                list.add(identifiable);
            }
        }
        return list;
    }

    /**
     * True when every selected object is a MultiDimNode whose ValueHolders node is a reference
     * wrapper; an empty selection yields true.
     */
    boolean areAllReferences() {
        for (Object obj : getSelectedObjects()) {
            if (!(obj instanceof MultiDimNode)) {
                return false;
            }
            MultiDimNode mdn = (MultiDimNode) obj;
            if (!(mdn.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders) instanceof ReferencePositionWrapper)) {
                return false;
            }
        }
        return true;
    }

    boolean isReferenceNode(Object object) {
        return ((MultiDimNode) object).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders) instanceof ReferencePositionWrapper;
    }

    /**
     * Tests the ValueHolders dimension node directly rather than its identifiable view, and
     * matches only the SEPARATOR_LINE element kind.
     */
    boolean isSeparatorLine(Object object) {
        DimObject dimObj = ((MultiDimNode) object).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        return dimObj instanceof PositionTreeDataNode && ((PositionTreeDataNode) dimObj).getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.SEPARATOR_LINE);
    }

    boolean hasReferenceSelection() {
        for (Object obj : getSelectedObjects()) {
            if ((obj instanceof MultiDimNode) && isReferenceNode(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a single target row and a config container; each view must map to a REFERENCE kind
     * that may be created under the current view, and an empty array gives false.
     */
    boolean canPasteViews(IdentifiableView[] views) {
        if (isMultiNodeSelection() || configContainer == null) {
            return false;
        }

        IdentifiableView parent = getCurrentView();
        for (IdentifiableView view : views) {
            CreatableWorkspaceElement refCreatable = referenceElementFor(view, parent);
            if (refCreatable == null
                    || !canCreateChild(parent, refCreatable, view)) {
                return false;
            }
        }
        return views.length > 0;
    }

    /**
     * Same as isCreatableElementFor with no model to check against.
     */
    boolean isCreatableElement(CreatableWorkspaceElement cwe) {
        return isCreatableElementFor(cwe, null);
    }

    /**
     * Without a config container every kind except reference kinds is allowed; otherwise the
     * container decides, optionally for the given model.
     */
    boolean isCreatableElementFor(CreatableWorkspaceElement cwe, @Nullable IdentifiableView model) {
        if (configContainer == null) {
            return !CreatableWorkspaceElement.isReference(cwe);
        }

        return configContainer.isCreatableWorkspaceElementPermitted(cwe, model);
    }

    boolean canCreateUnder(Object selected, CreatableWorkspaceElement childNode) {
        return canCreateChild(selected, childNode, null);
    }

    /**
     * Fails when the base new action is disabled or the kind is not permitted; the target is
     * either a MultiDimNode row, read through its ValueHolders view, or a position node passed
     * directly, as canPasteViews does.
     */
    boolean canCreateChild(Object selected, CreatableWorkspaceElement childNode, @Nullable IdentifiableView model) {
        if (!isNewActionEnabled() || !isCreatableElementFor(childNode, model)) {
            return false;
        } else {
            PositionTreeDataNode treeNode;
            if (selected instanceof MultiDimNode) {
                treeNode = (PositionTreeDataNode) ((IdentifiableViewDimNode) ((MultiDimNode) selected).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
            } else {
                treeNode = (PositionTreeDataNode) selected;
            }
            return treeNode.getCreatableWorkspaceElement().supportsChild(childNode);
        }
    }

    /**
     * Reads the row's view node rather than its ValueHolders node; a paste from another position
     * model is allowed only when the config permits that element's kind for it.
     */
    private boolean canPasteInto(MultiDimNode parentDimNode, Object element) {
        DimNode dimNode = parentDimNode.getViewNode();
        if (!(dimNode instanceof PositionTreeDataNode) || !(element instanceof PositionModelElement)) {
            return false;
        }

        PositionTreeDataNode parentNode = (PositionTreeDataNode) dimNode;
        PositionModelElement model = (PositionModelElement) element;
        if (parentNode.getPositionModelOID() != model.getPositionModelOID()
                && !isCreatableElementFor(model.getCreatableWorkspaceElement(), (IdentifiableView) model)) {
            return false;
        }

        return !parentNode.getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.SEPARATOR_LINE);
    }

    /**
     * Returns REFERENCE only for accounts that have a parent position or for positions of kind
     * POSITION, and only when the target position's own model config permits a reference to that
     * element; every other case gives null.
     */
    @Nullable
    private static CreatableWorkspaceElement referenceElementFor(IdentifiableView md, IdentifiableView target) {
        if (!(md instanceof PositionModelElement)) {
            return null;
        }

        if (md instanceof AccountTreeDataNode) {
            if (((AccountTreeDataNode) md).getParentPosition() == null) {
                return null;
            }
        } else if (md instanceof PositionTreeDataNode) {
            if (!((PositionTreeDataNode) md).getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.POSITION)) {
                return null;
            }
        } else {
            return null;
        }

        boolean doesAllowReference = false;
        if (target instanceof PositionTreeDataNode) {
            doesAllowReference = StatisticsUtil.getFinancialPositionModelNode(
                    ((PositionTreeDataNode) target).getPositionModelOID()).getConfigContainer().isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement.REFERENCE, md);
        }
        return doesAllowReference
                ? CreatableWorkspaceElement.REFERENCE
                : null;
    }

    /**
     * The ValueHolders node of each row is stored raw, while the view list receives the wrapped
     * position for reference wrappers and the node's identifiable view otherwise.
     */
    private void collectSelectedViews() {
        for (Object object : getSelectedObjects()) {
            if (object instanceof MultiDimNode) {
                MultiDimNode mdn = (MultiDimNode) object;
                selectedDimObjects.add(mdn.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders));
                IdentifiableView obj = (((IdentifiableViewDimNode) mdn.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView());
                if (mdn.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders) instanceof ReferencePositionWrapper) {
                    selectedViews.add(((ReferencePositionWrapper) mdn.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getWrappedPosition());
                } else {
                    selectedViews.add(obj);
                }
            }
        }
    }

    /**
     * Null-tolerant because resolveView returns null for unknown objects, and null fails both
     * instanceof tests.
     */
    private boolean isPositionOrAccount(Object object) {
        IdentifiableView view = resolveView(object);
        return view instanceof AccountTreeDataNode || view instanceof PositionTreeDataNode;
    }

    private boolean isPositionAccount(Object object) {
        Object view = resolveView(object);
        return view instanceof PositionAccountTreeDataNode;
    }

    /**
     * Accepts a tree row, a dimension node or a view itself, and returns null for anything else,
     * including null.
     */
    @Nullable
    private IdentifiableView resolveView(@Nullable Object object) {
        if (object instanceof MultiDimNode) {
            return ((IdentifiableViewDimNode) ((MultiDimNode) object).getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        } else if (object instanceof IdentifiableViewDimNode) {
            return ((IdentifiableViewDimNode) object).getIdentifiableView();
        } else if (object instanceof IdentifiableView) {
            return (IdentifiableView) object;
        } else {
            return null;
        }
    }
}

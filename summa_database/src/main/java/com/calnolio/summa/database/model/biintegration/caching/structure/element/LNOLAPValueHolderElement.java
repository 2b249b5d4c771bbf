/*
 * Mirrors one position or account of the financial model as a node in a BI cube hierarchy, holding
 * an observable parent link and an ordered child list. The constructor files each new element into
 * its parent's children at the index the model's sorted order gives. Icon, row format and type are
 * looked up fresh from the current IdentifiableManager by object ID on every call. modelChanged
 * renames, re-sorts or re-parents the element after account and position edits. kill demands an
 * empty child list, so removeElementIncludeChildren tears down a subtree from the leaves upward.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.base.collection.list.IList;
import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.lisa.util.RowFormatUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.ValueHolderSymbolFactory;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPAccountHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AccountHierarchyCreator;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.TimeSeriesCalculationDelegate;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;

import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObject;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;

/**
 * Represents an element of a dimension.<br>
 * Used to represent a position or account in the business intelligence cube.
 * Needs a financial model object in an active workspace.
 */
public class LNOLAPValueHolderElement extends LNOLAPIdentifiableElement {
    /**
     * The Observable instances.
     */
    private final ObservableObject<LNOLAPValueHolderElement> parent;
    /**
     * Kept in the same order as the model's sorted children; child constructors and moveChild
     * insert here, and a child's kill removes itself through removeChild.
     */
    private final W_ObservableList<LNOLAPElement> children = W_ObservableList.of();

    /**
     * Calculates the index of a value holder among the sorted children of its parent.<br>
     * Returns -1 if the parent is not a position or the value holder is not among its children.
     */
    private static int indexAmongSiblings(final ValueHolder valueholder, final long parentID) {
        // The parent ID is resolved to the model object so its own sorted child list can be
        // searched for this value holder.
        final Identifiable parent = IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentID);

        // A FinancialPosition parent is checked first so that its accounts and positions are
        // counted together in one sorted list.
        if (parent instanceof FinancialPosition) {
            return AccountHierarchyCreator.getSortedPositionAndAccountChildren((FinancialPosition) parent).indexOf(valueholder);
        }
        else if (parent instanceof Position) {
            return AccountHierarchyCreator.getSortedChildren((Position) parent).indexOf(valueholder);
        }
        else {
            // The constructor treats -1 like any other unusable index and appends the element
            // instead.
            return -1;
        }
    }

    /**
     * The Constructor creates a valueHolderElement.
     */
    public LNOLAPValueHolderElement(final LNOLAPHierarchy hierarchy, final ValueHolder valueHolder, final String elementPath,
            final String attachKey, final LNOLAPValueHolderElement parent) {
        super(hierarchy, valueHolder.getObjectID(), attachKey, elementPath);
        // A null parent is allowed and marks a top-level element, which is not added to any child
        // list.
        this.parent = new SimpleObject<>(parent);
        if (parent != null) {
            final int index = indexAmongSiblings(valueHolder, parent.getObjectID());
            // The sorted index can exceed the current child count when earlier siblings have not
            // been built yet. For example, index 5 with 2 children present fails the check, so the
            // element is appended at position 2. Index equal to the size is valid and also
            // appends.
            if (index >= 0 && index <= parent.children.size()) {
                parent.children.injectAt(index, this);
            }
            else {
                parent.addChild(this);
            }
        }
    }

    @Override
    public ObservableObject<LNOLAPValueHolderElement> propParent() {
        return this.parent;
    }

    @Override
    public W_ObservableList<LNOLAPElement> propChildren() {
        return this.children;
    }

    /**
     * Adds a child.
     */
    public void addChild(final LNOLAPValueHolderElement child) {
        this.children.inject(child);
    }

    @Override
    public String getIconID() {
        // The value holder is resolved on every call rather than cached, so the icon follows the
        // current model state.
        final ValueHolder valueHolder = (ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
        if (valueHolder instanceof Position) {
            return Integer.toString(((Position) valueHolder).getSymbol().getIconID());
        }
        // Only positions carry their own symbol; any other value holder gets one built by the
        // factory.
        return Integer.toString(ValueHolderSymbolFactory.createSymbol(valueHolder).getIconID());
    }

    @Override
    public String getRowFormatID() {
        final ValueHolder valueHolder = (ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
        if (valueHolder instanceof Position) {
            return Integer.toString(((Position) valueHolder).getRowFormatID());
        }
        else if (valueHolder instanceof Account) {
            // Accounts have no stored row format, so one is derived from the account colour.
            return Integer.toString(RowFormatUtil.getRowFormatID(((Account) valueHolder).getColor()));
        }
        else {
            // should not happen
            throw new IllegalStateException("snh: invalid valueholder!");
        }
    }

    @Override
    public String getType() {
        final ValueHolder vh = (ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
        if (vh instanceof Position) {
            if (vh instanceof CalculatedPosition) {
                final CalculationDelegate cd = ((CalculatedPosition) vh).getCalculationDelegate();
                if (cd instanceof SubTotalCalculationDelegate) {
                    // Subtotal delegates serve two types, and the container's partial-sum flag
                    // decides between "SubTotal" and "Total".
                    if (((SubTotalCalculationDelegateContainer) ((CalculatedPosition) vh).getCalculationDelegate().createContainer()).isPartialSum())
                        return "SubTotal";
                    else
                        return "Total";
                }
                else if (cd instanceof FormulaCalculationDelegate) {
                    return "Formula";
                }
                else if (cd instanceof TimeSeriesCalculationDelegate) {
                    return "TimeSeries";
                }
                else {
                    throw new ClassCastException("unknown CalculationDelegate: " + cd.getClass().getName());
                }
            }
            else {
                // Root detection needs the workspace's FinancialPositionModel, found through the
                // value holder's workspace object ID.
                final FinancialPositionModel fpm = (FinancialPositionModel)IdentifiableManager
                        .current().getIdentifiableThrowRuntimeException(vh.getWorkspaceOID());
                if (fpm.getRoot().equals(vh)) {
                    return "Root";
                }
                else if (vh instanceof StatisticPosition && ((StatisticPosition) vh).isFolder()) {
                    return "Folder";
                }
                else if (vh instanceof LedgerPosition && ((LedgerPosition) vh).isFolder()) {
                    return "Folder";
                }
                else {
                    return "Position";
                }
            }
        }
        else if (vh instanceof Account) {
            return "Account";
        }
        else {
            throw new ClassCastException("unknown ValueHolder class: " + vh.getClass().getName());
        }
    }

    @Override
    public void kill() {
        // Children must be removed first; removeElementIncludeChildren provides that order.
        if (!this.children.isEmpty()) {
            throw new IllegalStateException("snh: still children in deleted valueholder");
        }
        super.kill();
        // After the superclass kill, the element also detaches from its parent's child list.
        if (this.parent.get() != null) {
            this.parent.get().removeChild(this);
        }
    }
    
    public void removeElementIncludeChildren() {
        // The loop walks a copy because each child's kill removes it from this.children during
        // iteration. Recursion kills the deepest elements first, so every kill finds an empty
        // child list.
        for (final LNOLAPElement child : IList.ofAll(this.children)) {
            ((LNOLAPValueHolderElement) child).removeElementIncludeChildren();
        }
        kill();
    }

    @Override
    public boolean modelChanged(final ModelEvent event) {
        boolean retval = false;
        if (event instanceof AccountModelEditEvent) {
            // Inside this branch the element's object ID is assumed to name an Account, since the
            // cast is unchecked.
            final Account account = (Account) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());

            // update elementname
            final AccountDimensionSubset dimension = (AccountDimensionSubset) IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(getHierarchy().getDimension().getObjectID());
            final String newElementname = dimension.getElementName(account);
            // The name is rebuilt through the dimension's naming rule, and a change is reported
            // only when the text actually differs.
            if (!this.propName().get().stringValue().equals(newElementname)) {
                this.propName().set(Name.valueOf(newElementname));
                retval = true;
            }

            // check if the parent is still the same, or if we should be
            // inserted somewhere else

            if (this.parent.get() == null || account.getParentPosition() == null || account.getParentPosition().getObjectID() == this.parent.get().getObjectID()) {
                // still the same parent, we can check for position (re-sort)
                if (this.parent.get() == null || account.getParentPosition() == null) {
                    // With no parent on either side there is nothing to re-sort, so only the
                    // rename result is returned.
                    return retval;
                }

                // The index is taken from the model's full sorted list, including positions and
                // accounts. Example: an account renamed from third to first gives 0, and moveChild
                // puts it at the head.
                final int newSorting = AccountHierarchyCreator.getSortedPositionAndAccountChildren(account.getParentPosition()).indexOf(account);
                if (newSorting != this.parent.get().propChildren().indexOf(this)) {
                    this.parent.get().moveChild(this, newSorting);
                    retval = true;
                }
            }
            else {

                // The hierarchy creator is fetched before kill so it is at hand for the
                // re-insertion decision.
                final AccountHierarchyCreator creator = dimension.getHierarchyCreator();

                // The old node is removed and detached from its former parent before any new node
                // is built under the new parent.
                this.kill();

                // If the creator rejects the account, it stays out of the hierarchy, yet a change
                // is still reported.
                if (creator.shouldBeInserted(account)) {

                    // insert the account at the right position
                    try {
                        // The new parent element is found by the string form of the parent
                        // position's object ID.
                        final LNOLAPValueHolderElement newParent = (LNOLAPValueHolderElement) getHierarchy().getElement(Long.toString(account.getParentPosition().getObjectID()));
                        // A new element, not this one, represents the account from here on; its
                        // constructor files it into the new parent's children.
                        final LNOLAPValueHolderElement newAccountElement = new LNOLAPValueHolderElement(getHierarchy(), account, dimension.getElementName(account),
                                creator.getObjectID(account, account.getParentPosition()), newParent);

                        getHierarchy().addElement(newAccountElement);
                    }
                    catch (final LNOLAPException e) {
                        // When the lookup fails, the account remains removed and only a warning is
                        // logged.
                        Logger.warning(Text.valueOf("element edited in a dimension that is not initialized!"), e);
                    }
                }
                retval = true;
            }
        }
        else {
            // All other events go to the superclass first, and its result is kept as the return
            // value.
            retval = super.modelChanged(event);

            if (event instanceof IdentifiableEditEvent) {
                final Identifiable id = ((IdentifiableEditEvent) event).getIdentifiable();
                if (id instanceof Position) {
                    final Position position = (Position) id;
                    // check if the parent is still the same, or if we should be inserted somewhere else
                    if (this.parent.get() != null && (position.getParent().getObjectID() != this.parent.get().getObjectID())) {
                        // not the same anymore we have to delete us and find a new place for ourselves
                        
                        // first remove ourself and all of our children
                        removeElementIncludeChildren();
                        
                        // get the hierarchy creator of the dimension
                        
                        final AccountDimensionSubset dimension = (AccountDimensionSubset) IdentifiableManager.current()
                                .getIdentifiableThrowRuntimeException(getHierarchy().getDimension().getObjectID());
                        // The creator is read after the subtree removal, through the dimension
                        // that owns this hierarchy.
                        final AccountHierarchyCreator creator = dimension.getHierarchyCreator();
                        
                        // now let insert the position in the new hierarchy
                        
                        if (!creator.shouldBeInserted(position)) {
                            // The position and its subtree stay removed, and the superclass result
                            // is returned unchanged.
                            return retval;
                        }
                        try {
                            // The creator rebuilds the position under its new parent in this
                            // hierarchy.
                            creator.insertPosition((LNOLAPAccountHierarchy) getHierarchy(), position);
                        }
                        catch (final LNOLAPException e) {
                            // should never occur
                            Logger.fatal(e);
                        }
                        retval = true;
                    }
                    else if (this.parent.get() != null) {
                        // still the same parent, we can check for position (re-sort)
                        final int newSorting = AccountHierarchyCreator.getSortedChildren(position.getParent()).indexOf(position);
                        // Positions use the position-only sorted list of their parent, unlike
                        // accounts above.
                        if (newSorting != this.parent.get().propChildren().indexOf(this)) {
                            this.parent.get().moveChild(this, newSorting);
                            retval = true;
                        }
                    }
                }
            }
        }
        return retval;
    }
    
    /**
     * A child not present is ignored. The child is extracted before reinsertion, so the target
     * index applies to the shortened list, and -1 or an oversize index appends it.
     */
    private void moveChild(final LNOLAPValueHolderElement child, final int position) {
        if (this.children.contains(child)) {
            this.children.extract(child);
            if (position >= 0 && position <= this.children.size()) {
                this.children.injectAt(position, child);
            }
            else {
                this.children.inject(child);
            }
        }
    }
    
    /**
     * Removes a child.
     */
    private void removeChild(final LNOLAPValueHolderElement childToRemove) {
        // Called only from a child's kill, after the superclass kill.
        this.children.extract(childToRemove);
    }
}

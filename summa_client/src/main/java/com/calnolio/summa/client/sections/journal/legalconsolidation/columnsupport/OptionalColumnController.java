/*
 * Binds one toggle button to one optional column definition and keeps the button in step with the
 * context's set of visible column types. After a factory builds the controller, init must supply
 * the context, row holder, tree table model and usable flag, because update and the button
 * listener dereference all of them. Both update and a user toggle end in applyColumnVisibility,
 * which adds or removes the column type in the context.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport;

import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import ln.base_data.text.Text;

@SuppressWarnings("UnusedDeclaration")
public final class OptionalColumnController {

    private final LNToggleButton toggleButton;
    private final OptionalColumnDefinition columnDefinition;
    private final Visibility visibility;
    private LegalConsolidationBEContext<? extends BusinessEventDataContainer> context;
    private OptionColumnSupportHolder supportHolder;
    private AbstractLNTreeTableViewModel treeTableViewModel;
    private Usable usable;

    public static OptionalColumnController createOptionalLegalEntityPartnerColumnController(Visibility visibility) {
        return new OptionalColumnController(LegalEntityPartnerColumnDefinition.INSTANCE, visibility);
    }

    public static OptionalColumnController createOptionalTransactionTypeColumnController(Visibility visibility) {
        return new OptionalColumnController(TransactionTypeColumnDefinition.INSTANCE, visibility);
    }

    private OptionalColumnController(OptionalColumnDefinition columnDefinition, Visibility visibility) {
        this.columnDefinition = columnDefinition;
        this.visibility = visibility;
        toggleButton = LNToggleButton.createToolbarToggleButton(Text.NIL, columnDefinition.getSymbol(), columnDefinition.getToolTip());
        toggleButton.addActionListener(toggleListener);
    }

    public void init(LegalConsolidationBEContext<? extends BusinessEventDataContainer> context, OptionColumnSupportHolder supportHolder,
                     AbstractLNTreeTableViewModel treeTableViewModel, Usable usable)
    {
        this.context = context;
        this.supportHolder = supportHolder;
        this.treeTableViewModel = treeTableViewModel;
        this.usable = usable;
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the constructor registers a non-null listener.
     */
    private final ActionListener toggleListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            applyColumnVisibility(toggleButton.isSelected());
            //if columns is removed/added we want to recalculate totals...
            treeTableViewModel.fireTreeTableTotalReset();
        }
    };

    public LNToggleButton getButton() {
        return toggleButton;
    }

    public void update() {
        // The button is selected when the context already shows the column and the owner is
        // usable, or, when the owner is not usable, whenever some row still needs the column. For
        // example, not usable plus one row with a non-default partner makes isColumnTypeRemoveable
        // return false, so selected is true.
        boolean selected = context.isColumnTypeVisible(resolveColumnType()) && usable.isUsable() ||
            !usable.isUsable() && !isColumnTypeRemoveable();
        boolean shouldColumnVisibleByContext = columnDefinition.shouldColumnVisibleByContext(context);

        // ALWAYS keeps the button shown even when the owner is not usable, but neither mode shows
        // it when the definition rejects the context.
        boolean visible = (usable.isUsable() || (visibility == Visibility.ALWAYS)) && shouldColumnVisibleByContext;

        toggleButton.setVisible(visible);
        toggleButton.setUsable(shouldColumnVisibleByContext);
        toggleButton.setSelected(selected);
        applyColumnVisibility(toggleButton.isSelected());
    }

    public boolean isColumnTypeRemoveable() {

        // Returns true when no row needs the column, including when the holder has no rows; the
        // first row that needs it ends the scan with false.
        Iterator<OptionalColumnSupportable> iter = supportHolder.getOptionalColumnSupportableIterator();

        while (iter.hasNext()) {
            OptionalColumnSupportable optionalColumnSupportable = iter.next();

            if (columnDefinition.shouldColumnVisibleByEntryContainer(optionalColumnSupportable)) {
                return false;
            }
        }

        return true;
    }

    private void applyColumnVisibility(boolean visible) {
        // If visible is true but the context rejects the column while the button is selected,
        // neither branch runs and the context's set stays as it was.
        if (visible && columnDefinition.shouldColumnVisibleByContext(context)) {
            context.addVisibleColumnType(resolveColumnType());
        } else if (!toggleButton.isSelected()) {
            context.removeVisibleColumnType(resolveColumnType());
        }
    }

    private LegalConsolidationBEContext.ColumnType resolveColumnType() {
        return columnDefinition.getColumnType();
    }

    public enum Visibility {
        /**
         * column visibility is usable dependent
         */
        USABLE_DEPENDENT,
        /**
         * column visibility is always on
         */
        ALWAYS
    }
}

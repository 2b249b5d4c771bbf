/*
 * Base tree-table model for the legal consolidation panels that refreshes column widths when the
 * view config reports a change to the property named by the subclass. It listens only between
 * activate and deactivate, and it lets the context decide the label spanning in row -1.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractLegalConsolidationBETreeTableModel<T extends LegalConsolidationBEContext> extends AbstractLNTreeTableViewModel {

    private final T context;
    private final String propertyName;

    /**
     * Turns any change of the named property into a column-width refresh of this table.
     */
    private final PropertyChangeListener columnWidthListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            AbstractLegalConsolidationBETreeTableModel.this.fireTreeTableColumnWidthChanged();
        }
    };

    protected AbstractLegalConsolidationBETreeTableModel(T context, String propertyName) {
        super(new Object());
        this.context = context;
        this.propertyName = propertyName;
    }

    @Override
    public void activate() {
        super.activate();
        context.getClarkAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                propertyName, columnWidthListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Removes the same listener instance added in activate, so no refresh fires while the
        // model is inactive.
        context.getClarkAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                propertyName, columnWidthListener);
    }

    public int getColumnLabelRowCount() {
        return 1;
    }

    @Override
    public int getColumnLabelSpanning(int row, int column) {
        int columnSpanning = super.getColumnLabelSpanning(row, column);
        // For row -1 the context receives the superclass's spanning and returns the value used;
        // other rows keep the superclass value.
        if (row == -1) {
            return context.getColumnLabelSpanning(column, columnSpanning);
        } else {
            return columnSpanning;
        }
    }

    protected T getPanelContext() {
        return context;
    }
}

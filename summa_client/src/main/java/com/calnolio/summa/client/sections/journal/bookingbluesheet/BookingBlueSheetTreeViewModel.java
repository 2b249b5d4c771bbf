/*
 * Backs a two-column tree table of booking blue sheet nodes, where every child lookup, count and
 * value is asked of the nodes for the current period. The period starts as the root node's valid
 * range and can be replaced with setPeriodRange, which resets the table. When the root has no
 * children in that period, the root shows a single red placeholder row instead. Column 0 holds the
 * node itself and column 1 its value for the period, with the currency node's decimal digits. The
 * nested FormatModel sets the widths and alignment of the two columns.
 */
package com.calnolio.summa.client.sections.journal.bookingbluesheet;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.BookingBlueSheetNode;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BookingBlueSheetTreeViewModel
extends AbstractExplorerViewModel {

    /**
     * Supplies the decimal digits for column 1 and the name shown in the column 0 label.
     */
    private TransactionCurrencyTreeDataNode transactionCurrencyNode;
    
    /**
     * Passed to every node query, so changing it changes the whole visible tree.
     */
    private Period period;

    /**
     * Placeholder row shown under the root when the period has no bookings.
     */
    private final BookingBlueSheetNode emptyNode;

    /**
     * Unlike setPeriodRange, this fires no reset, so existing rows keep their old formatting until
     * the table is next reset.
     */
    public void setTransactionCurrency(TransactionCurrencyTreeDataNode currency){
    	this.transactionCurrencyNode = currency;

    }

    /**
     *
     * @postcond setups the model
     */
    public BookingBlueSheetTreeViewModel(@NotNull final TreeDataModel model,
                                         @NotNull final TransactionCurrencyTreeDataNode transactionCurrencyNode,
                                         @Nullable final ExplorerContext context,
                                         final boolean isMainLedger){
        super(model.getRoot(), context);

        // Sets period and currency from the model, which the empty-period check and the value
        // column both need; the model's root must be a BookingBlueSheetNode or the cast inside
        // throws.
        initialize(model, transactionCurrencyNode);

        if (isMainLedger) {
            // Id -1 and URIPath.NIL mark this node as not backed by real data; the text depends on
            // whether a main or a sub ledger is shown.
            emptyNode = new BookingBlueSheetNode(-1, UIName.DE("Für diesen Zeitraum sind keine Buchungen im gewählten Hauptbuch vorhanden."), "", 1, URIPath.NIL);
        } else {
            emptyNode = new BookingBlueSheetNode(-1, UIName.DE("Für diesen Zeitraum sind keine Buchungen im gewählten Nebenbuch vorhanden."), "", 1, URIPath.NIL);
        }
        emptyNode.setSymbol(Symbol.DELETE_16);
        emptyNode.setRowFormatID(Resources.FORMAT_CONTENT_RED);
    }


    @Override
    public void sectionSelected() {
    	// Rebuilds the table on every selection so it reflects the current period and data.
    	fireTreeTableTotalReset();
    }

    @Override
    public void sectionDeselected() { }


    public void setPeriodRange(Period period){
    	this.period = period;
    	fireTreeTableTotalReset();
    }
    
    
    /**
     * @precond parent is a BookingBlueSheetNode
     **/
    @Override
    public Object getChild(final Object parent, final int index) {
        // The empty check comes before the cast, so the root returns the placeholder for any index
        // and other parents fall through to the node query.
        if(isEmptyPeriod() && parent.equals(getRoot())) return emptyNode;
        return ((BookingBlueSheetNode)parent).getChild(period, index);
    }

    /**
     * @precond parent is a BookingBlueSheetNode
     **/
    @Override
    public int getChildCount(Object parent) {

        // Example: with no bookings, the root reports 1 child (the placeholder) and every other
        // node, the placeholder included, reports 0, so the placeholder is a leaf.
        if(isEmptyPeriod()) return parent.equals(getRoot()) ? 1 : 0;    // 1 is for the data missing node

        return ((BookingBlueSheetNode)parent).getChildCount(period);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // With an empty period this returns 0 for any pair, even null ones, before the null check
        // below.
        if(isEmptyPeriod()) return 0;        // caution: only the single data missing node exists here

        if (parent == null || child == null) {
            return -1;
        }

        return ((BookingBlueSheetNode)parent).getIndexOfChild(period, (BookingBlueSheetNode)child);
    }

    @Override
    public Object getParent(Object node) {
        return ((TreeDataNode)node).getParent();
    }

    /**
     * Leaf status comes from the child count, so it depends on the current period.
     */
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public void dataModelChanged(final DataModelEvent modelEvent) {
    	// Model events are not handled here; a call only logs a fatal entry.
    	Logger.fatal(Text.valueOf("SHOULD NEVER BE CALLED"));
    }


    @Override
    public Object getDataItem(final Object item, final int column) {
        BookingBlueSheetNode node = (BookingBlueSheetNode)item;
        
        if (column == 0){
        	// The node itself is returned so the renderer can draw its name and symbol.
        	return item;
        }
        if (column == 1) {
            // Leaves the placeholder row without a value.
            if (isEmptyPeriod()) return null;
        	return new FormattedNumber(node.getValue(period), transactionCurrencyNode.getDecimalDigits(), false);
        }

        return null;
    }

    protected boolean setDataItem(final Object item, final int column, final Object aValue) {
        return false;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getColumnLabelRowCount(){
        return 1;
    }

    @Override
    public Object getColumnLabel(final int labelRow, final int column) {
        // Only label row -1 is accepted; any other row throws.
        if (labelRow != -1) throw new UnsupportedOperationException("only one labelRow in this section!");
        switch (column) {
            case 0:
                // Builds the label "in <currency name>" from the currency node's name.
                return UIText.textDE("in %1").param("%1", transactionCurrencyNode.getNameData()).build();
            case 1:
                return UIText.DE("Wert");
        }
        return null;
    }

    @Override
    public int getColumnLabelSpanning(int labelRow, int column) {
        return 1;
    }

    void initialize(TreeDataModel model, TransactionCurrencyTreeDataNode transactionCurrencyNode) {
    	final BookingBlueSheetNode dataModelRoot = (BookingBlueSheetNode)model.getRoot();
    	this.period = dataModelRoot.getValidPeriodRange();
        this.transactionCurrencyNode = transactionCurrencyNode;
        // Stores the root in the inherited field and hands it to the superclass before the reset,
        // so the reset sees the new root.
        modelRoot = model.getRoot();
        super.setRoot(modelRoot);
        fireTreeTableTotalReset();
    }

    @Override
    public boolean sortChildren(Object parent) {
    	return ((TreeDataNode)parent).sortChildren();
    }

    // true if the root has no bookings in the current period
    private boolean isEmptyPeriod() {
		// Queries the root on every call, so each tree callback that checks for emptiness
		// recomputes the count.
		return ((BookingBlueSheetNode)getRoot()).getChildCount(period) == 0;
	}

	public static class FormatModel extends NodeFormatModel {

    	public FormatModel() {
    		super();
            // Column 0 takes the spare width and column 1 keeps a fixed width of 80.
            setColumnAdjustingWeight(0, 1);
    		setColumnWidth(1, 80);
    	}

    	/**
    	 * Returns the format to use for drawing the given column label in the given row.
    	 *
    	 * @param labelRow the row of column labels in which the label to be drawn is located
    	 * @param column the column of the table whose label should be drawn
    	 * @param selected whether the column is selected
    	 * @return the LNCellFormat to use
    	 */
    	@Override
    	public LNCellFormat getColumnLabelFormat(final int labelRow, final int column, final boolean selected){

	        final LNCellFormat format = new LNCellFormat();

	        // Only label row -1, column 0 gets an alignment; every other label uses a fresh
	        // default format.
	        if (labelRow == -1 && column == 0){
	        	format.setHorizontalAlignment(2);
	        }

	        return format;
    	}

    	@Override
    	public LNCellFormat getColumnCellFormat(final int column, final boolean selected) {

            // Starts from the inherited cell format and only changes the alignment of columns 0
            // and 1.
            final LNCellFormat format = super.getColumnCellFormat(column, selected);

            if(column == 1){
            	format.setHorizontalAlignment(3);
            } else if (column == 0) {
                format.setHorizontalAlignment(2);
            }
            return format;
        }

    }

}

/*
 * Column support for a financial section whose columns are laid out by one transaction category.
 * Its columns come from a TransactionCategoryColumnGenerator built with the stored category id.
 * Between activate and deactivate it registers the inherited dataModelListener on the transaction
 * type tree model. It also picks header label borders from an item's position in a multi-row
 * header, builds chart column labels from the top two header rows, and hides transaction type
 * columns according to the view's hide settings.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import ln.base_data.Translatable;
import ln.base_data.i18n.UITextBlock;

public class TransactionCategoryColumnSupport extends FinancialMultiDimColumnSupport {
	
	private final long categoryId;

	public TransactionCategoryColumnSupport(FinancialSection section, long oid, long categoryId, CommentSupport commentSupport) {
		super(section, oid, commentSupport);
		this.categoryId = categoryId;
	}
	
	/**
	 * The listener is added here and removed in deactivate on the model returned by the
	 * DimensionAccess singleton, so the two calls must stay paired.
	 */
	@Override
    public void activate() {
        super.activate();
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTransactionTypeTreeDataModel(), dataModelListener);
    }
	
    @Override
    public void deactivate() {
        super.deactivate();
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTransactionTypeTreeDataModel(), dataModelListener);
    }

    /**
     * Column 0 keeps the superclass format; every other column is shifted down by one so that col
     * indexes the value columns. When there is more than one header row, a thick last-of-group
     * border is used for the row whose magnitude equals the header row count, or for an item
     * spanning several columns. Otherwise the border is thick only when the item is the last child
     * of the group one row up. For example, with 2 header rows, row -2 matches the count and gets
     * the thick format.
     */
    @Override
    public LNCellFormat getColumnLabelFormat(int row, int col) {
        FinancialViewConfigContext context = getColumnContext();
        LNCellFormat result;
        if (col == 0) {
        	result = super.getColumnLabelFormat(row, col);
        } else {
            // Shifts past column 0, which does not belong to the value columns.
            col -= 1;
        	
            ColumnItem item = getColumnItem(row, col);
            Column column4 = getColumnAt(col);
            Formatter formatter = column4.getFormatter();

            if (getColumnLabelRowCount() > 1) {
                if ((getColumnLabelRowCount() == Math.abs(row)) || (item.getColumnCount() > 1)) {
                    //leaf row
                    result = MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP.cloneFormat();
                } else {
                    //determine if there are items to the right of item in the above row
                    ColumnItem aboveItem = getColumnItem(row - 1, col);
                    // Treats the item in the row above as a ColumnGroup and takes its last child;
                    // an index of childCount - 1 is the rightmost child.
                    ColumnItem lastChild = ((ColumnGroup)aboveItem).getChild(((ColumnGroup)aboveItem).getChildCount() - 1);
                    boolean thinBorder = !lastChild.equals(item);
                    if (thinBorder) {
                        //thin on first row
                        result = MultiDimFormatModel.VALUE_COLUMN_LABEL.cloneFormat();
                    } else {
                        //thick on first row
                        result = MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP.cloneFormat();
                    }
                }
            } else {
                result = MultiDimFormatModel.VALUE_COLUMN_LABEL.cloneFormat();
            }

            // Only the foreground and font come from the column's formatter, so the border chosen
            // above is kept.
            if (formatter != null) {
                LNCellFormat columnFormat = formatter.getColumnLabelFormat(context);
                result.setForeground(columnFormat.getForeground());
                result.setFont(columnFormat.getLNFont());
            }
        }
        return result;
    }

    @Override
    public boolean hideSpannedColumns() {
        return true;
	}

    /**
     * Column 0 gets an empty label, and other columns are shifted by one. The item in the top
     * header row (-rowCount) and the item one row below it are read. When the lower item is a
     * TransactionTypeTotalColumnGroup, or a MasterCompareColumn inside one, the label is "A[B]",
     * with A the upper item's label and B the lower item's label. Otherwise only the lower item's
     * label is used.
     */
    @Override
    public Object getChartColumnLabel(int col) {
    	if (col == 0) return "";
		col -= 1;

		FinancialViewConfigContext context = getColumnContext();
        ColumnItem dateColumn = getColumnItem(-getColumnLabelRowCount(), col);
	    ColumnItem lastRow = getColumnItem(-getColumnLabelRowCount() + 1, col);
        Translatable label;
        if (lastRow instanceof TransactionTypeTotalColumnGroup || (lastRow instanceof MasterCompareColumn && ((MasterCompareColumn)lastRow).getParent() instanceof TransactionTypeTotalColumnGroup)) {
            label = UITextBlock.textGlobal("%1[%2]")
                    .param("%1", dateColumn.getLabel(context).toData())
                    .param("%2", lastRow.getLabel(context).toData())
                    .build();
        } else {
            label = lastRow.getLabel(context);
        }
        
        return label;
	}

	/**
	 * Columns without a transaction type dimension are never hidden.
	 */
	@Override
    protected boolean hideColumn(DimObjects dimObjects) {
        HideElementsConfiguration hec = getViewConfig().getHideElementsConfiguration();

        if (!dimObjects.contains(SummaKeys.Constants.Dimension.TransactionTypes)) {
            return false;
        }

        // Hides only a single TransactionTypeTreeDataNode whose show-always flag is off, and only
        // when the view's hide-transaction-types setting is on.
        if (hec.isHideTransactionTypes() && (dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionTypes) instanceof TransactionTypeTreeDataNode)) {
            TransactionTypeTreeDataNode ttNode = (TransactionTypeTreeDataNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionTypes);
            return !ttNode.isShowAlways();
        } else {
            //in all other cases we do not hide columns
            return false;
        }
    }
	
	/**
	 * Returns a new generator on every call, carrying the category id given to the constructor.
	 */
	@Override
	protected ColumnGenerator getGenerator() {
		return new TransactionCategoryColumnGenerator(this.categoryId);
	}
}

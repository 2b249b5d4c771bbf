/*
 * Supplies cell values for a multi-dimensional financial position view by asking a
 * FinancialMultiDimColumnSupport. Percentages in UnitNumber form, sparkline wrappers around a
 * UnitNumber, and difference-rate wrappers pass through unchanged. Any other ZeroCapableNumber has
 * its sign flipped when the nearest reference position wrapper above the node belongs to a
 * container that inverts child view values. Empty-row checks go straight to the column support.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.lisa.widgets.util.DiffRateFormattedNumberWrapper;
import com.calnolio.lisa.widgets.util.SparkLineFormattedNumberWrapper;
import com.calnolio.lisa.widgets.util.ZeroCapableNumber;
import com.calnolio.summa.client.sections.position.columns.FinancialMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;

import ln.base_util.Util;

/**
 * 
 * FinancialMultiDimDataItemSupport is a {@link PositionMultiDimDataItemSupport} which retrieves the
 * values for the financial columns from a {@link FinancialMultiDimColumnSupport}.
 */
public class FinancialMultiDimDataItemSupport extends PositionMultiDimDataItemSupport {

    private FinancialMultiDimColumnSupport columnSupport;

    public FinancialMultiDimDataItemSupport(FinancialMultiDimColumnSupport aColumnSupport) {
        super();
        this.columnSupport = aColumnSupport;
    }

    @Override
    public Object getDataItem(MultiDimNode aNode, int aColumnIndex) {
        Object result = columnSupport.getDataItem(aNode, aColumnIndex);
        // These values are returned before the sign check, so a unit value such as 12 % stays
        // positive even inside an inverting container.
        if((result instanceof UnitNumber && Util.equals(((UnitNumber) result).getUnitName(), "%"))
                || (result instanceof SparkLineFormattedNumberWrapper && ((SparkLineFormattedNumberWrapper) result).getFormattedNumber() instanceof UnitNumber)
                || result instanceof DiffRateFormattedNumberWrapper){
            return result;
        }
        if ((result instanceof ZeroCapableNumber)) {
            ReferencePositionWrapper wrapper = findReferenceWrapper(aNode);
            // For example, a value whose longValue is 1500 comes back as a clone holding -1500.
            if ((wrapper != null) && (wrapper.getWrappedPosition().getContainer().isInvertChildViewValues())) {
                return ((ZeroCapableNumber)result).createClone(-((ZeroCapableNumber)result).longValue());
            }
        }
        return result;
    }

    @Override
    public Object isEmptyRowAsync(MultiDimNode aNode, IsEmptyRequest.ResultCallback<Boolean> aCallback) {
        return columnSupport.isRowEmptyAsync(aNode, aCallback);
    }

    /**
     * Checks the node's ValueHolders dimension and then walks up through its parents, one
     * recursive call per level, returning the nearest wrapper or null at the root.
     */
    private ReferencePositionWrapper findReferenceWrapper(MultiDimNode aNode) {
        
        DimObject root = aNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        if(root instanceof ReferencePositionWrapper) {
            return (ReferencePositionWrapper) root;
        }
        if (aNode.getParent() != null) {
            return findReferenceWrapper(aNode.getParent());
        }
        return null;
    }
}

/*
 * Turns validation into a yes/no node filter: acceptNode returns true when validateNode passes and
 * false when it throws ValidationException.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.ValidationException;

public abstract class AbstractExcelReportingObjectFilter implements ExcelReportingObjectFilter {

    @Override
    public boolean acceptNode(TreeDataNode node) {
        try {
            validateNode(node);
            return true;
        } catch (@SuppressWarnings("unused") ValidationException e) {
            return false;
        }
    }

}

/*
 * Declares a node filter that checks tree nodes and returns the view to use or throws
 * ValidationException, and provides two shared instances. One accepts every node as it is; the
 * other rejects an empty selection and the actual time level.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.Util;

/**
 * Filter interface used for Excel reporting.
 * Nodes are checked by specialized implementations.
 */
public interface ExcelReportingObjectFilter {
    /**
     * Returns any node unchanged, including null.
     */
    public static final ExcelReportingObjectFilter ACCEPT_ALL_FILTER = new AbstractExcelReportingObjectFilter() {

        @Override
        public IdentifiableView validateNode(TreeDataNode node) throws ValidationException {
            return node;
        }

    };
    /**
     * A null node and the node equal to the actual time level from DimensionAccess are rejected
     * with a message; any other node is returned as given.
     */
    public static final ExcelReportingObjectFilter ACCEPT_PLAN_TIME_LEVELS_FILTER = new AbstractExcelReportingObjectFilter() {

        @Override
        public IdentifiableView validateNode(final TreeDataNode node) throws ValidationException {
            if (node == null) {
                throw passThrough(new ValidationException(UIText.DE("Bitte wählen Sie eine Plan-Datenebene!")));
            }

            if (Util.equals(node, DimensionAccess.getInstance().getActualTimeLevel())) {
                throw passThrough(new ValidationException(
                        UITextBlock.DE("Die ausgewählte Datenebene ist eine Ist-Datenebene.\nBitte selektieren Sie eine Plan-Datenebene!")));
            }
            return node;
        }

        private static ValidationException passThrough(final ValidationException validationException) {
            return validationException;
        }
    };

    boolean acceptNode(final TreeDataNode node);

    /**
     * Returns the view to use for the node, or throws ValidationException whose message explains
     * the rejection.
     */
    IdentifiableView validateNode(final TreeDataNode node) throws ValidationException;
}

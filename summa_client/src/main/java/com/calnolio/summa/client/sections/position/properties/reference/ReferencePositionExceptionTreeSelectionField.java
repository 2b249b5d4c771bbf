/*
 * Shows a given list of nodes as a one-level tree under a synthetic root, for choosing entries in
 * a popup selection field. setPositionList wraps the list in ReferencePositionExceptionTreeModel,
 * then in a SortedLNTreeTableModel, and pairs it with a format model that draws no icons. The
 * popup opens fully expanded, and its size is kept in the user view configuration under its own
 * key.
 */
package com.calnolio.summa.client.sections.position.properties.reference;

import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.summa.client.sections.position.EmptyRowNameLNCellContentFormatter;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ReferencePositionExceptionTreeSelectionField extends TreeSelectionField {

    public ReferencePositionExceptionTreeSelectionField() {
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeReferencePositionException",getUIScaleContext()));
        setExpandAllOnPopupShow(true);
    }

    public void setPositionList(List list) {
        setTreeSelectionFieldModel(createSelectionFieldModel(list));
    }

    /**
     * A null editor value aborts editing instead of committing, so an empty choice is never
     * committed.
     */
    @Override
    public void commitEditing() {
        if (getCellEditorValue() == null) {
            abortEditing();
        } else {
            super.commitEditing();
        }
    }


    private DefaultTreeSelectionFieldModel createSelectionFieldModel(List list) {
        ReferencePositionExceptionTreeModel treeModel = new ReferencePositionExceptionTreeModel(list);
        SortedLNTreeTableModel model = new SortedLNTreeTableModel(treeModel);
        return new DefaultTreeSelectionFieldModel(model, new ReferencePositionExceptionFormatModel(), null, false);
    }


    private static class ReferencePositionExceptionFormatModel extends NodeFormatModel {

        /**
         * Passing null instead of the node gives every row the same default height.
         */
        @Override
        public int getRowHeight(Object node, boolean treeView, UIScaleContext scaleContext) {
            return super.getRowHeight(null, treeView, scaleContext);
        }

        @Override
        @NotNull
        public Symbol getSymbol(Object node) {
            return Symbol.NIL;
        }

        @Override
        public LNCellFormat getRowFormat(Object treeNode, boolean isSelected) {
            // The shared factory format is cloned before its content formatter is replaced.
            LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            format.setCellContentFormatter(EmptyRowNameLNCellContentFormatter.emptyRowNameLNCellContentFormatterInstance);
            return format;
        }


        @Override
        public LNCellFormat getColumnCellFormat(int column, boolean isSelected) {
            return null;
        }

    }

    /**
     * Flat tree model: the list elements are the only children of a DefaultMutableTreeNode root.
     */
    private static class ReferencePositionExceptionTreeModel extends DefaultLNTreeTableModel {
        private List positionList;

        public ReferencePositionExceptionTreeModel(List positionList) {
            super(new DefaultMutableTreeNode("root"));
            this.positionList = positionList;
        }

        /**
         * Every node except the root is a leaf, so list elements are never expanded.
         */
        public boolean isLeaf(Object node) {
            return !Util.equals(getRoot(), node);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return positionList.indexOf(child);
        }

        public Object getParent(Object child) {
            if (Util.equals(child, getRoot())) {
                return null;
            }
            return getRoot();
        }

        @Override
        public Object getChild(Object parent, int index) {
            return positionList.get(index);
        }

        /**
         * Only the root reports children; every list element reports 0.
         */
        @Override
        public int getChildCount(Object parent) {
            if (Util.equals(parent, getRoot())) {
                return positionList.size();
            } else {
                return 0;
            }
        }
    }
}

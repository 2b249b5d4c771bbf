/*
 * Combo box of SQLQueryNode entries: setNodes replaces the model's items with only those nodes
 * whose validate() passes, and getSelectedNode reads the selection back from the same model.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;

import java.util.ArrayList;
import java.util.List;

/**
 * ComboBox holding the SQLQueryNodes.
 *
 */
class QueryNodeComboBox extends LNComboBox {
    //ui
    private DefaultLNComboBoxModel model = new DefaultLNComboBoxModel();

    QueryNodeComboBox() {
        setLNComboBoxModel(model);
    }

    /**
     * Nodes whose validate throws ValidationException are dropped without notice; the rest keep
     * their order.
     */
    void setNodes(final List nodes) {
        //remove invalid nodes
        List validNodes = new ArrayList(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            final SQLQueryNode node = (SQLQueryNode) nodes.get(i);
            try {
                node.validate();
                validNodes.add(node);
            } catch (ValidationException e) {
            }
        }
        model.setItemList(validNodes);
    }

    SQLQueryNode getSelectedNode() {
        return (SQLQueryNode) model.getSelectedItem();
    }

}

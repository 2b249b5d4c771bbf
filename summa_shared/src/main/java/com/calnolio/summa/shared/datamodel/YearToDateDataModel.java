/*
 * Keeps a flat list of position nodes inside a list model and applies edits to those positions in
 * place.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModel;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.util.List;

public class YearToDateDataModel extends AbstractDataModel {

    private final ListDataModel<TreeDataNode> listDataModel;

    public YearToDateDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, List<TreeDataNode> positionList) {
        super(dataModelGeneratorParameter);
        // The inner list model is built with the same generator parameter as this model.
        listDataModel = new ListDataModel<>(dataModelGeneratorParameter);
        listDataModel.addAll(positionList);
    }

    public ListDataModel getListDataModel() {
        return listDataModel;
    }

    /**
     * Updates every position whose object ID matches, not just the first. Positions are never
     * added or removed, so an unknown ID changes nothing.
     */
    public void changeNode(TreeDataNode updatedNode) {
        List<TreeDataNode> postions = listDataModel.getList();
        for (TreeDataNode position : postions) {
            if (position.getObjectID() == updatedNode.getObjectID()) {
                position.updateBy(updatedNode);
            }
        }
    }
}

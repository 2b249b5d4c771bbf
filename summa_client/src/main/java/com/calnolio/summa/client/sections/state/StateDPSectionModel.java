/*
 * Supplies the read-only model for the single-node state section: loadData takes the explorer's
 * current node, keeps it for the section, and publishes the node's type name under nodeTypeKey for
 * the caption label.
 */
package com.calnolio.summa.client.sections.state;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;

public class StateDPSectionModel extends DefaultDPSectionModel {

    static String nodeTypeKey = "keyStateNodeType";

    private IdentifiableStateTreeDataNode currentNode;

    @Override
    public final void loadData() throws LoadDataException {
        // The explorer's current node must be an identifiable state node here; any other node type
        // fails the cast.
        currentNode = (IdentifiableStateTreeDataNode) context.getCurrentExplorerNode();
        set(nodeTypeKey, currentNode.getTypeName());
    }

    @Override
    public final DPSectionModel.DPSectionMode getDPSectionMode() {
        return DPSectionModel.DPSectionMode.READ_ACCESS;
    }

    IdentifiableStateTreeDataNode getCurrentNode() {
        return currentNode;
    }


}

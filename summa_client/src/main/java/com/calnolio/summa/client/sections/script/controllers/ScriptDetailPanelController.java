/*
 * Chooses the detail-panel sections for a selected script tree node by its delegate class name.
 * Script nodes and script folders each get one dedicated section. Any other node falls back to the
 * inherited folder-element choice.
 */
package com.calnolio.summa.client.sections.script.controllers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.sections.script.dpsections.ScriptFolderDPSection;
import com.calnolio.summa.client.sections.script.dpsections.ScriptNodeDPSection;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;
import ln.base_util.Util;

public class ScriptDetailPanelController extends FolderElementDetailPanelController {

    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object node) {
        // The cast expects a TreeDataNode or null, and a null selection yields null rather than an
        // empty list.
        TreeDataNode selectedNode = (TreeDataNode) node;
        if (selectedNode == null) {
            return null;
        }
        
        // Matching is by the exact fully qualified class name string, so a node of any other
        // delegate type passes both checks and reaches the inherited lookup.
        if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.script.ScriptNode")) {
            return Collections.singletonList(ScriptNodeDPSection.class);
        }
        
        if (Util.equals(selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.script.ScriptFolder")) {
            return Collections.singletonList(ScriptFolderDPSection.class);
        }
        
        return super.getCurrentDPSectionClassList(node);
    }

    @Override
    protected Permission getFolderEditingPermission(Object node) {
        // Returns null for every node, so this controller names no folder-editing permission.
        return null;
    }
}

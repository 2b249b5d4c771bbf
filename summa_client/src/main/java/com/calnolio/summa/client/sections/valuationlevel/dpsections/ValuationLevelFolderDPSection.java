package com.calnolio.summa.client.sections.valuationlevel.dpsections;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;

/**
 * DetailPanel section for valuation level folders.
 * Simple extension point for <code>RowFormatableFolderDPSection</code>.
 * The attribute tab is hidden when the model marks the folder as having disabled attributes.
 */
@SuppressWarnings("serial")
public class ValuationLevelFolderDPSection extends RowFormatableFolderDPSection {


  @Override
  public void activate() {
    super.activate();
    
    // This runs after super.activate, so it can only hide a tab the superclass showed, never show
    // one.
    getAttributableTab().setShow(getAttributableTab().isShow() && !(Boolean)model.get("isFolderWithDisableAttributes"));
    
  }
  
  protected boolean forceSingleNameLine(TreeDataNode node) {
    // A null node is never forced onto a single line.
    if (node == null) {
      return false;
    } else {
      // only these two fixed folder nodes show their name in a single line
      return node.getObjectID() == 1127 || node.getObjectID() == 1126;
    }
  }
}

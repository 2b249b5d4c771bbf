/*
 * Supplies the extra tree-menu actions that print or save the selected node as a PDF document
 * built from an RFCDocumentSource. createUserActionList always passes false for printing with
 * references. The protected createPDFUserActionList takes that flag as a parameter, so a subclass
 * can pass true. A selection of more than one node gets the shared empty action list.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.client.sections.rfc.RFCDocumentSource;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.pdf.action.PDFUserActionList;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.tree.AdditionalUserActionListController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import ln.base_data.i18n.UIText;

public class RFCAdditionalUserActionListController implements AdditionalUserActionListController {

  @Override
  public UserActionList createUserActionList(TreeDataNodeSelection aTreeDataNodeSelection,
      NodeInfoContainer aNodeInfoContainer, UIContext aUIContext) {

    return createPDFUserActionList(aTreeDataNodeSelection, aUIContext, false);
  }

  protected UserActionList createPDFUserActionList(TreeDataNodeSelection aTreeDataNodeSelection,
      UIContext aUIContext, boolean isPrintWithReferences) {

    TreeDataNode[] selectedNodes = aTreeDataNodeSelection.getSelectedNodes();
    // With more than one node selected, no PDF actions are offered.
    if (selectedNodes.length > 1)
      return UserActionList.EMPTY_USER_ACTION_LIST;
    else {
      TreeDataNode mediaDocumentNode = selectedNodes[0];

      // A link node is printed through the node that owns it
      if (selectedNodes[0] instanceof LinkTreeDataNode)
        mediaDocumentNode = ((LinkTreeDataNode) selectedNodes[0]).getOwner();

      // The builder gets a single document source for the chosen node, the references flag, and
      // German titles for the print and save entries.
      return new PDFUserActionList.PDFUserActionListBuilder(aUIContext)
          .setMediaDocumentSources(new RFCDocumentSource(aUIContext, mediaDocumentNode))
          .setPrintWithReferences(isPrintWithReferences).setPrintTitle(UIText.DE("Als PDF-Dokument drucken"))
          .setSaveTitle(UIText.DE("Als PDF-Dokument speichern")).build();
    }
  }
}

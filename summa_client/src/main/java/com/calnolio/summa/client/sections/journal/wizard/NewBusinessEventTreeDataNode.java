/*
 * Represents a business event node that is not yet stored, which never lets itself be shown as a
 * root and whose stripped copy carries over symbol, row format and change-event protocol settings.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.explorer.ViewAsRootEvaluator;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TreeDataNode marked as not viewable as root. Its stripped copy keeps the
 * symbol.
 */
public class NewBusinessEventTreeDataNode extends TreeDataNode implements ViewAsRootEvaluator {

    
    public NewBusinessEventTreeDataNode(long objectId, @NotNull NameData m_Name, @Nullable String delegateClass) {
        super(objectId, m_Name, delegateClass, URIPath.NIL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isViewableAsRoot() {
        // Constant for every instance, so no ViewAsRootEvaluator check can accept this node as a
        // root.
        return false;
    }
    
    @Override
    public TreeDataNode stripToTreeDataNode() {
          // Builds this same class rather than a plain TreeDataNode, so the stripped copy still
          // refuses to be a root.
          NewBusinessEventTreeDataNode node = new NewBusinessEventTreeDataNode(getObjectID(),getNameData(),getDelegateClass());
          node.setSymbol(getSymbol());
          node.setRowFormatID(getRowFormatID());
          // Protocol OID and owner class name are copied only when the protocol flag is on, and a
          // null owner class name is not copied.
          if (isShowChangeEventProtocolEnabled()){
                  node.setShowChangeEventProtocolEnabled();
                  node.setShowChangeEventProtocolOID(getChangeEventProtocolOID());
                  if (getChangeEventOwnerClassName() != null){
                          node.setChangeEventOwnerClassName(getChangeEventOwnerClassName());
                  }
          }
          return node;
      }


}

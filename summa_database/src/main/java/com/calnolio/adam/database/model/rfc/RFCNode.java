/*
 * Models the root of an RFC, a numbered element whose content lives in RFCRevisionNode children.
 * Creating one adds a first revision built from the given category, language and title. Most RFC
 * accessors, such as target group, references and print language, delegate to the current
 * revision. Index hooks add and remove the node in the RFC class index as well as the superclass
 * indexes.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.database.model.numberedelement.AbstractNumberedElementRootNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class RFCNode
  extends AbstractNumberedElementRootNode<RFCCategorySimpleCategoryMember>
  implements RFC, DefaultObjectGraphMember
{
  public static String NUMBER_KEY = "RFC";
  private static int firstFieldIndex = 0;
  

  public RFCNode(RFCCategorySimpleCategoryMember category, RFCLanguageSimpleCategoryMember language, String title)
  {
    super("RFC");
    // The four-argument revision constructor gets the category passed in directly, because the
    // three-argument one would read it from this root's current revision, which does not exist
    // yet.
    addChild(new RFCRevisionNode(this, category, language, title));
    // Runs only after addChild, so the revision it reacts to is already a child.
    revisionChanged();
  }
  
  /**
   * Restores from XML without adding a revision; the children come from the stored element.
   */
  public RFCNode(LNElement element)
  {
    super(element);
  }
  
  public NodeID getNodeID()
  {
    return NodeIDs.RFC_NODE;
  }
  

  public RFCRevisionNode getCurrentRevision()
  {
    return (RFCRevisionNode)super.getCurrentRevision();
  }
  
  @NotNull
  public Map<String, Object> getPanelData()
  {
    Map<String, Object> data = super.getPanelData();
    

    data.put("key_type", NumberedElementType.RFC.getDisplayText());
    return data;
  }
  


  public List<String> getTargetGroup()
  {
    return getCurrentRevision().getTargetGroup();
  }
  

  public List<RFC> getNormativeReferences()
  {
    return getCurrentRevision().getNormativeReferences();
  }
  

  public Stream<PersistentInformativeReference> getInformativeReferences()
  {
    return getCurrentRevision().getInformativeReferences();
  }
  

  public UIText getDisplayTextOfType()
  {
    return NumberedElementType.RFC.getDisplayText();
  }
  

  /**
   * Built from the root element number, e.g. number 42 gives "ln:rfc/42".
   */
  public String getElementURI()
  {
    return "ln:rfc/" + getRootElementNumber();
  }
  

  public MediaDocument getMediaDocumentForPrint()
    throws NavigationException
  {
    // Prints with the language tag of the current revision, not of any other revision.
    return NumberedElementUtil.getMediaDocumentForPrint(this, getCurrentRevision().getLanguage().getLanguageTag());
  }
  

  @NotNull
  public Data getFacetType()
  {
    return (Data)UIText.DE("RFC");
  }
  

  protected void addToIndex()
  {
    super.addToIndex();
    // Runs after the superclass indexing; RFCRevisionNode uses the same index, so roots and
    // revisions are found together.
    SummaIndexManager.current().getRfcClassIndex().getOrAdd(this);
  }
  

  protected void removeFromIndex()
  {
    super.removeFromIndex();
    // Mirrors addToIndex so the node leaves the RFC class index together with the superclass
    // indexes.
    SummaIndexManager.current().getRfcClassIndex().remove(this);
  }
  


  protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
  {
    return DPSectionJavaClassNameInfo.create(new String[] { "com.calnolio.adam.client.sections.rfc.RFCNodeDPSection" });
  }
  


  protected AddableChildrenConfig getAddableChildrenConfig()
  {
    return AddableChildrenConfig.of(new NodeID[] { NodeIDs.RFC_REVISION_NODE, NodeIDs.RFC_NODE_FOLDER, com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, com.calnolio.sarah.shared.workspace.NodeIDs.FILE });
  }
  







  /**
   * Does not call the superclass, so a copy holds only what newInstance passed to the constructor.
   */
  protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {}
  






  protected String getAdditionalUserActionListControllerJavaClassName()
  {
    return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
  }
  

  protected HierarchyElement newInstance(CopyContext copyContext)
  {
    // The copy is a new root whose first revision is built from the current revision's language
    // plus this node's category and title, as in the public constructor.
    return new RFCNode(getCategory(), getCurrentRevision().getLanguage(), getTitle());
  }
  

  protected void doFillIndexable(List<LNField> result)
  {
    NumberedElementUtil.doFillIndexable(this, result);
  }
  

  public RFCNode(LogConstructorElement element)
  {
    super(element);
  }
  

  public RFCNode(InstanceConstructorElement element)
  {
    super(element);
  }
}

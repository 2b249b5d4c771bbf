/*
 * Holds one revision of an RFC with three persistent lists: normative references to other RFCs,
 * informative references and target-group user IDs. A new revision either takes its content from a
 * language-specific text template (revision number 0) or copies the lists of the root's current
 * revision. getPanelData turns the lists into views and shared InformativeReference objects, and
 * setPanelData turns them back. register and subjectKilled keep the lists tied to the objects they
 * point at, dropping entries whose target is killed. The lists are also written to and read from
 * XML, and are exposed to the persistence layer as field indices 28 to 30.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.database.model.numberedelement.AbstractRevisionNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.numberedelement.Referenceable;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.adam.shared.rfc.InformativeReference;
import com.calnolio.adam.shared.rfc.InformativeReferenceType;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableLambdaSetter;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class RFCRevisionNode
  extends AbstractRevisionNode<RFCCategorySimpleCategoryMember>
  implements RFC, DefaultObjectGraphMember
{
  /**
   * Template IDs picked by language tag in initContentFromTemplate.
   */
  private static long defaultTemplateId = 19188826L;
  private static long englishTemplateId = 120319455L;
  private static long frenchTemplateId = 146390450L;
  
  private PersistentList<RFC> normativeReferences;
  private PersistentList<PersistentInformativeReference> informativeReferences;
  private PersistentList<String> targetGroup;
  
  /**
   * Takes the category from the root's current revision, so the root must already have one.
   */
  public RFCRevisionNode(RFCNode numberedElementRoot, RFCLanguageSimpleCategoryMember language, String title)
  {
    this(numberedElementRoot, numberedElementRoot.getCurrentRevision().getCategory(), language, title);
  }
  
  public RFCRevisionNode(RFCNode numberedElementRoot, RFCCategorySimpleCategoryMember category, RFCLanguageSimpleCategoryMember language, String title)
  {
    super(numberedElementRoot, category, language, title);
    // The lists are created before the branch because the setters clear and refill them.
    normativeReferences = new PersistentArrayList();
    informativeReferences = new PersistentArrayList();
    targetGroup = new PersistentArrayList();
    // Revision 0 starts from a template; any later revision copies the lists of the root's current
    // revision.
    if (getRevisionNumber() == 0) {
      initContentFromTemplate();
    }
    else {
      RFCRevisionNode old = numberedElementRoot.getCurrentRevision();
      setTargetGroup(old.getTargetGroup());
      setNormativeReferences(old.getNormativeReferences());
      // Normative references keep the same RFC objects, while informative references are copied
      // with creatCopy so each revision owns its entries; references with killed targets are
      // skipped.
      setInformativeReferences((List)old.getInformativeReferences().map(PersistentInformativeReference::creatCopy).collect(Collectors.toList()));
    }
  }
  
  public RFCRevisionNode(LNElement element)
  {
    super(element);
    // Created before readChildrenFromXML, which adds to them.
    normativeReferences = new PersistentArrayList();
    informativeReferences = new PersistentArrayList();
    targetGroup = new PersistentArrayList();
    readChildrenFromXML(element);
  }
  
  public NodeID getNodeID()
  {
    return NodeIDs.RFC_REVISION_NODE;
  }
  
  @NotNull
  public Map<String, Object> getPanelData()
  {
    Map<String, Object> data = super.getPanelData();
    data.put("key_type", NumberedElementType.REVISION.getDisplayText());
    data.put("rfcCategoryCategory", SimpleCategories.RFC_CATEGORY);
    // the lists setPanelData takes back, as the section shows them (views, shared references)
    data.put("rfcTargetGroup", getTargetGroup());
    data.put("rfcNormativeReferences", normativeReferences.stream().map(RFC::createIdentifiableView).collect(Collectors.toList()));
    data.put("rfcInformativeReferences", getInformativeReferences().map(ref -> {
      InformativeReference shared = new InformativeReference(ref.getReferenceType(), ref.getLink(), ref.getText());
      if (ref.getReferenceType() == InformativeReferenceType.ADAM_LINK) {
        // An ADAM_LINK reference holds only an oid, so the target is looked up to build its view;
        // the lookup throws if the oid is unknown.
        shared.setIdentifiableView(IdentifiableManager.current().getIdentifiableThrowRuntimeException(ref.getOid()).createIdentifiableView());
      }
      return shared;
    }).collect(Collectors.toList()));
    // an RFC is Referenceable: its section shows the Referenzen only where this list names them
    data.put("rfcAdditionalMetaInfoFields", new ArrayList<>(List.of("rfcAdditionalFieldReferences")));
    return data;
  }
  
  public void setPanelData(Map<String, Object> data)
  {
    // setTargetGroup accepts null and just clears, while the other two setters expect a list under
    // their key.
    super.setPanelData(data);
    setTargetGroup((List)data.get("rfcTargetGroup"));
    setNormativeReferences((List)data.get("rfcNormativeReferences"));
    setInformativeReferencesFromShared((List)data.get("rfcInformativeReferences"));
  }
  
  @NotNull
  public Data getFacetType()
  {
    return (Data)UIText.DE("RFC-Revision");
  }
  
  @NotNull
  public UIText getDisplayTextOfType()
  {
    return NumberedElementType.REVISION.getDisplayText();
  }
  
  public List<String> getTargetGroup()
  {
    // Returns a copy, so changes by callers do not reach the persistent list.
    return new ArrayList(targetGroup);
  }
  
  public void setTargetGroup(List<String> targetGroup)
  {
    // Cleared first so the call replaces the list; null leaves it empty. No listener notice is
    // fired here.
    this.targetGroup.clear();
    if (targetGroup != null) {
      this.targetGroup.addAll(targetGroup);
    }
  }
  
  public void setNormativeReferences(List<RFC> normativeReferences)
  {
    this.normativeReferences.clear();
    this.normativeReferences.addAll(normativeReferences);
    // Listeners are told after the whole list is replaced.
    fireListenerModified();
  }
  
  public void setInformativeReferences(List<PersistentInformativeReference> informativeReferences)
  {
    this.informativeReferences.clear();
    this.informativeReferences.addAll(informativeReferences);
    fireListenerModified();
  }
  
  public List<RFC> getNormativeReferences()
  {
    return new ArrayList(normativeReferences);
  }
  
  public Stream<PersistentInformativeReference> getInformativeReferences()
  {
    // The stored list may still hold references whose target is killed; this filter hides them
    // from every caller here, including panel data, XML, copies and registration.
    return informativeReferences.stream().filter(Referenceable::targetNotKilled);
  }
  




  public void register(ListenerRegistrationHelper helper)
  {
    super.register(helper);
    // Each normative RFC is registered so its death reaches subjectKilled.
    helper.registerAll(normativeReferences);
    IdentifiableManager manager = IdentifiableManager.current();
    // Only ADAM_LINK targets that are PersistentNotificationKeys are registered; the oid lookup
    // throws if no object has that ID.
    getInformativeReferences()
      .filter(ref -> ref.getReferenceType() == InformativeReferenceType.ADAM_LINK)
      .map(ref -> manager.getIdentifiableThrowRuntimeException(ref.getOid()))
      .filter(object -> object instanceof PersistentNotificationKey)
      .map(object -> (PersistentNotificationKey)object)
      .forEach(helper::register);
  }
  
  public void subjectKilled(PersistentListenerSubject killedSubject)
  {
    // Both checks run independently, so one killed subject can drop entries from both lists.
    super.subjectKilled(killedSubject);
    if ((killedSubject instanceof RFC)) {
      normativeReferences.remove(killedSubject);
    }
    if ((killedSubject instanceof Identifiable)) {
      for (Iterator<PersistentInformativeReference> it = informativeReferences.iterator(); it.hasNext();) {
        PersistentInformativeReference informativeReference = it.next();
        // An informative reference is removed only when it is an ADAM_LINK and its oid equals the
        // killed object's ID.
        if ((informativeReference.getReferenceType() == InformativeReferenceType.ADAM_LINK) && 
        
          (informativeReference.getOid() == ((Identifiable)killedSubject).getObjectID())) {
          it.remove();
        }
      }
    }
  }
  
  public Set<String> getInvolvedUsers()
  {
    Set<String> ids = super.getInvolvedUsers();
    // Target-group entries count as involved users in addition to those from the superclass.
    ids.addAll(getTargetGroup());
    return ids;
  }
  
  public MediaDocument getMediaDocumentForPrint()
    throws NavigationException
  {
    return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage().getLanguageTag());
  }
  
  public RFCNode getNumberedElementRoot()
  {
    return (RFCNode)super.getNumberedElementRoot();
  }
  
  protected RFCCategorySimpleCategoryMember getCategoryFromXML(LNElement element, String categoryName)
  {
    // The category is looked up by the name stored in the XML attribute (and added where the model has none).
    return (RFCCategorySimpleCategoryMember)SummaRoot.current().getSimpleCategoryModel().getOrAddCategoryMemberByName(SimpleCategories.RFC_CATEGORY, XMLUtil.getString(element, categoryName));
  }
  

  protected void doFillIndexable(List<LNField> result)
  {
    NumberedElementUtil.doFillIndexable(this, result);
  }
  

  protected AddableChildrenConfig getAddableChildrenConfig()
  {
    return AddableChildrenConfig.of(new NodeID[] { NodeIDs.RFC_REVISION_TRANSLATION_NODE, NodeIDs.REVISION_CHAPTER, NodeIDs.RFC_NODE_FOLDER, com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, com.calnolio.sarah.shared.workspace.NodeIDs.FILE });
  }
  



  protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
  {
    return DPSectionJavaClassNameInfo.create(new String[] { "com.calnolio.adam.client.sections.rfc.RFCRevisionNodeDPSection" });
  }
  


  protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node)
  {
    super.configureNode(copyContext, node);
    RFCRevisionNode copy = (RFCRevisionNode)node;
    // The copy gets its own contents, since setTargetGroup copies into the copy's list.
    copy.setTargetGroup(targetGroup);
    copy.normativeReferences.clear();
    // Filled directly rather than through the setter; the single fireListenerModified at the end
    // announces the change.
    copy.normativeReferences.addAll(normativeReferences);
    // Each informative reference is copied with creatCopy, and killed targets are left out.
    copy.setInformativeReferences((List)getInformativeReferences().map(PersistentInformativeReference::creatCopy).collect(Collectors.toList()));
    copy.fireListenerModified();
  }
  






  protected void fillXMLElement2(LNElement xmlElement)
  {
    super.fillXMLElement2(xmlElement);
    // One targetGroup element per entry and one normativeReference element per RFC carrying its
    // object ID; readChildrenFromXML reads back the same element and attribute names.
    targetGroup.forEach(group -> {
      LNElement tag = new LNElement("targetGroup");
      tag.setAttribute("targetGroup", XMLUtil.toString(group));
      xmlElement.addChild(tag);
    });
    normativeReferences.forEach(ref -> {
      LNElement child = new LNElement("normativeReference");
      child.setAttribute("oid", XMLUtil.toString(ref.getObjectID()));
      xmlElement.addChild(child);
    });
    getInformativeReferences().forEach(ref -> xmlElement.addChild(ref.getXMLElement("informativeReference")));
  }
  


  protected RFCRevisionNode newInstance(CopyContext copyContext)
  {
    // Whether the new revision uses a template or copies the lists depends on the revision number
    // the superclass gives it.
    return new RFCRevisionNode(getNumberedElementRoot(), getCategory(), getLanguage(), getTitle());
  }
  

  protected String getAdditionalUserActionListControllerJavaClassName()
  {
    return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
  }
  
  protected void addToIndex()
  {
    super.addToIndex();
    SummaIndexManager.current().getRfcClassIndex().getOrAdd(this);
  }
  
  protected void removeFromIndex()
  {
    super.removeFromIndex();
    SummaIndexManager.current().getRfcClassIndex().remove(this);
  }
  
  private void initContentFromTemplate()
  {
    long templateId;
    // A switch on a String throws NullPointerException on a null tag; "en" and "fr" pick their own
    // template, and any other tag, e.g. "de", falls to the default.
    switch (getLanguage().getLanguageTag()) {
    case "en": 
      templateId = englishTemplateId;
      break;
    case "fr": 
      templateId = frenchTemplateId;
      break;
    default: 
      templateId = defaultTemplateId;
    }
    
    setContent(NumberedElement.expandTextTemplate(templateId));
  }
  
  private void setInformativeReferencesFromShared(List<InformativeReference> informativeReferences)
  {
    // Turns each shared InformativeReference from panel data into a persistent one and replaces
    // the list, which fires a listener notice.
    setInformativeReferences((List)informativeReferences.stream()
      .map(PersistentInformativeReference::new)
      .collect(Collectors.toList()));
  }
  
  private void readChildrenFromXML(LNElement xmlElement)
  {
    // Each targetGroup child gives one entry, taken from its attribute of the same name.
    targetGroup.addAll(xmlElement.getChildren("targetGroup").stream()
      .map(child -> XMLUtil.getString(child, "targetGroup"))
      .collect(Collectors.toList()));
    
    for (LNElement element : xmlElement.getChildren("normativeReference")) {
      // Normative references are resolved by oid through the import finalizer, so the target RFC
      // can be imported after this node; the setter adds straight to the list without a listener
      // notice.
      XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableLambdaSetter(this, element, "oid", (node, reference) -> ((RFCRevisionNode)node).normativeReferences.add((RFC)reference)));
    }
    


    informativeReferences.addAll(xmlElement.getChildren("informativeReference").stream()
      .map(PersistentInformativeReference::new)
      .collect(Collectors.toList()));
  }
  










  /**
   * Unlike the constructors above, these two do not allocate the three lists.
   */
  public RFCRevisionNode(LogConstructorElement element)
  {
    super(element);
  }
  

  public RFCRevisionNode(InstanceConstructorElement element)
  {
    super(element);
  }
  
  /**
   * Each value matches the offset after 28 used by the _ln_ accessors.
   */
  private static int normativeReferencesIndex = 0;
  private static int informativeReferencesIndex = 1;
  private static int targetGroupIndex = 2;
  private static int unusedFieldIndex = 3;
  
  // Indices below 28 belong to the superclass; this class adds three fields after them.
  public Object _ln_getFieldValue(int index)
  {
    if (index < 28) {
      return super._ln_getFieldValue(index);
    }
    // E.g. index 29 gives 29 - 28 = 1, which is informativeReferences; 31 or more throws.
    switch (index - 28)
    {
    case 0: 
      return normativeReferences;
    case 1: 
      return informativeReferences;
    case 2: 
      return targetGroup;
    }
    
    throw new IllegalStateException("wrong index: " + index);
  }
  

  public void _ln_setFieldValue(int index, Object value)
  {
    if (index < 28) {
      super._ln_setFieldValue(index, value);
      return;
    }
    switch (index - 28)
    {
    case 0: 
      // The value must be a PersistentList, or the cast throws ClassCastException.
      normativeReferences = ((PersistentList)value);
      return;
    case 1: 
      informativeReferences = ((PersistentList)value);
      return;
    case 2: 
      targetGroup = ((PersistentList)value);
      return;
    }
    
    throw new IllegalStateException("wrong index: " + index);
  }
  

  public int _ln_getFieldCount()
  {
    // 28 superclass fields plus the three lists.
    return 31;
  }
  


  public String _ln_getFieldName(int index)
  {
    // Names match the Java fields, in the same order as _ln_getFieldValue.
    if (index < 28) {
      return super._ln_getFieldName(index);
    }
    switch (index - 28)
    {
    case 0: 
      return "normativeReferences";
    case 1: 
      return "informativeReferences";
    case 2: 
      return "targetGroup";
    }
    
    throw new IllegalStateException("wrong index: " + index);
  }
  


  public boolean _ln_isSwappedField(int index)
  {
    // None of the three lists is swapped; only the superclass fields can be.
    if (index < 28) {
      return super._ln_isSwappedField(index);
    }
    switch (index - 28)
    {
    case 0: 
      return false;
    case 1: 
      return false;
    case 2: 
      return false;
    }
    
    throw new IllegalStateException("wrong index: " + index);
  }
  


  private Object readFieldInTransaction(int index, Transaction txn)
  {
    // Local index plus 28, e.g. 2 reads field 30, targetGroup.
    return _ln_getChangeManager(txn).getFieldValue(this, index + 28, txn);
  }
  

  private void writeFieldInTransaction(Object value, int index, Transaction txn)
  {
    // Uses the same offset of 28 as readFieldInTransaction.
    _ln_getChangeManager(txn).setFieldValue(this, index + 28, value, txn);
  }
  

  private Object readSwapData(int index, Transaction txn)
  {
    // The offset here is the superclass field count rather than the literal 28.
    return txn.readSwapData(this, index + super._ln_getFieldCount());
  }
  

  private void writeSwapData(Object value, int index, Transaction txn)
  {
    // The value is cast to Data before it is handed to the transaction.
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
  }
}

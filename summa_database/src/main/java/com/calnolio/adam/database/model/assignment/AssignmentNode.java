/*
 * Represents a tree node for an assignment that carries a rich-text description and keeps itself
 * in a global class index ordered by object ID. Its position in that sorted index is recomputed on
 * demand and sent with the create, edit and remove notifications. The description lives at
 * persistent field 11, after the 11 fields the superclass handles, and is read and written through
 * the transaction's change manager. It passes through the panel data map, the media document
 * accessor, XML export and import, copying into a new node, and deletion on kill.
 */
package com.calnolio.adam.database.model.assignment;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.AssignmentNodeCreateEvent;
import com.calnolio.sarah.database.notification.AssignmentNodeRemoveEvent;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_encode.Encodings;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * compareTo orders nodes by object ID, and getListIndex relies on this ordering when it sorts the
 * index contents.
 */
public class AssignmentNode extends TaskableNode implements MediaDocumentProvider, DefaultObjectGraphMember {
  private PersistentMediaDocument description;

  private static String[] dpSectionClassNames = new String[] { "com.calnolio.adam.client.sections.assignment.AssignmentNodeDPSection" };

  private static NotificationKey assignmentNodeNotificationKey = new ClassNotificationKey(AssignmentNode.class.getName());

  private static int DESCRIPTION_INDEX = 0;
  private static int SPARE_INDEX = 1;


  /**
   * Needs an active transaction; it stores an empty description and sets the default symbol and
   * row format.
   */
  public AssignmentNode() {
    super();
    Transaction txn = Transaction.current();
    writeDescription(new PersistentMediaDocument(), DESCRIPTION_INDEX, txn);
    setSymbol(Symbol.SQUARE_BLUE_16);
    setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
  }

  /**
   * First stores an empty description, then overwrites it with the document read from the XML
   * element.
   */
  public AssignmentNode(LNElement lnElement) {
    super(lnElement);
    Transaction txn = Transaction.current();
    writeDescription(new PersistentMediaDocument(), DESCRIPTION_INDEX, txn);
    readDescriptionFromXML(lnElement);
  }

  @Override
  public NodeID getNodeID() {
    return NodeIDs.ASSIGNMENT;
  }

  @Override
  @NotNull public Map<String, Object> getPanelData() {
    Transaction txn = Transaction.current();
    Map map = super.getPanelData();
    map.put("oid", this.getObjectID());
    NodeMetaInfo metaInfo = NodeMetaInfo.getNodeMetaInfo(NodeIDs.ASSIGNMENT);
    map.put("key_type", metaInfo.getTypeName());

    map.put("mediaDocument", PersistentMediaDocument.toMediaDocument(
            (PersistentMediaDocument) readDescription(DESCRIPTION_INDEX, txn)));
    return map;
  }


  @Override
  public void setPanelData(Map<String, Object> map) {
    Transaction txn = Transaction.current();
    PersistentMediaDocument mediaDocument = PersistentMediaDocument.updateBy(
            (PersistentMediaDocument) readDescription(DESCRIPTION_INDEX, txn),
            (MediaDocument) map.get("mediaDocument"), this.getObjectID());
    writeDescription(mediaDocument, DESCRIPTION_INDEX, txn);
    super.setPanelData(map);
  }

  /**
   * Schedules a notification about a changed component.
   */
  @Override
  public void scheduleTaskNodeModelEditEvent() {
    // Calls the superclass first, then returns early for an object the current DatabaseAccess
    // reports as newly created or for a node without a notification key. Otherwise it schedules an
    // edit event carrying the node's position in the sorted index.
    super.scheduleTaskNodeModelEditEvent();
    if (DatabaseAccess.current().isNewCreated(this)) {
      return;
    }
    if (this.getNotificationKey() == null) {
      return;
    }
    IdentifiableEditEvent editEvent = new IdentifiableEditEvent(assignmentNodeNotificationKey, this, this.getListIndex());
    NotificationHandler.current().schedule(editEvent);
  }

  /**
   * Throws IllegalArgumentException for any argument that is not an AssignmentNode.
   */
  public int compareTo(@NotNull Object o) {
    if (!(o instanceof AssignmentNode)) {
      throw new IllegalArgumentException("snh: Compared Object of incompatible type to AssignmentNode: " + o);
    }
    return Long.valueOf(getObjectID()).compareTo(((AssignmentNode)o).getObjectID());
  }

  /**
   * Returns the description of this node as a MediaDocument.
   */
  @Override
  public MediaDocument getMediaDocument() {
    Transaction txn = Transaction.current();
    return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readDescription(DESCRIPTION_INDEX, txn));
  }

  // Index stuff

  protected int getListIndex() {
    // Copies every indexed node into a list, sorts it by object ID and returns this node's
    // position in a linear scan, so each call costs a sort. Example: with IDs 7, 3 and 12 the
    // sorted order is 3, 7, 12, so the node with ID 12 gets 2. Throws IllegalStateException if
    // this node is not in the index.
    List all = IteratorUtil.buildList(SummaIndexManager.current().getAssignmentNodeClassIndex().getAllElements());
    Collections.sort(all);
    for (int i=0; i<all.size(); i++) {
      if(Util.equals(((AssignmentNode)all.get(i)).getObjectID(), getObjectID())){
        return i;
      }
    }
    throw new IllegalStateException("snh: AssignmentNode not in Index " + this);
  }

  /**
   * Adds this node to the assignment node index and schedules a create event.
   */
  @Override
  protected void addToIndex() {
    super.addToIndex();
    // Adds to the index before computing the position, because getListIndex throws for a node that
    // is missing from it.
    SummaIndexManager.current().getAssignmentNodeClassIndex().getOrAdd(this);
    NotificationHandler.current().schedule(new AssignmentNodeCreateEvent(assignmentNodeNotificationKey, this, getListIndex()));
  }

  /**
   * Removes this node from the assignment node index and schedules a remove event.
   */
  @Override
  protected void removeFromIndex() {
    super.removeFromIndex();
    // Computes the position before removing, since getListIndex would throw once the node is gone;
    // the remove event carries this earlier position.
    int index = getListIndex();
    SummaIndexManager.current().getAssignmentNodeClassIndex().remove(this);
    NotificationHandler.current().schedule(new AssignmentNodeRemoveEvent(assignmentNodeNotificationKey, index));
  }

  protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
    return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
  }

  @Override
  protected void doKill(Set<OptionalStructureChangeHint> hints) {
    Transaction txn = Transaction.current();
    // Deletes the description and stores the returned value in the field before the superclass
    // kill runs.
    PersistentMediaDocument persistentMediaDocument = PersistentMediaDocument.delete((PersistentMediaDocument) readDescription(DESCRIPTION_INDEX, txn));
    writeDescription(persistentMediaDocument, DESCRIPTION_INDEX, txn);
    super.doKill(hints);
  }


  // Handling of copy & load
  /**
   * Allows subclasses to set addable children.
   * <p/> This implementation returns the config of
   * the attached tree, or an empty config, if no tree is attached.
   */
  protected AddableChildrenConfig getAddableChildrenConfig() {
    final Tree tree = getTree();

    if (tree != null) {
      return tree.getAddableChildrenConfig();
    }
    else {
      return AddableChildrenConfig.empty();
    }
  }

  /**
   * Copies into the node built by newInstance: the name, plus this node's description, which is
   * applied to the target's existing description via a fresh MediaDocument built from this one.
   */
  protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
    Transaction txn = Transaction.current();
    AssignmentNode assignmentNode = (AssignmentNode) node;
    assignmentNode.setName(getNameData());
    PersistentMediaDocument persistentMediaDocument = (PersistentMediaDocument) assignmentNode.readDescription(DESCRIPTION_INDEX, txn);
    persistentMediaDocument.updateBy(((PersistentMediaDocument) readDescription(DESCRIPTION_INDEX, txn)).createMediaDocument(), assignmentNode.getObjectID());
  }

  /**
   * Writes the XML-encoded name as the "nameData" attribute and the description under
   * "Description"; readDescriptionFromXML reads it back with the same key.
   */
  protected void fillXMLElement2(LNElement lnElement) {
    Transaction txn = Transaction.current();
    lnElement.setAttribute("nameData", Encodings.encodeToXML(getNameData()));
    PersistentMediaDocument.fillXMLElement(lnElement, (PersistentMediaDocument) readDescription(DESCRIPTION_INDEX, txn), "Description");
  }

  private void readDescriptionFromXML(LNElement lnElement) {
    Transaction txn = Transaction.current();
    PersistentMediaDocument mediaDocument = PersistentMediaDocument.fromXMLElement(lnElement, "Description", "description", getObjectID());
    writeDescription(mediaDocument, DESCRIPTION_INDEX, txn);
  }

  @Override
  protected HierarchyElement newInstance(CopyContext copyContext) {
    // Returns a node with the default constructor's setup; configureNode then copies this node's
    // data into it.
    return new AssignmentNode();
  }


  ////CHECKSTYLE:OFF
  @Override
  public Object _ln_getFieldValue(int i) {
    // Indexes 0 to 10 belong to the superclass; index 11 is the description, matching the offset
    // used by readDescription and writeDescription.
    if (i < 11) {
      return super._ln_getFieldValue(i);
    }
    
    final int localIndex = i - 11;
    switch (localIndex) {
      case 0:
        return description;
      default:
        throw new IllegalStateException("wrong index: " + i);
    }
  }

  @Override
  public void _ln_setFieldValue(int i, Object o) {
    if (i < 11) {
      super._ln_setFieldValue(i, o);
      return;
    }
    
    final int localIndex = i - 11;
    switch (localIndex) {
      case 0:
        description = (PersistentMediaDocument) o;
        return;
      default:
        throw new IllegalStateException("wrong index: " + i);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // 11 inherited fields plus the description.
    return 12;
  }

  @Override
  public String _ln_getFieldName(int i) {
    if (i < 11) {
      return super._ln_getFieldName(i);
    }
    
    final int localIndex = i - 11;
    switch (localIndex) {
      case 0:
        return "description";
      default:
        throw new IllegalStateException("wrong index: " + i);
    }
  }

  @Override
  public boolean _ln_isSwappedField(int i) {
    if (i < 11) {
      return super._ln_isSwappedField(i);
    }
    
    final int localIndex = i - 11;
    switch (localIndex) {
      case 0:
        // The description is not a swapped field.
        return false;
      default:
        throw new IllegalStateException("wrong index: " + i);
    }
  }

  private Object readDescription(int i, Transaction txn) {
    // The local index i is shifted by 11, so callers pass DESCRIPTION_INDEX (0) to reach field 11.
    return _ln_getChangeManager(txn).getFieldValue(this, i + 11, txn);
  }

  private void writeDescription(Object value, int i, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, i + 11, value, txn);
  }

  private Object readSwappedField(int i, Transaction txn) {
    return txn.readSwapData(this, i + super._ln_getFieldCount());
  }

  private void writeSwappedField(Object value, int i, Transaction txn) {
    txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
  }

  public AssignmentNode(LogConstructorElement logConstructorElement) {
    super(logConstructorElement);
  }

  public AssignmentNode(InstanceConstructorElement instanceConstructorElement) {
    super(instanceConstructorElement);
  }

  ////CHECKSTYLE:ON
}

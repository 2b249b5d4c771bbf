/*
 * Persistent tree node that stands for one PersistentApp inside an AppWorkspace. Besides the
 * ProgramNode fields it stores an execution-instance UUID, which is new for fresh nodes and copies
 * and is read back from XML when present. That UUID is written to XML and to the in-memory
 * database as one extra persistent field after the superclass fields. Each successful rename
 * mirrors the name into the German UI-locale attribute, and name reads look there first.
 * Navigation, paste validation and the IMDB module lists are derived from the app and its program
 * type.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.DefaultPasteValidator;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.tree.rest.AppNodeDomainIdentifiable;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.JournalDependantPasteValidator;
import com.calnolio.summa.shared.NodeIDs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.DataUtils;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.locale.LanguageTag;
import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Tree node for a {@link PersistentApp}; it is owned by an {@link AppWorkspace}.
 */

public class AppNode extends ProgramNode implements AppNodeDomainActions, AppNodeDomainIdentifiable, DefaultObjectGraphMember {

  /**
   * Client section class returned through getDPSectionJavaClassNames.
   */
  private static String[] dpSectionClassNames = {"com.calnolio.summa.client.program.AppNodeDPSection"};

  /**
   * Generated for every new node or copy; otherwise restored from XML or from the persistent
   * field.
   */
  private UUID executionInstanceUUID;

  public AppNode(String name, Map<String, Object> attributes, PersistentApp app) {
    super(app);
    this.executionInstanceUUID = DataUtils.createUUID();
    // initialize calls setName, which already writes the German locale attribute, and then writes
    // the caller's attributes after it.
    initialize(name, attributes);
    handleDomainID();
  }

  public AppNode(String name, Map<String, Object> attributes, PersistentApp app, @NotNull Node parent) {
    this(name, attributes, app);
    // The node is added to the parent only after it is fully initialised. handleDomainID then runs
    // again once the node has its place under the parent.
    parent.addChild(this);
    handleDomainID();
  }

  /**
   * Creates an AppNode from the content of the given LNElement.
   */
  public AppNode(LNElement elm) {
    super(elm);
    // When the element lacks the attribute a new UUID is created; otherwise the stored value is
    // read.
    this.executionInstanceUUID = XMLUtil.containsAttribute(elm, "executionInstanceUUID") ?
        XMLUtil.getUUIDOrNIL(elm, "executionInstanceUUID") : DataUtils.createUUID();
    handleDomainID();
  }

  /**
   * Creates a copy below the given parent node.
   */
  private AppNode(Node parent) {
    // Used by newInstance for copies. The copy gets its own UUID rather than the source's.
    super(parent);
    this.executionInstanceUUID = DataUtils.createUUID();
    handleDomainID();
  }

  @Override
  public NodeID getNodeID() {
    return NodeIDs.APP_NODE;
  }

  public String[] getDPSectionJavaClassNamesForTaskView() {
    // Returns null, so no task-view sections are supplied from here.
    return null;
  }

  @Override
  @NotNull
  public NameData getWorkspaceName() {
    // Without a tree the superclass lookup is skipped and the node's own name data is used.
    if (this.getTree() == null) {
      // fallback for a node that is not part of a tree
      return this.getNameData();
    }
    return super.getWorkspaceName();
  }

  @Override
  public boolean setName(@NotNull NameData value, boolean handleChange) {
    boolean result = super.setName(value, handleChange);
    // Only a successful rename updates the German UI-locale attribute. The NameData is turned into
    // a string with the German data format context.
    if (result) {
      // rename German UI locale name
      Map<String, Object> valueMap = Collections.singletonMap(
          ModelLocaleManager.getUILocaleKey(LanguageTag.de_DE),
          DisplayDataFormatContextManager.toDisplayString(value, UILocale.German.getDataFormatContext()));
      ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, valueMap);
    }
    return result;
  }

  @Override
  public String getNameAsString() {
    String germanName = (String) ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)
        .get(ModelLocaleManager.getUILocaleKey(LanguageTag.de_DE));
    // The German locale attribute takes precedence; the superclass name is used only when that
    // attribute is null.
    return (germanName != null) ? germanName : super.getNameAsString();
  }

  private void initialize(String name, Map<String, Object> attributes) {
    setName(NameAndAttributes.valueOf(Name.valueOf(name)), true);
    setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.APP_NODE).getSymbol());
    setRowFormatID(Resources.FORMAT_CONTENT_BLUE);

    // Runs after setName, so the caller's attribute values are written after the German name
    // entry.
    ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, attributes);
  }

  @NotNull
  @Override
  public Map<String, Object> getPanelData() {
    // Adds the app's container and a view of its blueprint to the superclass panel data. Both are
    // built anew on each call.
    Map<String, Object> panelData = super.getPanelData();
    panelData.put("appContainer", getApp().createContainer());
    panelData.put("blueprint", getApp().getBlueprint().createIdentifiableView());
    return panelData;
  }

  protected boolean isRoot() {
    return false;
  }

  protected PasteValidator getPasteValidator() {
    // Journal-dependent program types get the journal-aware validator; all others use the default
    // one.
    if ((inferProgramType()).isJournalDependentProgramType()) {
      return JournalDependantPasteValidator.NOT_ENSURE_MULTIDIMENSIONAL_TREE;
    }
    return DefaultPasteValidator.INSTANCE;
  }

  protected void validateName(NameData value) {
    IdentifiableUtil.validateNamePresence(value);
  }

  protected AddableChildrenConfig getAddableChildrenConfig() {
    return AddableChildrenConfig.empty();
  }

  @Override
  protected HierarchyElement newInstance(@NotNull CopyContext copyContext) {
    // The copy is created under the new parent taken from the copy context, and it gets a new
    // execution UUID.
    return new AppNode((Node) copyContext.getNewParent());
  }

  protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
    return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
  }

  @Override
  protected void fillXMLElement2(LNElement elm) {
    super.fillXMLElement2(elm);
    // Written so the LNElement constructor can restore the same UUID.
    elm.setAttribute("executionInstanceUUID", XMLUtil.toString(executionInstanceUUID));
  }

  @Override
  public AttributableDimensionType getAttributableDimensionType() {
    return AttributableDimensionType.UITYPE_INTERN;
  }

  @Override
  public InternalNavigationPoint createNavigationPoint() throws NavigationException {
    // navigate to the node object (for node objects within a tree only)
    if (getTree() != null) {
      return super.createNavigationPoint();
    }
    // otherwise navigate directly to the app instance
    assert (getApp().getOwner() instanceof AppWorkspace);
    return getApp().createNavigationPoint();
  }

  public short getChangeEventCategoryID() {
    return 151;
  }

  @Override
  public List<Int32> getIMDBModules() {
    // The module IDs are copied into a new list before sorting, so the app's own collection is not
    // reordered. The result is in ascending order.
    List<Int32> modules = new ArrayList<>(getApp().getModuleIDs());
    modules.sort(Int32::compareTo);

    return modules;
  }

  @Override
  public List<Int32> getIMDBs() {
    // Returns the same ascending copy of the app's module IDs as getIMDBModules.
    List<Int32> modules = new ArrayList<>(getApp().getModuleIDs());
    modules.sort(Int32::compareTo);

    return modules;
  }


// <editor-fold defaultstate="collapsed" desc=" IM Database Stuff ">
/*************************************************
 **************** IM Database Stuff **************
 *************************************************/

  /*
   * Persistent field layout: indices below the superclass field count belong to the superclass,
   * the next index holds executionInstanceUUID.
   */
  @Override
  @SuppressWarnings("UnusedDeclaration")
  public int _ln_getFieldCount() {
    // One field is appended after the superclass fields. If the superclass has N fields,
    // executionInstanceUUID sits at index N; with N = 10 it is field 10 and this returns 11.
    return super._ln_getFieldCount() + 1;
  }

  @Override
  @SuppressWarnings("UnusedDeclaration")
  public Object _ln_getFieldValue(int fieldIndex) {

    // Indices below the superclass count are delegated. The rest are rebased to zero for the local
    // switch.
    if (fieldIndex < super._ln_getFieldCount()) {
      return super._ln_getFieldValue(fieldIndex);
    }

    switch (fieldIndex - super._ln_getFieldCount()) {
      case 0:
        return executionInstanceUUID;
    }
    // Any index beyond the one local field, such as N + 1 with N superclass fields, is rejected.
    throw new IllegalStateException("wrong index: " + fieldIndex);
  }

  @Override
  @SuppressWarnings("UnusedDeclaration")
  public void _ln_setFieldValue(int fieldIndex, Object value) {

    if (fieldIndex < super._ln_getFieldCount()) {
      super._ln_setFieldValue(fieldIndex, value);
      return;
    }

    switch (fieldIndex - super._ln_getFieldCount()) {
      case 0:
        // A value that is not a UUID makes this cast throw ClassCastException.
        executionInstanceUUID = (UUID) value;
        return;
    }
    throw new IllegalStateException("wrong index: " + fieldIndex);
  }

  @Override
  @SuppressWarnings("UnusedDeclaration")
  public String _ln_getFieldName(int fieldIndex) {

    if (fieldIndex < super._ln_getFieldCount()) {
      return super._ln_getFieldName(fieldIndex);
    }

    switch (fieldIndex - super._ln_getFieldCount()) {
      case 0:
        return "executionInstanceUUID";
    }
    throw new IllegalStateException("wrong index: " + fieldIndex);
  }

  @Override
  @SuppressWarnings("UnusedDeclaration")
  public boolean _ln_isSwappedField(int fieldIndex) {
    if (fieldIndex < super._ln_getFieldCount()) {
      return super._ln_isSwappedField(fieldIndex);
    }

    switch (fieldIndex - super._ln_getFieldCount()) {
      case 0:
        return false; // executionInstanceUUID is not swapped
    }
    throw new IllegalStateException("wrong index: " + fieldIndex);
  }

  @SuppressWarnings("UnusedDeclaration")
  private Object readFieldValue(int fieldIndex, Transaction txn) {
    // fieldIndex is local here (0 for executionInstanceUUID) and is shifted by the superclass
    // field count before it reaches the change manager.
    return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + super._ln_getFieldCount(), txn);
  }

  @SuppressWarnings("UnusedDeclaration")
  private void writeFieldValue(Object value, int fieldIndex, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + super._ln_getFieldCount(), value, txn);
  }

  @SuppressWarnings("UnusedDeclaration")
  private Object readSwapData(int fieldIndex, Transaction txn) {
    // Uses the same local-to-absolute index shift as readFieldValue, applied to swap data.
    return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
  }

  @SuppressWarnings("UnusedDeclaration")
  private void writeSwapData(Object value, int fieldIndex, Transaction txn) {
    // The value must be a Data instance, otherwise the cast throws.
    txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
  }

// </editor-fold>

  public AppNode(LogConstructorElement logElement) {
    // Restores from a log element through the superclass only; no new UUID is generated here.
    super(logElement);
  }

  /**
   * Used for the objectGraph snapshot.
   */
  public AppNode(InstanceConstructorElement instanceElement) {
    // Like the log constructor, it takes its state from the snapshot through the superclass and
    // generates no UUID.
    super(instanceElement);
  }
}

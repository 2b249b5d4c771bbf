/*
 * Holds an abstract, persistent node that describes an import into a financial warehouse. It keeps
 * two database connections (a temporary one and a final one), a description document, a thread
 * setting and an ordered list of data transformations. Editing panels read the node through
 * getPanelData and write it back through setPanelData. XML export writes the node through
 * getLNXMLElement, and import reads it back through loadFromXML, where the connections are only
 * filled in later by the global XML import finalizer. Connections whose URL names a connection
 * node link this node to that node for listener registration, usage tracking and replacement when
 * the node is killed.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.etl.fsa.transformation.PersistentFinancialWareHouseTransformation;
import com.calnolio.summa.database.model.ConnectionNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.importwarehouse.DataTransformation;
import com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.jdbc.JDBCDatabase;
import ln.base_data.jdbc.urlhandler.ConnectionNodeURLHandler;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ETLProcessNode extends DefaultIdentifiable implements PersistentListener, PersistentListenerSubject, Navigatable, ChangeEventOwner, FolderElement,
  ElementUser, UsageOwner, KillingVetoer, MediaDocumentProvider, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

  /**
   * May be null until a setter, setPanelData or the import finalizer assigns it;
   * getTemporaryFinancialWarehouseDatabaseConfig and configurationComplete depend on this.
   */
  private PersistentDatabaseConnection temporaryFinancialWarehouseConnection;

  /**
   * Same life cycle as the temporary connection: null until assigned, and required by
   * getFinancialWarehouseDatabaseConfig.
   */
  private PersistentDatabaseConnection financialWarehouseConnection;

  private PersistentMediaDocument description;

  private PersistentThreadConfiguration threadConfiguration;

  /**
   * Ordered references to DataTransformation objects that exist elsewhere in the model; they are
   * reported as used objects and as killing vetos, and XML stores them only by object id.
   */
  private PersistentList<DataTransformation> dataTransformations;

  private FolderElementParentSupport<ETLProcessNodeFolder, ETLProcessNode> parentSupport;

  public ETLProcessNode() {
    description = new PersistentMediaDocument();
    threadConfiguration = new PersistentThreadConfiguration();
    dataTransformations = new PersistentArrayList<>();
    parentSupport = new FolderElementParentSupport<>();
    // Only this user-facing constructor records a creation change event; the XML and persistence
    // constructors do not.
    ChangeEventService.get().create(this, 1005);
  }

  public ETLProcessNode(LNElement intermediateElement) {
    description = new PersistentMediaDocument();
    threadConfiguration = new PersistentThreadConfiguration();
    dataTransformations = new PersistentArrayList<>();
    parentSupport = new FolderElementParentSupport<>();
    // Called after the fields are initialised because loadFromXML replaces description and fills
    // dataTransformations and threadConfiguration.
    loadFromXML(intermediateElement);
  }

  public ETLProcessNode(ln.imdb.persistent.LogConstructorElement element) {
    super(element);
  }

  public ETLProcessNode(ln.imdb.snapshot.api.InstanceConstructorElement element) {
    super(element);
  }

  @Override
  public void register(ListenerRegistrationHelper helper) {
    // Each connection whose URL points to a connection node is registered as a subject, so
    // subjectKilled is called when that node goes away.
    helper.register(findConnectionNode(temporaryFinancialWarehouseConnection));
    helper.register(findConnectionNode(financialWarehouseConnection));
  }

  @Override
  public void subjectKilled(PersistentListenerSubject subject) {
    // findConnectionNode returns null for a null connection or a URL without a node id, so a field
    // without a linked node never matches the killed subject.
    if (subject.equals(findConnectionNode(temporaryFinancialWarehouseConnection))) {
      // Keeps the connection name but swaps in a connection-node configuration whose URL has an
      // empty id part, so the dead node is no longer referenced.
      setTemporaryFinancialWarehouseConnection(new JDBCConnectionContainer(
        temporaryFinancialWarehouseConnection.getName(),
        new JDBCDatabaseConfig(JDBCDatabase.CONNECTION_NODE.getDriverString(), "ln:goto/LNFC\\?connection_node_oid=", "", "")));
    }
    // Checked independently of the first test, so both connections are replaced when both point to
    // the same killed node.
    if (subject.equals(findConnectionNode(financialWarehouseConnection))) {
      setFinancialWarehouseConnection(new JDBCConnectionContainer(
        financialWarehouseConnection.getName(),
        new JDBCDatabaseConfig(JDBCDatabase.CONNECTION_NODE.getDriverString(), "ln:goto/LNFC\\?connection_node_oid=", "", "")));
    }
    // Runs even when neither connection matched the subject.
    scheduleModelEditEvent();
  }

  /** the warehouse version of this ETL process node */
  public abstract LNFWHVersion getVersion();

  protected abstract ETLProcessNodeType getETLProcessNodeType();

  @NotNull
  public UIName getType() {
    return UIName.DE("Datenquelle für das Acme.Data Vault");
  }

  @NotNull
  public NameData getWorkspaceName() {
    return UIName.DE("Daten in das Acme.Data Vault importieren");
  }

  @Override
  @NotNull
  public Symbol getSymbol() {
    return Symbol.SUSAPARSER_16;
  }

  public List<TransformationConfiguration> getTransformations() {
    // Builds a fresh list in the same order as dataTransformations, holding each transformation's
    // configuration taken from a newly created container.
    List<TransformationConfiguration> transformationList = new ArrayList<>(dataTransformations.size());
    for (DataTransformation dataTransformation : dataTransformations) {
      transformationList.add(dataTransformation.createContainer().getTransformationConfiguration());
    }
    return transformationList;
  }

  public void setTemporaryFinancialWarehouseConnection(JDBCConnectionContainer config) {
    // Each call wraps the container in a new persistent connection rather than changing the old
    // one, and then notifies listeners so that register is run again against the new node.
    this.temporaryFinancialWarehouseConnection = new PersistentDatabaseConnection(config);
    fireListenerModified();
  }

  public void setFinancialWarehouseConnection(JDBCConnectionContainer config) {
    this.financialWarehouseConnection = new PersistentDatabaseConnection(config);
    fireListenerModified();
  }

  public MediaDocument getMediaDocument() {
    return PersistentMediaDocument.toMediaDocument(description);
  }

  @Override
  public boolean setNameWithoutFiring(NameData nameData) {
    // Returns false for an unchanged name and records no change event, so setPanelData adds no
    // rename event when the name is unchanged.
    if (Util.equals(getNameData(), nameData)) {
      return false;
    }
    ChangeEventService.get().create(this, 1007,
      new NameParameter(nameData));
    return super.setNameWithoutFiring(nameData);
  }

  @Override
  protected void doKill(Set<OptionalStructureChangeHint> hints) {
    // The description is deleted first, but the change event still receives the node's current
    // name.
    description = PersistentMediaDocument.delete(description);
    ChangeEventService.get().create(this, 1008,
      new HiddenNameParameter(getNameData()));
  }

  /**
   * Expects copy to come from a constructor that initialised its fields, because
   * dataTransformations.addAll needs a non-null list. Connections get their own persistent copies,
   * and the description is copied under the copy's object id. The transformation objects
   * themselves are shared between original and copy.
   */
  protected void configureCopy(ETLProcessNode copy) {
    if (temporaryFinancialWarehouseConnection != null) {
      copy.temporaryFinancialWarehouseConnection = new PersistentDatabaseConnection(temporaryFinancialWarehouseConnection);
    }
    if (financialWarehouseConnection != null) {
      copy.financialWarehouseConnection = new PersistentDatabaseConnection(financialWarehouseConnection);
    }
    copy.description = PersistentMediaDocument.createCopy(description, copy.getObjectID());
    copy.dataTransformations.addAll(dataTransformations);
    copy.setName(getNameData());
  }

  protected void fillConnectionNodeUsages(Set<UsageOwner> usages) {
    // Both lookups may return null when a connection is unset or not backed by a connection node,
    // and only non-null nodes are added.
    final ConnectionNode temporaryFWHConnectionNode = findConnectionNode(temporaryFinancialWarehouseConnection);
    final ConnectionNode fwhConnectionNode = findConnectionNode(financialWarehouseConnection);
    if (temporaryFWHConnectionNode != null) {
      usages.add(temporaryFWHConnectionNode);
    }
    if (fwhConnectionNode != null) {
      usages.add(fwhConnectionNode);
    }
  }

  private static @Nullable ConnectionNode findConnectionNode(@Nullable PersistentDatabaseConnection connection) {
    if (connection != null) {
      // The node id is read from the URL of the JDBC configuration; a URL that carries no node id
      // yields null here.
      final Long connectionNodeObjectID = ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(connection.getConnection().getConfig().getUrl());
      if (connectionNodeObjectID != null) {
        // A URL that names a node id makes the id lookup go through the throwing variant of the
        // manager lookup.
        return (ConnectionNode)IdentifiableManager.current().getIdentifiableThrowRuntimeException(connectionNodeObjectID);
      }
    }
    return null;
  }

  public short getChangeEventCategoryID() {
    return 109;
  }

  private List<IdentifiableView> getDataTransformationViews() {
    // Views keep the order of dataTransformations and become the panel's "dataTransformationNodes"
    // entry.
    List<IdentifiableView> result = new ArrayList<>(dataTransformations.size());
    for (DataTransformation dataTransformation : dataTransformations) {
      result.add(dataTransformation.createIdentifiableView());
    }
    return result;
  }

  @Override
  public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
    // The class name and URI path are put into the node, so each concrete subclass produces its
    // own node type.
    TreeDataNode result = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
    result.setSymbol(symbol);
    result.setRowFormatID(rowFormatID);
    result.setShowChangeEventProtocolEnabled();
    return result;
  }

  @Override
  public TreeDataNode createIdentifiableView() {
    return createTreeDataNode(Symbol.SUSAPARSER_16, Resources.FORMAT_CONTENT_BLUE);
  }

  public List<NameData> getPathToParent() {
    // Walks up to the root and inserts each name at the front, so a node inside folder B that lies
    // inside folder A yields [A, B].
    Folder currentParent = getParent();
    List<NameData> pathNames = new ArrayList<>();
    while (currentParent != null) {
      pathNames.add(0, currentParent.getNameData());
      currentParent = currentParent.getParent();
    }
    return pathNames;
  }

  public Iterator<? extends ElementUser> getPossibleElementUsers() {
    // Joins the model's execution configurations and all warehouse data sources into one iterator
    // of candidates that may use this node.
    IteratorUtil.MultipleIterator<ElementUser> result = new IteratorUtil.MultipleIterator<>();
    result.addIterator(SummaRoot.current().getImportWarehouseModel().getExecutionConfigurationIterator());
    result.addIterator(SummaRoot.current().getImportConfigurationManager().getAllLNFWHDataSources());
    return result;
  }

  @NotNull
  public Map<String, Object> getPanelData() {
    Map<String, Object> result = new HashMap<>();

    result.put("name", getNameData());
    // Unset connections are replaced by empty containers, so the panel always gets a connection
    // object for both keys.
    result.put("temporaryLNFWH",
      temporaryFinancialWarehouseConnection == null ? new JDBCConnectionContainer(null, new JDBCDatabaseConfig()) : temporaryFinancialWarehouseConnection.getConnection());
    result.put("LNFWH", financialWarehouseConnection == null ? new JDBCConnectionContainer(null, new JDBCDatabaseConfig()) : financialWarehouseConnection.getConnection());
    result.put("description", PersistentMediaDocument.toMediaDocument(description));
    result.put("dataTransformationNodes", getDataTransformationViews());

    // The thread setting is split into a flag and a count, and setPanelData reads both back under
    // the same keys.
    result.put("individualThreadsConfiguration", threadConfiguration.isIndividualThreads());
    result.put("individualThreadsCount", threadConfiguration.getThreadsCount());

    UsageFactory.addUsageToPanelData(this, result);

    return result;
  }

  public void setPanelData(Map<String, Object> data) {
    // Expects every key that getPanelData writes; the name goes first and records its own event
    // only when it changes.
    setNameWithoutFiring((NameData)data.get("name"));
    setTemporaryFinancialWarehouseConnection((JDBCConnectionContainer)data.get("temporaryLNFWH"));
    setFinancialWarehouseConnection((JDBCConnectionContainer)data.get("LNFWH"));
    description.updateBy((MediaDocument)data.get("description"), getObjectID());
    // Replaces the whole list in the order the panel gives, which also notifies vetoers.
    replaceDataTransformations((List<DataTransformation>)data.get("dataTransformationNodes"));

    threadConfiguration.setIndividualThreads((Boolean)data.get("individualThreadsConfiguration"));
    threadConfiguration.setThreadsCount((Integer)data.get("individualThreadsCount"));
    // An update event is recorded on every save, whatever the panel changed.
    ChangeEventService.get().create(this, 1007);
    scheduleModelEditEvent();
  }

  public InternalNavigationPoint createNavigationPoint() throws NavigationException {
    // Building the navigation point also checks the show permission for the financial warehouse
    // import.
    return new ObjectIDNavigationPoint("importFinancialWarehouseSection_", getNameData(),
      getObjectID()).checkPermission(SummaPermissions.ImportFWHPermissions.SHOW);
  }

  public Set<UsageOwner> getUsedObjects() {
    Set<UsageOwner> usages = new HashSet<>();
    // Used objects are the data transformations plus any connection nodes that the two connection
    // URLs point to.
    usages.addAll(dataTransformations);
    fillConnectionNodeUsages(usages);
    return usages;
  }

  public void fillKillingVetos(KillingVetoableSet result) {
    // The data transformations are added as killing vetos, and replaceDataTransformations fires a
    // vetoer change so that this set is worked out again.
    result.addAll(dataTransformations);
  }

  @Override
  public AbstractFolder getParent() {
    return (AbstractFolder)parentSupport.getParent();
  }

  @Override
  public void setParent(Folder parent) {
    parentSupport.setParent(parent, this);
  }

  /** {@inheritDoc} */
  public boolean match(@NotNull SearchContext context) {
    // The name is tested first; the description is searched only when the name does not match and
    // a description exists.
    if (context.found(getNameAsString())) {
      return true;
    }
    if (description == null) {
      return false;
    }
    return description.search(context);
  }

  @NotNull
  public List<? extends SearchElement> getChildren() {
    // No search children, so a search stops at this node.
    return Collections.emptyList();
  }

  private void replaceDataTransformations(List<DataTransformation> newDataTransformations) {
    // Clearing before adding makes this a full replacement; the caller's list is copied in and is
    // not kept.
    dataTransformations.clear();
    dataTransformations.addAll(newDataTransformations);
    // Vetoer listeners are told because fillKillingVetos reports the content of this list.
    fireVetoerModified();
    scheduleModelEditEvent();
  }

  private void checkPowerImportLicense(License license) {
    // Aborts the whole XML load before any field is touched when the license lacks the power
    // import feature.
    if (!license.isPowerImport()) {
      throw new IllegalUserActionException(UIText.DE("Ihre Lizenz lässt das Einspielen dieser Datensicherung nicht zu (Datenquelle)!"));
    }
  }

  private void loadFromXML(LNElement intermediateElement) {
    checkPowerImportLicense(LicenseController.getInstance().getLicense());
    // the connections are created by the import finalizer once the XML import has run
    final LNElement tempWarehouseIntermediateElement = intermediateElement.getChild("TemporaryFinancialWarehouse");
    // Both the older StagingArea element names and the FinancialWarehouse names are read; when
    // both exist, the warehouse element wins in the finalizer below.
    final LNElement tempStageIntermediateElement = intermediateElement.getChild("TemporaryStagingArea");
    final LNElement failWarehouseIntermediateElement = intermediateElement.getChild("FinancialWarehouse");
    final LNElement stageIntermediateElement = intermediateElement.getChild("StagingArea");
    // The lambda captures only the child elements. A connection stays null when neither element of
    // its pair is present.
    XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
      if (tempWarehouseIntermediateElement != null) {
        temporaryFinancialWarehouseConnection = new PersistentDatabaseConnection(tempWarehouseIntermediateElement);
      } else if (tempStageIntermediateElement != null) {
        temporaryFinancialWarehouseConnection = new PersistentDatabaseConnection(tempStageIntermediateElement);
      }
      if (failWarehouseIntermediateElement != null) {
        financialWarehouseConnection = new PersistentDatabaseConnection(failWarehouseIntermediateElement);
      } else if (stageIntermediateElement != null) {
        financialWarehouseConnection = new PersistentDatabaseConnection(stageIntermediateElement);
      }
    });
    // Connections wait for the finalizer, while the thread setting and description are loaded at
    // once.
    threadConfiguration.loadFromXML(intermediateElement.getChild("ThreadsConfiguration"));
    // The description is built under this node's object id, taken from the element named
    // "Description".
    description = PersistentMediaDocument.fromXMLElement(intermediateElement, "Description", null, getObjectID());
    List<DataTransformation> tempDataTransformations = new ArrayList<>();
    for (LNElement linksElement : (List<LNElement>)(List)intermediateElement.getChildren("DataTransformation")) {
      // Each reference carries an "OID" attribute, and the transformation with that id must
      // already be known to the identifiable manager.
      long dataTransformationId = XMLUtil.getLong(linksElement, "OID");
      tempDataTransformations.add((DataTransformation)IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataTransformationId));
    }
    // The referenced transformations replace the list before the inline ones below are appended;
    // reversing the two steps would make the clear drop the inline ones.
    replaceDataTransformations(tempDataTransformations);
    for (LNElement transformationConfig : (List<LNElement>)(List)intermediateElement.getChildren("FinancialWarehouseTransformation")) {
      PersistentFinancialWareHouseTransformation transformation = new PersistentFinancialWareHouseTransformation(transformationConfig);
      // Every inline transformation element becomes a new DataTransformation, named after its
      // configuration and attached to the model root before it joins this node's list.
      DataTransformation dataTransformation = new DataTransformation(transformation.getConfigurationName(), transformation);
      SummaRoot.current().getImportWarehouseModel().addDataTransformationToRoot(dataTransformation);
      dataTransformations.add(dataTransformation);
    }
  }

  public LNElement getLNXMLElement(String elementName) {
    LNElement result = super.getLNXMLElement(elementName, false);
    // Stores the node type's enum name, so a reader can choose the concrete subclass.
    result.setAttribute("etlNodeType", XMLUtil.toString(getETLProcessNodeType().name()));
    // Connections are written only when set, under the names loadFromXML reads first, so the
    // StagingArea names are never written.
    if (temporaryFinancialWarehouseConnection != null) {
      result.addChild(temporaryFinancialWarehouseConnection.getXMLElement("TemporaryFinancialWarehouse"));
    }
    if (financialWarehouseConnection != null) {
      result.addChild(financialWarehouseConnection.getXMLElement("FinancialWarehouse"));
    }
    result.addChild(threadConfiguration.getXMLElement("ThreadsConfiguration"));
    PersistentMediaDocument.fillXMLElement(result, description, "Description");
    // Only object ids are written here, matching the "DataTransformation" references that
    // loadFromXML resolves.
    for (DataTransformation transformation : dataTransformations) {
      LNElement transformationElement = new LNElement("DataTransformation");
      transformationElement.setAttribute("OID", XMLUtil.toString(transformation.getObjectID()));
      result.addChild(transformationElement);
    }
    return result;
  }

  public JDBCDatabaseConfig getTemporaryFinancialWarehouseDatabaseConfig() {
    // Requires the temporary connection to be set; configurationComplete tells whether both
    // connections are present.
    return temporaryFinancialWarehouseConnection.getConnection().getConfig();
  }

  public JDBCDatabaseConfig getFinancialWarehouseDatabaseConfig() {
    return financialWarehouseConnection.getConnection().getConfig();
  }

  public FinancialWarehouseThreadConfiguration getThreadConfiguration() {
    // Returns a new value object each time, so changing it does not change this node's setting.
    return new FinancialWarehouseThreadConfiguration(threadConfiguration.isIndividualThreads(), threadConfiguration.getThreadsCount());
  }

  public boolean configurationComplete() {
    // Checks only that both connections exist; it does not look at their configurations or at the
    // transformations.
    if (financialWarehouseConnection == null || temporaryFinancialWarehouseConnection == null) {
      return false;
    }
    return true;
  }
}

/*
 * Models a development feature as a tree node that ties a sorted list of order nodes to four team
 * projects: product design, software development, documentation and quality assurance. State, team
 * states, times, releases and involved users are not stored; each is derived on every call from
 * the order nodes, while grooming time comes from the four projects. The UI reads and writes the
 * node through a panel data map whose keys must match between getPanelData and setPanelData. XML
 * export writes scalar attributes and references to orders by object ID. Import restores the
 * scalars at once and registers a finalizer that later resolves those order IDs and adds the
 * orders in document order.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.database.model.assignment.AssignmentNode;
import com.calnolio.adam.database.model.numberedelement.NormativeReference;
import com.calnolio.adam.database.model.project.DevFeatureProject;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.DevContainer;
import com.calnolio.adam.shared.develop.DevFeatureContainer;
import com.calnolio.adam.shared.develop.DevOrderContainer;
import com.calnolio.adam.shared.develop.DevState;
import com.calnolio.adam.shared.develop.DevTeamType;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.develop.ProductionState;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.TeamState;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.TextDocumentNode;
import com.calnolio.sarah.database.model.tree.TreesHierarchyXMLSupport;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DevFeatureNode
extends TaskableNode
implements Chapter, KillingVetoer, PersistentListener, DevNode, NormativeReference, DefaultObjectGraphMember {

	/**
	 * Class names handed unchanged to DPSectionJavaClassNameInfo.create in
	 * getDPSectionJavaClassNames; the array is shared by all instances.
	 */
	private static String [] dpSectionClassNames = {
		"com.calnolio.adam.client.sections.develop.DevFeatureDPSection", 
		"com.calnolio.adam.client.sections.develop.ProductDesignProjectDPSection", 
		"com.calnolio.adam.client.sections.develop.SoftwareDevelopmentProjectDPSection", 
		"com.calnolio.adam.client.sections.develop.DocumentationProjectDPSection", 
		"com.calnolio.adam.client.sections.develop.QualityAssuranceProjectDPSection"};

	private static String objectIdKey = "objectID";
	
	/**
	 * May be null. It is exported by name and, on import, looked up by that name among the PROJECT
	 * members of the simple category model. It is also reported as a killing veto.
	 */
	private SimpleCategoryMember category;
	
	/**
	 * Shown in the panel as a PercentageNumber with two decimals, and written back from that
	 * PercentageNumber's doubleValue.
	 */
	private double relevance;
	
	private boolean customerRequest;
	
	private String customerRequestDescription;
		
	private DevFeatureProject productDesignProject;
	
	private DevFeatureProject softwareDevelopmentProject;
	
	private DevFeatureProject documentationProject;
	
	private DevFeatureProject qualityAssuranceProject;
	
	private PersistentMediaDocument description;
	
	/**
	 * Object IDs of the orders that the client flagged as new. updateOrderNodes rebuilds it on
	 * every panel save, removeOrderNode drops entries, and it is exported as DevOrderIsNew
	 * children.
	 */
	private PersistentSet<Long> sortedDevOrdersIsNewSet;
	
	/**
	 * Orders in the order the client last sent. addOrderNode keeps it free of duplicates, and
	 * updateOrderNodes reorders it in place.
	 */
	private PersistentList<DevOrderNode> sortedDevOrders;
	
	/**
	 * Strings passed through to the panel and to XML without interpretation; the setter replaces
	 * the whole list.
	 */
	private PersistentList<String> columnIdentifiers;
	
	/**
	 * Registered as a listener subject so that subjectKilled can clear it. It is also added to the
	 * product design users and to the involved users.
	 */
	private User owner;
	
	/**
	 * Maps each filter variable to a command that is evaluated only when getFilterValue is called.
	 * The map is rebuilt by both constructors and is never exported to XML.
	 */
	private PersistentMap<FilterVariable, DevOrderNode.Command> filterValues;
	
	public DevFeatureNode() {
		// Passing true adds the default concept document as a child.
		this(true);
	}
	
	/**
	 * Fills the same empty collections and filter commands as the boolean constructor, then lets
	 * importFromXml overwrite the fields. The four projects are created in importFromXml from
	 * their XML children, and unlike the other constructor this one does not notify the backlog
	 * nodes.
	 */
	public DevFeatureNode(LNElement xmlElement){
		super(xmlElement);
		category = null;
		relevance = 0.0;
		customerRequest = false;
		customerRequestDescription = "";
		sortedDevOrdersIsNewSet = new PersistentHashSet<Long>();
		sortedDevOrders = new PersistentArrayList<DevOrderNode>();
		columnIdentifiers = new PersistentArrayList<String>();
		owner = null;

		filterValues = new PersistentHashMap<FilterVariable, DevOrderNode.Command>();
		// Each command is an inner class bound to this node, so it reads the node's state at the
		// moment it runs rather than when it was built.
		filterValues.put(FilterVariable.STATE, new DevOrderNode.Command() {public Object run()  {
			return getState().toString();}}
		);
		filterValues.put(FilterVariable.RELEASE, new DevOrderNode.Command() {public Object run()  {
			return getReleaseString();}}
		);
		filterValues.put(FilterVariable.ASSIGNMENT, new DevOrderNode.Command() {public Object run()  {
			return getAssignmentName();}}
		);
		filterValues.put(FilterVariable.SD_TEAM, new DevOrderNode.Command() {public Object run()  {
			return getSDTeamName();}}
		);
		filterValues.put(FilterVariable.OWNER, new DevOrderNode.Command() {public Object run()  {
			// Yields null when there is no owner; otherwise it yields the owner's login name.
			return owner != null ? owner.createIdentifiableView().getLoginName() : null;}}
		);
		filterValues.put(FilterVariable.USER_LIST, new DevOrderNode.Command() {public Object run()  {
			// Copies the involved-user set into a new list on every call.
			return new ArrayList<String>(getInvolvedUsers());}}
		);
		importFromXml(xmlElement);
	}
	
	/**
	 * The recursive flag only decides whether the default text document child is added. The
	 * projects are always created and the backlogs are always notified.
	 */
	public DevFeatureNode(boolean recursive) {
		super();
		this.category = null;
		this.relevance = 0.0;
		this.customerRequest = false;
		this.customerRequestDescription = "";
		sortedDevOrdersIsNewSet = new PersistentHashSet<Long>();
		sortedDevOrders = new PersistentArrayList<DevOrderNode>();
		columnIdentifiers = new PersistentArrayList<String>();
		owner = null;
		
		filterValues = new PersistentHashMap<FilterVariable, DevOrderNode.Command>();
		filterValues.put(FilterVariable.STATE, new DevOrderNode.Command() {public Object run()  {
			return getState().toString();}}
		);
		filterValues.put(FilterVariable.RELEASE, new DevOrderNode.Command() {public Object run()  {
			return getReleaseString();}}
		);
		filterValues.put(FilterVariable.ASSIGNMENT, new DevOrderNode.Command() {public Object run()  {
			return getAssignmentName();}}
		);
		filterValues.put(FilterVariable.SD_TEAM, new DevOrderNode.Command() {public Object run()  {
			return getSDTeamName();}}
		);
		filterValues.put(FilterVariable.OWNER, new DevOrderNode.Command() {public Object run()  {
			return owner != null ? owner.createIdentifiableView().getLoginName() : null;}}
		);
		filterValues.put(FilterVariable.USER_LIST, new DevOrderNode.Command() {public Object run()  {
			return new ArrayList<String>(getInvolvedUsers());}}
		);
		// Each project is bound to this feature and to its team type, and it receives this node's
		// name through setName.
		this.productDesignProject = new DevFeatureProject(this, DevTeamType.PRODUCT_DESIGN);
		this.softwareDevelopmentProject = new DevFeatureProject(this, DevTeamType.SOFTWARE_DEVELOPMENT);
		this.documentationProject  = new DevFeatureProject(this, DevTeamType.DOCUMENTATION);
		this.qualityAssuranceProject  = new DevFeatureProject(this, DevTeamType.QUALITY_ASSURANCE);
		
		// newInstance passes false, so a copied node does not get a second default document from
		// this constructor.
		if(recursive){
			// add the default concept document as child node
			TextDocumentNode textDocNode = new TextDocumentNode();
			textDocNode.setSymbol(Symbol.PROPERTIES_16);
			textDocNode.setName(Name.valueOf("Konzeption"));
			addChild(textDocNode);
		}
		
		// Every DevBackLogNode in the index is told through devNodeCreated that a new node exists.
		// This runs only after the node's own fields and projects are set up.
		Iterator<DevBackLogNode> it = SummaIndexManager.current().getDevBackLogNodeClassIndex().getAllElements();
		while(it.hasNext()){
			DevBackLogNode devBackLogNode = it.next();
			devBackLogNode.devNodeCreated();
		}
	}

	/************************** GETTER AND SETTER ****************************/
	
	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		// The icon combines a grey star with the symbol of the derived state, so it changes
		// whenever the orders change state.
		return Symbol.createCascadingSymbol(new Symbol[]{Symbol.STAR_GREY_16, getState().getSymbol()});
	}

	@Override
	public int getRowFormatID() {
		// The row format follows the derived state in the same way.
		return getState().getRowFormatID();
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.DEV_FEATURE;
	}

	@Override
	public boolean setName(@NotNull NameData name, boolean dontValidate) {
		// The value returned is the parent's result. The projects' own setName results are
		// ignored.
		final boolean result = super.setName(name, dontValidate);
		// With dontValidate, each project is forced to the name; otherwise it goes through normal
		// setName. Either way, all four projects mirror the feature name.
		if (dontValidate) {
			productDesignProject.forceName(name);
			softwareDevelopmentProject.forceName(name);
			documentationProject.forceName(name);
			qualityAssuranceProject.forceName(name);
		} else {
			productDesignProject.setName(name);
			softwareDevelopmentProject.setName(name);
			documentationProject.setName(name);
			qualityAssuranceProject.setName(name);
		}
		return result;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {	
		// The keys written here are read back by setPanelData, so any key renamed in one method
		// must be renamed in the other.
		Map<String, Object> result = super.getPanelData();
		result.put("devFeatureSDTeam", getSDTeamName());
		result.put("oid", getObjectID());
		result.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.DEV_FEATURE).getTypeName());
		result.put("devFeatureState", getState());
		result.put("devFeatureRelease", getReleaseString());
		result.put("devFeatureCategory", category == null ? null : category.createIdentifiableView());
		result.put("devFeatureCustomerRequest", customerRequest);
		result.put("devFeatureCustomerRequestDescritpion", customerRequestDescription);
		result.put("devFeatureRelevance", new PercentageNumber(relevance, 2, true));
		result.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(description));
		
		// The time report and the order containers are rebuilt on each call; nothing is cached.
		result.put("devFeatureOverview", createTimeReport());
		// Each container carries an isNew flag taken from sortedDevOrdersIsNewSet.
		result.put("devFeatureOrderList", createOrderContainers(sortedDevOrders, sortedDevOrdersIsNewSet));
		result.put("owner", owner == null ? null : owner.createIdentifiableView());
		result.put("devFeatureColumnIdentifiers", getColumnIdentifiers());

		// Each project adds its own entries to the same map.
		productDesignProject.fillPanelData(result);
		softwareDevelopmentProject.fillPanelData(result);
		documentationProject.fillPanelData(result);
		qualityAssuranceProject.fillPanelData(result);
		
		return result;
	}

	@Override
	public void setPanelData(Map<String,Object> data) {
		super.setPanelData(data); 
		// The map must hold a Boolean under devFeatureCustomerRequest and a PercentageNumber under
		// devFeatureRelevance. A null in either causes unboxing or doubleValue to throw.
		category = (SimpleCategoryMember) data.get("devFeatureCategory");
		customerRequest = (boolean) data.get("devFeatureCustomerRequest");
		customerRequestDescription = (String) data.get("devFeatureCustomerRequestDescritpion");
		relevance = ((PercentageNumber) data.get("devFeatureRelevance")).doubleValue();
		// updateBy receives the current description and the new media document; its return value
		// replaces the field.
		description = PersistentMediaDocument.updateBy(description, (MediaDocument) data.get("descriptionMediaDocument"), getObjectID());
		// Reorders the orders and refreshes the new-flags from the client's list; see
		// updateOrderNodes.
		updateOrderNodes((List<BackLogEntryContainer>) data.get("devFeatureOrderList"), sortedDevOrders, sortedDevOrdersIsNewSet);
		setColumnIdentifiers((List<String>) data.get("devFeatureColumnIdentifiers"));
		setOwner((User) data.get("owner"));
		// The category and owner, which fillKillingVetos reports, may have just changed, so the
		// veto registration is refreshed here.
		fireVetoerModified();
	}
	
	/************************** KILL VETO ****************************/
	
	public void fillKillingVetos(KillingVetoableSet killingVetoableSet) {
		// Either value may be null and is passed on as it is.
		killingVetoableSet.add(category);
		killingVetoableSet.add(owner);
	}
	
	@Override
	public TeamState getTeamState(DevTeamType teamType) {
		// Starts at DONE, so a feature with no orders reports DONE for every team.
		TeamState result =  TeamState.DONE;
		// Any order whose team state is not DONE overwrites the result, so the last such order in
		// sorted order wins. For example, orders in states OPEN, DONE, DONE give OPEN. A team type
		// outside the four cases gives OPEN only when at least one order exists.
		for (final DevOrderNode orderNode : getOrderNodes()) {
			switch(teamType) {
				case PRODUCT_DESIGN:
					// The state comes from its name through valueOf, which throws
					// IllegalArgumentException for a name that is not a TeamState constant.
					if(TeamState.valueOf(orderNode.getProductDesignTeam().getTeamStateName()) != TeamState.DONE) result = TeamState.valueOf(orderNode.getProductDesignTeam().getTeamStateName());
				break;
				case SOFTWARE_DEVELOPMENT:
					if(TeamState.valueOf(orderNode.getSoftwareDevelopmentTeam().getTeamStateName()) != TeamState.DONE) result = TeamState.valueOf(orderNode.getSoftwareDevelopmentTeam().getTeamStateName());
				break;
				case DOCUMENTATION:
					if(TeamState.valueOf(orderNode.getDocumentationTeam().getTeamStateName()) != TeamState.DONE) result = TeamState.valueOf(orderNode.getDocumentationTeam().getTeamStateName());
				break;
				case QUALITY_ASSURANCE:
					if(TeamState.valueOf(orderNode.getQualityAssuranceTeam().getTeamStateName()) != TeamState.DONE) result = TeamState.valueOf(orderNode.getQualityAssuranceTeam().getTeamStateName());
				break;
				default:
					result =  TeamState.OPEN;
			}
		}
		return result;
	}
	
	@Override
	public ProductionState getState() {
		// The checks run in a fixed order, and the first one that matches decides the result.
		final List<DevOrderNode> devOrderNodes = getOrderNodes();
		
		// A feature with no orders counts as OPEN.
		if(devOrderNodes.size() == 0) return ProductionState.OPEN;
		int numOpenBos = countOrdersInState(ProductionState.OPEN, sortedDevOrders);
		int numClosedBos = countOrdersInState(ProductionState.CLOSED, sortedDevOrders);		
		int numProducingBos = countOrdersInState(ProductionState.PRODUCING, sortedDevOrders);
		int numProdReadyBos = countOrdersInState(ProductionState.PROD_READY, sortedDevOrders);
		int numGroomingBos = countOrdersInState(ProductionState.GROOMING, sortedDevOrders);
		int numIncompleteBos = countOrdersInState(ProductionState.INCOMPLETE, sortedDevOrders);
		
		if(devOrderNodes.size() == numOpenBos) return ProductionState.OPEN;
		if(devOrderNodes.size() == numClosedBos) return ProductionState.CLOSED;
		// Incomplete orders count as finished. For example, 3 orders with 2 CLOSED and 1
		// INCOMPLETE give 2+1=3 and therefore CLOSED.
		if(devOrderNodes.size()==numClosedBos+numIncompleteBos) return ProductionState.CLOSED;
		if(sortedDevOrders.size() == numProdReadyBos) return ProductionState.PROD_READY;
		// For example, 2 orders with 1 PRODUCING and 1 CLOSED pass none of the earlier checks,
		// have no OPEN or GROOMING orders and one producing order, so they give PRODUCING. With 1
		// OPEN and 1 PRODUCING, numOpenBos is 1 and the result falls through to GROOMING.
		if(numOpenBos==0 && numGroomingBos==0 && numClosedBos>=0 && (numProducingBos>0 || numProdReadyBos>0)) return ProductionState.PRODUCING;
		return ProductionState.GROOMING;
	}
	
	@Override
	public void updateState(DevTeamType teamType) {
		// The state is derived on every read, so nothing is stored here. The team type is ignored,
		// and only a model edit event is scheduled.
		scheduleModelEditEvent();
	}

	@Override
	public Set<User> getAssignedUsers(DevTeamType teamType) {
		// The set removes users that appear in several orders.
		Set<User> result = new HashSet<User>();
		for (final DevOrderNode orderNode : getOrderNodes()) {
			result.addAll(orderNode.getAssignedUsers(teamType));
		}
		if(owner == null) return result;
		// The owner counts as assigned only for product design.
		if(teamType != DevTeamType.PRODUCT_DESIGN) return result;
		result.add(owner);
		return result;
	}

	@Override
	public List<UserTreeDataNode> getAssignedUsersAsIdentifiableViews(
			DevTeamType teamType) {
		// The order follows HashSet iteration, so it is unspecified.
		List<UserTreeDataNode> result = new ArrayList<UserTreeDataNode>();
		for (final User user : getAssignedUsers(teamType)) {
			result.add(user.createIdentifiableView());
		}
		return result;
	}

	@Override
	public double getActualTime(DevTeamType teamType) {
		// Sums the producing time that the orders booked for this team; with no orders the result
		// is 0.
		double result = 0;
		for (final DevOrderNode orderNode : getOrderNodes()) {
			result += orderNode.getActualTime(teamType);
		}
		return result;
	}

	@Override
	public DevFeatureContainer createContainer(boolean isNew) {
		// Builds a snapshot for the client. Grooming time is the sum of the project times, and
		// producing time is the sum of the order times, each taken over all team types.
		DevFeatureContainer.DevFeatureContainerBuilder containerBuilder = new DevFeatureContainer.DevFeatureContainerBuilder();
		containerBuilder.setObjectID(getObjectID())
		.setName(getNameData())
		.setIsNew(isNew)
		.setAssignment(getAssignmentTreeNode())
		.setSDTeam(getSDTeamTreeNode())
		.setRelease(getReleaseString())
		.setProductionState(getState())
		.setIsCustomerRequest(customerRequest)
		.setRelevance(relevance)
		.setGroomingTime(getGroomingTime())
		.setProducingTime(getProducingTime());
		UserTreeDataNode ownerUser = null;
		// With no owner, the container is given a null owner.
		if(owner != null) ownerUser = owner.createIdentifiableView();
		containerBuilder.setOwner(ownerUser);
		return containerBuilder.build();
	}

	@Override
	public SimpleCategoryMember getCategory() {
		return category;
	}
	
	public User getOwner() {
		return owner;
	}
	
	@Override
	public List<User> getDevTeam(DevTeamType devTeamType) {
		// This is a list, so a user who is on the team in several orders appears once per order.
		List<User> result = new ArrayList<User>();
		for (final DevOrderNode orderNode : getOrderNodes()) {
			for (final User user : orderNode.getDevTeam(devTeamType)) {
				result.add(user);				
			}
		}
		return result;
	}
	
	public String getReleaseString() {
		// Collects the distinct releases of the orders and ignores orders that have none.
		Set<SimpleCategoryMember> releaseSet = new HashSet<SimpleCategoryMember>();
		for (final DevOrderNode orderNode : sortedDevOrders) {
			SimpleCategoryMember release = orderNode.getRelease();
			if(release != null){
				releaseSet.add(release);
			}
		}
		// Returns "-" when no order has a release.
		if(releaseSet.size() == 0) return "-";		
		List<SimpleCategoryMember> sortedReleaseList = sortReleasesByCategoryOrder(releaseSet);
		StringBuilder resultBuilder = new StringBuilder();
		for (Iterator<SimpleCategoryMember> iterator = sortedReleaseList.iterator(); iterator.hasNext();) {
			SimpleCategoryMember release = iterator.next();
			resultBuilder.append(release.toString());
			// Joins the names with ", ". For example, releases R3 and R1 give "R3, R1".
			if(iterator.hasNext())resultBuilder.append(", ");
		}
		
		return resultBuilder.toString();
	}
	
	@Override
	public void removeUser(User user) {
		
	}
	
	/**
	 * Returns a copy of the order nodes in their sorted order.
	 */
	public List<DevOrderNode> getOrderNodes(){
		// Callers can change the returned list without touching the stored order.
		return new ArrayList<DevOrderNode>(sortedDevOrders);
	}

	public DevFeatureProject getProductDesignProject() {
		return productDesignProject;
	}

	public DevFeatureProject getSoftwareDevelopmentProject() {
		return softwareDevelopmentProject;
	}

	public DevFeatureProject getDocumentationProject() {
		return documentationProject;
	}

	public DevFeatureProject getQualityAssuranceProject() {
		return qualityAssuranceProject;
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Only the owner is registered. setOwner and configureNode call fireListenerModified after
		// the owner changes.
		helper.register(owner);
	}
	
	public void subjectKilled(PersistentListenerSubject subject) {
		// Clearing the owner through setOwner also fires the listener and edit events.
		if(Util.equals(subject, owner)) setOwner(null);
	}
	
	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(description);
	}
	
	@Override
	public NameData getName(UITranslationService translationService) {
		return getNameData();
	}
	
	
	@Override
	public Set<String> getInvolvedUsers() {
		Set<String> result = new HashSet<String>();
		// Collects the involved login names of all orders and adds the owner's login name.
		for (BackLogEntry backLogEntry : getOrderNodes()) {
			result.addAll(backLogEntry.getInvolvedUsers());
		}
		if(owner != null)result.add(owner.createIdentifiableView().getLoginName());
		return result;
	}
	
	@Override
	public Object getFilterValue(FilterVariable variable) {
		// Variables without a command yield null.
		if(filterValues.containsKey(variable))return filterValues.get(variable).run();
		return null;
	}
	
	public String getAssignmentName(){
		// Returns "-" when no AssignmentNode lies on the path to the root.
		if (findAssignmentNode() == null) return "-";
		return findAssignmentNode().getNameAsString();
	}
	
	public String getSDTeamName(){
		// Returns "-" when no SDTeamNode lies on the path to the root.
		if (findSDTeamNode() == null) return "-";
		return findSDTeamNode().getNameAsString();
	}

	/************************** JUNK ****************************/
	
	@Override
	public String getElementURI() {
		return "";
	}
	
	@NotNull
	@Override
	public Data getFacetType() {
		return UIText.DE("Feature");
	}

	/************************** INDEXING ****************************/

	
	@Override
	protected void addToIndex() {
		super.addToIndex();
		// Keeps the DevFeatureNode class index in step with the parent's index handling.
		SummaIndexManager.current().getDevFeatureNodeClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getDevFeatureNodeClassIndex().remove(this);
	}
	
	/************************** KILL ****************************/

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
		// Collects the parent's reasons, then those of each of the four projects. A project that
		// returns an empty Optional adds nothing.
		super.fillWithKillRejectingReasons(killRejectingReasons);
		Optional<List<MediaBlock>> productDesignProjectKillRejectingReasons = productDesignProject.getKillRejectingReasons();
		if (productDesignProjectKillRejectingReasons.isPresent()) {
			killRejectingReasons.addAll(productDesignProjectKillRejectingReasons.get());
		}
		Optional<List<MediaBlock>> softwareDevelopmentProjectKillRejectingReasons = softwareDevelopmentProject.getKillRejectingReasons();
		if (softwareDevelopmentProjectKillRejectingReasons.isPresent()) {
			killRejectingReasons.addAll(softwareDevelopmentProjectKillRejectingReasons.get());
		}
		Optional<List<MediaBlock>> documentationProjectKillRejectingReasons = documentationProject.getKillRejectingReasons();
		if (documentationProjectKillRejectingReasons.isPresent()) {
			killRejectingReasons.addAll(documentationProjectKillRejectingReasons.get());
		}
		Optional<List<MediaBlock>> qualityAssuranceProjectKillRejectingReasons = qualityAssuranceProject.getKillRejectingReasons();
		if (qualityAssuranceProjectKillRejectingReasons.isPresent()) {
			killRejectingReasons.addAll(qualityAssuranceProjectKillRejectingReasons.get());
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
		// Every backlog drops this feature as an entry before the node itself is killed.
		Iterator<DevBackLogNode> backLogNodeIt = SummaIndexManager.current().getDevBackLogNodeClassIndex().getAllElements();
		while (backLogNodeIt.hasNext()) {
			backLogNodeIt.next().removeBackLogEntry(this);
		}
		super.doKill(optionalHints);
		// The field takes the value returned by delete.
		description = PersistentMediaDocument.delete(description);
		// The projects are killed last, with the same hints.
		productDesignProject.kill(optionalHints);
		softwareDevelopmentProject.kill(optionalHints);
		documentationProject.kill(optionalHints);
		qualityAssuranceProject.kill(optionalHints);
	}

	/************************** ADDABLE CHILDREN ****************************/
	
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
	
		// A new info object is built from the static array on each call.
		return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
	}
	
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// Allowed children are order nodes, text documents, files and feature folders.
		return AddableChildrenConfig.of(
				NodeIDs.DEV_ORDER, 
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, 
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE, 
				NodeIDs.DEV_FEATURE_FOLDER);
	}

	/************************** COPY AND HIERARCHIES ****************************/

	protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {
		// Copies the customer-request fields and relevance, shares the category and owner
		// references, and creates a fresh copy of the description under the copy's object ID.
		// Orders, new-flags, column identifiers and projects are not transferred by this method.
		DevFeatureNode copyNode = (DevFeatureNode) node;
		copyNode.customerRequest = customerRequest;
		copyNode.customerRequestDescription = customerRequestDescription;
		copyNode.relevance = relevance;
		copyNode.category = category;
		copyNode.owner = owner;
		copyNode.description = PersistentMediaDocument.createCopy(description, copyNode.getObjectID());
		// The copy now holds a category and an owner, so its veto and listener registrations are
		// refreshed.
		copyNode.fireVetoerModified();
		copyNode.fireListenerModified();
	}

	@Override
	protected HierarchyElement newInstance(CopyContext context) {
		// Passing false avoids the default document child, but the projects are still created and
		// the backlogs are still notified.
		return new DevFeatureNode(false);
	}

	@Override
	protected boolean doSearch(SearchContext searchContext) {
		// A match in the description is checked first; a match in either the description or the
		// parent's search returns true.
		if (PersistentMediaDocument.search(description, searchContext)) return true;
		if (super.doSearch(searchContext)) return true;
		return false;
	}

	/**
	 * Returns either the string "-" or a tree data node, which is why the return type is Object.
	 */
	Object getAssignmentTreeNode() {
		if (findAssignmentNode() == null) return "-";
		return findAssignmentNode().createTreeDataNode();
	}
	
	HierarchyElement findAssignmentNode() {
		// Walks the path from its last entry to its first and returns the first AssignmentNode it
		// meets, or null when there is none.
		HierarchyElement result = null;
		HierarchyElement[] pathToRoot = getPathToRoot();
		for (int i = pathToRoot.length - 1; i >= 0; i--) {
			HierarchyElement currentElement = pathToRoot[i];
			if (currentElement instanceof AssignmentNode) {
				result = currentElement;
				break;
			}
		}
		return result;
	}
	
	Object getSDTeamTreeNode(){
		if (findSDTeamNode() == null) return "-";
		return findSDTeamNode().createTreeDataNode();
	}
	
	HierarchyElement findSDTeamNode(){
		// Uses the same walk as findAssignmentNode, but looks for an SDTeamNode.
		HierarchyElement result = null;
		HierarchyElement[] pathToRoot = getPathToRoot();
		for (int i = pathToRoot.length - 1; i >= 0; i--) {
			HierarchyElement currentElement = pathToRoot[i];
			if (currentElement instanceof SDTeamNode) {
				result = currentElement;
				break;
			}
		}
		return result;
	}

	/************************** INTERNAL ****************************/
	
	void removeOrderNode(DevOrderNode orderNode) {
		// Removes the order from the list and from the new-flag set, so no stale flag is left
		// behind.
		sortedDevOrders.remove(orderNode);
		sortedDevOrdersIsNewSet.remove(orderNode.getObjectID());
		scheduleModelEditEvent();
	}

	protected void addOrderNode(DevOrderNode orderNode) {
		// Duplicates are ignored and new orders are appended at the end. The new-flag set is not
		// touched here.
		if(!sortedDevOrders.contains(orderNode)) {
			sortedDevOrders.add(orderNode);;
			scheduleModelEditEvent();
		}
	}
	
	/************************** PRIVATE METHOD ****************************/
	
	private SimpleTableReport createTimeReport(){
		// Builds one row per team. Grooming is the project's time, producing is the sum over
		// orders, and a sum row is added at the end.
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn((byte) 1, new Data[]{Text.valueOf("Team")}, false, false);
		report.addColumn((byte) 3, new Data[]{Text.valueOf("Grooming")}, false, true);
		report.addColumn((byte) 3, new Data[]{Text.valueOf("Producing")}, false, true);
		SimpleTableReport.Row pdRow  = report.addRow();
		pdRow.addValue("PD");
		pdRow.addValue(new FormattedNumber(getProjectActualTime(DevTeamType.PRODUCT_DESIGN), 2, true));
		pdRow.addValue(new FormattedNumber(getActualTime(DevTeamType.PRODUCT_DESIGN), 2, true));
		SimpleTableReport.Row sdRow = report.addRow();
		sdRow.addValue("SD");
		sdRow.addValue(new FormattedNumber(getProjectActualTime(DevTeamType.SOFTWARE_DEVELOPMENT), 2, true));
		sdRow.addValue(new FormattedNumber(getActualTime(DevTeamType.SOFTWARE_DEVELOPMENT), 2, true));
		SimpleTableReport.Row doRow = report.addRow();
		doRow.addValue("DOC");
		doRow.addValue(new FormattedNumber(getProjectActualTime(DevTeamType.DOCUMENTATION), 2, true));
		doRow.addValue(new FormattedNumber(getActualTime(DevTeamType.DOCUMENTATION), 2, true));
		SimpleTableReport.Row qaRow = report.addRow();
		qaRow.addValue("QA");
		qaRow.addValue(new FormattedNumber(getProjectActualTime(DevTeamType.QUALITY_ASSURANCE), 2, true));
		qaRow.addValue(new FormattedNumber(getActualTime(DevTeamType.QUALITY_ASSURANCE), 2, true));
		report.addSumRow();
		return report;
	}

	private List<DevOrderContainer> createOrderContainers(PersistentList<DevOrderNode> devOrders, PersistentSet<Long> sortedDevOrdersIsNewSet) {
		List<DevOrderContainer> result = new ArrayList<DevOrderContainer>();
		for (DevOrderNode devOrderNode : devOrders) {
			// An order is flagged new only if its object ID is in the given set.
			result.add(devOrderNode.createContainer(sortedDevOrdersIsNewSet.contains(devOrderNode.getObjectID())));
		}
		return result;
	}
	
	/**
	 * Reorders nodes to follow the containers, matching by object ID, and updates each matched
	 * node from its container. Nodes with no container stay behind the matched ones in their
	 * previous order, and containers with no node are ignored. For example, nodes [A,B,C] with
	 * containers [C,A] give [C,A,B].
	 */
	private void updateOrderNodes(List<BackLogEntryContainer> containers, PersistentList<DevOrderNode> nodes, PersistentSet<Long> nodeSet) {
		List<DevOrderNode> result = new ArrayList<DevOrderNode>();
		List<DevOrderNode> toCheck = new ArrayList<DevOrderNode>(nodes);
		// The flags are cleared first so that afterwards they hold exactly the orders the client
		// marked new.
		nodeSet.clear();
		for (BackLogEntryContainer container : containers) {
			for (Iterator<DevOrderNode> iterator = toCheck.iterator(); iterator.hasNext();) {
				DevOrderNode node = iterator.next();
				// The loop does not stop after a match; a node is updated once for each container
				// that carries its ID.
				if(node.getObjectID() == container.getObjectID()) {
					iterator.remove();
					node.updateNode((DevContainer) container);
					result.add(node);
					if(((DevContainer) container).isNew()) nodeSet.add(node.getObjectID());
				}
			}
		}
		// Unmatched nodes are kept, so leaving an order out of the list never drops it.
		result.addAll(toCheck);
		// The list is changed in place, so the persistent list object stays the same.
		nodes.clear();
		nodes.addAll(result);
	}
	
	private void setOwner(@Nullable User owner) {
		// Setting the same owner again does nothing. Otherwise the listener registration is
		// refreshed and an edit event is scheduled.
		if(!Util.equals(this.owner, owner)) {
			this.owner = owner;
			fireListenerModified();
			scheduleModelEditEvent();
		}
	}
	
	private int countOrdersInState(DevState state, PersistentList<DevOrderNode> devOrders){
		int result = 0;
		for (DevOrderNode devOrderNode : devOrders) {
			// Orders are compared with state.equals, so a null order state never matches.
			if(state.equals(devOrderNode.getState())) result++;
		}
		return result;
	}
	
	private double getProducingTime(){
		double result = 0;
		DevTeamType[] devValues = DevTeamType.values();
		// Adds up the order times over every DevTeamType value.
		for (DevTeamType teamType : devValues) {
			result += getActualTime(teamType);
		}	
		return result;
	}
	
	private double getGroomingTime(){
		double result = 0;
			// Adds up the project times. A team type without a project contributes 0 through the
			// default case.
			for (DevTeamType teamType : DevTeamType.values()) {
				result += getProjectActualTime(teamType);
			}
		return result;
	}
	
	private double getProjectActualTime(DevTeamType teamType){
		// Maps each team type to its project's time; any other type gives 0.0.
		switch (teamType) {
		case PRODUCT_DESIGN:
			return productDesignProject.getActualTime();
		case SOFTWARE_DEVELOPMENT:
			return softwareDevelopmentProject.getActualTime();
		case DOCUMENTATION:
			return documentationProject.getActualTime();
		case QUALITY_ASSURANCE:
			return qualityAssuranceProject.getActualTime();
		default:
			return 0.0;
		}
	} 
	
	private List<String> getColumnIdentifiers(){
		return new ArrayList<String>(columnIdentifiers);
	}
	
	private void setColumnIdentifiers(List<String> identifiers){
		// Replaces the list with a new persistent list instead of changing the old one.
		columnIdentifiers = new PersistentArrayList<String>(identifiers);
	}
	
	private List<SimpleCategoryMember> sortReleasesByCategoryOrder(Set<SimpleCategoryMember> releaseSet){
		List<SimpleCategoryMember> sortedReleases = new ArrayList<>(releaseSet);
		// The release category list is fetched on every comparison. The comparator returns 1 when
		// release1 comes earlier in that list, so later releases sort first. For example, category
		// [R1,R2,R3] and set {R1,R3} give [R3,R1]. A release missing from the list has index -1
		// and sorts to the end.
		Collections.sort(sortedReleases, (release1, release2) ->{
			List<SimpleCategoryMember> allCategories = SummaRoot.current().getSimpleCategoryModel().getCategory(SimpleCategories.RELEASE);
			return allCategories.indexOf(release1) < allCategories.indexOf(release2) ? 1 : -1; 
		});
		return sortedReleases;
	} 

	/********************* EXPORT & IMPORT *********************/

	protected void fillXMLElement2(LNElement xmlElement) {
		// Category and owner are written only when set: the category by name and the owner by
		// object ID.
		if(category != null)xmlElement.setAttribute("category", XMLUtil.toString(category.getNameAsString()));
		if(owner != null)xmlElement.setAttribute("owner", XMLUtil.toString(owner.getObjectID()));
		xmlElement.setAttribute("customerRequest", XMLUtil.toString(customerRequest));
		xmlElement.setAttribute("customerRequestDescription", XMLUtil.toString(customerRequestDescription));
		xmlElement.setAttribute("relevance", XMLUtil.toString(relevance));
		// Each new-flag becomes a DevOrderIsNew child that holds only the object ID.
		for (Long new_id : sortedDevOrdersIsNewSet) {
			LNElement orderIsNewNode = new LNElement("DevOrderIsNew");
			orderIsNewNode.setAttribute("objectID", XMLUtil.toString(new_id.longValue()));
			xmlElement.addChild(orderIsNewNode);	
		}
		// Orders are written as references by object ID, in sorted order. The finalizer re-adds
		// them in this same order.
		for (DevOrderNode orderNode : sortedDevOrders) {
			LNElement orderXMLNode = new LNElement("DevOrderNode");
			orderXMLNode.setAttribute("objectID", XMLUtil.toString(orderNode.getObjectID()));
			xmlElement.addChild(orderXMLNode);
		}
		for (String columnIdentifiersString : columnIdentifiers) {
			LNElement columnIdentifierNode = new LNElement("ColumnIdentifier");
			columnIdentifierNode.setAttribute("columnIdentifierValue", columnIdentifiersString);
			xmlElement.addChild(columnIdentifierNode);
		}
		// The child names here must match the names importFromXml passes to getChild.
		xmlElement.addChild(productDesignProject.getLNXMLElement("ProductDesignProject"));
		xmlElement.addChild(softwareDevelopmentProject.getLNXMLElement("SoftwareDevelopmentProject"));
		xmlElement.addChild(documentationProject.getLNXMLElement("DocumentationProject"));
		xmlElement.addChild(qualityAssuranceProject.getLNXMLElement("QualityAssuranceProject"));
		PersistentMediaDocument.fillXMLElement(xmlElement, description, "Description");
	}
	
	private void importFromXml(LNElement xmlElement) {
		// Relevance is read without a default; the other scalars fall back to defaults or their
		// string values.
		relevance = XMLUtil.getDouble(xmlElement, "relevance");
		customerRequest = XMLUtil.getBoolean(xmlElement, "customerRequest", false);
		customerRequestDescription = XMLUtil.getString(xmlElement, "customerRequestDescription");
		if (XMLUtil.containsAttribute(xmlElement, "category")) {
			// The category is looked up by name among the PROJECT members, matching the name
			// written by fillXMLElement2.
			category = SummaRoot.current().getSimpleCategoryModel().getCategoryMemberByName(SimpleCategories.PROJECT, XMLUtil.getString(xmlElement, "category"));
		}
		if (XMLUtil.containsAttribute(xmlElement, "owner")) {
			// The owner must already be known to the IdentifiableManager; otherwise the lookup
			// throws a runtime exception.
			owner = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(xmlElement, "owner"));
		}
		for (LNElement order_is_new_node : (List<LNElement>) (List) xmlElement.getChildren("DevOrderIsNew")) {
			sortedDevOrdersIsNewSet.add(XMLUtil.getLong(order_is_new_node, "objectID"));
		}
		// The description is read from the Description child and bound to this node's object ID.
		description = PersistentMediaDocument.fromXMLElement(xmlElement, "Description", null, getObjectID());
		for (LNElement columnIdentifierNode : (List<LNElement>) (List) xmlElement.getChildren("ColumnIdentifier")) {
			columnIdentifiers.add(XMLUtil.getString(columnIdentifierNode, "columnIdentifierValue"));
		}
		// Each project is rebuilt from its named child element rather than created empty.
		productDesignProject = new DevFeatureProject(this, DevTeamType.PRODUCT_DESIGN, xmlElement.getChild("ProductDesignProject"));
		softwareDevelopmentProject = new DevFeatureProject(this, DevTeamType.SOFTWARE_DEVELOPMENT, xmlElement.getChild("SoftwareDevelopmentProject"));
		documentationProject = new DevFeatureProject(this, DevTeamType.DOCUMENTATION, xmlElement.getChild("DocumentationProject"));
		qualityAssuranceProject = new DevFeatureProject(this, DevTeamType.QUALITY_ASSURANCE, xmlElement.getChild("QualityAssuranceProject"));
		
		
		// The order references are not resolved here. The finalizer keeps this node's ID and
		// element and looks them up when it runs.
		TreesHierarchyXMLSupport.currentFinalizer().addFinalizer(new DevFeatureNodeXMLFinalizer(getObjectID(), xmlElement));
	}
	
	/**
	 * Runs after import. It looks up the feature by ID, adds each referenced order in document
	 * order through addOrderNode, and, when the element carries a release attribute, sets that
	 * release on the orders in the subtree.
	 */
	private static class DevFeatureNodeXMLFinalizer implements XMLImportFinalizer.Finalizer {
		
		private final long objectId;
		private final LNElement element;
		
		private DevFeatureNodeXMLFinalizer(long objectId, LNElement element) {
			this.objectId = objectId;
			this.element = element;
		}

		@Override
		public void execute() {
			// Any ID that cannot be found throws a runtime exception and stops the finalizer.
			DevFeatureNode featureNode = (DevFeatureNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectId);
			for (LNElement order_node : (List<LNElement>) (List) element.getChildren("DevOrderNode")) {
				long orderId = XMLUtil.getLong(order_node, "objectID");
				DevOrderNode orderNode = (DevOrderNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(orderId);
				// addOrderNode skips duplicates, so an ID that appears twice adds the order only
				// once.
				featureNode.addOrderNode(orderNode);
			}
		
			// A release given by name is looked up among the RELEASE members, and the member found
			// is set on each order.
			if (XMLUtil.containsAttribute(element, "release")) {
				SimpleCategoryMember releaseMember = SummaRoot.current().getSimpleCategoryModel().getCategoryMemberByName(SimpleCategories.RELEASE, XMLUtil.getString(element, "release"));
				// Walks the DevOrderNode descendants in the tree, not the sortedDevOrders list, so
				// the orders in the subtree receive the release.
				Iterator<DevOrderNode> orderNodeIt = featureNode.getTreeIterator(DevOrderNode.class);
				while(orderNodeIt.hasNext()){
					DevOrderNode orderNode  = orderNodeIt.next();
					orderNode.setRelease(releaseMember);
				}
			}
		}
	}
}

/*
 * Persistent tree node for a development order. It holds the order's type, production state,
 * release and sprint category members, an important-information flag, two issue references, an
 * owner and a description document. It also holds four DevTeam and DevOrderProject pairs, one per
 * DevTeamType, reached through the private team and project switches. The node is written to XML
 * by fillXMLElement2 and read back by the LNElement constructor, which must agree on attribute and
 * child names. It is exchanged with clients as panel data and as a DevOrderContainer. It keeps in
 * step with its nearest DevFeatureNode ancestor. Release and sprint are held as killing vetoes,
 * killed users are dropped from its teams, and its projects' reasons can block its kill.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.database.model.project.DevOrderProject;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.DevContainer;
import com.calnolio.adam.shared.develop.DevOrderContainer;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.develop.DevTeamContainer;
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
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A development order below a feature: its type, production state, release and sprint, and for
 * each team (product design, software development, documentation, quality assurance) the team
 * with its state and plan time and the project its time is booked on.
 */
public class DevOrderNode extends TaskableNode implements KillingVetoer, PersistentListener, DevNode, DefaultObjectGraphMember {

	/** A filter value computed when asked for. */
	public interface Command extends Serializable {
		Object run();
	}

	/**
	 * One general section plus one per team, handed to DPSectionJavaClassNameInfo.create by
	 * getDPSectionJavaClassNames.
	 */
	private static final String[] DP_SECTION_CLASS_NAMES = {
		"com.calnolio.adam.client.sections.develop.DevOrderDPSection",
		"com.calnolio.adam.client.sections.develop.ProductDesignProjectDPSection",
		"com.calnolio.adam.client.sections.develop.SoftwareDevelopmentProjectDPSection",
		"com.calnolio.adam.client.sections.develop.DocumentationProjectDPSection",
		"com.calnolio.adam.client.sections.develop.QualityAssuranceProjectDPSection"};

	/**
	 * Set by the type constructor and, defaulting to FUNCTIONAL, by the XML constructor; it is
	 * used unguarded in getOriginSymbol, fillXMLElement2 and newInstance.
	 */
	private DevOrderType devOrderType;
	private ProductionState state;
	/**
	 * Null stands for no release or sprint. createContainer and getFilterValue show that as "-",
	 * and categoryMember turns "-" back into null.
	 */
	private SimpleCategoryMember release;
	private SimpleCategoryMember sprint;
	private boolean importantInformation;
	/**
	 * Free-text issue references; fillXMLElement2 writes them only when they are non-null.
	 */
	private String jiraIssue;
	private String testIssue;
	/**
	 * Cleared when the user is killed; getInvolvedUsers and the filter add its login name.
	 */
	private User owner;
	private PersistentMediaDocument description;
	/**
	 * A team is replaced as a whole by updatedTeam when a container brings a different team.
	 * removeUser and updateState change the held team in place.
	 */
	private DevTeam productDesignTeam;
	private DevTeam softwareDevelopmentTeam;
	private DevTeam documentationTeam;
	private DevTeam qualityAssuranceTeam;
	/**
	 * Each project is created with a back reference to this node and its team type. Its booked
	 * time feeds getActualTime, and it is killed with the node in doKill.
	 */
	private DevOrderProject productDesignProject;
	private DevOrderProject softwareDevelopmentProject;
	private DevOrderProject documentationProject;
	private DevOrderProject qualityAssuranceProject;

	/**
	 * A new order starts OPEN, with empty teams, four fresh projects and an empty description;
	 * release, sprint and owner stay null.
	 */
	public DevOrderNode(@NotNull DevOrderType devOrderType) {
		super();
		this.devOrderType = devOrderType;
		this.state = ProductionState.OPEN;
		this.description = new PersistentMediaDocument();
		this.productDesignTeam = new DevTeam();
		this.softwareDevelopmentTeam = new DevTeam();
		this.documentationTeam = new DevTeam();
		this.qualityAssuranceTeam = new DevTeam();
		this.productDesignProject = new DevOrderProject(this, DevTeamType.PRODUCT_DESIGN);
		this.softwareDevelopmentProject = new DevOrderProject(this, DevTeamType.SOFTWARE_DEVELOPMENT);
		this.documentationProject = new DevOrderProject(this, DevTeamType.DOCUMENTATION);
		this.qualityAssuranceProject = new DevOrderProject(this, DevTeamType.QUALITY_ASSURANCE);
	}

	/** Reads what fillXMLElement2 wrote. */
	public DevOrderNode(@NotNull LNElement xml) {
		super(xml);
		// A missing attribute falls back to FUNCTIONAL or OPEN. A value that doesn't name an enum
		// constant makes valueOf throw IllegalArgumentException.
		this.devOrderType = XMLUtil.containsAttribute(xml, "devOrderType")
				? DevOrderType.valueOf(XMLUtil.getString(xml, "devOrderType")) : DevOrderType.FUNCTIONAL;
		this.state = XMLUtil.containsAttribute(xml, "state")
				? ProductionState.valueOf(XMLUtil.getString(xml, "state")) : ProductionState.OPEN;
		// Release and sprint are stored by name and resolved again through the category model; a
		// missing attribute, empty text or "-" gives null.
		this.release = categoryMember(SimpleCategories.RELEASE, XMLUtil.getString(xml, "release", null));
		this.sprint = categoryMember(SimpleCategories.SPRINT, XMLUtil.getString(xml, "sprint", null));
		this.importantInformation = XMLUtil.getBoolean(xml, "importantInformation", false);
		this.jiraIssue = XMLUtil.getString(xml, "jiraIssue", null);
		this.testIssue = XMLUtil.getString(xml, "testIssue", null);
		// The owner is stored as an object ID and looked up in the current IdentifiableManager.
		if (XMLUtil.containsAttribute(xml, "owner")) {
			this.owner = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(xml, "owner"));
		}
		// The description is keyed to the object ID, which super(xml) has already read.
		this.description = PersistentMediaDocument.fromXMLElement(xml, "Description", null, getObjectID());
		// A missing team child gives an empty team (see readTeam).
		this.productDesignTeam = readTeam(xml, "ProductDesignTeam");
		this.softwareDevelopmentTeam = readTeam(xml, "SoftwareDevelopmentTeam");
		this.documentationTeam = readTeam(xml, "DocumentationTeam");
		this.qualityAssuranceTeam = readTeam(xml, "QualityAssuranceTeam");
		this.productDesignProject = new DevOrderProject(this, DevTeamType.PRODUCT_DESIGN, xml.getChild("ProductDesignProject"));
		this.softwareDevelopmentProject = new DevOrderProject(this, DevTeamType.SOFTWARE_DEVELOPMENT, xml.getChild("SoftwareDevelopmentProject"));
		this.documentationProject = new DevOrderProject(this, DevTeamType.DOCUMENTATION, xml.getChild("DocumentationProject"));
		this.qualityAssuranceProject = new DevOrderProject(this, DevTeamType.QUALITY_ASSURANCE, xml.getChild("QualityAssuranceProject"));
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.DEV_ORDER;
	}

	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		// The symbol cascades the type's symbol over the state's, so both the kind of order and
		// its progress show.
		return Symbol.createCascadingSymbol(new Symbol[]{devOrderType.getSymbol(), state.getSymbol()});
	}

	@Override
	public int getRowFormatID() {
		return state.getRowFormatID();
	}

	/** The feature the order belongs to: the nearest feature above it, or null. */
	@Nullable
	public DevFeatureNode getFeature() {
		// Walks up past parents that aren't features, such as folders, and returns null at the
		// root.
		Node node = getParent();
		while (node != null && !(node instanceof DevFeatureNode)) {
			node = node.getParent();
		}
		return (DevFeatureNode) node;
	}

	/** Moving the order moves it from the old feature's order list to the new one's. */
	@Override
	protected void setParent(@Nullable HierarchyElement newParent) {
		// The old feature must be taken before super.setParent changes the chain, because
		// getFeature reads the current parents. For example, moving from a folder under feature A
		// to one under feature B removes the order from A and adds it to B, while a move inside
		// A's subtree changes nothing.
		DevFeatureNode oldFeature = getFeature();
		super.setParent(newParent);
		DevFeatureNode newFeature = getFeature();
		if (oldFeature != newFeature) {
			if (oldFeature != null) {
				oldFeature.removeOrderNode(this);
			}
			if (newFeature != null) {
				newFeature.addOrderNode(this);
			}
		}
	}

	@Override
	public ProductionState getState() {
		return state;
	}

	public DevOrderType getDevOrderType() {
		return devOrderType;
	}

	@Override
	@Nullable
	public SimpleCategoryMember getCategory() {
		// The category is not held by the order; it comes from its feature, or is null without
		// one.
		return getFeature() != null ? getFeature().getCategory() : null;
	}

	@Nullable
	public SimpleCategoryMember getRelease() {
		return release;
	}

	public void setRelease(@Nullable SimpleCategoryMember release) {
		this.release = release;
		// fireVetoerModified lets fillKillingVetos run again with the new release;
		// scheduleModelEditEvent reports the change.
		fireVetoerModified();
		scheduleModelEditEvent();
	}

	@Nullable
	public SimpleCategoryMember getSprint() {
		return sprint;
	}

	/** The plan time of all teams together, null where no team has one. */
	@Nullable
	public Double getTotalPlanTime() {
		// Null plans are skipped, and total starts only at the first non-null plan. For example,
		// plans 2.0, null, 3.5 and null give 5.5; all null give null; a single 0.0 gives 0.0.
		Double total = null;
		for (DevTeamType type : DevTeamType.values()) {
			Double plan = team(type).getPlanTime();
			if (plan != null) {
				total = (total == null ? 0d : total) + plan;
			}
		}
		return total;
	}

	public DevTeam getProductDesignTeam() {
		return productDesignTeam;
	}

	public DevTeam getSoftwareDevelopmentTeam() {
		return softwareDevelopmentTeam;
	}

	public DevTeam getDocumentationTeam() {
		return documentationTeam;
	}

	public DevTeam getQualityAssuranceTeam() {
		return qualityAssuranceTeam;
	}

	public DevOrderProject getProductDesignProject() {
		return productDesignProject;
	}

	public DevOrderProject getSoftwareDevelopmentProject() {
		return softwareDevelopmentProject;
	}

	public DevOrderProject getDocumentationProject() {
		return documentationProject;
	}

	public DevOrderProject getQualityAssuranceProject() {
		return qualityAssuranceProject;
	}

	@Override
	public List<User> getDevTeam(DevTeamType teamType) {
		return team(teamType).getTeam();
	}

	@Override
	public TeamState getTeamState(DevTeamType teamType) {
		// The team state is held by name; a name that is not a TeamState constant makes valueOf
		// throw.
		return TeamState.valueOf(team(teamType).getTeamStateName());
	}

	@Override
	public Set<User> getAssignedUsers(DevTeamType teamType) {
		// The list is copied into a new HashSet, so a member listed twice appears once.
		return new HashSet<>(team(teamType).getTeam());
	}

	@Override
	public List<UserTreeDataNode> getAssignedUsersAsIdentifiableViews(DevTeamType teamType) {
		return team(teamType).getTeamAsViews();
	}

	/** The time booked on the team's project, in days of 8 hours. */
	@Override
	public double getActualTime(DevTeamType teamType) {
		return project(teamType).getActualTime();
	}

	/** A team that is still open starts producing as soon as time is booked for it. */
	@Override
	public void updateState(DevTeamType teamType) {
		// Only OPEN moves to PRODUCING, and only once actual time is above 0. For example, 0.5
		// days booked on an OPEN team makes it PRODUCING, while other states stay as they are. The
		// edit event and the feature's update follow whether or not the state changed.
		if (getTeamState(teamType) == TeamState.OPEN && getActualTime(teamType) > 0) {
			team(teamType).setTeamState(TeamState.PRODUCING.name());
		}
		scheduleModelEditEvent();
		if (getFeature() != null) {
			getFeature().updateState(teamType);
		}
	}

	@Override
	public void removeUser(User user) {
		// The user is taken out of all four teams. fireListenerModified lets register run again
		// without them.
		for (DevTeamType type : DevTeamType.values()) {
			team(type).removeMember(user);
		}
		fireListenerModified();
	}

	@Override
	public DevOrderContainer createContainer(boolean isNew) {
		DevOrderContainer.DevOrderContainerBuilder builder = new DevOrderContainer.DevOrderContainerBuilder();
		DevFeatureNode feature = getFeature();
		// Without a feature, the container gets a null feature name, feature ID 0 and "-" for
		// assignment and SD team. A missing release also shows as "-", while a missing sprint and
		// owner stay null.
		builder.setFeatureName(feature != null ? feature.getNameData() : null)
				.setFeatureObjectID(feature != null ? feature.getObjectID() : 0L)
				.setHasImportantInformation(importantInformation)
				.setJIRAIssue(jiraIssue)
				.setTestIssue(testIssue)
				.setSprint(sprint != null ? sprint.getNameAsString() : null)
				.setDevState(state)
				.setProductDesignTeam(teamContainer(DevTeamType.PRODUCT_DESIGN))
				.setSoftwareDevelopmentTeam(teamContainer(DevTeamType.SOFTWARE_DEVELOPMENT))
				.setDocumentationTeam(teamContainer(DevTeamType.DOCUMENTATION))
				.setQualityAssuranceTeam(teamContainer(DevTeamType.QUALITY_ASSURANCE))
				.setDevOrderType(devOrderType)
				.setObjectID(getObjectID())
				.setName(getNameData())
				.setIsNew(isNew)
				.setAssignment(feature != null ? feature.getAssignmentTreeNode() : "-")
				.setSDTeam(feature != null ? feature.getSDTeamTreeNode() : "-")
				.setRelease(release != null ? release.toString() : "-")
				.setOwner(owner != null ? owner.createIdentifiableView() : null);
		return builder.build();
	}

	/** Takes the values a backlog edited in the container. */
	void updateNode(DevContainer container) {
		// The container must be a DevOrderContainer, otherwise the cast throws ClassCastException.
		DevOrderContainer c = (DevOrderContainer) container;
		// A null or empty name keeps the current name instead of blanking it.
		if (c.getName() != null && !c.getName().isEmpty()) {
			setName(Name.valueOf(c.getName()), false);
		}
		state = (ProductionState) c.getState();
		devOrderType = c.getDevOrderType();
		importantInformation = c.hasImportantInformation();
		jiraIssue = c.getJIRAIssue();
		testIssue = c.getTestIssue();
		// The release and sprint come back as text; categoryMember resolves them, and "-" or empty
		// text clears them.
		sprint = categoryMember(SimpleCategories.SPRINT, c.getSprint());
		release = categoryMember(SimpleCategories.RELEASE, c.getRelease());
		productDesignTeam = updatedTeam(productDesignTeam, c.getProductDesignTeam());
		softwareDevelopmentTeam = updatedTeam(softwareDevelopmentTeam, c.getSoftwareDevelopmentTeam());
		documentationTeam = updatedTeam(documentationTeam, c.getDocumentationTeam());
		qualityAssuranceTeam = updatedTeam(qualityAssuranceTeam, c.getQualityAssuranceTeam());
		// Listener and veto registrations are refreshed because team members, release and sprint
		// may all have changed.
		fireListenerModified();
		fireVetoerModified();
		scheduleModelEditEvent();
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		// The type name and the values under these keys go to the client's detail sections. Each
		// project adds its own entries through fillPanelData.
		Map<String, Object> result = super.getPanelData();
		result.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.DEV_ORDER).getTypeName());
		result.put("devOrderType", devOrderType);
		result.put("devOrderState", state);
		result.put("devRelease", release == null ? null : release.createIdentifiableView());
		result.put("devSprint", sprint == null ? null : sprint.createIdentifiableView());
		result.put("devJIRAIssue", jiraIssue);
		result.put("devTestIssue", testIssue);
		result.put("hasImportantInformation", importantInformation);
		result.put("devOrderOverview", createContainer(false));
		result.put("owner", owner == null ? null : owner.createIdentifiableView());
		result.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(description));
		productDesignProject.fillPanelData(result);
		softwareDevelopmentProject.fillPanelData(result);
		documentationProject.fillPanelData(result);
		qualityAssuranceProject.fillPanelData(result);
		return result;
	}

	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		// The simple fields are taken only when the data carries a DevOrderType. In that case a
		// missing release, sprint or issue key becomes null, and a missing flag becomes false.
		if (data.get("devOrderType") instanceof DevOrderType) {
			devOrderType = (DevOrderType) data.get("devOrderType");
			release = (SimpleCategoryMember) data.get("devRelease");
			sprint = (SimpleCategoryMember) data.get("devSprint");
			jiraIssue = (String) data.get("devJIRAIssue");
			testIssue = (String) data.get("devTestIssue");
			importantInformation = Boolean.TRUE.equals(data.get("hasImportantInformation"));
		}
		// Teams come from the overview container; updatedTeam keeps each existing team object
		// where nothing changed.
		if (data.get("devOrderOverview") instanceof DevOrderContainer) {
			DevOrderContainer c = (DevOrderContainer) data.get("devOrderOverview");
			productDesignTeam = updatedTeam(productDesignTeam, c.getProductDesignTeam());
			softwareDevelopmentTeam = updatedTeam(softwareDevelopmentTeam, c.getSoftwareDevelopmentTeam());
			documentationTeam = updatedTeam(documentationTeam, c.getDocumentationTeam());
			qualityAssuranceTeam = updatedTeam(qualityAssuranceTeam, c.getQualityAssuranceTeam());
		}
		fireListenerModified();
		fireVetoerModified();
		// containsKey is checked rather than the value, so an explicit null clears the owner.
		if (data.containsKey("owner")) {
			owner = (User) data.get("owner");
			fireListenerModified();
		}
		if (data.get("descriptionMediaDocument") instanceof MediaDocument) {
			// The description is merged into the existing persistent document under this node's
			// object ID.
			description = PersistentMediaDocument.updateBy(description, (MediaDocument) data.get("descriptionMediaDocument"), getObjectID());
		}
	}

	@Override
	public Set<String> getInvolvedUsers() {
		// The set merges login names of users in several teams, and of the owner.
		Set<String> result = new HashSet<>();
		for (DevTeamType type : DevTeamType.values()) {
			result.addAll(team(type).getLoginNames());
		}
		if (owner != null) {
			result.add(owner.createIdentifiableView().getLoginName());
		}
		return result;
	}

	@Override
	@Nullable
	public Object getFilterValue(FilterVariable variable) {
		DevFeatureNode feature = getFeature();
		// Missing release, sprint or feature give "-", a missing owner gives null, list variables
		// give fresh lists, and an unhandled variable gives null.
		switch (variable) {
			case STATE:
				return state.toString();
			case RELEASE:
				return release != null ? release.toString() : "-";
			case SPRINT:
				return sprint != null ? sprint.getNameAsString() : "-";
			case FEATURE:
				return feature != null ? feature.getNameAsString() : "-";
			case ASSIGNMENT:
				return feature != null ? feature.getAssignmentName() : "-";
			case SD_TEAM:
				return feature != null ? feature.getSDTeamName() : "-";
			case DEV_ORDER_TYPE:
				return devOrderType.toString();
			case IMPORTANT_INFORMATION:
				return importantInformation;
			case OWNER:
				return owner != null ? owner.createIdentifiableView().getLoginName() : null;
			case USER_LIST:
				return new ArrayList<>(getInvolvedUsers());
			case PD_STATUS:
				return getTeamState(DevTeamType.PRODUCT_DESIGN).toString();
			case SD_STATUS:
				return getTeamState(DevTeamType.SOFTWARE_DEVELOPMENT).toString();
			case DOC_STATUS:
				return getTeamState(DevTeamType.DOCUMENTATION).toString();
			case QA_STATUS:
				return getTeamState(DevTeamType.QUALITY_ASSURANCE).toString();
			case PD_TEAM_LIST:
				return new ArrayList<>(productDesignTeam.getLoginNames());
			case SD_TEAM_LIST:
				return new ArrayList<>(softwareDevelopmentTeam.getLoginNames());
			case DOC_TEAM_LIST:
				return new ArrayList<>(documentationTeam.getLoginNames());
			case QA_TEAM_LIST:
				return new ArrayList<>(qualityAssuranceTeam.getLoginNames());
			default:
				return null;
		}
	}

	/** The release and sprint can't be killed while the order uses them. */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		// Only set members are added; with neither release nor sprint the order vetoes nothing.
		if (release != null) {
			vetos.add(release);
		}
		if (sprint != null) {
			vetos.add(sprint);
		}
	}

	/** Listens to the owner and the team members. */
	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Both the owner and every team member are registered, so subjectKilled is called when any
		// of them is killed.
		if (owner != null) {
			helper.register(owner);
		}
		for (DevTeamType type : DevTeamType.values()) {
			helper.registerAll(team(type).getTeam());
		}
	}

	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		// A killed owner is dropped. Any killed user, the owner included, is then removed from all
		// teams by removeUser, which also fires the listener change.
		if (Util.equals(subject, owner)) {
			owner = null;
		}
		if (subject instanceof User) {
			removeUser((User) subject);
		}
	}

	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(description);
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		// getOrAdd keeps this node in the class index of development orders; removeFromIndex takes
		// it out again.
		SummaIndexManager.current().getDevOrderNodeClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getDevOrderNodeClassIndex().remove(this);
	}

	/** The reasons of the four projects (booked time) keep the order alive too. */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		super.fillWithKillRejectingReasons(reasons);
		for (DevTeamType type : DevTeamType.values()) {
			// Each project may or may not give reasons. Present reasons are appended after the
			// node's own, and any reason rejects the kill.
			Optional<List<MediaBlock>> projectReasons = project(type).getKillRejectingReasons();
			projectReasons.ifPresent(reasons::addAll);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The feature is looked up before super.doKill, so it is reached through the parent chain
		// as it stood before the kill, and the order leaves its list.
		DevFeatureNode feature = getFeature();
		if (feature != null) {
			feature.removeOrderNode(this);
		}
		super.doKill(hints);
		description = PersistentMediaDocument.delete(description);
		for (DevTeamType type : DevTeamType.values()) {
			// Each project is killed with the same hints as the node.
			project(type).kill(hints);
		}
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(DP_SECTION_CLASS_NAMES);
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// Only text documents and files can be added below an order.
		return AddableChildrenConfig.of(
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// The copy starts as a fresh order of the same type, with state OPEN, empty teams and new
		// projects. configureNode here doesn't copy the state, teams or projects.
		return new DevOrderNode(devOrderType);
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		super.configureNode(context, copy);
		DevOrderNode dst = (DevOrderNode) copy;
		dst.release = release;
		dst.sprint = sprint;
		dst.importantInformation = importantInformation;
		dst.jiraIssue = jiraIssue;
		dst.testIssue = testIssue;
		dst.owner = owner;
		// The description is copied under the copy's own object ID. The fields above were set
		// directly, so the copy's veto and listener registrations are refreshed by hand.
		dst.description = PersistentMediaDocument.createCopy(description, dst.getObjectID());
		dst.fireVetoerModified();
		dst.fireListenerModified();
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		// Attribute and child names here must match those the LNElement constructor reads. Release
		// and sprint are written by name and the owner by object ID; null values are left out, and
		// importantInformation is always written.
		super.fillXMLElement2(xml);
		xml.setAttribute("devOrderType", devOrderType.name());
		xml.setAttribute("state", state.name());
		if (release != null) {
			xml.setAttribute("release", XMLUtil.toString(release.getNameAsString()));
		}
		if (sprint != null) {
			xml.setAttribute("sprint", XMLUtil.toString(sprint.getNameAsString()));
		}
		xml.setAttribute("importantInformation", XMLUtil.toString(importantInformation));
		if (jiraIssue != null) {
			xml.setAttribute("jiraIssue", XMLUtil.toString(jiraIssue));
		}
		if (testIssue != null) {
			xml.setAttribute("testIssue", XMLUtil.toString(testIssue));
		}
		if (owner != null) {
			xml.setAttribute("owner", XMLUtil.toString(owner.getObjectID()));
		}
		// Teams and projects are written as named child elements, one per team type.
		xml.addChild(productDesignTeam.toXMLElement("ProductDesignTeam"));
		xml.addChild(softwareDevelopmentTeam.toXMLElement("SoftwareDevelopmentTeam"));
		xml.addChild(documentationTeam.toXMLElement("DocumentationTeam"));
		xml.addChild(qualityAssuranceTeam.toXMLElement("QualityAssuranceTeam"));
		xml.addChild(productDesignProject.getLNXMLElement("ProductDesignProject"));
		xml.addChild(softwareDevelopmentProject.getLNXMLElement("SoftwareDevelopmentProject"));
		xml.addChild(documentationProject.getLNXMLElement("DocumentationProject"));
		xml.addChild(qualityAssuranceProject.getLNXMLElement("QualityAssuranceProject"));
		PersistentMediaDocument.fillXMLElement(xml, description, "Description");
	}

	/**
	 * The default branch covers QUALITY_ASSURANCE, so every team type maps to one of the four
	 * fields.
	 */
	private DevTeam team(DevTeamType type) {
		switch (type) {
			case PRODUCT_DESIGN:
				return productDesignTeam;
			case SOFTWARE_DEVELOPMENT:
				return softwareDevelopmentTeam;
			case DOCUMENTATION:
				return documentationTeam;
			default:
				return qualityAssuranceTeam;
		}
	}

	private DevOrderProject project(DevTeamType type) {
		switch (type) {
			case PRODUCT_DESIGN:
				return productDesignProject;
			case SOFTWARE_DEVELOPMENT:
				return softwareDevelopmentProject;
			case DOCUMENTATION:
				return documentationProject;
			default:
				return qualityAssuranceProject;
		}
	}

	private DevTeamContainer teamContainer(DevTeamType type) {
		DevTeam team = team(type);
		// The state, members and plan time come from the team, and the actual time from the team's
		// project.
		return new DevTeamContainer(TeamState.valueOf(team.getTeamStateName()), team.getTeamAsViews(),
				team.getPlanTime(), getActualTime(type));
	}

	/** The team as the container has it; the old team where nothing changed. */
	private static DevTeam updatedTeam(DevTeam old, @Nullable DevTeamContainer container) {
		// A null container keeps the old team.
		if (container == null) {
			return old;
		}
		DevTeam updated = new DevTeam(container.getTeamState(), container.getPlanTime(), container.getTeam());
		// An equal team keeps the old instance, so a team is replaced only when it really changed.
		return old.isSameTeamAs(updated) ? old : updated;
	}

	private static DevTeam readTeam(LNElement xml, String name) {
		LNElement element = xml.getChild(name);
		// A missing child element gives an empty team.
		return element != null ? new DevTeam(element) : new DevTeam();
	}

	@Nullable
	private static SimpleCategoryMember categoryMember(SimpleCategories category, @Nullable String name) {
		// Null, empty text and the "-" used for no value all give null. For example, "-" from a
		// container's release clears the release.
		if (name == null || name.isEmpty() || "-".equals(name)) {
			return null;
		}
		return SummaRoot.current().getSimpleCategoryModel().getCategoryMemberByName(category, name);
	}

	/**
	 * Called from the persistence log; it passes the element to the super constructor and sets no
	 * fields of its own.
	 */
	public DevOrderNode(LogConstructorElement element) {
		super(element);
	}

	/**
	 * Called from a snapshot; like the log constructor, it only passes the element on.
	 */
	public DevOrderNode(InstanceConstructorElement element) {
		super(element);
	}
}

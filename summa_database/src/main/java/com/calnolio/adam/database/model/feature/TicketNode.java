/*
 * Models a ticket below a feature, numbered from that feature's counter, with its category, state,
 * tags, assignees, optional team, sprint, captain and title, a media description and a
 * TicketProject holding plan and actual time. The feature is bound by updateFeature and setParent:
 * creation and a move to another feature draw a new number, while a ticket read from XML keeps its
 * stored number. getPanelData and setPanelData carry the fields to and from the client section
 * under fixed keys, and createContainer and getFilterValue serve the backlog. Assignees and
 * captain are listened to so killed users drop out, and kill, copy and XML export also cover the
 * description and the project.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.database.model.develop.BackLogEntry;
import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.feature.IntegrateContainer;
import com.calnolio.adam.shared.feature.TicketCategory;
import com.calnolio.adam.shared.feature.TicketContainer;
import com.calnolio.adam.shared.feature.TicketState;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ticket of a feature: numbered within its feature, with a category, a state, the users it is
 * assigned to and the project its time and plan time are booked on.
 */
public class TicketNode extends TaskableNode implements BackLogEntry, FeatureDependentElement, PersistentListener, DefaultObjectGraphMember {

	/**
	 * Null until a feature is found above the ticket; it also hands out ticketNumber.
	 */
	private FeatureNode feature;
	/**
	 * 0 until a feature hands out a number; setParent reads a positive number without a feature as
	 * a ticket read from XML.
	 */
	private int ticketNumber;
	private TicketCategory category;
	private TicketState state;
	/**
	 * Trimmed and never blank when filled through setPanelData.
	 */
	private PersistentList<String> tags;
	/**
	 * Registered in register; subjectKilled removes killed users.
	 */
	private PersistentList<User> assignees;
	private PersistentMediaDocument description;
	/**
	 * Holds the plan and booked time; made with the ticket and killed in doKill.
	 */
	private TicketProject project;
	/**
	 * Name of a member of the SD_TEAM simple category; memberView resolves it back to the member.
	 */
	@Nullable
	private String team;
	/**
	 * Name of a member of the SPRINT simple category, resolved the same way as the team.
	 */
	@Nullable
	private String sprint;
	/**
	 * Registered like the assignees and set to null when that user is killed.
	 */
	@Nullable
	private User captain;
	@Nullable
	private String title;

	public TicketNode(@Nullable HierarchyElement parent, @NotNull TicketCategory category, @NotNull String name) {
		super();
		this.category = category;
		this.state = TicketState.OPEN;
		this.tags = new PersistentArrayList<>();
		this.assignees = new PersistentArrayList<>();
		this.description = new PersistentMediaDocument();
		setName(Name.valueOf(name), false);
		// Called with initialize true because feature is still null and would otherwise make
		// updateFeature return at once; the ticket gets a number only if the parent lies below a
		// feature.
		updateFeature(parent, true);
		this.project = new TicketProject(this);
	}

	/** Reads what fillXMLElement2 wrote; the feature is found again when the ticket is placed. */
	public TicketNode(@NotNull LNElement xml) {
		super(xml);
		// A missing number reads as 0, which setParent treats as not yet numbered.
		this.ticketNumber = XMLUtil.getInteger(xml, "ticketNumber", 0);
		this.category = TicketCategory.valueOf(XMLUtil.getString(xml, "category"));
		// Without a state attribute the ticket starts OPEN, like a new ticket.
		this.state = XMLUtil.containsAttribute(xml, "state") ? TicketState.valueOf(XMLUtil.getString(xml, "state")) : TicketState.OPEN;
		this.tags = new PersistentArrayList<>();
		for (Object o : xml.getChildren("Tag")) {
			tags.add(XMLUtil.getString((LNElement) o, "value"));
		}
		this.assignees = new PersistentArrayList<>();
		for (Object o : xml.getChildren("Assignee")) {
			// Each user is resolved right away by oid, not through an import finalizer.
			assignees.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong((LNElement) o, "oid")));
		}
		this.description = PersistentMediaDocument.fromXMLElement(xml, "Description", null, getObjectID());
		this.team = XMLUtil.getString(xml, "team", null);
		this.sprint = XMLUtil.getString(xml, "sprint", null);
		this.title = XMLUtil.getString(xml, "title", null);
		// A missing captainOID reads as 0, and any value not above 0 means no captain.
		long captainOID = XMLUtil.getLong(xml, "captainOID", 0L);
		this.captain = captainOID > 0 ? IdentifiableManager.current().getIdentifiableThrowRuntimeException(captainOID) : null;
		LNElement projectElement = xml.getChild("TicketProject");
		// Without a TicketProject child the ticket gets a fresh project, as a new ticket does.
		this.project = projectElement != null ? new TicketProject(projectElement, this) : new TicketProject(this);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.TICKET_NODE;
	}

	/**
	 * Takes the feature above the new parent. Outside of the creation a ticket without feature
	 * stays without; a ticket moved to another feature gets a number from that feature.
	 */
	@Override
	public void updateFeature(@Nullable HierarchyElement parent, boolean initialize) {
		if (!initialize && feature == null) {
			return;
		}
		FeatureNode parentFeature = FeatureDependentElement.findParentFeature(parent);
		// Example: a ticket numbered 3 in feature A moved below feature B gets B's next number;
		// moved within A, or to a parent with no feature, it keeps A and 3.
		if (parentFeature != null && parentFeature != feature) {
			feature = parentFeature;
			ticketNumber = parentFeature.nextTicketNumber();
			// Lets the new feature refresh its time reports now that the ticket belongs to it.
			parentFeature.timeReportsChanged();
		}
	}

	/** An imported ticket keeps its number and takes the feature it is placed below. */
	@Override
	protected void setParent(@Nullable HierarchyElement parent) {
		super.setParent(parent);
		// A positive number with no feature marks a ticket read from XML, so the feature is taken
		// without drawing a new number.
		if (feature == null && ticketNumber > 0) {
			feature = FeatureDependentElement.findParentFeature(parent);
		} else {
			updateFeature(parent, false);
		}
	}

	@Nullable
	public FeatureNode getFeatureNode() {
		return feature;
	}

	/** The feature's URI with the ticket number, e.g. "ln:ticket/feature-7-3". */
	@Nullable
	public String getElementURI() {
		return feature == null ? null : "ln:ticket/feature-" + feature.getFeatureNumber() + "-" + ticketNumber;
	}

	public TicketCategory getCategory() {
		return category;
	}

	public TicketState getState() {
		return state;
	}

	public void setState(@NotNull TicketState state) {
		this.state = state;
		scheduleModelEditEvent();
		// The project gets its own edit event as well, so views showing it refresh on a state
		// change.
		project.scheduleModelEditEvent();
	}

	/** The users the ticket is assigned to (a copy); they book their time on the ticket's project. */
	public List<User> getAssignees() {
		return new ArrayList<>(assignees);
	}

	public TicketProject getProject() {
		return project;
	}

	/** The crew are the assignees. */
	@Override
	public TicketContainer createContainer(boolean isNew) {
		// Feature, release and captain are null in the container when unset; the crew comes from
		// getInvolvedUsers, so repeated login names appear once.
		return new TicketContainer.TicketContainerBuilder()
				.setObjectID(getObjectID())
				.setName(getName())
				.setIsNew(isNew)
				.setFeature(feature != null ? feature.createIdentifiableView() : null)
				.setTicketNumber(ticketNumber)
				.setCategory(category)
				.setRelease(feature != null ? feature.getReleaseName() : null)
				.setTags(new ArrayList<>(tags))
				.setState(state)
				.setTeam(team)
				.setSprint(sprint)
				.setCaptain(captain != null ? captain.createIdentifiableView().getLoginName() : null)
				.setCrew(new ArrayList<>(getInvolvedUsers()))
				.setPlanTime(project.getPlanTime())
				.setActualTime(project.getActualDays())
				.build();
	}

	/** The login names of the assignees. */
	@Override
	public Set<String> getInvolvedUsers() {
		// LinkedHashSet keeps the assignee order while dropping repeated login names.
		Set<String> users = new LinkedHashSet<>();
		for (User user : assignees) {
			users.add(user.createIdentifiableView().getLoginName());
		}
		return users;
	}

	@Override
	public Object getFilterValue(FilterVariable variable) {
		// Any variable not listed gives null; list values are copies of the ticket's lists.
		switch (variable) {
			case FEATURE_RELEASE:
				return feature == null ? null : feature.getReleaseName();
			case FEATURE:
				return feature == null ? null : feature.getNameAsString();
			case TICKET_NUMBER:
				return ticketNumber;
			case RFC_CATEGORY:
				return category.toString();
			case RFC_TAGS:
				return new ArrayList<>(tags);
			case STATE:
				return state.toString();
			case TICKET_CREW:
				return new ArrayList<>(getInvolvedUsers());
			case TICKET_PLAN:
				return project.getPlanTime();
			case TICKET_ACTUAL:
				return project.getActualDays();
			default:
				return null;
		}
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.TICKET_NODE).getTypeName());
		data.put("ticketCategory", category);
		data.put("ticketState", state);
		data.put("ticketURI", getElementURI());
		// One tag per line, the form setPanelData splits again.
		data.put("ticketTags", String.join("\n", tags));
		// the team and sprint combos list the members of their simple categories; the ticket keeps their names
		data.put("ticketSDTeam", memberView(SimpleCategories.SD_TEAM, team));
		data.put("ticketSprint", memberView(SimpleCategories.SPRINT, sprint));
		data.put("ticketTitle", title);
		// the rows of its participants table: the captain and the crew (the assignees)
		data.put("ticketRoles", new ArrayList<>(List.of("ticketCaptain", "ticketCrew")));
		data.put("ticketCaptain", captain != null ? captain.createIdentifiableView() : null);
		List<UserTreeDataNode> crew = new ArrayList<>();
		for (User user : assignees) {
			crew.add(user.createIdentifiableView());
		}
		data.put("ticketCrew", crew);
		// the integrates (commits of the ticket) come from no version control here: the tab stays hidden
		data.put("ticketIntegrates", new IntegrateContainer[0]);
		data.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(description));
		// The project adds its own keys, which setPanelData hands back to it when ticketPlanTime
		// is present.
		project.fillPanelData(data);
		return data;
	}

	/** Takes the keys getPanelData writes and the assigned users; the tags come one per line. */
	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		// Category and state change only when a value of the right type is sent; null or an absent
		// key leaves them as they are.
		if (data.get("ticketCategory") instanceof TicketCategory) {
			category = (TicketCategory) data.get("ticketCategory");
		}
		if (data.get("ticketState") instanceof TicketState) {
			state = (TicketState) data.get("ticketState");
		}
		// For team and sprint, a present key holding anything but a SimpleCategoryMember clears
		// the field.
		if (data.containsKey("ticketSDTeam")) {
			team = memberName(data.get("ticketSDTeam"));
		}
		if (data.containsKey("ticketSprint")) {
			sprint = memberName(data.get("ticketSprint"));
		}
		if (data.containsKey("ticketTitle")) {
			title = (String) data.get("ticketTitle");
		}
		if (data.containsKey("ticketCaptain")) {
			captain = FeatureNode.toUser(data.get("ticketCaptain"));
			// Fired because the captain is a listened-to subject that may have changed.
			fireListenerModified();
		}
		if (data.containsKey("ticketTags")) {
			tags.clear();
			String text = (String) data.get("ticketTags");
			if (text != null) {
				// \R splits on any line break; blank lines are skipped and each tag is trimmed, so
				// the lines "a", "" and " b " give the tags a and b.
				for (String tag : text.split("\\R")) {
					if (!tag.trim().isEmpty()) {
						tags.add(tag.trim());
					}
				}
			}
		}
		// Entries of assignedUsers that are not User objects are skipped.
		if (data.get("assignedUsers") instanceof List) {
			assignees.clear();
			for (Object o : (List<?>) data.get("assignedUsers")) {
				if (o instanceof User) {
					assignees.add((User) o);
				}
			}
			fireListenerModified();
		}
		// the crew as its section's participants table edits it, over the assigned users the panel sends along
		if (data.get("ticketCrew") instanceof List) {
			// When both lists are sent, this one is applied last and decides the assignees.
			assignees.clear();
			for (Object o : (List<?>) data.get("ticketCrew")) {
				assignees.add(FeatureNode.toUser(o));
			}
			fireListenerModified();
		}
		if (data.get("descriptionMediaDocument") instanceof MediaDocument) {
			description = PersistentMediaDocument.updateBy(description, (MediaDocument) data.get("descriptionMediaDocument"), getObjectID());
		}
		if (data.containsKey("ticketPlanTime")) {
			// The project reads its own keys only when the plan time key is present.
			project.setPanelData(data);
		}
		// One edit event covers all the changes above, whichever keys were sent.
		scheduleModelEditEvent();
	}

	@Nullable
	private static IdentifiableView memberView(@NotNull SimpleCategories category, @Nullable String name) {
		// A null name, or one with no member in the category, gives null.
		SimpleCategoryMember member = name == null ? null : SummaRoot.current().getSimpleCategoryModel().getCategoryMemberByName(category, name);
		return member != null ? member.createIdentifiableView() : null;
	}

	@Nullable
	private static String memberName(@Nullable Object member) {
		// Anything but a member, null included, gives null.
		return member instanceof SimpleCategoryMember ? ((SimpleCategoryMember) member).getNameAsString() : null;
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Registers the users so that subjectKilled hears when an assignee or the captain is
		// killed.
		helper.registerAll(assignees);
		if (captain != null) {
			helper.register(captain);
		}
	}

	/** A killed user is no longer assigned nor captain. */
	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		assignees.remove(subject);
		// Compared by identity, so only the very captain object clears the field.
		if (subject == captain) {
			captain = null;
		}
	}

	/** The team working on the ticket; null where none is set. */
	@Nullable
	public String getSDTeam() {
		return team;
	}

	/** The sprint the ticket is planned for; null where none is set. */
	@Nullable
	public String getSprint() {
		return sprint;
	}

	@Nullable
	public User getCaptain() {
		return captain;
	}

	/** Makes the user the one responsible for the ticket. */
	public void assignCaptain(@NotNull User user) {
		captain = user;
		// Fired as in setPanelData, since the captain is a listened-to subject.
		fireListenerModified();
		scheduleModelEditEvent();
	}

	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(description);
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		// Also enters the ticket in the ticket class index, which removeFromIndex undoes.
		SummaIndexManager.current().getTicketClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getTicketClassIndex().remove(this);
	}

	/** Booked time on the project keeps the ticket alive. */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		super.fillWithKillRejectingReasons(reasons);
		// An empty Optional from the project adds no reasons.
		Optional<List<MediaBlock>> projectReasons = project.getKillRejectingReasons();
		projectReasons.ifPresent(reasons::addAll);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Read before the kill so that feature can be told its time reports changed once the
		// project is killed.
		FeatureNode oldFeature = feature;
		super.doKill(hints);
		description = PersistentMediaDocument.delete(description);
		project.kill(hints);
		if (oldFeature != null) {
			oldFeature.timeReportsChanged();
		}
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(new String[]{"com.calnolio.adam.client.sections.feature.TicketNodeDPSection"});
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// Below a ticket may go tickets, feature folders, text documents and files.
		return AddableChildrenConfig.of(NodeIDs.TICKET_NODE, NodeIDs.FEATURE_FOLDER_NODE,
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// Built under the original's parent, so the constructor's updateFeature gives the copy a
		// new number from that feature; its state starts OPEN and it gets a fresh project.
		return new TicketNode(getParent(), category, getNameAsString());
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
		super.configureNode(context, node);
		TicketNode copy = (TicketNode) node;
		copy.tags.addAll(tags);
		copy.assignees.addAll(assignees);
		copy.team = team;
		copy.sprint = sprint;
		copy.captain = captain;
		copy.title = title;
		// The description is copied for the copy's own object id instead of being shared.
		copy.description = PersistentMediaDocument.createCopy(description, copy.getObjectID());
		// Fired because assignees and captain were set directly instead of through methods that
		// fire it.
		copy.fireListenerModified();
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		super.fillXMLElement2(xml);
		xml.setAttribute("ticketNumber", XMLUtil.toString(ticketNumber));
		xml.setAttribute("category", category.name());
		xml.setAttribute("state", state.name());
		// Optional fields are written only when set; the XML constructor reads a missing attribute
		// as null.
		if (team != null) {
			xml.setAttribute("team", XMLUtil.toString(team));
		}
		if (sprint != null) {
			xml.setAttribute("sprint", XMLUtil.toString(sprint));
		}
		if (captain != null) {
			// Stored by oid and resolved again by the XML constructor.
			xml.setAttribute("captainOID", XMLUtil.toString(captain.getObjectID()));
		}
		if (title != null) {
			xml.setAttribute("title", XMLUtil.toString(title));
		}
		for (String tag : tags) {
			LNElement element = new LNElement("Tag");
			element.setAttribute("value", XMLUtil.toString(tag));
			xml.addChild(element);
		}
		for (User user : assignees) {
			LNElement element = new LNElement("Assignee");
			element.setAttribute("oid", XMLUtil.toString(user.getObjectID()));
			xml.addChild(element);
		}
		// Always written, under the child name the XML constructor looks for.
		xml.addChild(project.getLNXMLElement("TicketProject"));
		PersistentMediaDocument.fillXMLElement(xml, description, "Description");
	}

	public TicketNode(LogConstructorElement element) {
		super(element);
	}

	public TicketNode(InstanceConstructorElement element) {
		super(element);
	}
}

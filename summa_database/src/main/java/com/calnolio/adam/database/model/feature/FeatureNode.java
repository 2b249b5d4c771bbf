/*
 * Models a customer feature node that takes its number from the numbered element model when
 * created by the no-arg constructor, and counts the numbers of its specs and tickets. Its title,
 * state, release, tags, media description and a fixed-size team are written to and read from XML
 * and exchanged with the client through panel maps. The team has one slot per entry of ROLES,
 * matched by index. getPanelData also walks every descendant to total the plan and actual time of
 * its tickets and gathers the source code strings tied to the feature. The feature listens to its
 * team's users and clears their slots when they are killed, and vetoes the killing of its release.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.database.model.develop.BackLogEntry;
import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.numberedelement.NormativeReference;
import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.FeatureTranslationString;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.feature.FeatureContainer;
import com.calnolio.adam.shared.feature.FeatureState;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.report.SimpleTableReport;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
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
 * A customer feature: numbered once when created, with a title, a state, a release and tags. Its
 * specs and tickets hang below it and tell it when they change.
 */
public class FeatureNode extends TaskableNode implements BackLogEntry, NormativeReference, KillingVetoer, PersistentListener, DefaultObjectGraphMember {

	/** The category features are numbered in by the numbered element model. */
	private static final String NUMBER_CATEGORY = "feature";

	/** The roles of the feature team, in the order its section lists them. */
	private static final List<String> ROLES = List.of("stakeholder", "captain", "flightManager", "solArc", "swDeveloper", "qaEngineer", "docWriter");

	/**
	 * Set once: taken from the numbered element model by the no-arg constructor, or read back from
	 * XML, and never changed afterwards.
	 */
	private int featureNumber;
	/**
	 * Persisted with the node, so numbering goes on from the stored value after a reload instead
	 * of starting again at 1.
	 */
	private int lastSpecNumber;
	private int lastTicketNumber;
	private String title;
	private FeatureState state;
	private SimpleCategoryMember release;
	/**
	 * Kept in insertion order; setPanelData replaces the whole list.
	 */
	private PersistentList<String> tags;
	private PersistentMediaDocument description;
	/** One user, or none, per role of ROLES. */
	private PersistentList<User> team;

	public FeatureNode() {
		super();
		// Each call uses up a number, including the call made for every copy through newInstance;
		// loading from XML uses the stored number instead.
		this.featureNumber = SummaRoot.current().getNumberedElementModel().consumeNextNumber(NUMBER_CATEGORY);
		this.state = FeatureState.OPEN;
		this.tags = new PersistentArrayList<>();
		this.description = new PersistentMediaDocument();
		// Starts with one null slot per role, so set and get by a role's index work at once; the
		// XML constructor rebuilds the same shape.
		this.team = new PersistentArrayList<>(Collections.nCopies(ROLES.size(), null));
	}

	/** Reads what fillXMLElement2 wrote. */
	public FeatureNode(@NotNull LNElement xml) {
		super(xml);
		// No default is given here, unlike the counters below, which fall back to 0.
		this.featureNumber = XMLUtil.getInteger(xml, "featureNumber");
		this.lastSpecNumber = XMLUtil.getInteger(xml, "lastSpecNumber", 0);
		this.lastTicketNumber = XMLUtil.getInteger(xml, "lastTicketNumber", 0);
		this.title = XMLUtil.getString(xml, "title", null);
		// Stored as the enum constant's name(), matching what valueOf expects; a missing attribute
		// gives OPEN.
		this.state = XMLUtil.containsAttribute(xml, "state") ? FeatureState.valueOf(XMLUtil.getString(xml, "state")) : FeatureState.OPEN;
		String releaseName = XMLUtil.getString(xml, "release", null);
		// getOrAdd creates a release member for a name that does not exist yet, so a stored
		// release is never lost.
		this.release = releaseName == null ? null
				: SummaRoot.current().getSimpleCategoryModel().getOrAddCategoryMemberByName(SimpleCategories.RELEASE, releaseName);
		this.tags = new PersistentArrayList<>();
		for (Object o : xml.getChildren("Tag")) {
			// Tags are read in document order, the order fillXMLElement2 wrote them.
			tags.add(XMLUtil.getString((LNElement) o, "value"));
		}
		this.description = PersistentMediaDocument.fromXMLElement(xml, "Description", null, getObjectID());
		this.team = new PersistentArrayList<>(Collections.nCopies(ROLES.size(), null));
		for (Object o : xml.getChildren("TeamMember")) {
			// The slot comes from the role's position in ROLES; an unknown role gives index -1,
			// which makes set throw.
			team.set(ROLES.indexOf(XMLUtil.getString((LNElement) o, "role")),
					IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong((LNElement) o, "oid")));
		}
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.FEATURE_NODE;
	}

	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		// Uses state without a null check; the no-arg and XML constructors always set it.
		return Symbol.createCascadingSymbol(new Symbol[]{super.getOriginSymbol(), state.getSymbol()});
	}

	public int getFeatureNumber() {
		return featureNumber;
	}

	/** "ln:feature/" and the number, e.g. "ln:feature/12". */
	@Override
	public String getElementURI() {
		return "ln:feature/" + featureNumber;
	}

	@Nullable
	public String getTitle() {
		return title;
	}

	public FeatureState getState() {
		return state;
	}

	@Nullable
	public SimpleCategoryMember getRelease() {
		return release;
	}

	/** The release's name, "-" without release. */
	public String getReleaseName() {
		return release != null ? release.getNameAsString() : "-";
	}

	public List<String> getTags() {
		// A copy, so callers cannot change the persistent list through it.
		return new ArrayList<>(tags);
	}

	/** Gives the role (one of the feature team's, e.g. "stakeholder") to the user; null leaves it empty. */
	public void assignRole(@NotNull String role, @Nullable User user) {
		// An unknown role gives index -1, and set then throws, so role must be an entry of ROLES.
		team.set(ROLES.indexOf(role), user);
		// The listened-to users come from the team in register, so they are signalled as changed.
		fireListenerModified();
	}

	/** Numbers the specs of the feature: 1 for the first, then counting up (never reused). */
	public int nextSpecNumber() {
		return ++lastSpecNumber;
	}

	/** Numbers the tickets of the feature: 1 for the first, then counting up (never reused). */
	public int nextTicketNumber() {
		return ++lastTicketNumber;
	}

	/** A spec below the feature was added, changed or removed. */
	public void specsChanged() {
		scheduleModelEditEvent();
	}

	/** Time was booked on (or removed from) a ticket of the feature. */
	public void timeReportsChanged() {
		scheduleModelEditEvent();
	}

	/** The plan time of a ticket of the feature changed. */
	public void planTimeChanged() {
		scheduleModelEditEvent();
	}

	@Override
	public FeatureContainer createContainer(boolean isNew) {
		// The reference lists are always sent empty; release is sent as a name, with "-" when
		// there is none.
		return new FeatureContainer.FeatureContainerBuilder()
				.setObjectID(getObjectID())
				.setName(getName())
				.setIsNew(isNew)
				.setTitle(title)
				.setRelease(getReleaseName())
				.setTags(getTags())
				.setState(state)
				.setNormativeReferences(new ArrayList<>())
				.setInformativeReferences(new ArrayList<>())
				.build();
	}

	@Override
	@Nullable
	public Object getFilterValue(FilterVariable variable) {
		switch (variable) {
			case STATE:
				return state.toString();
			case RELEASE:
				return getReleaseName();
			case FEATURE:
				return getNameAsString();
			case USER_LIST:
				// A new list filled from a HashSet, so the order of the users is not defined.
				return new ArrayList<>(getInvolvedUsers());
			default:
				return null;
		}
	}

	/** The people of the feature's tickets and specs. */
	@Override
	public Set<String> getInvolvedUsers() {
		Set<String> users = new HashSet<>();
		// Only direct children are asked; BackLogEntry nodes deeper below, such as inside a
		// folder, are not included.
		for (Node child : getChildren()) {
			if (child instanceof BackLogEntry) {
				users.addAll(((BackLogEntry) child).getInvolvedUsers());
			}
		}
		return users;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> result = super.getPanelData();
		result.put("oid", getObjectID());
		result.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.FEATURE_NODE).getTypeName());
		result.put("featureTitle", title);
		result.put("featureURI", getElementURI());
		result.put("featureState", state);
		// Every FeatureState constant, for the client's state choice.
		result.put("availableFeatureStates", new ArrayList<>(Arrays.asList(FeatureState.values())));
		result.put("release", release != null ? release.createIdentifiableView() : null);
		// One tag per line; setPanelData splits on line breaks, so a tag containing a line break
		// would come back as two.
		result.put("featureTags", String.join("\n", tags));
		result.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(description));
		// the time table: the plan and actual time of the feature's tickets together; the Tickets tab: one row each
		double planTime = 0;
		double actualTime = 0;
		SimpleTableReport tickets = new SimpleTableReport();
		tickets.addLeftColumn(UIText.DE("Ticket"));
		tickets.addLeftColumn(UIText.DE("Status"));
		tickets.addLeftColumn(UIText.DE("Cpt"));
		tickets.addRightColumn(UIText.DE("Plan"));
		tickets.addRightColumn(UIText.DE("Ist"));
		// Used as a queue: direct children first, then their children, so tickets inside folders
		// or below other tickets count too.
		List<Node> nodes = new ArrayList<>(getChildren());
		// Example: a direct ticket with plan 3 and actual 0 and a folder holding a ticket with
		// plan 2 and actual 1.5 give ticketPlanTime 5 and ticketActualTime 1.5, with the direct
		// ticket's row first.
		while (!nodes.isEmpty()) {
			Node node = nodes.remove(0);
			if (node instanceof TicketNode) {
				TicketNode ticket = (TicketNode) node;
				planTime += ticket.getProject().getPlanTime();
				actualTime += ticket.getProject().getActualDays();
				SimpleTableReport.Row row = tickets.addRow();
				// The ticket name links to the ticket through its internal URL.
				row.addValue(ticket.getNameAsString(), null, InternalURL.create(ticket.getObjectID()).toString());
				row.addValue(ticket.getState().toString());
				row.addValue(ticket.getCaptain() != null ? ticket.getCaptain().getNameAsString() : "");
				row.addValue(ticket.getProject().getPlanTime());
				row.addValue(ticket.getProject().getActualDays());
			}
			// Every node's children are queued, not only those of tickets, so the whole subtree is
			// visited.
			nodes.addAll(node.getChildren());
		}
		result.put("ticketPlanTime", planTime);
		result.put("ticketActualTime", actualTime);
		result.put("featureContainer", tickets);
		// the Internationalisierung tab: the texts of the feature, German and American English
		List<FeatureTranslationString> texts = new ArrayList<>();
		// Checks every source code string of the root, so the cost grows with the whole string
		// map, not with the feature.
		for (SourceCodeString text : SummaRoot.current().getSourceCodeStringManager().getSourceCodeStringMap().values()) {
			if (text.containsFeature(this)) {
				// Each entry pairs the original text with its translation for the English (US)
				// locale key.
				texts.add(new FeatureTranslationString(text.getOriginalText(), text.getTranslatedText(UILocale.English_US.getKey())));
			}
		}
		result.put("featureInternationalisationList", texts);
		// The role names go out in ROLES order, and each role then gets its own key holding the
		// user's view or null.
		result.put("featureTeam", new ArrayList<>(ROLES));
		for (int i = 0; i < ROLES.size(); i++) {
			result.put(ROLES.get(i), team.get(i) != null ? team.get(i).createIdentifiableView() : null);
		}
		return result;
	}

	/** Takes the keys getPanelData writes; the tags come one per line. */
	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		if (data.containsKey("featureTitle")) {
			title = (String) data.get("featureTitle");
		}
		// A missing or mistyped state leaves the state unchanged, so it never becomes null from
		// here.
		if (data.get("featureState") instanceof FeatureState) {
			state = (FeatureState) data.get("featureState");
		}
		if (data.containsKey("release")) {
			Object value = data.get("release");
			release = value instanceof IdentifiableView
					? (SimpleCategoryMember) IdentifiableManager.current().getIdentifiableThrowRuntimeException(((IdentifiableView) value).getObjectID())
					: (SimpleCategoryMember) value;
			// The vetoed release may have changed, so the veto side is told.
			fireVetoerModified();
		}
		if (data.containsKey("featureTags")) {
			// With the key present the tags are cleared first, even when its value is null, which
			// leaves none.
			tags.clear();
			String text = (String) data.get("featureTags");
			if (text != null) {
				// Splits on any line break sequence; blank lines are dropped and tags trimmed, so
				// "a\n  b \n\n" gives the tags a and b.
				for (String tag : text.split("\\R")) {
					if (!tag.trim().isEmpty()) {
						tags.add(tag.trim());
					}
				}
			}
		}
		if (data.get("descriptionMediaDocument") instanceof MediaDocument) {
			description = PersistentMediaDocument.updateBy(description, (MediaDocument) data.get("descriptionMediaDocument"), getObjectID());
		}
		// Only roles whose key is present change, and a present null empties that role.
		for (String role : ROLES) {
			if (data.containsKey(role)) {
				assignRole(role, toUser(data.get(role)));
			}
		}
		// One edit event after all fields are taken, whichever of them changed.
		scheduleModelEditEvent();
	}

	/** The user of a panel value: the user, or the view of one (as the client sends it); null for none. */
	@Nullable
	static User toUser(@Nullable Object value) {
		// A view is resolved through its object ID; any other non-null value must be a User, or
		// the cast throws.
		return value instanceof UserTreeDataNode
				? IdentifiableManager.current().getIdentifiableThrowRuntimeException(((UserTreeDataNode) value).getObjectID()) : (User) value;
	}

	/** Listens to the users of the team. */
	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Empty team slots are skipped, so only assigned users are listened to.
		for (User user : team) {
			if (user != null) {
				helper.register(user);
			}
		}
	}

	/** A killed user leaves the team. */
	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		for (int i = 0; i < team.size(); i++) {
			// Compared by identity, and every slot is checked, so a user holding several roles
			// loses all of them.
			if (team.get(i) == subject) {
				team.set(i, null);
			}
		}
		// The listened-to users changed with the cleared slots.
		fireListenerModified();
	}

	/** The release can't be killed while the feature uses it. */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		// Without a release the feature vetoes nothing.
		if (release != null) {
			vetos.add(release);
		}
	}

	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(description);
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		// getOrAdd keeps an already indexed node from being added twice.
		SummaIndexManager.current().getFeatureIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getFeatureIndex().remove(this);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		super.doKill(hints);
		// The field takes the value returned by delete.
		description = PersistentMediaDocument.delete(description);
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(new String[]{"com.calnolio.adam.client.sections.feature.FeatureNodeDPSection"});
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// Specs, tickets and feature folders, besides text documents and files, can be added below
		// a feature.
		return AddableChildrenConfig.of(NodeIDs.SPEC_NODE, NodeIDs.TICKET_NODE, NodeIDs.FEATURE_FOLDER_NODE,
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	/** A copy is a new feature with a number of its own. */
	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		return new FeatureNode();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		super.configureNode(context, copy);
		FeatureNode dst = (FeatureNode) copy;
		// The state is not copied, so the copy keeps OPEN from the no-arg constructor; its spec
		// and ticket counters start at 0.
		dst.title = title;
		dst.release = release;
		// The copy's tags start empty from its constructor, so addAll gives exactly the source's
		// tags.
		dst.tags.addAll(tags);
		for (int i = 0; i < ROLES.size(); i++) {
			dst.team.set(i, team.get(i));
		}
		// The copy now listens to the same users as the source.
		dst.fireListenerModified();
		// The description is copied under the copy's object ID, so the two nodes do not share one
		// document.
		dst.description = PersistentMediaDocument.createCopy(description, dst.getObjectID());
		dst.fireVetoerModified();
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		super.fillXMLElement2(xml);
		// The counters are written so the next spec and ticket numbers continue after a reload.
		xml.setAttribute("featureNumber", XMLUtil.toString(featureNumber));
		xml.setAttribute("lastSpecNumber", XMLUtil.toString(lastSpecNumber));
		xml.setAttribute("lastTicketNumber", XMLUtil.toString(lastTicketNumber));
		if (title != null) {
			xml.setAttribute("title", XMLUtil.toString(title));
		}
		// name() rather than toString(), so valueOf in the XML constructor finds the constant.
		xml.setAttribute("state", state.name());
		if (release != null) {
			xml.setAttribute("release", XMLUtil.toString(release.getNameAsString()));
		}
		// One Tag child per tag, in list order.
		for (String tag : tags) {
			LNElement element = new LNElement("Tag");
			element.setAttribute("value", XMLUtil.toString(tag));
			xml.addChild(element);
		}
		for (int i = 0; i < ROLES.size(); i++) {
			// Empty slots are left out; on reading, unlisted roles stay null.
			if (team.get(i) != null) {
				LNElement element = new LNElement("TeamMember");
				element.setAttribute("role", ROLES.get(i));
				element.setAttribute("oid", XMLUtil.toString(team.get(i).getObjectID()));
				xml.addChild(element);
			}
		}
		// Written under the child name the XML constructor reads back.
		PersistentMediaDocument.fillXMLElement(xml, description, "Description");
	}

	public FeatureNode(LogConstructorElement element) {
		// Sets no field here; everything is left to the matching TaskableNode constructor.
		super(element);
	}

	public FeatureNode(InstanceConstructorElement element) {
		super(element);
	}
}

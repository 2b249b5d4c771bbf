/*
 * Holds a development-tree feature's category members, issue strings, customer request data,
 * relevance, media description and its FeatureProject, and keeps them in step across XML, panel
 * maps, copying, indexing and killing. Category members are held as object references. They are
 * written to XML by name and resolved by name through the simple category model when read, while
 * panel maps carry them as identifiable views that member() turns back into objects. The
 * FeatureProject is created with the node, takes its name on every setName, writes and reads its
 * own keys in the same panel map, adds kill-rejecting reasons and is killed with the node. The
 * used category members are reported as killing vetoes, so changes to them are followed by
 * fireVetoerModified.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.database.model.project.FeatureProject;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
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
 * A feature of the development tree: its state (which decides whether time can be booked on its
 * project), release, responsible people (as category members), issues, customer request and
 * relevance, and the project its time is booked on.
 */
public class FeatureNode extends TaskableNode implements KillingVetoer, DefaultObjectGraphMember {

	/**
	 * Client section classes, by fully qualified name: one for the feature and one for its
	 * project, handed over as they stand by getDPSectionJavaClassNames.
	 */
	private static final String[] DP_SECTION_CLASS_NAMES = {
		"com.calnolio.adam.client.sections.develop.FeatureNodeDPSection",
		"com.calnolio.adam.client.sections.develop.FeatureProjectDPSection"};

	/**
	 * Stored, cast and resolved as StateSimpleCategoryMember, unlike the other four members;
	 * getOriginSymbol adds its symbol.
	 */
	private StateSimpleCategoryMember state;
	private SimpleCategoryMember release;
	private SimpleCategoryMember responsibleProductDesigner;
	private SimpleCategoryMember responsibleExecutiveDeveloper;
	private SimpleCategoryMember qualityAssurance;
	private String jiraIssue;
	private String qmetryIssue;
	private boolean customerRequest;
	private String customerRequestDescription;
	private double relevance;
	private boolean whatsNewDocumentCreated;
	private PersistentMediaDocument description;
	/**
	 * Bound to this node at construction; every constructor shown except the log and instance ones
	 * creates it.
	 */
	private FeatureProject project;

	/**
	 * Category members and issue strings start as null, meaning none chosen; the description
	 * starts as an empty document.
	 */
	public FeatureNode() {
		super();
		this.customerRequestDescription = "";
		this.description = new PersistentMediaDocument();
		this.project = new FeatureProject(this);
	}

	/** Reads what fillXMLElement2 wrote. */
	public FeatureNode(@NotNull LNElement xml) {
		super(xml);
		// A missing attribute gives a null name, which categoryMember turns into null without a
		// lookup.
		this.state = (StateSimpleCategoryMember) categoryMember(SimpleCategories.STATE, XMLUtil.getString(xml, "state", null));
		this.release = categoryMember(SimpleCategories.RELEASE, XMLUtil.getString(xml, "release", null));
		this.responsibleProductDesigner = categoryMember(SimpleCategories.RESPONSIBLE_PRODUCT_DESIGNER,
				XMLUtil.getString(xml, "responsibleProductDesigner", null));
		this.responsibleExecutiveDeveloper = categoryMember(SimpleCategories.RESPONSIBLE_EXECUTIVE_DEVELOPER,
				XMLUtil.getString(xml, "responsibleExecutiveDeveloper", null));
		this.qualityAssurance = categoryMember(SimpleCategories.QUALITY_ASSURANCE, XMLUtil.getString(xml, "qualityAssurance", null));
		this.jiraIssue = XMLUtil.getString(xml, "jiraIssue", null);
		this.qmetryIssue = XMLUtil.getString(xml, "qmetryIssue", null);
		this.customerRequest = XMLUtil.getBoolean(xml, "customerRequest", false);
		this.customerRequestDescription = XMLUtil.getString(xml, "customerRequestDescription", "");
		this.relevance = XMLUtil.getDouble(xml, "relevance", 0d);
		this.whatsNewDocumentCreated = XMLUtil.getBoolean(xml, "whatsNewDocumentCreated", false);
		// The description is read under this node's own object ID, matching the ID used when
		// copying or updating it.
		this.description = PersistentMediaDocument.fromXMLElement(xml, "Description", null, getObjectID());
		LNElement projectElement = xml.getChild("FeatureProject");
		// Data written without a FeatureProject child still loads, with a fresh empty project.
		this.project = projectElement != null ? new FeatureProject(this, projectElement) : new FeatureProject(this);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.DEVELOP_FEATURE;
	}

	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		// With a state, the origin symbol cascades the inherited one with the state's; without
		// one, only the inherited symbol is used.
		return state != null ? Symbol.createCascadingSymbol(new Symbol[]{super.getOriginSymbol(), state.getSymbol()})
				: super.getOriginSymbol();
	}

	/** The state; null while none was chosen (time can be booked then). */
	@Nullable
	public StateSimpleCategoryMember getState() {
		return state;
	}

	@Nullable
	public SimpleCategoryMember getRelease() {
		return release;
	}

	public FeatureProject getProject() {
		return project;
	}

	/** The name of the nearest assignment node above the feature; "-" where there is none. */
	public String getAssignmentName() {
		return nameOfNearestAbove(com.calnolio.adam.database.model.assignment.AssignmentNode.class);
	}

	/** The name of the nearest team node above the feature; "-" where there is none. */
	public String getSDTeamName() {
		return nameOfNearestAbove(SDTeamNode.class);
	}

	private String nameOfNearestAbove(Class<?> type) {
		HierarchyElement[] pathToRoot = getPathToRoot();
		// Scans from the end of the path towards index 0 and returns on the first match, so a
		// second matching node further along is never reached.
		for (int i = pathToRoot.length - 1; i >= 0; i--) {
			if (type.isInstance(pathToRoot[i])) {
				return pathToRoot[i].getNameAsString();
			}
		}
		return "-";
	}

	/** The project gets the feature's name too. */
	@Override
	public boolean setName(@NotNull NameData name, boolean dontValidate) {
		boolean result = super.setName(name, dontValidate);
		// Runs whatever super returns, so the project takes the name even when the node's own
		// rename reports false.
		project.forceName(name);
		return result;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> result = super.getPanelData();
		result.put("oid", getObjectID());
		result.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.DEVELOP_FEATURE).getTypeName());
		// A node without a parent sends null as its folder.
		result.put("folder", getParent() != null ? getParent().getNameData() : null);
		result.put("state", view(state));
		result.put("release", view(release));
		result.put("responsibleProductDesigner", view(responsibleProductDesigner));
		result.put("responsibleExecutiveDeveloper", view(responsibleExecutiveDeveloper));
		result.put("qualityAssurance", view(qualityAssurance));
		result.put("jiraIssue", jiraIssue);
		result.put("qmetryIssue", qmetryIssue);
		result.put("customerRequest", customerRequest);
		// the key is spelled as the client section reads it
		result.put("customerRequestDescritpion", customerRequestDescription);
		// The relevance is sent wrapped for percentage display; setPanelData accepts any Number
		// back and keeps only its double value.
		result.put("relevance", new PercentageNumber(relevance, 2, true));
		result.put("whatsNewDocumentCreated", whatsNewDocumentCreated);
		result.put("mediaDocument", PersistentMediaDocument.toMediaDocument(description));
		// The project adds its own keys to this same map, so they share one key space with the
		// feature's.
		project.fillPanelData(result);
		return result;
	}

	/** Takes the keys getPanelData writes; missing keys leave their value as it is. */
	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		// Category and string fields use containsKey, so a key present with null clears the field;
		// for example {"release": null} removes the release.
		if (data.containsKey("state")) {
			state = (StateSimpleCategoryMember) member(data.get("state"));
		}
		if (data.containsKey("release")) {
			release = member(data.get("release"));
		}
		if (data.containsKey("responsibleProductDesigner")) {
			responsibleProductDesigner = member(data.get("responsibleProductDesigner"));
		}
		if (data.containsKey("responsibleExecutiveDeveloper")) {
			responsibleExecutiveDeveloper = member(data.get("responsibleExecutiveDeveloper"));
		}
		if (data.containsKey("qualityAssurance")) {
			qualityAssurance = member(data.get("qualityAssurance"));
		}
		if (data.containsKey("jiraIssue")) {
			jiraIssue = (String) data.get("jiraIssue");
		}
		if (data.containsKey("qmetryIssue")) {
			qmetryIssue = (String) data.get("qmetryIssue");
		}
		// Booleans, relevance and the document use instanceof instead, so a null or mistyped value
		// leaves the field unchanged; for example {"relevance": null} keeps the old relevance.
		if (data.get("customerRequest") instanceof Boolean) {
			customerRequest = (Boolean) data.get("customerRequest");
		}
		if (data.containsKey("customerRequestDescritpion")) {
			customerRequestDescription = (String) data.get("customerRequestDescritpion");
		}
		if (data.get("relevance") instanceof Number) {
			relevance = ((Number) data.get("relevance")).doubleValue();
		}
		if (data.get("whatsNewDocumentCreated") instanceof Boolean) {
			whatsNewDocumentCreated = (Boolean) data.get("whatsNewDocumentCreated");
		}
		if (data.get("mediaDocument") instanceof MediaDocument) {
			description = PersistentMediaDocument.updateBy(description, (MediaDocument) data.get("mediaDocument"), getObjectID());
		}
		// The project reads its keys from the same map after the feature's own fields are set.
		project.setPanelData(data);
		// The vetoes depend on the category members just set, so they are signalled as changed
		// before the edit event is scheduled.
		fireVetoerModified();
		scheduleModelEditEvent();
	}

	/** The category members it uses can't be killed. */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		// Null entries are skipped, so a feature with no members set vetoes nothing.
		for (SimpleCategoryMember member : new SimpleCategoryMember[]{state, release, responsibleProductDesigner,
				responsibleExecutiveDeveloper, qualityAssurance}) {
			if (member != null) {
				vetos.add(member);
			}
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
		SummaIndexManager.current().getFeatureNodeClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getFeatureNodeClassIndex().remove(this);
	}

	/** Booked time on the project keeps the feature alive. */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		super.fillWithKillRejectingReasons(reasons);
		// An empty Optional adds nothing; present reasons are appended after the ones from super.
		Optional<List<MediaBlock>> projectReasons = project.getKillRejectingReasons();
		projectReasons.ifPresent(reasons::addAll);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		super.doKill(hints);
		// The field takes the value returned by delete rather than keeping the old document.
		description = PersistentMediaDocument.delete(description);
		// The project is killed with the same hints as the node.
		project.kill(hints);
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(DP_SECTION_CLASS_NAMES);
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// Only text documents and files can be added below a feature.
		return AddableChildrenConfig.of(
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// A plain new node with its own empty description and new project; configureNode then
		// fills in the copied values.
		return new FeatureNode();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		super.configureNode(context, copy);
		FeatureNode dst = (FeatureNode) copy;
		// The copy shares the same category member objects and strings as the source rather than
		// new ones.
		dst.state = state;
		dst.release = release;
		dst.responsibleProductDesigner = responsibleProductDesigner;
		dst.responsibleExecutiveDeveloper = responsibleExecutiveDeveloper;
		dst.qualityAssurance = qualityAssurance;
		dst.jiraIssue = jiraIssue;
		dst.qmetryIssue = qmetryIssue;
		dst.customerRequest = customerRequest;
		dst.customerRequestDescription = customerRequestDescription;
		dst.relevance = relevance;
		// The description is copied under the copy's object ID, so the two nodes do not share one
		// document.
		dst.description = PersistentMediaDocument.createCopy(description, dst.getObjectID());
		// The copy now uses the same category members, so its vetoes must be reported too.
		dst.fireVetoerModified();
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		super.fillXMLElement2(xml);
		// Members are written by name only; the XML constructor looks them up by the same name.
		setName(xml, "state", state);
		setName(xml, "release", release);
		setName(xml, "responsibleProductDesigner", responsibleProductDesigner);
		setName(xml, "responsibleExecutiveDeveloper", responsibleExecutiveDeveloper);
		setName(xml, "qualityAssurance", qualityAssurance);
		// Null issue strings are left out and read back as null through the null default.
		if (jiraIssue != null) {
			xml.setAttribute("jiraIssue", XMLUtil.toString(jiraIssue));
		}
		if (qmetryIssue != null) {
			xml.setAttribute("qmetryIssue", XMLUtil.toString(qmetryIssue));
		}
		xml.setAttribute("customerRequest", XMLUtil.toString(customerRequest));
		xml.setAttribute("customerRequestDescription", XMLUtil.toString(customerRequestDescription));
		xml.setAttribute("relevance", XMLUtil.toString(relevance));
		xml.setAttribute("whatsNewDocumentCreated", XMLUtil.toString(whatsNewDocumentCreated));
		// Written under the child name the XML constructor looks for.
		xml.addChild(project.getLNXMLElement("FeatureProject"));
		PersistentMediaDocument.fillXMLElement(xml, description, "Description");
	}

	private static void setName(LNElement xml, String attribute, @Nullable SimpleCategoryMember member) {
		if (member != null) {
			// Static helper that writes a member's name or, for null, no attribute at all; it
			// overloads the instance setName by parameter list.
			xml.setAttribute(attribute, XMLUtil.toString(member.getNameAsString()));
		}
	}

	@Nullable
	private static IdentifiableView view(@Nullable SimpleCategoryMember member) {
		return member != null ? member.createIdentifiableView() : null;
	}

	/** The member a panel value stands for (the member itself or its view). */
	@Nullable
	private static SimpleCategoryMember member(@Nullable Object value) {
		if (value instanceof IdentifiableView) {
			// A view is turned back into its object by its object ID; a non-view value is cast as
			// it is, and null stays null.
			return (SimpleCategoryMember) IdentifiableManager.current().getIdentifiableThrowRuntimeException(((IdentifiableView) value).getObjectID());
		}
		return (SimpleCategoryMember) value;
	}

	@Nullable
	private static SimpleCategoryMember categoryMember(SimpleCategories category, @Nullable String name) {
		// The lookup is by category and name, so two categories can hold members of the same name.
		return name == null ? null : SummaRoot.current().getSimpleCategoryModel().getCategoryMemberByName(category, name);
	}

	public FeatureNode(LogConstructorElement element) {
		// Sets no field here; everything is left to the matching TaskableNode constructor.
		super(element);
	}

	public FeatureNode(InstanceConstructorElement element) {
		super(element);
	}
}

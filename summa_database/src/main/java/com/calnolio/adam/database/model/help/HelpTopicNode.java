package com.calnolio.adam.database.model.help;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.editor.actions.RemoveToDosBrowser;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.EditableMediaDocumentHolder;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.MediaPartPath;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.TranslatableChapter;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslater;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslationException;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslationSupport;
import com.calnolio.lisa.doc.html.translation.TranslationResult;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpTopicImpl;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.changeevent.util.parameter.StateParameter;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.LinkNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC_MS;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpTopicNode
	extends TaskableNode
	implements TranslatableChapter, Attributable, MediaDocumentTranslationSupport<String>, EditableMediaDocumentHolder, DefaultObjectGraphMember
{
	private static String[] dpSectionClassNames = new String[]{"com.calnolio.adam.client.sections.help.HelpTopicNodeDPSection"}; // the client section classes of this node
	/**
	 * Relative indices of the own persistent fields, as passed to readField/writeField. Most
	 * methods use the literals 0 to 3 instead of these names, so index meaning must stay in step
	 * with the _ln_ switch cases: 0 helpID, 1 document, 2 state, 3 last change, 4 replacements.
	 */
	private static int helpIdFieldIndex = 0, documentFieldIndex = 1, stateFieldIndex = 2, lastChangeFieldIndex = 3, replacementFieldIndex = 4, unusedFieldIndex = 5;
	private String helpId;

	private PersistentMediaDocument descriptionDocument;

	private byte helpState;

	private long lastChangeTime;

	private HelpTopicNodeObjectReplacementSupport replacementSupport;
	/**
	 * Creates a new <code>HelpTopicNode</code> in state 2 (in progress) with the default appearance and no helpID.
	 */
	public HelpTopicNode() {
		super();
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		// The replacement support must exist before any method reads field 4, because every
		// replacement method dereferences it without a null check.
		this.writeField(new HelpTopicNodeObjectReplacementSupport(), replacementFieldIndex, transaction_ln);
		// Field 2 is the state; 2 is the value isInProgress tests for, so a new topic starts in
		// progress.
		this.writeField((byte) 2, 2, transaction_ln);
		applyDefaultAppearance();
	}

	/**
	 * Constructor for XML import
	 */

	public HelpTopicNode(LNElement element) {
		super(element);
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		// Written before loadFromXml, which reads this field and calls readXML on it.
		this.writeField(new HelpTopicNodeObjectReplacementSupport(), replacementFieldIndex, transaction_ln);
		loadFromXml(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.HELP_TOPIC;
	}

	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		/*
		 * a set helpID and the in-progress state are displayed in addition to the normal symbol
		 */
		Symbol s = super.getOriginSymbol();
		// Field 0 is the help ID; a set ID adds the small OK overlay, and the in-progress state
		// adds a second symbol.
		if ((String) readField(0, transaction_ln) != null) {
			s = Symbol.createCascadingSymbol(s, Symbol.SMALL_OK_16);
		}
		if (isInProgress()) {
			s = Symbol.createMultiSymbol(s, Symbol.TASK_IN_PROGRESS_16);
		}
		return s;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		Map<String, Object> map = super.getPanelData();
		map.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(1, transaction_ln)));
		map.put("helpID", (String) readField(0, transaction_ln));
		map.put("helpState", (byte) readField(2, transaction_ln));
		map.put("projectOID", getProjectOID());
		map.put("isI18NEnabled", isSecondaryLanguageEnabled());
		map.put("languageContainerList", buildLanguageContainers());
		map.put("isReadOnlyAutoGenerated", isGeneratedLicenceTopic());
		map.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.HELP_TOPIC).getTypeName());
		map.put("oid", getObjectID());
		map.put("name", getNameData().getGlobalName());
		return map;
	}

	@Override
	public void setPanelData(Map<String, Object> data) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		super.setPanelData(data);
		setHelpId((String) data.get("helpID"));
		MediaDocument doc = (MediaDocument) data.get("descriptionMediaDocument");
		this.writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(1, transaction_ln), doc, getObjectID()), 1, transaction_ln);
		// The last-change time is updated on every panel save, even when nothing differs.
		// setHelpId schedules its own edit event only when the ID changes.
		this.writeField(UTC_MS.now().toEpochMillis(), 3, transaction_ln);
		scheduleModelEditEvent();
	}

	/**
	 * Returns this node's state.
	 * 
	 * @see #setState(byte)
	 */
	public byte getState() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		return (byte) readField(2, transaction_ln);
	}

	/**
	 * Sets this node's state to the given value.
	 * 
	 * @see #getState()
	 */
	public void setState(byte state) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		// An unchanged state returns early, so no timestamp update, change event or edit event is
		// produced.
		if ((byte) readField(2, transaction_ln) == state) {
			return;
		}
		this.writeField(state, 2, transaction_ln);
		this.writeField(UTC_MS.now().toEpochMillis(), 3, transaction_ln);
		ChangeEventService.get().create(this, this, 1023, new ChangeEventParameter[]{new StateParameter(state)});
		scheduleModelEditEvent();
	}

	@Override
	public long getWorkspaceOID() {
		{
			Tree t = getTree();
			// The assert runs only with assertions enabled; otherwise a missing tree fails with
			// NullPointerException on the next line.
			assert t != null;
			return t.getWorkspaceOID();
		}
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return null;
	}

	@Override
	public Name getName(UITranslationService s) {
		return Name.safeValueOf(getTranslatedName(s.getKey()));
	}

	public String getTranslatedName(String languageKey) {
		return getTranslation(getNameAsString(), languageKey).getTranslation();
	}

	@Override
	public TranslationResult<MediaDocumentObject> getTranslatedMediaDocumentObject(int docOID, String languageKey) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		/*
		 * a user-defined replacement for the media document object with the given OID and for the given language has precedence
		 */
		if (((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).hasReplacement(docOID, languageKey)) {
			return TranslationResult.foundTranslation(((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).getReplacement(docOID, languageKey));
		}
		/*
		 * without a replacement, an object that still needs one counts as untranslated, any other object as translated
		 */
		if (((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).needsReplacement(((PersistentMediaDocument) readField(1, transaction_ln)).getObject(docOID), languageKey)) {
			return TranslationResult.noTranslation(((PersistentMediaDocument) readField(1, transaction_ln)).getObject(docOID));
		} else {
			return TranslationResult.foundTranslation(((PersistentMediaDocument) readField(1, transaction_ln)).getObject(docOID));
		}
	}

	@Override
	public TranslationResult<String> getTranslation(String sourceString, String languageKey) {
		// Null and empty source strings short-circuit before the source code string manager is
		// consulted.
		if (StringUtil.isEmpty(sourceString)) {
			return TranslationResult.EMPTY_STRING;
		}
		SourceCodeString scs = SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(sourceString);
		if (scs == null) {
			// just return the original string if no source code string can be found
			return TranslationResult.noTranslation(sourceString);
		}
		String translation = scs.getTranslatedText(languageKey);
		if (!StringUtil.isEmpty(translation)) {
			/*
			 * return provided translation string for given language
			 */
			return TranslationResult.foundTranslation(translation);
		}
		// Reached only when no non-empty translation exists. Strings flagged as not needing
		// translation count as translated with their source text.
		if (scs.isTranslationNecessary()) {
			/*
			 * if the translation is necessary but no translation was given, return no translation
			 */
			return TranslationResult.noTranslation(sourceString);
		} else {
			/*
			 * return original string if given string is not to be translated
			 */
			return TranslationResult.foundTranslation(sourceString);
		}
	}

	@Override
	public HierarchyElement createCopy(HierarchyElement parent, CopyContext copyContext) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		HelpTopicNode node = (HelpTopicNode) super.createCopy(parent, copyContext);
		// The source's last-change time is written after super.createCopy, so the copy ends with
		// that timestamp regardless of what the copy process wrote.
		node.writeField((long) readField(3, transaction_ln), 3, transaction_ln);
		return node;
	}

	@Override
	public MediaDocument getMediaDocument() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(1, transaction_ln));
	}

	public void replaceMediaDocumentObject(int objectOID, String languageKey, MediaDocumentObject replacement) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).setReplacement(objectOID, languageKey, replacement, getObjectID());
		scheduleModelEditEvent();
	}

	/**
	 * Removes those object replacements for the given oids.
	 * 
	 * @param mediaDocumentObjectIDs the oids whose replacements are to be removed
	 */
	public void deleteReplacedObjects(Set<Integer> mediaDocumentObjectIDs) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).removeReplacements(mediaDocumentObjectIDs);
		scheduleModelEditEvent();
	}

	/**
	 * Sets (overrides) the {@link com.calnolio.adam.shared.HelpLanguageContainer.TranslationState} of the media
	 * document object, specified by its oid, to the given state.
	 * 
	 * @param mediaDocumentObjectOID the object that shall have the state assigned
	 * @param state the state to assign
	 */
	public void setObjectTranslationState(int mediaDocumentObjectOID, HelpLanguageContainer.TranslationState state) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).setTranslationState(mediaDocumentObjectOID, state);
		scheduleModelEditEvent();
	}

	boolean hasTranslationFor(MediaDocumentObject mediaDocumentObject, String languageKey) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		return !((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).needsReplacement(mediaDocumentObject, languageKey);
	}

	/**
	 * Checks if translation in second languages is enabled, as decided by the parent help topic.
	 *
	 * @return true if the parent help topic exists and has second languages enabled
	 */
	public boolean isSecondaryLanguageEnabled() {
		// Delegates up the parent chain. A parent that is neither a help topic nor a link to one
		// ends the chain with false.
		HelpTopicNode helpTopicNode = getHelpTopicNode(getParent());
		return (helpTopicNode != null) && helpTopicNode.isSecondaryLanguageEnabled();
	}

	/**
	 * Returns this node's <code>MediaDocument</code> translated into the given locale.
	 *
	 * @param locale the translation language
	 * @return the media document to display
	 */
	public MediaDocument getMediaDocument(UILocale locale) {
		return getDocumentForLocale(locale.getKey());
	}

	@Override
	public void setMediaDocument(MediaDocument document) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		this.writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(1, transaction_ln), document, getObjectID()), 1, transaction_ln);
	}

	/**
	 * Returns the <code>HelpTopicRootNode</code>s of this node and of its links.
	 *
	 * @return the stream of <code>HelpTopicRootNode</code>s that show information of this node
	 */
	public Stream<HelpTopicRootNode> streamHelpTopicRoots() {
		Stream.Builder<Node> b = Stream.builder();
		b.add(this);
		getLinks().forEach(b::add);
		// Each node and link is mapped to its nearest root. Nodes outside any root are dropped,
		// and roots are not deduplicated, so the same root can appear more than once.
		return b.build().map(this::findTopicRootNode).filter(Objects::nonNull);
	}

	/**
	 * Creates a <code>HelpEntry</code> from this node for the given language. If translations are missing and
	 * <code>markAsUnderRevision</code> is set, the entry falls back to English (US).
	 *
	 * @param uiLocaleKey the translation language
	 * @return a <code>HelpEntry</code>
	 */
	HelpEntry createHelpEntry(String uiLocaleKey, @Nullable RemoveToDosBrowser toDoRemover, boolean markAsUnderRevision) {
		// The requested locale doubles as the placeholder locale, so a fallback to English keeps
		// the placeholder in the originally requested language.
		return createLocalizedHelpEntry(uiLocaleKey, uiLocaleKey, toDoRemover, markAsUnderRevision);
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
		Node parent = getParent();
		// Only generated licence topics directly under the project's third-party licences topic
		// node get the special reasons; all other nodes use the superclass reasons.
		if (!isGeneratedLicenceTopic() || parent == null || !parent.equals(getProject().getThirdPartyLicencesTopicNode())) {
			super.fillWithKillRejectingReasons(list);
			return;
		}
		// The summary node and the other generated topics are refused with different texts, and
		// the superclass reasons are never added for them.
		if (equals(getProject().getThirdPartyLicencesSummaryNode())) {
			list.add(new ParagraphBlock(new TextContent(UIText.textDE("Dieses Hilfekapitel wird als Zusammenfassungskapitel für die Drittanbieterlizenzautomatik des Hilfeprojekts '%1' verwendet und kann nicht manuell gelöscht werden.")
					.param("%1", (Data) getProject().getName()).build())));
		} else {
			list.add(new ParagraphBlock(new TextContent(
					UIText.textDE("Dieses Hilfekapitel wurde durch die Drittanbieterlizenzautomatik des Hilfeprojekts '%1' erzeugt und kann nicht manuell gelöscht werden.")
							.param("%1", (Data) getProject().getName()).build())));
		}
	}

	protected boolean isTipOfTheDay() {
		final Node parent = getParent();
		return parent != null && ((HelpTopicNode) parent).isTipOfTheDay();
	}

	@Override
	protected void addHierarchyElementChild(int index, HierarchyElement he) {
		// A child count of 0 before the add means this is the first child, which can turn the
		// topic into a folder.
		boolean justHasCreatedChild = getChildCount() == 0;
		super.addHierarchyElementChild(index, he);
		// Both branches apply the default appearance. It is reapplied on the first child or when
		// the current symbol is still the folder or topic icon.
		if (justHasCreatedChild && shouldRefreshAppearance()) {
			applyDefaultAppearance();
		} else if (hasFolderOrTopicSymbol()) {
			applyDefaultAppearance();
		}
	}

	@Override
	protected void removeHierarchyElementChild(HierarchyElement he) {
		// A count of 1 before removal means the node becomes childless, which can turn a folder
		// back into a topic.
		boolean hadOnlyOneChild = getChildCount() == 1;
		super.removeHierarchyElementChild(he);
		if (hadOnlyOneChild && shouldRefreshAppearance()) {
			applyDefaultAppearance();
		} else if (hasFolderOrTopicSymbol()) {
			applyDefaultAppearance();
		}
	}

	protected String getAdditionalUserActionListControllerJavaClassName() {
		return "com.calnolio.adam.client.tree.ChapterHelpAdditionalUserActionListController";
	}

	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(NodeIDs.HELP_TOPIC, com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	/**
	 * The copy comes from newInstance, so it already has its own replacement support and state 2;
	 * the state is overwritten here. The document and replacements are bound to the copy's OID,
	 * not this node's.
	 */
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		HelpTopicNode htn = (HelpTopicNode) copy;
		htn.writeField((byte) readField(2, transaction_ln), 2, transaction_ln);
		htn.writeField((String) readField(0, transaction_ln), 0, transaction_ln);
		htn.writeField((long) readField(3, transaction_ln), 3, transaction_ln);
		htn.writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) readField(1, transaction_ln), htn.getObjectID()), 1, transaction_ln);
		((HelpTopicNodeObjectReplacementSupport) htn.readField(replacementFieldIndex, transaction_ln)).copyFrom(((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)), htn.getObjectID());
	}

	@Override
	protected HierarchyElement newInstance(CopyContext context) {
		return new HelpTopicNode();
	}

	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
	}

	@Override
	protected boolean doSearch(SearchContext sc) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		// The document is searched first; the superclass search runs only when it finds nothing.
		return PersistentMediaDocument.search((PersistentMediaDocument) readField(1, transaction_ln), sc) || super.doSearch(sc);
	}

	/**
	 * A NIL default symbol leaves the current symbol in place; only the row format is always
	 * reset.
	 */
	final void applyDefaultAppearance() {
		setRowFormatID(getDefaultRowFormat());
		final Symbol s = getDefaultSymbol();
		if (s != Symbol.NIL) {
			setSymbol(s);
		}
	}

	@NotNull
	protected Symbol getDefaultSymbol() {
		// Links to help topics count as help topic children, so a topic holding only links still
		// shows as a folder.
		if (hasHelpTopicChild()) {
			return Symbol.FOLDER_16;
		}
		return Symbol.HELPTOPIC_16;
	}

	protected int getDefaultRowFormat() {
		if (hasHelpTopicChild()) {
			return Resources.FORMAT_FOLDER_4_STANDARD;
		} else {
			return Resources.FORMAT_CONTENT_BLUE;
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		// Superclass kill runs first; afterwards the document, the source code string
		// registrations and all replacements of this node are removed.
		super.doKill(hints);
		PersistentMediaDocument.delete((PersistentMediaDocument) readField(1, transaction_ln));
		SummaRoot.current().getSourceCodeStringManager().helpTopicKilled(this);
		((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).deleteAllReplacements();
	}

	boolean shouldRefreshAppearance() {
		return true;
	}

	@Override
	public final NavigationPoint[] getNavigationPath() {
		final HierarchyElement[] pathToRoot = getPathToRoot();
		int firstIndex = 0;
		/*
		 * the navigation path starts at the first help topic on the path to the root
		 */
		for (int i = 0; i < pathToRoot.length; i++) {
			// Links to help topics also start the path. With no help topic on the path, the path
			// starts at index 0.
			final HelpTopicNode htn = getHelpTopicNode(pathToRoot[i]);
			if (htn != null) {
				firstIndex = i;
				break;
			}
		}
		return createNavigationPointPath(firstIndex);
	}

	/**
	 * Returns the <code>HelpID</code> of this node.
	 *
	 * @return the <code>HelpID</code> of this node
	 */
	HelpID getHelpID() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		return HelpID.create((String) readField(0, transaction_ln));
	}

	/**
	 * Returns the date and time this node was last changed.
	 *
	 * @return the date and time this node was last changed
	 */
	@NotNull
	DateTime getLastChangeDateTime() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		return TimeUtil.legacyLongToUTC((long) readField(3, transaction_ln)).toLocalDateTime();
	}

	boolean isInProgress() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		return (byte) readField(2, transaction_ln) == 2;
	}

	/**
	 * Throws IllegalStateException when no HelpProjectNode ancestor exists or when generation is
	 * enabled but no HelpTopicRootNode ancestor exists.
	 */
	boolean isGeneratedLicenceTopic() {
		if (!getProject().isGenerateThirdPartyLicences()) {
			return false;
		}
		HelpTopicRootNode hrn = requireTopicRootNode();
		return hrn.equals(getProject().getThirdPartyLicencesTopicNode());
	}

	private MediaDocument getDocumentForLocale(String uiLocaleKey) {
		return createHelpEntry(uiLocaleKey, null, false).getDocument();
	}

	private void setHelpId(String helpId) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		// ensure that the empty string is stored as null
		if (helpId != null) {
			helpId = helpId.trim();
			if (helpId.length() == 0) {
				helpId = null;
			}
		}
		// No write and no edit event when the normalized ID equals the stored one.
		if (Util.equals(helpId, (String) readField(0, transaction_ln))) {
			return;
		}
		this.writeField(helpId, 0, transaction_ln);
		scheduleModelEditEvent();
	}

	private long getProjectOID() {
		return getProject().getObjectID();
	}

	protected HelpProjectNode getProject() {
		// The search starts at the parent, so this node itself is never returned; reaching the top
		// without a project throws.
		final Node parent = getParent();
		Node p = parent;
		while (p != null) {
			if (p instanceof HelpProjectNode) {
				return (HelpProjectNode) p;
			}
			p = p.getParent();
		}
		throw new IllegalStateException("snh: no HelpProjectNode found");
	}

	private HelpTopicRootNode requireTopicRootNode() {
		final HelpTopicRootNode hrn = findTopicRootNode(this);
		if (hrn == null) {
			throw new IllegalStateException("snh: no HelpTopicRootNode found");
		}
		return hrn;
	}

	/**
	 * Includes the given node itself and returns null for null or when no ancestor is a root.
	 */
	private HelpTopicRootNode findTopicRootNode(Node n) {
		while (n != null) {
			if (n instanceof HelpTopicRootNode) {
				return (HelpTopicRootNode) n;
			}
			n = n.getParent();
		}
		return null;
	}

	private boolean hasFolderOrTopicSymbol() {
		// Compares icon IDs only, so a symbol counts as default when its icon matches the folder
		// or topic icon.
		return getSymbol().getIconID() == Symbol.FOLDER_16.getIconID() || getSymbol().getIconID() == Symbol.HELPTOPIC_16.getIconID();
	}

	/**
	 * Stops at the first child that is a help topic or a link resolving to one; returns false when
	 * there are no children.
	 */
	private boolean hasHelpTopicChild() {
		for (int i = 0; i < getChildCount(); i++) {
			final Node child = getChild(i);
			final HelpTopicNode helpTopicNode = getHelpTopicNode(child);
			if (helpTopicNode != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the <code>HelpLanguageContainer</code> list for this node.
	 * If the second language is disabled for this node an empty list is returned.
	 *
	 * @return the <code>HelpLanguageContainer</code> list for this node
	 */
	private List<HelpLanguageContainer> buildLanguageContainers() {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		List<HelpLanguageContainer> list;
		// Collections.emptyList is immutable, so callers must not add to the returned list.
		if (!isSecondaryLanguageEnabled()) {
			/*
			 * no language containers if second languages are disabled
			 */
			list = Collections.emptyList();
		} else {
			list = new ArrayList<>();
			for (UILocale uiLocale : TranslationUtil.getForeignTranslatableUILocales()) {
				/*
				 * for every foreign language create a language container to display in the editor
				 */
				String uiLocaleKey = uiLocale.getKey();
				MediaDocument document = getDocumentForLocale(uiLocaleKey);
				HelpLanguageContainer container = new HelpLanguageContainer(uiLocaleKey, getName(uiLocale), document, buildTranslationStates(uiLocaleKey),
						((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).computeTranslationStates(document, uiLocaleKey));
				list.add(container);
			}
		}
		return list;
	}

	/**
	 * Creates a <code>Map</code> with the status of the strings contained in the media document for the given
	 * language.
	 * The map has the source code string as key and its <code>HelpLanguageContainer.TranslationState</code> as value.
	 *
	 * @param uiLocaleKey the language for which to build the translation states
	 * @return the map of translation states
	 */
	private Map<String, HelpLanguageContainer.TranslationState> buildTranslationStates(String uiLocaleKey) {
		final Map<String, HelpLanguageContainer.TranslationState> translationStates = new HashMap<>();
		final SourceCodeStringManager sourceCodeStringManager = SummaRoot.current().getSourceCodeStringManager();
		/*
		 * use the MediaPartBrowser to visit all MediaParts in this MediaDocument
		 */
		final MediaPartBrowser browser = new MediaPartBrowser() {
			@Override
			public byte check(MediaPartPath path) {
				/*
				 * check all strings contained in the paragraph
				 */
				if (path.getLast() instanceof ParagraphBlock) {
					// The raw cast assumes readStrings yields strings. A string occurring several
					// times maps to the same state, so repeats are harmless.
					for (String sourceCodeString : (Set<String>) (Set) MediaDocumentTranslater.readStrings((ParagraphBlock) path.getLast())) {
						if (!StringUtil.isEmpty(sourceCodeString)) {
							final SourceCodeString scs = sourceCodeStringManager.getSourceCodeString(sourceCodeString);
							/*
							 * add UI string to the map
							 * if the translation is not necessary, add a special state
							 * if it is necessary and the translation is not found, add a special state
							 */
							if (scs == null) {
								translationStates.put(sourceCodeString, HelpLanguageContainer.TranslationState.MISSING);
							} else {
								if (!scs.isTranslationNecessary()) {
									translationStates.put(sourceCodeString, HelpLanguageContainer.TranslationState.UNNECESSARY);
								} else {
									final String translated = scs.getTranslatedText(uiLocaleKey);
									if (StringUtil.isEmpty(translated)) {
										translationStates.put(sourceCodeString, HelpLanguageContainer.TranslationState.MISSING);
									}
								}
							}
						}
					}
				} else if (isSpecialInfoBlock(path.getLast())) {
					return 2;
				}
				return 1;
			}

			/**
			 * Checks if the media part is an info block of type 4 or 5.
			 * 
			 * @param mediaPart the media part to check
			 * @return true if the media part is an InfoBlock of type 4 or 5
			 */
			private boolean isSpecialInfoBlock(MediaPart mediaPart) {
				return mediaPart instanceof InfoBlock
						&& (((InfoBlock) mediaPart).getType() == 4 || ((InfoBlock) mediaPart).getType() == 5);
			}
		};
		/*
		 * start traversal
		 */
		getMediaDocument().browse(browser);
		return translationStates;
	}

	/**
	 * Creates a <code>HelpEntry</code> from this node according to the given language.
	 * If <code>markAsUnderRevision</code> is set and the translations are not complete, a language other than
	 * English (US) falls back to English (US); for English (US) the document is replaced by an under-revision
	 * placeholder and the name is marked as under revision.
	 *
	 * @param uiLocaleKey the translation language
	 * @param placeholderUILocaleKey the language of the placeholder document
	 * @param toDoRemover when it is not <code>null</code> it is passed to the media document before translation
	 * @param markAsUnderRevision whether incomplete translations fall back or are marked as under revision
	 * @return the created <code>HelpEntry</code>
	 */
	private HelpEntry createLocalizedHelpEntry(String uiLocaleKey, String placeholderUILocaleKey, @Nullable RemoveToDosBrowser toDoRemover, boolean markAsUnderRevision) {
		MediaDocument translatedDocument = getMediaDocument();
		String translatedName = getNameAsString();
		if (toDoRemover != null) {
			/*
			 * removes by-products before translation occurs
			 */
			translatedDocument.browse(toDoRemover);
		}

		// German returns the stored document untranslated, even when markAsUnderRevision is set.
		// The to-do removal above still applies.
		if (uiLocaleKey.equals(UILocale.German.getKey())) {
			// no translation necessary, simply return this node's document
			return new HelpEntry(translatedName, translatedDocument);
		} else {
			try {
				MediaDocumentTranslater.TranslationState translationState = MediaDocumentTranslater.translate(translatedDocument, this, uiLocaleKey);
				// Recursion depth is at most one: a non-English key retries as English with the
				// original placeholder key, and the English call never recurses further.
				if (!translationState.equals(MediaDocumentTranslater.TranslationState.ALL) && markAsUnderRevision) {
					/*
					 * incomplete document translation: fall back to English, or use the placeholder for English
					 */
					if (!uiLocaleKey.equals(UILocale.English_US.getKey())) {
						return createLocalizedHelpEntry(UILocale.English_US.getKey(), placeholderUILocaleKey, toDoRemover, true);
					}
					// Only English (US) reaches here. The placeholder text uses the placeholder
					// locale, so a German request falling back shows a German placeholder.
					translatedDocument = createUnderRevisionDocument(placeholderUILocaleKey);
				}
				/*
				 * retrieve the translation of the name
				 */
				TranslationResult<String> translationResult = getTranslation(translatedName, uiLocaleKey);
				// A name without a translation triggers the same fallback even when the document
				// translated completely.
				if (!translationResult.isTranslatedSuccessfully() && markAsUnderRevision) {
					if (!uiLocaleKey.equals(UILocale.English_US.getKey())) {
						return createLocalizedHelpEntry(UILocale.English_US.getKey(), placeholderUILocaleKey, toDoRemover, true);
					}
					// Example: name "Import" becomes "Import (<under-revision text>)". The suffix
					// uses the current display context, not the placeholder locale.
					final String helpName = translatedName + " (" + DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Dieses Hilfethema befindet sich zurzeit in Überarbeitung.")) + ")";
					return new HelpEntry(helpName, translatedDocument);
				}
				return new HelpEntry(translationResult.getTranslation(), translatedDocument);
			} catch (MediaDocumentTranslationException e) {
				// Translation failures are rethrown unchecked, so callers of createHelpEntry see a
				// RuntimeException.
				throw new RuntimeException(e);
			}
		}
	}

	static void addTopicTree(HelpTopicImpl parent, Node treeElement, List<String> localeList, HelpFileCreator.DocumentCache cache, RemoveToDosBrowser removeToDoBrowser) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		final HelpTopicNode node = getHelpTopicNode(treeElement);
		// A non-topic element is skipped together with its whole subtree.
		if (node == null) {
			// elements that are no help topics are skipped
			return;
		}
		// The OID, row format and sort flag come from the tree element, possibly a link, while the
		// symbol, help ID, time and document data come from the resolved topic.
		final HelpTopicImpl current = new HelpTopicImpl(treeElement.getObjectID(), treeElement.getRowFormatID(), node.getDefaultSymbol().getIconID(), node.getHelpID(),
				TimeUtil.legacyLongToUTC((long) node.readField(3, transaction_ln)).toLocalDateTime(), node.isDocumentEmpty(removeToDoBrowser), node.buildFileNameMap(localeList, cache), treeElement.isSortAlphabetically());
		for (int i = 0; i < treeElement.getChildCount(); i++) {
			final Node child = treeElement.getChild(i);
			HelpTopicNode.addTopicTree(current, child, localeList, cache, removeToDoBrowser);
		}
		// Added to the parent only after its own subtree is complete.
		parent.addChild(current);
	}

	@Nullable
	public static HelpTopicNode getHelpTopicNode(Identifiable i) {
		// Follows chains of links to their owners; null and non-topic input yield null.
		if (i instanceof HelpTopicNode) {
			return (HelpTopicNode) i;
		}
		if (i instanceof LinkNode) {
			return getHelpTopicNode(((LinkNode) i).getOwner());
		}
		return null;
	}

	MediaDocument createUnderRevisionDocument(String placeholderLanguageKey) {
		final MediaDocument document = new MediaDocument();
		final InfoBlock infoBlock = new InfoBlock((byte) 2);
		infoBlock.addBlock(new ParagraphBlock(new TextContent(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Dieses Hilfethema befindet sich zurzeit in Überarbeitung."),
				TranslationUtil.getTranslatableUILocale(placeholderLanguageKey).getDataFormatContext()))));
		document.addBlock(infoBlock);
		return document;
	}

	/** A topic whose document holds nothing but to-dos is hidden (left out of the help and its export). */
	boolean isHidden() {
		return isDocumentEmpty(new RemoveToDosBrowser());
	}

	/** The names of the help topics above this one, from the topmost down to the parent. */
	List<String> getTopicPath() {
		final List<String> path = new ArrayList<>();
		for (Node parent = getParent(); getHelpTopicNode(parent) != null; parent = parent.getParent()) {
			path.add(0, getHelpTopicNode(parent).getNameAsString());
		}
		return path;
	}

	private boolean isDocumentEmpty(RemoveToDosBrowser toDoRemover) {
		// An in-progress topic is never reported empty. Otherwise to-dos are removed first, so a
		// document holding only to-dos counts as empty.
		if (!isInProgress()) {
			final MediaDocument doc = getMediaDocument();
			doc.browse(toDoRemover);
			return doc.isEmpty();
		} else {
			return false;
		}
	}

	Map<String, String> buildFileNameMap(List<String> localeList, HelpFileCreator.DocumentCache cache) {
		final Map<String, String> map = new HashMap<>();
		// One entry per language; duplicate keys in the list collapse to the last lookup.
		for (String language : localeList) {
			map.put(language, cache.getText(this, language));
		}
		return map;
	}

	protected void fillXMLElement2(LNElement element) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		element.setAttribute("helpID", XMLUtil.toString((String) readField(0, transaction_ln)));
		element.setAttribute("state", XMLUtil.toString((byte) readField(2, transaction_ln)));
		element.setAttribute("lastChange", XMLUtil.toString((long) readField(3, transaction_ln)));
		// Attribute and child names must match those read in loadFromXml.
		PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(1, transaction_ln), "MediaDocument");
		element.addChild(((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).createXMLElement("ReplacementSupport"));
	}

	private void loadFromXml(LNElement element) {
		ln.imdb.txn.Transaction transaction_ln = ln.imdb.txn.Transaction.current();
		this.writeField(XMLUtil.getString(element, "helpID", null), 0, transaction_ln);
		// A missing state attribute yields 2 (in progress), the same default as a new node. A
		// missing helpID stays null, and this path does not trim it the way setHelpId does.
		this.writeField(XMLUtil.getByte(element, "state", (byte) 2), 2, transaction_ln);
		this.writeField(XMLUtil.getLong(element, "lastChange"), 3, transaction_ln);
		this.writeField(PersistentMediaDocument.fromXMLElement(element, "MediaDocument", null, getObjectID()), 1, transaction_ln);
		((HelpTopicNodeObjectReplacementSupport) readField(replacementFieldIndex, transaction_ln)).readXML(element.getChild("ReplacementSupport"));
	}

	public HelpTopicNode(LogConstructorElement ln_logConstructorArguments) {
		super(ln_logConstructorArguments);
	}

	public HelpTopicNode(InstanceConstructorElement ln_instanceConstructorArguments) {
		super(ln_instanceConstructorArguments);
	}

	@Override
	public Object _ln_getFieldValue(int index_p) {
		if (index_p < 11) {
			return super._ln_getFieldValue(index_p);
		}
		switch (index_p - 11) {
			case 0:
				return helpId;
			case 1:
				return descriptionDocument;
			case 2:
				return helpState;
			case 3:
				return lastChangeTime;
			case 4:
				return replacementSupport;
			default:
				throw new java.lang.IllegalStateException("wrong index: " + index_p);
		}
	}

	@Override
	public void _ln_setFieldValue(int index_p, Object value_p) {
		if (index_p < 11) {
			super._ln_setFieldValue(index_p, value_p);
			return;
		}
		switch (index_p - 11) {
			case 0:
				helpId = (String) value_p;
				return;
			case 1:
				descriptionDocument = (PersistentMediaDocument) value_p;
				return;
			case 2:
				// Unboxing requires a non-null Byte here and a non-null Long below; a null value
				// throws NullPointerException.
				helpState = (Byte) value_p;
				return;
			case 3:
				lastChangeTime = (Long) value_p;
				return;
			case 4:
				replacementSupport = (HelpTopicNodeObjectReplacementSupport) value_p;
				return;
			default:
				throw new java.lang.IllegalStateException("wrong index: " + index_p);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 11 inherited slots plus the 5 own fields. Adding a field means raising this total and
		// extending every _ln_ switch in the same order.
		return 16;
	}

	@Override
	public java.lang.String _ln_getFieldName(int index_p) {
		if (index_p < 11) {
			return super._ln_getFieldName(index_p);
		}
		// These are the persisted names, which differ from the Java field names; they must not be
		// renamed without migrating stored data.
		switch (index_p - 11) {
			case 0:
				return "helpID";
			case 1:
				return "persistentMediaDocument";
			case 2:
				return "state";
			case 3:
				return "lastChangeDateTime";
			case 4:
				return "replacementSupport";
			default:
				throw new java.lang.IllegalStateException("wrong index: " + index_p);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index_p) {
		if (index_p < 11) {
			return super._ln_isSwappedField(index_p);
		}
		switch (index_p - 11) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			case 4:
				return false;
			default:
				throw new java.lang.IllegalStateException("wrong index: " + index_p);
		}
	}

	private final Object readField(int index, ln.imdb.txn.Transaction transaction_ln) {
		// Reads are offset by 11 because slots 0 to 10 belong to the superclass. The own fields
		// occupy slots 11 to 15, matching the switches in _ln_getFieldValue and _ln_setFieldValue.
		return _ln_getChangeManager(transaction_ln).getFieldValue(this, index + 11, transaction_ln);
	}

	private final void writeField(Object value, int index, ln.imdb.txn.Transaction transaction_ln) {
		// Writes go through the change manager of the current transaction at index + 11, so this
		// class's field 0 is persistent slot 11. Direct assignment to the Java fields would bypass
		// the transaction.
		_ln_getChangeManager(transaction_ln).setFieldValue(this, index + 11, value, transaction_ln);
	}

	private final Object readSwapField(int index, ln.imdb.txn.Transaction transaction_ln) {
		return transaction_ln.readSwapData(this, index + super._ln_getFieldCount());
	}

	private final void writeSwapField(Object value, int index, ln.imdb.txn.Transaction transaction_ln) {
		transaction_ln.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data) value);
	}

	static class HelpEntry {
		private MediaDocument document;
		private String name;

		HelpEntry(String name, MediaDocument document) {
			this.document = document;
			this.name = name;
		}

		MediaDocument getDocument() {
			return document;
		}

		String getName2() {
			return name;
		}
	}
}

/*
 * Persistent, transaction-bound tree node holding one revision of a numbered element: title,
 * category, language, state, date, people, tags and media content. Its 17 own fields sit in a
 * local array after the superclass's fields and are read and written by local index through the
 * current transaction's change manager. New revisions take their number and defaults from the
 * root; the XML constructor reverses fillXMLElement2; the log and instance constructors only
 * delegate. Setters and setPanelData write fields and then call changed, which schedules an edit
 * event and lets the parent root re-pick its current revision. Listener and vetoer hooks track the
 * users and replaced element it points to, and protect its category and language from being
 * killed.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.CategoryMember;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.adam.shared.rfc.RFCStateSupplement;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.Date;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A revision of a numbered element: it holds the element's data (title, category, state, people,
 * content) for one revision number. Its children are its translations and chapters.
 */
public abstract class AbstractRevisionNode<C extends CategoryMember> extends TaskableNode
		implements Revision<C>, Printable, PersistentListener, KillingVetoer {

	/**
	 * Must run inside a transaction, since every field is written through Transaction.current().
	 * REMARK and REPLACE are not written here and stay null.
	 */
	protected AbstractRevisionNode(@NotNull AbstractNumberedElementRootNode<C> root, C category,
			RFCLanguageSimpleCategoryMember language, String title) {
		super();
		Transaction t = Transaction.current();
		writeField(root, ROOT, t);
		writeField(category, CATEGORY, t);
		writeField(language, LANGUAGE, t);
		writeField(title, TITLE, t);
		// the first revision of a root gets number 0, each further one the highest plus one
		writeField(root.getNextRevisionNumber(), REVISION_NUMBER, t);
		// A new revision starts as DRAFT with that state's standard supplement, dated today, with
		// the current user as author and empty lists for tags, people and audience.
		writeField(RFCState.DRAFT, STATE, t);
		writeField(RFCState.DRAFT.getStandardStateSupplement(), STATE_SUPPLEMENT, t);
		writeField(Date.today(), DATE, t);
		writeField(new PersistentArrayList<String>(), TAGS, t);
		writeField(UserModel.currentUser(), AUTHOR, t);
		writeField(new PersistentArrayList<String>(), AUDITOR, t);
		writeField(new PersistentArrayList<String>(), DECISION_MAKER, t);
		writeField(new PersistentArrayList<User>(), CO_AUTHORS, t);
		writeField(new PersistentArrayList<String>(), AUDIENCE, t);
		writeField(new PersistentMediaDocument(), CONTENT, t);
	}

	/** Reads what fillXMLElement2 wrote; root and replaced element are set from the parent and by oid. */
	protected AbstractRevisionNode(@NotNull LNElement element) {
		super(element);
		Transaction t = Transaction.current();
		// The category comes from the subclass hook, because each subclass keeps its own category
		// set.
		writeField(getCategoryFromXML(element, "category"), CATEGORY, t);
		String languageName = XMLUtil.getString(element, "language", null);
		// A stored language name is turned into a member of the RFC language category; an absent
		// attribute leaves the language null.
		writeField(languageName == null ? null : SummaRoot.current().getSimpleCategoryModel()
				.getOrAddCategoryMemberByName(SimpleCategories.RFC_LANGUAGE, languageName), LANGUAGE, t);
		writeField(XMLUtil.getString(element, "title", null), TITLE, t);
		// A missing revisionNumber attribute reads as 0, the number a root's first revision gets.
		writeField(XMLUtil.getInteger(element, "revisionNumber", 0), REVISION_NUMBER, t);
		// A missing state defaults to DRAFT's id; an id no RFCState has makes stateOf throw
		// IllegalArgumentException.
		writeField(stateOf(XMLUtil.getInteger(element, "state", RFCState.DRAFT.getId())), STATE, t);
		String supplement = XMLUtil.getString(element, "stateSupplement", null);
		// The supplement is stored by enum constant name, so RFCStateSupplement.valueOf throws
		// IllegalArgumentException on an unknown name.
		writeField(supplement == null ? null : RFCStateSupplement.valueOf(supplement), STATE_SUPPLEMENT, t);
		String date = XMLUtil.getString(element, "date", null);
		// Dates are stored in ISO year-month-day form; an absent attribute means Date.NIL, which
		// fillXMLElement2 leaves out when writing.
		writeField(date == null ? Date.NIL : Date.valueOf(LocalDate.parse(date)), DATE, t);
		writeField(XMLUtil.getString(element, "remark", null), REMARK, t);
		writeField(readStrings(element, "tag"), TAGS, t);
		long authorOID = XMLUtil.getLong(element, "authorOID", 0L);
		// An oid of 0 or an absent attribute means no author; a positive oid is resolved through
		// the IdentifiableManager.
		writeField(authorOID > 0 ? IdentifiableManager.current().getIdentifiableThrowRuntimeException(authorOID) : null, AUTHOR, t);
		writeField(readStrings(element, "auditor"), AUDITOR, t);
		writeField(readStrings(element, "decisionMaker"), DECISION_MAKER, t);
		PersistentList<User> coAuthors = new PersistentArrayList<>();
		// Each coAuthor child holds one user's oid. The cast is needed because getChildren yields
		// plain Objects, and the co-authors keep their child order.
		for (Object o : element.getChildren("coAuthor")) {
			coAuthors.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong((LNElement) o, "oid")));
		}
		writeField(coAuthors, CO_AUTHORS, t);
		writeField(readStrings(element, "audience"), AUDIENCE, t);
		// Content is read using the same "Content" name that fillXMLElement2 passes when writing,
		// and is bound to this node's object id.
		writeField(PersistentMediaDocument.fromXMLElement(element, "Content", "content", getObjectID()), CONTENT, t);
		long replaceOID = XMLUtil.getLong(element, "replaceOID", 0L);
		// Without a positive replaceOID the REPLACE field is left unwritten.
		if (replaceOID > 0) {
			writeField(IdentifiableManager.current().getIdentifiableThrowRuntimeException(replaceOID), REPLACE, t);
		}
	}

	/** The category stored under the key in the element, looked up in the subclass's category set. */
	protected abstract C getCategoryFromXML(LNElement xml, String key);

	@Override
	@SuppressWarnings("unchecked")
	public AbstractNumberedElementRootNode<C> getNumberedElementRoot() {
		// ROOT is written only by the root-taking constructor; revisions built from XML leave it
		// null and fall back to the parent node.
		Object root = readField(ROOT, Transaction.current());
		return root != null ? (AbstractNumberedElementRootNode<C>) root : (AbstractNumberedElementRootNode<C>) getParent();
	}

	@Override
	public int getRootElementNumber() {
		return getNumberedElementRoot().getRootElementNumber();
	}

	@Override
	public int getRevisionNumber() {
		// Unboxing needs a non-null value; both building constructors write one, the XML
		// constructor defaulting to 0.
		return (Integer) readField(REVISION_NUMBER, Transaction.current());
	}

	/** The root's URI with the revision number, e.g. "ln:rfc/42/1". */
	@Override
	public String getElementURI() {
		return getNumberedElementRoot().getElementURI() + "/" + getRevisionNumber();
	}

	@Override
	@SuppressWarnings("unchecked")
	public C getCategory() {
		return (C) readField(CATEGORY, Transaction.current());
	}

	/**
	 * Goes through changed, so the parent root can re-pick its current revision after the category
	 * changes.
	 */
	public void setCategory(C category) {
		writeField(category, CATEGORY, Transaction.current());
		changed();
	}

	@Override
	public RFCLanguageSimpleCategoryMember getLanguage() {
		return (RFCLanguageSimpleCategoryMember) readField(LANGUAGE, Transaction.current());
	}

	@Override
	public String getTitle() {
		return (String) readField(TITLE, Transaction.current());
	}

	public void setTitle(String title) {
		writeField(title, TITLE, Transaction.current());
		changed();
	}

	@Override
	public RFCState getState() {
		return (RFCState) readField(STATE, Transaction.current());
	}

	public void setState(RFCState state) {
		writeField(state, STATE, Transaction.current());
		changed();
	}

	@Override
	public RFCStateSupplement getStateSupplement() {
		return (RFCStateSupplement) readField(STATE_SUPPLEMENT, Transaction.current());
	}

	@Override
	public Date getDate() {
		return (Date) readField(DATE, Transaction.current());
	}

	@Override
	public String getRemark() {
		return (String) readField(REMARK, Transaction.current());
	}

	@Override
	public List<String> getTags() {
		// Returns a fresh list, so changes by the caller never reach the persistent list; strings
		// turns a null field into an empty list.
		return new ArrayList<>(strings(TAGS));
	}

	@Override
	@Nullable
	public User getAuthor() {
		return (User) readField(AUTHOR, Transaction.current());
	}

	/**
	 * Unlike the other setters this does not call changed, so the root is not told.
	 * fireListenerModified lets the listener registration pick up the new author through register.
	 */
	public void setAuthor(@Nullable User author) {
		writeField(author, AUTHOR, Transaction.current());
		fireListenerModified();
		scheduleModelEditEvent();
	}

	@Override
	public List<String> getAuditor() {
		return new ArrayList<>(strings(AUDITOR));
	}

	@Override
	public List<String> getDecisionMaker() {
		return new ArrayList<>(strings(DECISION_MAKER));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<User> getCoAuthors() {
		// Copied for the same reason as the string lists: the caller gets a detached list.
		return new ArrayList<>((PersistentList<User>) readField(CO_AUTHORS, Transaction.current()));
	}

	@Override
	public List<String> getAudience() {
		return new ArrayList<>(strings(AUDIENCE));
	}

	@Override
	public PersistentMediaDocument getContent() {
		return (PersistentMediaDocument) readField(CONTENT, Transaction.current());
	}

	/** Replaces the content by the document. */
	public void setContent(@NotNull MediaDocument document) {
		Transaction t = Transaction.current();
		// The new document is merged into the existing content by updateBy and bound to this
		// node's object id, rather than replacing the stored object outright.
		writeField(PersistentMediaDocument.updateBy(getContent(), document, getObjectID()), CONTENT, t);
		changed();
	}

	/** The content of the revision. */
	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(getContent());
	}

	public MediaDocument getMediaDocumentLoadCompletely() {
		return PersistentMediaDocument.toMediaDocumentLoadCompletely(getContent());
	}

	@Override
	@Nullable
	@SuppressWarnings("unchecked")
	public NumberedElement<C> getReplace() {
		return (NumberedElement<C>) readField(REPLACE, Transaction.current());
	}

	/** The chapters directly below this revision, in child order. */
	public Chapter[] getChapterChildren() {
		return getChildren().stream().filter(Chapter.class::isInstance).toArray(Chapter[]::new);
	}

	/** Login names of the author, co-authors, auditors and decision makers. */
	@Override
	public Set<String> getInvolvedUsers() {
		// A HashSet merges repeats, so someone who is both author and auditor appears once, and
		// the order is not kept. Users give their login through getNameAsString, while auditors
		// and decision makers are already stored as strings.
		Set<String> users = new HashSet<>();
		if (getAuthor() != null) {
			users.add(getAuthor().getNameAsString());
		}
		for (User user : getCoAuthors()) {
			users.add(user.getNameAsString());
		}
		users.addAll(getAuditor());
		users.addAll(getDecisionMaker());
		return users;
	}

	@Override
	public Name getName() {
		// For example, with URI "ln:rfc/42/1" and title "Login" the name is "ln:rfc/42/1 - Login";
		// a null or empty title gives just "ln:rfc/42/1".
		return Name.valueOf(getElementURI() + (getTitle() == null || getTitle().isEmpty() ? "" : " - " + getTitle()));
	}

	@Override
	@NotNull
	public NameData getNameData() {
		return getName();
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		// Adds the revision's keys to the superclass's map; setPanelData reads the same keys back.
		Map<String, Object> data = super.getPanelData();
		data.put("rfcUri", getElementURI());
		data.put("rfcNumber", getRootElementNumber());
		data.put("rfcRevision", getRevisionNumber());
		data.put("rfcTitle", getTitle());
		// the category as the section's category field lists it (the member itself isn't sent)
		data.put("rfcCategory", getCategory() instanceof SimpleCategoryMember ? ((SimpleCategoryMember) getCategory()).createIdentifiableView() : getCategory());
		// The language is sent only as its tag, and setPanelData never reads it back, so the
		// language cannot be changed through panel data.
		data.put("rfcLanguageTag", getLanguage() != null ? getLanguage().getLanguageTag() : null);
		data.put("rfcState", getState());
		data.put("rfcStateSupplement", getStateSupplement());
		data.put("rfcDateFrom", getDate());
		data.put("rfcRemark", getRemark());
		// the section's Schlagworte area shows and gives back text: one tag per line
		data.put("rfcTags", String.join("\n", getTags()));
		// Users and the replaced element go out as IdentifiableViews; setPanelData turns them back
		// into objects by oid through resolve.
		data.put("rfcAuthor", getAuthor() != null ? getAuthor().createIdentifiableView() : null);
		data.put("rfcAuditor", getAuditor());
		data.put("rfcDecisionMaker", getDecisionMaker());
		List<IdentifiableView> coAuthors = new ArrayList<>();
		for (User user : getCoAuthors()) {
			coAuthors.add(user.createIdentifiableView());
		}
		data.put("rfcCoAuthors", coAuthors);
		data.put("rfcAudience", getAudience());
		// the rows of the section's participants table, of the roles held here; the additional meta information
		// fields (release, duration, references) are named by the revisions that hold them
		data.put("rfcOverviewRows", new ArrayList<>(List.of("rfcAuthor", "rfcCoAuthors", "rfcAudience", "rfcAuditor", "rfcDecisionMaker")));
		data.put("rfcAdditionalMetaInfoFields", new ArrayList<String>());
		data.put("rfcReplace", getReplace() != null ? getReplace().createIdentifiableView() : null);
		// The edit copy comes from toMediaDocument, while the view copy below comes from the
		// complete-loading variant.
		data.put("rfcEditContent", getMediaDocument());
		// what the Inhalt tab shows outside Bearbeiten
		data.put("rfcViewContent", getMediaDocumentLoadCompletely());
		return data;
	}

	/** Takes the values getPanelData gives; keys that are missing leave their value as it is. */
	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(@NotNull Map<String, Object> data) {
		// Each key is applied only if present in the map, so a partial map leaves the other fields
		// unchanged. A present key with a null value clears that field.
		super.setPanelData(data);
		Transaction t = Transaction.current();
		if (data.containsKey("rfcTitle")) {
			writeField(data.get("rfcTitle"), TITLE, t);
		}
		if (data.containsKey("rfcCategory")) {
			writeField(data.get("rfcCategory"), CATEGORY, t);
		}
		if (data.containsKey("rfcState")) {
			writeField(data.get("rfcState"), STATE, t);
		}
		if (data.containsKey("rfcStateSupplement")) {
			writeField(data.get("rfcStateSupplement"), STATE_SUPPLEMENT, t);
		}
		if (data.containsKey("rfcDateFrom")) {
			// A null date is stored as Date.NIL rather than null, matching what the constructors
			// and fillXMLElement2 expect.
			writeField(data.get("rfcDateFrom") == null ? Date.NIL : data.get("rfcDateFrom"), DATE, t);
		}
		if (data.containsKey("rfcRemark")) {
			writeField(data.get("rfcRemark"), REMARK, t);
		}
		// The tag text is split into lines, trimmed, and blank lines are dropped. For example, " a
		// \n\nb" gives [a, b]. The third argument makes setStrings skip the call when the key is
		// absent.
		setStrings(TAGS, data.get("rfcTags") == null ? null
				: ((String) data.get("rfcTags")).lines().map(String::trim).filter(tag -> !tag.isEmpty()).toList(), data.containsKey("rfcTags"));
		setStrings(AUDITOR, (List<String>) data.get("rfcAuditor"), data.containsKey("rfcAuditor"));
		setStrings(DECISION_MAKER, (List<String>) data.get("rfcDecisionMaker"), data.containsKey("rfcDecisionMaker"));
		setStrings(AUDIENCE, (List<String>) data.get("rfcAudience"), data.containsKey("rfcAudience"));
		if (data.containsKey("rfcAuthor")) {
			writeField(resolve(data.get("rfcAuthor")), AUTHOR, t);
		}
		if (data.containsKey("rfcCoAuthors")) {
			// The persistent list is cleared and refilled in place rather than replaced; a null
			// value leaves it empty.
			PersistentList<User> coAuthors = (PersistentList<User>) readField(CO_AUTHORS, t);
			coAuthors.clear();
			if (data.get("rfcCoAuthors") != null) {
				for (Object o : (Collection<?>) data.get("rfcCoAuthors")) {
					coAuthors.add((User) resolve(o));
				}
			}
		}
		if (data.containsKey("rfcReplace")) {
			writeField(resolve(data.get("rfcReplace")), REPLACE, t);
		}
		// Content changes only when the value is a MediaDocument; an absent key, null or another
		// type leaves the content as it is.
		if (data.get("rfcEditContent") instanceof MediaDocument) {
			writeField(PersistentMediaDocument.updateBy(getContent(), (MediaDocument) data.get("rfcEditContent"), getObjectID()), CONTENT, t);
		}
		// Author, co-authors and replaced element may have changed, so the listener registration
		// is refreshed. The category may have changed, so the killing vetoes are refreshed too.
		// The root is told through changed.
		fireListenerModified();
		fireVetoerModified();
		changed();
	}

	/** Listens to the users and the replaced element it refers to. */
	@Override
	public void register(ListenerRegistrationHelper helper) {
		if (getAuthor() != null) {
			helper.register(getAuthor());
		}
		helper.registerAll(getCoAuthors());
		if (getReplace() != null) {
			helper.register(getReplace());
		}
	}

	/** A killed user or replaced element is dropped from this revision. */
	@Override
	@SuppressWarnings("unchecked")
	public void subjectKilled(PersistentListenerSubject subject) {
		Transaction t = Transaction.current();
		// Matched by identity, so only the very object this revision refers to is dropped.
		if (subject == getAuthor()) {
			writeField(null, AUTHOR, t);
		}
		((PersistentList<User>) readField(CO_AUTHORS, t)).remove(subject);
		if (subject == getReplace()) {
			writeField(null, REPLACE, t);
		}
	}

	/** The category and language can't be killed while this revision uses them. */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		// Only categories that are SimpleCategoryMember instances are protected; other category
		// types get no veto from here.
		if (getCategory() instanceof SimpleCategoryMember) {
			vetos.add((SimpleCategoryMember) getCategory());
		}
		if (getLanguage() != null) {
			vetos.add(getLanguage());
		}
	}

	/** Copies the revision's data onto the copy (which got its own number from the root). */
	@Override
	@SuppressWarnings("unchecked")
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		// The copy already has its own root-given revision number. Only the fields listed below
		// are copied onto it.
		super.configureNode(context, copy);
		AbstractRevisionNode<C> dst = (AbstractRevisionNode<C>) copy;
		Transaction t = Transaction.current();
		dst.writeField(getState(), STATE, t);
		dst.writeField(getStateSupplement(), STATE_SUPPLEMENT, t);
		dst.writeField(getDate(), DATE, t);
		dst.writeField(getRemark(), REMARK, t);
		dst.writeField(getAuthor(), AUTHOR, t);
		dst.writeField(getReplace(), REPLACE, t);
		// Passing true makes setStrings replace each of the copy's lists with this revision's
		// values.
		dst.setStrings(TAGS, getTags(), true);
		dst.setStrings(AUDITOR, getAuditor(), true);
		dst.setStrings(DECISION_MAKER, getDecisionMaker(), true);
		dst.setStrings(AUDIENCE, getAudience(), true);
		((PersistentList<User>) dst.readField(CO_AUTHORS, t)).addAll(getCoAuthors());
		// The content is copied for the copy's object id, so the two revisions do not share one
		// content object.
		dst.writeField(PersistentMediaDocument.createCopy(getContent(), dst.getObjectID()), CONTENT, t);
		// The copy now points to the same author, co-authors and replaced element, so its listener
		// registration is refreshed.
		dst.fireListenerModified();
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		// Attributes are written only for non-null values, so on reading the XML constructor falls
		// back to its defaults for the missing ones.
		super.fillXMLElement2(element);
		if (getCategory() != null) {
			element.setAttribute("category", XMLUtil.toString(getCategory().getName().stringValue()));
		}
		if (getLanguage() != null) {
			element.setAttribute("language", XMLUtil.toString(getLanguage().getName().stringValue()));
		}
		if (getTitle() != null) {
			element.setAttribute("title", XMLUtil.toString(getTitle()));
		}
		element.setAttribute("revisionNumber", XMLUtil.toString(getRevisionNumber()));
		if (getState() != null) {
			element.setAttribute("state", XMLUtil.toString(getState().getId()));
		}
		if (getStateSupplement() != null) {
			element.setAttribute("stateSupplement", XMLUtil.toString(getStateSupplement().name()));
		}
		Date date = getDate();
		if (date != null && !date.isNIL()) {
			// The year is padded to four digits and month and day to two, so LocalDate.parse in
			// the XML constructor can read the value back.
			element.setAttribute("date", String.format("%04d-%02d-%02d", date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()));
		}
		if (getRemark() != null) {
			element.setAttribute("remark", XMLUtil.toString(getRemark()));
		}
		if (getAuthor() != null) {
			element.setAttribute("authorOID", XMLUtil.toString(getAuthor().getObjectID()));
		}
		if (getReplace() != null) {
			element.setAttribute("replaceOID", XMLUtil.toString(getReplace().getObjectID()));
		}
		writeStrings(element, "tag", getTags());
		writeStrings(element, "auditor", getAuditor());
		writeStrings(element, "decisionMaker", getDecisionMaker());
		writeStrings(element, "audience", getAudience());
		for (User user : getCoAuthors()) {
			LNElement child = new LNElement("coAuthor");
			child.setAttribute("oid", XMLUtil.toString(user.getObjectID()));
			element.addChild(child);
		}
		// Written under the same "Content" name the XML constructor reads.
		PersistentMediaDocument.fillXMLElement(element, getContent(), "Content");
	}

	/** Tells the root (which picks its current revision by state and number) and the clients. */
	private void changed() {
		// The root is told only when the direct parent is a numbered-element root; any other
		// parent gets only the edit event.
		scheduleModelEditEvent();
		if (getParent() instanceof AbstractNumberedElementRootNode) {
			((AbstractNumberedElementRootNode<?>) getParent()).revisionChanged();
		}
	}

	@Nullable
	private static Object resolve(@Nullable Object value) {
		// A view is turned back into its object by oid; an Identifiable is kept as it is; null and
		// any other value become null.
		if (value instanceof IdentifiableView) {
			return IdentifiableManager.current().getIdentifiableThrowRuntimeException(((IdentifiableView) value).getObjectID());
		}
		return value instanceof Identifiable ? value : null;
	}

	private static RFCState stateOf(int id) {
		// A linear search over all states by id; there is no fallback value.
		for (RFCState state : RFCState.values()) {
			if (state.getId() == id) {
				return state;
			}
		}
		throw new IllegalArgumentException("unknown RFC state " + id);
	}

	private static PersistentList<String> readStrings(LNElement element, String tag) {
		PersistentList<String> list = new PersistentArrayList<>();
		// Each child element with the given tag adds one string, taken from its "value" attribute,
		// in document order.
		for (Object o : element.getChildren(tag)) {
			list.add(XMLUtil.getString((LNElement) o, "value"));
		}
		return list;
	}

	private static void writeStrings(LNElement element, String tag, List<String> values) {
		for (String value : values) {
			LNElement child = new LNElement(tag);
			child.setAttribute("value", XMLUtil.toString(value));
			element.addChild(child);
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> strings(int index) {
		// A null field reads as a new empty list that is not stored, so changes to it are lost.
		List<String> list = (List<String>) readField(index, Transaction.current());
		return list == null ? new ArrayList<>() : list;
	}

	@SuppressWarnings("unchecked")
	private void setStrings(int index, @Nullable List<String> values, boolean present) {
		// An absent key leaves the list untouched; a present null value clears it; otherwise its
		// contents are replaced in place.
		if (!present) {
			return;
		}
		PersistentList<String> list = (PersistentList<String>) readField(index, Transaction.current());
		list.clear();
		if (values != null) {
			list.addAll(values);
		}
	}

	/**
	 * Restores the node from the persistence log; the field values come from the store, not from
	 * this constructor.
	 */
	protected AbstractRevisionNode(LogConstructorElement element) {
		super(element);
	}

	protected AbstractRevisionNode(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 17 fields after the 11 of TaskableNode (subclasses start at 28)
	private static final int ROOT = 0;
	/**
	 * Indices are local to this class; readField and writeField add the superclass's field count.
	 * For example, TITLE 3 becomes absolute index 14 when that count is 11.
	 */
	private static final int CATEGORY = 1;
	private static final int LANGUAGE = 2;
	private static final int TITLE = 3;
	private static final int REVISION_NUMBER = 4;
	private static final int STATE = 5;
	private static final int STATE_SUPPLEMENT = 6;
	private static final int DATE = 7;
	private static final int REMARK = 8;
	private static final int TAGS = 9;
	private static final int AUTHOR = 10;
	private static final int AUDITOR = 11;
	private static final int DECISION_MAKER = 12;
	private static final int CO_AUTHORS = 13;
	private static final int AUDIENCE = 14;
	private static final int CONTENT = 15;
	private static final int REPLACE = 16;
	/**
	 * The order must match the index constants above, and the array's length of 17 sets this
	 * class's field count.
	 */
	private static final String[] FIELD_NAMES = {"numberedElementRoot", "category", "language", "title",
			"revisionNumber", "state", "stateSupplement", "date", "remark", "tags", "author", "auditor",
			"decisionMaker", "coAuthors", "audience", "content", "replace"};

	/**
	 * The backing store for the _ln_ accessors below; the class's own code reaches it only through
	 * the change manager.
	 */
	private final Object[] fields = new Object[FIELD_NAMES.length];

	@Override
	public int _ln_getFieldCount() {
		// With the 11 superclass fields this gives 28, where a subclass's first field starts.
		return super._ln_getFieldCount() + FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		// Lower indices go to the superclass; for example index 20 with base 11 maps to local 9,
		// the tags list.
		return index < base ? super._ln_getFieldValue(index) : fields[own(index - base)];
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
		} else {
			fields[own(index - base)] = value;
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		return index < base ? super._ln_getFieldName(index) : FIELD_NAMES[own(index - base)];
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// None of this class's fields is swapped; calling own still rejects an index past the last
		// field.
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		own(index - base);
		return false;
	}

	private static int own(int local) {
		// Throws IllegalStateException for any local index outside 0 to 16, so a wrong absolute
		// index fails here instead of reading another field.
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		// Reads by absolute index through the transaction's change manager, not straight from the
		// array.
		return _ln_getChangeManager(t).getFieldValue(this, index + super._ln_getFieldCount(), t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + super._ln_getFieldCount(), value, t);
	}
}

/*
 * Stores a revision's translation as a persistent node. Its seven own fields are the owning
 * revision, language, title, content, state, date and translator. They sit after the superclass's
 * fields and are read and written through the transaction's change manager by absolute index.
 * Number, category, replace and the people lists are not held here; each call fetches them from
 * the owning revision, which falls back to the parent node when its field is empty. Remark and
 * tags live in plain Java fields whose writes register an undo in a write transaction. The XML
 * constructor reads back the attributes fillXMLElement2 writes.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.adam.shared.rfc.RFCStateSupplement;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.Date;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The translation of a revision into another language: it has its own language, title, content,
 * state, translator, remark and tags; everything else is the owning revision's.
 */
public abstract class AbstractTranslationNode extends TaskableNode implements Translation, Printable,
		PersistentPropertyChangeListener {

	/**
	 * Must run inside a transaction, since every field write uses Transaction.current(). A new
	 * translation starts with an empty content document, today's date and the current user as
	 * translator.
	 */
	protected AbstractTranslationNode(@NotNull AbstractRevisionNode<RFCCategorySimpleCategoryMember> owningRevision,
			RFCLanguageSimpleCategoryMember language, String title) {
		super();
		Transaction t = Transaction.current();
		writeField(owningRevision, OWNING_REVISION, t);
		writeField(language, LANGUAGE, t);
		writeField(title, TITLE, t);
		writeField(new PersistentMediaDocument(), CONTENT, t);
		// a translation's type offers it Gültig ab and Ungültig ab only (NumberedElementType.TRANSLATION)
		writeField(RFCState.VALID_FROM, STATE, t);
		writeField(Date.today(), DATE, t);
		writeField(UserModel.currentUser(), AUTHOR, t);
	}

	/** Reads what fillXMLElement2 wrote; the owning revision is the parent. */
	protected AbstractTranslationNode(@NotNull LNElement element) {
		super(element);
		Transaction t = Transaction.current();
		// The language is stored by name in XML and looked up by that name, so an unknown name
		// adds a new category member rather than failing. A missing attribute leaves the language
		// null.
		String languageName = XMLUtil.getString(element, "language", null);
		writeField(languageName == null ? null : SummaRoot.current().getSimpleCategoryModel()
				.getOrAddCategoryMemberByName(SimpleCategories.RFC_LANGUAGE, languageName), LANGUAGE, t);
		writeField(XMLUtil.getString(element, "title", null), TITLE, t);
		// Content is read from the "Content" child and tied to this node's own object ID.
		writeField(PersistentMediaDocument.fromXMLElement(element, "Content", "content", getObjectID()), CONTENT, t);
		// A missing state attribute defaults to the DRAFT id. The loop keeps DRAFT when no
		// RFCState has the read id, so an unknown id also gives DRAFT.
		int stateID = XMLUtil.getInteger(element, "state", RFCState.DRAFT.getId());
		RFCState state = RFCState.DRAFT;
		for (RFCState s : RFCState.values()) {
			if (s.getId() == stateID) {
				state = s;
			}
		}
		writeField(state, STATE, t);
		// No date attribute gives Date.NIL, matching fillXMLElement2, which omits NIL dates. A
		// present value must be in ISO year-month-day form, or LocalDate.parse throws
		// DateTimeParseException.
		String date = XMLUtil.getString(element, "date", null);
		writeField(date == null ? Date.NIL : Date.valueOf(LocalDate.parse(date)), DATE, t);
		// An author OID of 0, the default when the attribute is absent, or below it leaves the
		// author field unwritten.
		long authorOID = XMLUtil.getLong(element, "authorOID", 0L);
		if (authorOID > 0) {
			writeField(IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(authorOID), AUTHOR, t);
		}
		// Each tag child carries its text in a "value" attribute. Children are cast to LNElement.
		List<String> tagList = new ArrayList<>();
		for (Object tag : element.getChildren("tag")) {
			tagList.add(XMLUtil.getString((LNElement) tag, "value"));
		}
		setRemarkAndTags(XMLUtil.getString(element, "remark", null), tagList);
	}

	@Override
	@SuppressWarnings("unchecked")
	public AbstractRevisionNode<RFCCategorySimpleCategoryMember> getOwningRevision() {
		// The XML constructor does not write this field, so the parent is used then. The cast is
		// unchecked and assumes the owner or parent is a revision.
		Object owner = readField(OWNING_REVISION, Transaction.current());
		return (AbstractRevisionNode<RFCCategorySimpleCategoryMember>) (owner != null ? owner : getParent());
	}

	@Override
	public RFCLanguageSimpleCategoryMember getLanguage() {
		return (RFCLanguageSimpleCategoryMember) readField(LANGUAGE, Transaction.current());
	}

	@Override
	public String getTitle() {
		return (String) readField(TITLE, Transaction.current());
	}

	@Override
	public PersistentMediaDocument getContent() {
		return (PersistentMediaDocument) readField(CONTENT, Transaction.current());
	}

	/**
	 * Merges the new document into the existing persistent content under this node's object ID,
	 * then schedules a model edit event.
	 */
	public void setContent(@NotNull MediaDocument document) {
		writeField(PersistentMediaDocument.updateBy(getContent(), document, getObjectID()), CONTENT, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(getContent());
	}

	@Override
	public RFCState getState() {
		return (RFCState) readField(STATE, Transaction.current());
	}

	@Override
	public Date getDate() {
		return (Date) readField(DATE, Transaction.current());
	}

	/** The translator. */
	@Override
	@Nullable
	public User getAuthor() {
		return (User) readField(AUTHOR, Transaction.current());
	}

	/** The owning revision's URI with the language, e.g. "ln:rfc/42/1/en-US". */
	@Override
	public String getElementURI() {
		// Without a language the URI ends in a bare slash, e.g. "ln:rfc/42/1/".
		return getOwningRevision().getElementURI() + "/" + (getLanguage() != null ? getLanguage().getLanguageTag() : "");
	}

	/**
	 * Number, revision number, category, state supplement and replace are all read from the owning
	 * revision on each call, so they follow its changes.
	 */
	@Override
	public int getRootElementNumber() {
		return getOwningRevision().getRootElementNumber();
	}

	@Override
	public int getRevisionNumber() {
		return getOwningRevision().getRevisionNumber();
	}

	@Override
	public RFCCategorySimpleCategoryMember getCategory() {
		return getOwningRevision().getCategory();
	}

	@Override
	public RFCStateSupplement getStateSupplement() {
		return getOwningRevision().getStateSupplement();
	}

	@Override
	public NumberedElement<RFCCategorySimpleCategoryMember> getReplace() {
		return getOwningRevision().getReplace();
	}

	@Override
	public String getRemark() {
		// A plain field, not read through the change manager.
		return remark;
	}

	@Override
	public List<String> getTags() {
		// Returns a new changeable list on each call, empty when no tags were ever set, so callers
		// cannot reach the stored list.
		return tags == null ? new ArrayList<>() : new ArrayList<>(tags);
	}

	/** Writes the remark and tags; a write transaction undoes it on rollback, as it does a field's write. */
	private void setRemarkAndTags(@Nullable String newRemark, @NotNull List<String> newTags) {
		Transaction t = Transaction.current();
		String oldRemark = remark;
		List<String> oldTags = tags;
		// The old values are captured before the assignment so the undo can restore them. Outside
		// a write transaction, or with no transaction, the change is applied with no undo.
		if (t != null && t.isWriteTransaction()) {
			t.addUndo(() -> {
				remark = oldRemark;
				tags = oldTags;
			});
		}
		remark = newRemark;
		// List.copyOf stores an unmodifiable copy and throws NullPointerException if any tag is
		// null.
		tags = List.copyOf(newTags);
	}

	/**
	 * The auditor, decision-maker, co-author and audience lists are all the owning revision's.
	 */
	@Override
	public List<String> getAuditor() {
		return getOwningRevision().getAuditor();
	}

	@Override
	public List<String> getDecisionMaker() {
		return getOwningRevision().getDecisionMaker();
	}

	@Override
	public List<User> getCoAuthors() {
		return getOwningRevision().getCoAuthors();
	}

	@Override
	public List<String> getAudience() {
		return getOwningRevision().getAudience();
	}

	/** The chapters directly below this translation, in child order. */
	public Chapter[] getChapterChildren() {
		// Children that are not Chapter instances are skipped.
		return getChildren().stream().filter(Chapter.class::isInstance).toArray(Chapter[]::new);
	}

	/** The owning revision's people and the translator (a new, changeable set). */
	@Override
	public Set<String> getInvolvedUsers() {
		// The revision's set is copied before adding, so it is not changed. The translator's name
		// is added only once even if the revision already lists it.
		Set<String> users = new HashSet<>(getOwningRevision().getInvolvedUsers());
		if (getAuthor() != null) {
			users.add(getAuthor().getNameAsString());
		}
		return users;
	}

	@Override
	public Name getName() {
		// E.g. "ln:rfc/42/1/en-US - Intro". A null or empty title gives the URI alone, with no
		// dash.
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
		// Order matters: the revision's map is the base, the superclass's entries overwrite it,
		// and the translation's own rfc keys overwrite both. So shared keys such as rfcTitle and
		// rfcState show the translation's values.
		Map<String, Object> data = getOwningRevision().getPanelData();
		data.putAll(super.getPanelData());
		data.put("rfcUri", getElementURI());
		data.put("rfcTitle", getTitle());
		data.put("rfcLanguageTag", getLanguage() != null ? getLanguage().getLanguageTag() : null);
		data.put("rfcState", getState());
		data.put("rfcDateFrom", getDate());
		data.put("rfcRemark", getRemark());
		// Tags are joined with newlines, the same form setPanelData splits back into tags.
		data.put("rfcTags", String.join("\n", getTags()));
		data.put("rfcAuthor", getAuthor() != null ? getAuthor().createIdentifiableView() : null);
		data.put("rfcEditContent", getMediaDocument());
		// rfcEditContent and rfcViewContent come from two conversions of the same content; the
		// view one uses toMediaDocumentLoadCompletely.
		data.put("rfcViewContent", PersistentMediaDocument.toMediaDocumentLoadCompletely(getContent()));
		return data;
	}

	/** Takes the translation's own values; the revision's values are changed on the revision. */
	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		// Only keys present in the map change a field; absent keys keep the current value.
		super.setPanelData(data);
		Transaction t = Transaction.current();
		if (data.containsKey("rfcTitle")) {
			writeField(data.get("rfcTitle"), TITLE, t);
		}
		if (data.containsKey("rfcState")) {
			writeField(data.get("rfcState"), STATE, t);
		}
		if (data.containsKey("rfcDateFrom")) {
			// A null date becomes Date.NIL, which fillXMLElement2 then leaves out.
			writeField(data.get("rfcDateFrom") == null ? Date.NIL : data.get("rfcDateFrom"), DATE, t);
		}
		// Content is merged only when the value is a MediaDocument; a missing or other value keeps
		// the content.
		if (data.get("rfcEditContent") instanceof MediaDocument) {
			writeField(PersistentMediaDocument.updateBy(getContent(), (MediaDocument) data.get("rfcEditContent"), getObjectID()), CONTENT, t);
		}
		// the section's Schlagworte area gives back text: one tag per line
		setRemarkAndTags(data.containsKey("rfcRemark") ? (String) data.get("rfcRemark") : getRemark(), !data.containsKey("rfcTags") ? getTags()
				: data.get("rfcTags") == null ? List.of() : ((String) data.get("rfcTags")).lines().map(String::trim).filter(tag -> !tag.isEmpty()).toList());
		scheduleModelEditEvent();
	}

	/** Listens to the owning revision (whose values it shows) and to the translator. */
	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Registers whatever getOwningRevision returns, so a node loaded from XML listens to its
		// parent.
		helper.register(getOwningRevision());
		if (getAuthor() != null) {
			helper.register(getAuthor());
		}
	}

	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		// Only the translator's death clears a field; any other killed subject, the revision
		// included, changes nothing here.
		if (subject == getAuthor()) {
			writeField(null, AUTHOR, Transaction.current());
		}
	}

	/** A change of the owning revision changes what this translation shows. */
	@Override
	public void propertyChange(PersistentNotificationKey subject, PropertyChangeEvent event) {
		// A change from any subject, the translator included, leads to an edit event; the event
		// itself is not inspected.
		scheduleModelEditEvent();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		// The copy gets a content copy created for its own object ID. Its remark and tags go
		// through setRemarkAndTags, so that write can be undone too.
		super.configureNode(context, copy);
		AbstractTranslationNode dst = (AbstractTranslationNode) copy;
		Transaction t = Transaction.current();
		dst.writeField(getState(), STATE, t);
		dst.writeField(getDate(), DATE, t);
		dst.writeField(getAuthor(), AUTHOR, t);
		dst.writeField(PersistentMediaDocument.createCopy(getContent(), dst.getObjectID()), CONTENT, t);
		dst.setRemarkAndTags(getRemark(), getTags());
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		super.fillXMLElement2(element);
		// Each attribute is written only when set, so the XML constructor's null defaults rebuild
		// the same values. The language is written by name, which the constructor looks up again.
		if (getLanguage() != null) {
			element.setAttribute("language", XMLUtil.toString(getLanguage().getName().stringValue()));
		}
		if (getTitle() != null) {
			element.setAttribute("title", XMLUtil.toString(getTitle()));
		}
		if (getState() != null) {
			// The state is written as its numeric id, which the XML constructor matches against
			// RFCState.values().
			element.setAttribute("state", XMLUtil.toString(getState().getId()));
		}
		Date date = getDate();
		if (date != null && !date.isNIL()) {
			// A zero-padded year-month-day, the ISO form LocalDate.parse reads back; year 7 would
			// be written "0007".
			element.setAttribute("date", String.format("%04d-%02d-%02d", date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()));
		}
		if (getAuthor() != null) {
			element.setAttribute("authorOID", XMLUtil.toString(getAuthor().getObjectID()));
		}
		if (getRemark() != null) {
			element.setAttribute("remark", XMLUtil.toString(getRemark()));
		}
		// One "tag" child per tag, in list order, each holding the tag in its "value" attribute.
		for (String tag : getTags()) {
			LNElement child = new LNElement("tag");
			child.setAttribute("value", XMLUtil.toString(tag));
			element.addChild(child);
		}
		// Written under the "Content" name the XML constructor reads.
		PersistentMediaDocument.fillXMLElement(element, getContent(), "Content");
	}

	/**
	 * Remark and tags stay unset in these constructors, so getRemark gives null and getTags an
	 * empty list until they are set.
	 */
	protected AbstractTranslationNode(LogConstructorElement element) {
		super(element);
	}

	protected AbstractTranslationNode(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 7 fields after the 11 of TaskableNode (subclasses start at 18)
	private static final int OWNING_REVISION = 0;
	/**
	 * Local indices into FIELD_NAMES and fields. The absolute persistent index adds the
	 * superclass's field count, as readField and writeField do.
	 */
	private static final int LANGUAGE = 1;
	private static final int TITLE = 2;
	private static final int CONTENT = 3;
	private static final int STATE = 4;
	private static final int DATE = 5;
	private static final int AUTHOR = 6;
	private static final String[] FIELD_NAMES = {"owningRevision", "language", "title", "content", "state", "date", "author"};

	/**
	 * The raw storage, reached by local index through the _ln_ accessors below.
	 */
	private final Object[] fields = new Object[FIELD_NAMES.length];

	/**
	 * The remark and tags, kept beside the ln fields: the subclasses take those as 18 in all (VideoTranslationNode adds its
	 * duration as field 18), so no field is added here.
	 */
	private String remark;
	private List<String> tags;

	@Override
	public int _ln_getFieldCount() {
		// Adds the seven own fields after the superclass's count, so a subclass's own fields start
		// after this total.
		return super._ln_getFieldCount() + FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		// If the superclass reports 11 fields, index 13 gives local 2, the title. Index 18 or
		// above throws from own.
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
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// own is called only to reject an out-of-range index; none of the own fields counts as
		// swapped.
		own(index - base);
		return false;
	}

	private static int own(int local) {
		// Any local index below 0 or at 7 and above throws IllegalStateException.
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		// Adds the superclass's field count to turn the local index into the absolute one, then
		// reads the value as seen by transaction t.
		return _ln_getChangeManager(t).getFieldValue(this, index + super._ln_getFieldCount(), t);
	}

	private void writeField(Object value, int index, Transaction t) {
		// Uses the same absolute index as readField and writes the value under transaction t.
		_ln_getChangeManager(t).setFieldValue(this, index + super._ln_getFieldCount(), value, t);
	}
}

/*
 * Stores a memo's contact, user, time, type code, text and optional properties as six persistent
 * fields after three of the superclass, read and written through the current transaction's change
 * manager. The public constructors register the new memo in its contact's list, while the XML
 * constructor leaves that to the contact reading it, and doKill takes the memo out again.
 * getContainer turns a memo into a MemoContainer for the memo section, and update writes the
 * section's edits back. getLNXMLElement and the XML constructor form the same round trip for XML.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.adam.shared.MemoContainer;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.user.database.model.User;

import java.util.List;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.time.point.DateTime;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A note about a contact: when (date and time), by or for which user, of which type (a call, a
 * meeting, a reminder, ...) and its text. Memos sort by their time.
 */
public class Memo extends DefaultIdentifiable implements Comparable<Memo>, DefaultObjectGraphMember {

	public Memo(@NotNull Contact contact, @Nullable User user, @NotNull DateTime dateTime, @NotNull MemoType type, @Nullable String text) {
		super();
		Transaction t = Transaction.current();
		writeField(contact, CONTACT, t);
		writeField(user, USER, t);
		writeField(dateTime, DATE_TIME, t);
		// The type is kept as its integer code and turned back into a MemoType by getMemoType.
		writeField(type.getType(), MEMO_TYPE, t);
		writeField(text, TEXT, t);
		// Registers only after all fields are written, so the contact gets a complete memo.
		contact.addMemo(this);
	}

	/** A memo named by the name, e.g. of the letter or newsletter sent, with its properties. */
	public Memo(@NotNull Contact contact, @Nullable User user, @NotNull DateTime dateTime, @NotNull MemoType type,
			@NotNull NameData name, @Nullable String text, @Nullable MemoProperties properties) {
		this(contact, user, dateTime, type, text);
		setName(name, false);
		writeField(properties, PROPERTIES, Transaction.current());
	}

	/** Reads what getLNXMLElement wrote. */
	Memo(@NotNull Contact contact, @NotNull LNElement xml) {
		super(xml);
		Transaction t = Transaction.current();
		writeField(contact, CONTACT, t);
		// A missing user id, or one of 0 or below, leaves the memo without a user; otherwise the
		// user is looked up by object id.
		long userOID = XMLUtil.getLong(xml, "userOID", 0L);
		writeField(userOID > 0 ? IdentifiableManager.current().getIdentifiableThrowRuntimeException(userOID) : null, USER, t);
		writeField(Encodings.decodeFromXML(XMLUtil.getString(xml, "dateTime")), DATE_TIME, t);
		// A missing memoType attribute falls back to the code of OTHER.
		writeField(XMLUtil.getInteger(xml, "memoType", MemoType.OTHER.getType()), MEMO_TYPE, t);
		writeField(XMLUtil.getString(xml, "text", null), TEXT, t);
		LNElement properties = xml.getChild("ContactActionMemoProperties");
		// Only a ContactActionMemoProperties child is read back; without it the properties stay
		// null.
		writeField(properties != null ? new ContactActionMemoProperties(properties) : null, PROPERTIES, t);
	}

	public Contact getContact() {
		return (Contact) readField(CONTACT, Transaction.current());
	}

	/** The company the memo is about: the contact itself or the company a person belongs to. */
	@Nullable
	public Company getCompany() {
		Node node = getContact();
		// Walks up the parents until it finds a Company. A person under a company gives that
		// company; a contact with no company above it gives null.
		while (node != null && !(node instanceof Company)) {
			node = node.getParent();
		}
		return (Company) node;
	}

	/** The person the memo is about, null for a memo about a company. */
	@Nullable
	public Person getPerson() {
		return getContact() instanceof Person ? (Person) getContact() : null;
	}

	@Nullable
	public User getUser() {
		return (User) readField(USER, Transaction.current());
	}

	public DateTime getDateTime() {
		return (DateTime) readField(DATE_TIME, Transaction.current());
	}

	public MemoType getMemoType() {
		return MemoType.getMemoType((Integer) readField(MEMO_TYPE, Transaction.current()));
	}

	@Nullable
	public String getText() {
		return (String) readField(TEXT, Transaction.current());
	}

	/** What the memo is about, e.g. the letter sent; null for a plain memo. */
	@Nullable
	public MemoProperties getMemoProperties() {
		return (MemoProperties) readField(PROPERTIES, Transaction.current());
	}

	/** Whether the name or the text contains the content, ignoring case. */
	public boolean containsContent(@NotNull String content) {
		// Lower-casing with Locale.ROOT keeps the match independent of the default locale.
		String searched = content.toLowerCase(java.util.Locale.ROOT);
		return getNameAsString().toLowerCase(java.util.Locale.ROOT).contains(searched)
				|| (getText() != null && getText().toLowerCase(java.util.Locale.ROOT).contains(searched));
	}

	@NotNull
	public MemoContainer getContainer() {
		Company company = getCompany();
		Person person = getPerson();
		// The time is handed over in UTC, and the plain text is wrapped into a MediaDocument.
		return new MemoContainer(getObjectID(), getUser() != null ? getUser().createIdentifiableView() : null,
				getContact().createIdentifiableView(), company != null ? company.createIdentifiableView() : null,
				person != null ? person.createIdentifiableView() : null, getMemoType(), getDateTime().toUTC(),
				getNameData(), MediaDocument.fromString(getText(), true));
	}

	/** Takes what the memo section set: user, date and time, type, name and description (as text). */
	void update(@NotNull MemoContainer container) {
		Transaction t = Transaction.current();
		writeField(container.getUser() == null ? null
				: IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getUser().getObjectID()), USER, t);
		// Turns the UTC time back into a local date time, the reverse of getContainer's toUTC.
		writeField(container.getDateAndTimeUTC().toLocalDateTime(), DATE_TIME, t);
		writeField(container.getType().getType(), MEMO_TYPE, t);
		// Only the text of the description is stored; a null description clears the text.
		writeField(container.getDescription() == null ? null : container.getDescription().getText(true), TEXT, t);
		setName(container.getName(), true);
	}

	@Override
	public int compareTo(@NotNull Memo other) {
		// Memos order by their date and time alone.
		return getDateTime().compareTo(other.getDateTime());
	}

	LNElement getLNXMLElement(String tagName) {
		LNElement element = getLNXMLElement(tagName, false);
		if (getUser() != null) {
			element.setAttribute("userOID", XMLUtil.toString(getUser().getObjectID()));
		}
		element.setAttribute("dateTime", Encodings.encodeToXML(getDateTime()));
		// Writes the raw integer code, which the XML constructor reads back as memoType.
		element.setAttribute("memoType", XMLUtil.toString((int) (Integer) readField(MEMO_TYPE, Transaction.current())));
		if (getText() != null) {
			element.setAttribute("text", XMLUtil.toString(getText()));
		}
		if (getMemoProperties() != null) {
			element.addChild(getMemoProperties().getXMLElement("ContactActionMemoProperties"));
		}
		return element;
	}

	/**
	 * Left empty, so nothing in a memo blocks its removal.
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getMemoClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getMemoClassIndex().remove(this);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Leaves its contact's list before the superclass kill runs.
		getContact().removeMemo(this);
		super.doKill(hints);
	}

	public Memo(LogConstructorElement element) {
		super(element);
	}

	public Memo(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 6 fields after the 3 of DefaultIdentifiable
	private static final int CONTACT = 0;
	private static final int USER = 1;
	private static final int DATE_TIME = 2;
	private static final int MEMO_TYPE = 3;
	private static final int TEXT = 4;
	private static final int PROPERTIES = 5;
	private static final String[] FIELD_NAMES = {"contact", "user", "dateTime", "memoType", "text", "properties"};

	private final Object[] fields = new Object[FIELD_NAMES.length];

	@Override
	public int _ln_getFieldCount() {
		// Uses a fixed base of 3 for the superclass fields, unlike Contact, which asks its
		// superclass for the count.
		return 3 + FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// For example, index 5 gives local 2, the date and time.
		return index < 3 ? super._ln_getFieldValue(index) : fields[own(index - 3)];
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 3) {
			super._ln_setFieldValue(index, value);
		} else {
			fields[own(index - 3)] = value;
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		return index < 3 ? super._ln_getFieldName(index) : FIELD_NAMES[own(index - 3)];
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 3) {
			return super._ln_isSwappedField(index);
		}
		own(index - 3);
		return false;
	}

	private static int own(int local) {
		// For example, index 9 gives local 6 and throws.
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		// Shifts the local index past the three superclass fields; for example, TEXT (4) is field
		// 7.
		return _ln_getChangeManager(t).getFieldValue(this, index + 3, t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + 3, value, t);
	}
}

/*
 * Keeps a sales contact's address strings, flag list, memo list and description as ten persistent
 * fields placed after those of the superclass, each read and written through the current
 * transaction's change manager by a local index. The plain constructor creates the two lists and
 * the description. One constructor reads the XML that fillXMLElement2 writes, and one takes a
 * company from an address import. getPanelData and setPanelData move the same values to and from a
 * map with matching keys. Memos add and remove themselves here through the package-private addMemo
 * and removeMemo.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.adam.shared.ExcelAddressData;
import com.calnolio.adam.shared.MemoContainer;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.time.point.DateTime;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A contact of the sales model (a company or a person): its address, phone and mail, the flags
 * (distribution lists) it is on and the memos written about it.
 */
public abstract class Contact extends TaskableNode {

	/** The name of the flag that marks contacts to be reached by mail. */
	public static final String MAIL_CONTACT_FLAG_NAME = "Mailkontakt";

	/**
	 * Gives every contact empty flag and memo lists and a description, so flags() and getMemos()
	 * never find the field unset for a contact built this way.
	 */
	protected Contact() {
		super();
		Transaction t = Transaction.current();
		writeField(new PersistentArrayList<Flag>(), FLAGS, t);
		writeField(new PersistentArrayList<Memo>(), MEMOS, t);
		writeField(new PersistentMediaDocument(), DESCRIPTION, t);
	}

	/** Reads what fillXMLElement2 wrote; the flags are looked up by name. */
	protected Contact(@NotNull LNElement xml) {
		super(xml);
		Transaction t = Transaction.current();
		// The order of STRING_FIELDS matches local indexes 0 to 6, so the loop index is also the
		// field index; an absent attribute stores null.
		for (int i = 0; i < STRING_FIELDS.length; i++) {
			writeField(XMLUtil.getString(xml, STRING_FIELDS[i], null), i, t);
		}
		PersistentList<Flag> flags = new PersistentArrayList<>();
		for (Object o : xml.getChildren("Flag")) {
			// A flag whose name is not in the flag model, or any flag when there is no flag model,
			// is dropped instead of failing the read.
			Flag flag = findFlag(XMLUtil.getString((LNElement) o, "name"));
			if (flag != null) {
				flags.add(flag);
			}
		}
		writeField(flags, FLAGS, t);
		// The list is stored first and filled afterwards. The XML memo constructor does not
		// register itself with its contact, so the add below is what links each memo.
		PersistentList<Memo> memos = new PersistentArrayList<>();
		writeField(memos, MEMOS, t);
		for (Object o : xml.getChildren("Memo")) {
			memos.add(new Memo(this, (LNElement) o));
		}
		writeField(PersistentMediaDocument.fromXMLElement(xml, "Description", null, getObjectID()), DESCRIPTION, t);
	}

	/** A company of an address import, on the flags of the pool list and on its own two flags. */
	protected Contact(@NotNull ExcelAddressData.Company e, @Nullable List<Flag> poolMemberList) {
		// Runs the plain constructor first, so the lists exist before addFlag below uses them.
		this();
		setName(Name.valueOf(e.getFirmName()), false);
		Transaction t = Transaction.current();
		writeField(e.getStreet(), STREET, t);
		// The zip is stored as a string; a missing zip stays null.
		writeField(e.getZip() != null ? e.getZip().toString() : null, ZIP_CODE, t);
		writeField(e.getCity(), CITY, t);
		writeField(e.getCountry(), COUNTRY, t);
		writeField(e.getPhone(), PHONE, t);
		writeField(e.getEmail(), EMAIL, t);
		writeField(e.getContactVia(), CONTACT_VIA, t);
		// Without an import description, the empty description from the plain constructor is kept.
		if (e.getDescription() != null) {
			writeField(PersistentMediaDocument.updateBy(description(), MediaDocument.fromString(e.getDescription(), true), getObjectID()), DESCRIPTION, t);
		}
		if (poolMemberList != null) {
			// addFlag skips duplicates, so a pool flag that is also flag1 or flag2 appears once.
			poolMemberList.forEach(this::addFlag);
		}
		// A null name or a name not in the flag model is skipped.
		for (String flagName : new String[]{e.getFlag1(), e.getFlag2()}) {
			Flag flag = findFlag(flagName);
			if (flag != null) {
				addFlag(flag);
			}
		}
	}

	/**
	 * The lines of the postal address: street, zip code with city and, where given, the country.
	 *
	 * @throws IllegalAddressException if the street or the city is missing
	 */
	public List<String> getAddressLines() throws IllegalAddressException {
		String street = string(STREET);
		String city = string(CITY);
		// A street and city present with zip and country empty give two lines. A missing or empty
		// city throws even when the street is set.
		if (StringUtil.isEmpty(street) || StringUtil.isEmpty(city)) {
			throw new IllegalAddressException((Data) UIText.DE("Die Adresse von '" + getNameAsString() + "' ist unvollständig."));
		}
		List<String> lines = new ArrayList<>();
		lines.add(street);
		// For example, zip "12345" and city "Springfield" give "12345 Springfield", and an empty
		// zip gives just "Springfield".
		lines.add(StringUtil.isEmpty(string(ZIP_CODE)) ? city : string(ZIP_CODE) + " " + city);
		if (!StringUtil.isEmpty(string(COUNTRY))) {
			lines.add(string(COUNTRY));
		}
		return lines;
	}

	@Nullable
	public String getStreet() {
		return string(STREET);
	}

	@Nullable
	public String getCity() {
		return string(CITY);
	}

	@Nullable
	public String getZipCode() {
		return string(ZIP_CODE);
	}

	@Nullable
	public String getPhone() {
		return string(PHONE);
	}

	@Nullable
	public String getEmail() {
		return string(EMAIL);
	}

	/** The zip code as a number; -1 where it is missing or no number. */
	public int getZip() {
		try {
			// Anything parseInt rejects, such as letters, gives -1. For example, "01234" gives
			// 1234, so a leading zero is lost.
			return Integer.parseInt(StringUtil.trimToZeroLength(string(ZIP_CODE)));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Nullable
	public String getCountry() {
		return string(COUNTRY);
	}

	public boolean containsFlag(Flag flag) {
		return flags().contains(flag);
	}

	public List<Flag> getFlags() {
		// Returns a copy, so callers cannot change the persistent list without going through
		// addFlag or removeFlag.
		return new ArrayList<>(flags());
	}

	public void addFlag(@NotNull Flag flag) {
		// Adding a flag the contact already has changes nothing and schedules no edit event.
		if (!flags().contains(flag)) {
			flags().add(flag);
			scheduleModelEditEvent();
		}
	}

	public void removeFlag(@NotNull Flag flag) {
		// An edit event is scheduled only when the flag was in the list.
		if (flags().remove(flag)) {
			scheduleModelEditEvent();
		}
	}

	/** The memos about this contact (a copy). */
	@SuppressWarnings("unchecked")
	public List<Memo> getMemos() {
		return new ArrayList<>((PersistentList<Memo>) readField(MEMOS, Transaction.current()));
	}

	/** The same as getMemos. */
	public List<Memo> getMemoList() {
		return getMemos();
	}

	/**
	 * Writes a memo of the current user, dated now, e.g. that a letter named by the name was sent.
	 */
	@NotNull
	public Memo addMemo(@NotNull com.calnolio.adam.shared.MemoType type, @NotNull ln.base_data.text.NameData name,
			@Nullable String text, @Nullable MemoProperties properties) {
		// The Memo constructor adds itself to this contact's list, so the returned memo is already
		// attached.
		return new Memo(this, com.calnolio.user.database.model.UserModel.currentUser(), ln.base_data.time.point.DateTime.now(),
				type, name, text, properties);
	}

	/**
	 * The Memo constructors call this, so each new memo lands in its contact's list and raises an
	 * edit event.
	 */
	@SuppressWarnings("unchecked")
	void addMemo(@NotNull Memo memo) {
		((PersistentList<Memo>) readField(MEMOS, Transaction.current())).add(memo);
		scheduleModelEditEvent();
	}

	/**
	 * Memo.doKill calls this before the superclass removal of the memo.
	 */
	@SuppressWarnings("unchecked")
	void removeMemo(@NotNull Memo memo) {
		((PersistentList<Memo>) readField(MEMOS, Transaction.current())).remove(memo);
		scheduleModelEditEvent();
	}

	/** Whether a reminder memo is written about this contact. */
	protected boolean hasReminder() {
		// Scans a copy of the list and stops at the first reminder.
		for (Memo memo : getMemos()) {
			if (memo.getMemoType().equals(com.calnolio.adam.shared.MemoType.REMINDER)) {
				return true;
			}
		}
		return false;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		for (int i = 0; i < STRING_FIELDS.length; i++) {
			// The street goes under "streetName"; the other string fields use their own name as
			// key.
			data.put(i == STREET ? "streetName" : STRING_FIELDS[i], string(i));
		}
		List<IdentifiableView> flagList = new ArrayList<>();
		for (Flag flag : flags()) {
			flagList.add(flag.createIdentifiableView());
		}
		data.put("flagList", flagList);
		List<MemoContainer> memoList = new ArrayList<>();
		for (Memo memo : getMemos()) {
			memoList.add(memo.getContainer());
		}
		// Sorted by MemoContainer's own ordering before it goes to the panel.
		Collections.sort(memoList);
		data.put("memoList", memoList);
		data.put("mediaDocument", PersistentMediaDocument.toMediaDocument(description()));
		return data;
	}

	/** Takes the keys getPanelData writes; missing keys leave their value as it is. */
	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		Transaction t = Transaction.current();
		// A key present with a null value clears the field; a missing key leaves it unchanged.
		for (int i = 0; i < STRING_FIELDS.length; i++) {
			String key = i == STREET ? "streetName" : STRING_FIELDS[i];
			if (data.containsKey(key)) {
				writeField(data.get(key), i, t);
			}
		}
		if (data.get("flagList") instanceof List) {
			// A flag list in the map replaces the stored list entirely rather than being merged.
			flags().clear();
			flags().addAll((List<Flag>) data.get("flagList"));
		}
		if (data.get("memoList") instanceof List) {
			// the memos the section removed go, the ones it changed or added take its values
			Map<Long, MemoContainer> kept = new HashMap<>();
			for (MemoContainer memo : (List<MemoContainer>) data.get("memoList")) {
				kept.put(memo.getMemoOID(), memo);
			}
			for (Memo memo : getMemos()) {
				if (!kept.containsKey(memo.getObjectID())) {
					// Killing removes the memo from the stored list; the loop walks the copy from
					// getMemos, so the removal does not disturb it.
					memo.kill();
				} else if (kept.get(memo.getObjectID()).hasChanged()) {
					memo.update(kept.get(memo.getObjectID()));
				}
			}
			for (MemoContainer memo : (List<MemoContainer>) data.get("memoList")) {
				if (memo.isNew()) {
					// Created with no user and the current time, then update overwrites user,
					// time, type, text and name with the container's values.
					new Memo(this, null, DateTime.now(), memo.getType(), null).update(memo);
				}
			}
		}
		if (data.get("mediaDocument") instanceof MediaDocument) {
			writeField(PersistentMediaDocument.updateBy(description(), (MediaDocument) data.get("mediaDocument"), getObjectID()), DESCRIPTION, t);
		}
	}

	@Override
	protected boolean doSearch(@NotNull SearchContext sc) {
		for (int i = 0; i < STRING_FIELDS.length; i++) {
			// The first string field that matches ends the search; after them come the
			// description, then the superclass.
			if (sc.found(string(i), sc.getSearchObject())) {
				return true;
			}
		}
		return PersistentMediaDocument.search(description(), sc) || super.doSearch(sc);
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
		super.configureNode(context, node);
		Contact copy = (Contact) node;
		Transaction t = Transaction.current();
		for (int i = 0; i < STRING_FIELDS.length; i++) {
			// Copies the string fields by index; memos are left out of the copy.
			copy.writeField(string(i), i, t);
		}
		// The copy is put on the same Flag objects, not on copies of them.
		copy.flags().addAll(flags());
		copy.writeField(PersistentMediaDocument.createCopy(description(), copy.getObjectID()), DESCRIPTION, t);
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		super.fillXMLElement2(xml);
		for (int i = 0; i < STRING_FIELDS.length; i++) {
			// Null fields are left out, and the XML constructor reads them back as null.
			if (string(i) != null) {
				xml.setAttribute(STRING_FIELDS[i], XMLUtil.toString(string(i)));
			}
		}
		for (Flag flag : flags()) {
			LNElement element = new LNElement("Flag");
			// Flags are written by name only and found again through findFlag when the XML is
			// read.
			element.setAttribute("name", XMLUtil.toString(flag.getNameAsString()));
			xml.addChild(element);
		}
		for (Memo memo : getMemos()) {
			xml.addChild(memo.getLNXMLElement("Memo"));
		}
		PersistentMediaDocument.fillXMLElement(xml, description(), "Description");
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getContactClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getContactClassIndex().remove(this);
	}

	/** The memos go with the contact. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Each memo is killed first and removes itself from the stored list; the loop walks a
		// copy.
		for (Memo memo : getMemos()) {
			memo.kill(hints);
		}
		super.doKill(hints);
		// The description is deleted after the superclass kill has run.
		writeField(PersistentMediaDocument.delete(description()), DESCRIPTION, Transaction.current());
	}

	@Nullable
	private static Flag findFlag(@Nullable String name) {
		// A null name, or no flag model, gives null.
		if (name == null || SummaRoot.current().getFlagModel() == null) {
			return null;
		}
		for (Flag flag : SummaRoot.current().getFlagModel().getFlagList()) {
			// The first flag whose name equals the given one exactly, case included, wins.
			if (flag.getNameAsString().equals(name)) {
				return flag;
			}
		}
		return null;
	}

	@Nullable
	private String string(int index) {
		// Only local indexes 0 to 6 hold strings; other indexes would fail the cast.
		return (String) readField(index, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentList<Flag> flags() {
		return (PersistentList<Flag>) readField(FLAGS, Transaction.current());
	}

	private PersistentMediaDocument description() {
		return (PersistentMediaDocument) readField(DESCRIPTION, Transaction.current());
	}

	protected Contact(LogConstructorElement element) {
		super(element);
	}

	protected Contact(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 10 fields after the 11 of TaskableNode (subclasses start at 21)
	private static final int STREET = 0;
	private static final int ZIP_CODE = 1;
	private static final int CITY = 2;
	private static final int COUNTRY = 3;
	private static final int PHONE = 4;
	private static final int EMAIL = 5;
	private static final int CONTACT_VIA = 6;
	private static final int FLAGS = 7;
	private static final int MEMOS = 8;
	private static final int DESCRIPTION = 9;
	/** The names of the string fields 0 to 6, also their XML attribute and (but the street, "streetName") panel keys. */
	private static final String[] STRING_FIELDS = {"street", "zipCode", "city", "country", "phone", "email", "contactVia"};
	/**
	 * Its length of 10 sets both this class's field count and the size of the fields array; its
	 * order must match the index constants.
	 */
	private static final String[] FIELD_NAMES = {"street", "zipCode", "city", "country", "phone", "email", "contactVia",
			"flags", "memos", "description"};

	/**
	 * Holds the raw values the persistence layer reads and writes through _ln_getFieldValue and
	 * _ln_setFieldValue.
	 */
	private final Object[] fields = new Object[FIELD_NAMES.length];

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		// Indexes below the superclass count go to the superclass; the rest are shifted to local
		// ones.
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
		// own is called only to reject an index out of range; none of these fields is swapped.
		own(index - base);
		return false;
	}

	private static int own(int local) {
		// For example, with a superclass count of 11, index 21 gives local 10 and throws.
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		// Turns a local index into the absolute one. For example, with a superclass count of 11,
		// DESCRIPTION (9) is field 20.
		return _ln_getChangeManager(t).getFieldValue(this, index + super._ln_getFieldCount(), t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + super._ln_getFieldCount(), value, t);
	}
}

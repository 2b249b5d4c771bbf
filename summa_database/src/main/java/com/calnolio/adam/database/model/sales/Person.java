package com.calnolio.adam.database.model.sales;

import com.calnolio.adam.shared.AdamKeys.Sales.Salut;
import com.calnolio.adam.shared.ExcelAddressData;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.time.LocalDate;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.mail.MailRecipient;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A person of the sales model, usually below the company it works for. Its name is built from the
 * last and the first name.
 */
public class Person extends Contact implements MailRecipient, DefaultObjectGraphMember {

	private static final String[] SECTION_CLASS_NAMES = {
		"com.calnolio.adam.client.sections.sales.PersonDPSection",
		"com.calnolio.adam.client.sections.sales.MemoDPSection"};

	public Person() {
		super();
	}

	public Person(@NotNull LNElement xml) {
		super(xml);
		Transaction t = Transaction.current();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			writeField(XMLUtil.getString(xml, FIELD_NAMES[i], null), i, t);
		}
	}

	/** A person of an address import. */
	public Person(@NotNull ExcelAddressData.Person p) {
		super();
		Transaction t = Transaction.current();
		writeField(p.getFirstName(), FIRST_NAME, t);
		writeField(p.getLastName(), LAST_NAME, t);
		writeField(p.getTitle(), TITLE, t);
		writeField(p.getGender(), GENDER, t);
		writeField(p.getPosition(), POSITION, t);
		updateName();
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.PERSON;
	}

	@Nullable
	public String getFirstName() {
		return string(FIRST_NAME);
	}

	@Nullable
	public String getLastName() {
		return string(LAST_NAME);
	}

	@Nullable
	public String getPosition() {
		return string(POSITION);
	}

	@Nullable
	public String getDepartment() {
		return string(DEPARTMENT);
	}

	/** The names of the consultants looking after the person, separated by ';'. */
	@Nullable
	public String getConsultant() {
		return string(CONSULTANT);
	}

	/** The format mails go to the person in: 1 for HTML, 2 for plain text (the default). */
	public byte getEMailFormatType() {
		return "1".equals(StringUtil.trimToZeroLength(string(EMAIL_FORMAT_TYPE))) ? (byte) 1 : (byte) 2;
	}

	/**
	 * The salutation line of a letter: the one entered for the person, or else one built from
	 * gender, title and last name ("Sehr geehrte Damen und Herren," where the gender is unknown).
	 */
	@NotNull
	public String getLetterSalut() {
		String entered = string(LETTER_SALUT);
		if (!StringUtil.isEmpty(entered)) {
			return entered;
		}
		String gender = StringUtil.trimToZeroLength(string(GENDER)).toLowerCase(java.util.Locale.ROOT);
		String titleAndName = (StringUtil.trimToZeroLength(string(TITLE)) + " " + StringUtil.trimToZeroLength(getLastName())).trim();
		if (titleAndName.isEmpty()) {
			return "Sehr geehrte Damen und Herren,";
		}
		if (gender.startsWith("f") || gender.startsWith("w")) {
			return "Sehr geehrte Frau " + titleAndName + ",";
		}
		if (gender.startsWith("m") || gender.startsWith("h")) {
			return "Sehr geehrter Herr " + titleAndName + ",";
		}
		return "Sehr geehrte Damen und Herren,";
	}

	/**
	 * Whether the postal address is the one of the company the person works for (automatic, where
	 * none was chosen) or the person's own (individual).
	 */
	public boolean isAddressTypeAutomatic() {
		return !"false".equals(string(ADDRESS_TYPE_AUTOMATIC));
	}

	/** The lines of the postal address: company, name, street and city (empty lines left out). */
	@NotNull
	public String[] getPrintAddress() {
		java.util.List<String> lines = new java.util.ArrayList<>();
		for (String line : new String[]{getCompanyName(), getContactName(), getSerialLetterStreet(), getSerialLetterCity()}) {
			if (!StringUtil.isEmpty(line)) {
				lines.add(line);
			}
		}
		return lines.toArray(new String[0]);
	}

	/** Title, first and last name, e.g. "Dr. Anna Muster". */
	@NotNull
	public String getContactName() {
		return (StringUtil.trimToZeroLength(string(TITLE)) + " " + getPersonalName()).trim();
	}

	@Nullable
	public String getCompanyName() {
		Company company = getCompany();
		return company != null ? company.getNameAsString() : null;
	}

	/** The street of the address chosen: the company's (automatic) or the person's own (individual). */
	@Nullable
	public String getSerialLetterStreet() {
		Contact source = getAddressContact();
		return source == null ? null : source.getStreet();
	}

	/** Zip code and city of the address chosen. */
	@Nullable
	public String getSerialLetterCity() {
		Contact source = getAddressContact();
		if (source == null || StringUtil.isEmpty(source.getCity())) {
			return null;
		}
		return StringUtil.isEmpty(source.getZipCode()) ? source.getCity() : source.getZipCode() + " " + source.getCity();
	}

	/** The contact whose address is the person's postal address: its company (null where it has none) or the person itself. */
	@Nullable
	private Contact getAddressContact() {
		return isAddressTypeAutomatic() ? getCompany() : this;
	}

	@Nullable
	public String getCompanyPhone() {
		Company company = getCompany();
		return company != null ? company.getPhone() : null;
	}

	/** First and last name, as a mail is addressed to the person. */
	@Override
	public String getPersonalName() {
		return (StringUtil.trimToZeroLength(getFirstName()) + " " + StringUtil.trimToZeroLength(getLastName())).trim();
	}

	/** Mails go to the person directly. */
	@Override
	public byte getRecipientType() {
		return 1;
	}

	/** The company the person works for (the nearest company above it), or null. */
	@Nullable
	public Company getCompany() {
		Node node = getParent();
		while (node != null && !(node instanceof Company)) {
			node = node.getParent();
		}
		return (Company) node;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			data.put(FIELD_NAMES[i], string(i));
		}
		data.put("birthDayDate", string(BIRTH_DAY) == null ? Date.NIL : Date.valueOf(LocalDate.parse(string(BIRTH_DAY))));
		String gender = StringUtil.trimToZeroLength(string(GENDER)).toLowerCase(java.util.Locale.ROOT);
		data.put("salut", gender.startsWith("f") || gender.startsWith("w") ? Salut.FEMALE
				: gender.startsWith("m") || gender.startsWith("h") ? Salut.MALE : Salut.UNKNOWN);
		data.put("emailFormatType", getEMailFormatType());
		data.put("addressTypeAutomatic", isAddressTypeAutomatic());
		Company company = getCompany();
		data.put("automaticAddressStreet", company == null ? null : company.getStreet());
		data.put("automaticAddressZip", company == null ? null : company.getZipCode());
		data.put("automaticAddressCity", company == null ? null : company.getCity());
		data.put("automaticAddressCountry", company == null ? null : company.getCountry());
		data.put("printAddress", getPrintAddress());
		return data;
	}

	/** Takes the keys getPanelData writes; the node name follows the first and last name. */
	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		super.setPanelData(data);
		Transaction t = Transaction.current();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			if (data.containsKey(FIELD_NAMES[i]) && i != ADDRESS_TYPE_AUTOMATIC) {
				writeField(data.get(FIELD_NAMES[i]), i, t);
			}
		}
		if (data.get("addressTypeAutomatic") instanceof Boolean) {
			writeField(data.get("addressTypeAutomatic").toString(), ADDRESS_TYPE_AUTOMATIC, t);
		}
		Object birthDay = data.get("birthDayDate");
		writeField(birthDay instanceof Date && !((Date) birthDay).isNIL() ? ((Date) birthDay).toLocalDate().toString() : null, BIRTH_DAY, t);
		if (data.get("salut") instanceof Salut) {
			writeField(((Salut) data.get("salut")).name(), GENDER, t);
		}
		if (data.get("emailFormatType") != null) {
			writeField(data.get("emailFormatType").toString(), EMAIL_FORMAT_TYPE, t);
		}
		updateName();
	}

	@NotNull
	@Override
	public Data getFacetType() {
		return UIText.DE("Person");
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.PERSON_16;
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(SECTION_CLASS_NAMES);
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		return new Person();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
		super.configureNode(context, node);
		Person copy = (Person) node;
		Transaction t = Transaction.current();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			copy.writeField(string(i), i, t);
		}
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		super.fillXMLElement2(xml);
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			if (string(i) != null) {
				xml.setAttribute(FIELD_NAMES[i], XMLUtil.toString(string(i)));
			}
		}
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getPersonClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getPersonClassIndex().remove(this);
	}

	/** "Last name, first name" (either alone where the other is missing). */
	private void updateName() {
		String last = getLastName();
		String first = getFirstName();
		String name = StringUtil.isEmpty(last) ? first : (StringUtil.isEmpty(first) ? last : last + ", " + first);
		if (!StringUtil.isEmpty(name)) {
			setName(Name.valueOf(name), false);
		}
	}

	@Nullable
	private String string(int index) {
		return (String) readField(index, Transaction.current());
	}

	public Person(LogConstructorElement element) {
		super(element);
	}

	public Person(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 11 fields after the 21 of Contact
	private static final int FIRST_NAME = 0;
	private static final int LAST_NAME = 1;
	private static final int TITLE = 2;
	private static final int GENDER = 3;
	private static final int POSITION = 4;
	private static final int DEPARTMENT = 5;
	private static final int CONSULTANT = 6;
	private static final int LETTER_SALUT = 7;
	/** "true" or "false" as the address choice is Automatisch or Individuell; none for automatic. */
	private static final int ADDRESS_TYPE_AUTOMATIC = 8;
	private static final int EMAIL_FORMAT_TYPE = 9;
	/** The birthday as "yyyy-MM-dd" (the panel's "birthDayDate"). */
	private static final int BIRTH_DAY = 10;
	/** Field names, also their XML attribute and panel keys. */
	private static final String[] FIELD_NAMES = {"firstName", "lastName", "title", "gender", "position",
			"department", "consultant", "letterSalut", "addressTypeAutomatic", "eMailFormatType", "birthDay"};

	private final Object[] fields = new Object[FIELD_NAMES.length];

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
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
		own(index - base);
		return false;
	}

	private static int own(int local) {
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		return _ln_getChangeManager(t).getFieldValue(this, index + super._ln_getFieldCount(), t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + super._ln_getFieldCount(), value, t);
	}
}

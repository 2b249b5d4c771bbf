/*
 * Models a company contact whose seven own values (sales, subsidiaries, employees, last check
 * time, checker, web site, purpose) live in a transactional object store rather than in plain Java
 * fields. Every getter and setter goes through readField/writeField, which add the inherited field
 * count of 21 and let the change manager of the current Transaction resolve the value. The _ln_
 * methods let the persistence layer reach the raw fields by those same absolute indices. Values
 * can come from an Excel import, XML or the panel map, and return through XML, the panel map and
 * copies.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.adam.shared.ContactTreeDataNode;
import com.calnolio.adam.shared.ExcelAddressData;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class Company extends Contact implements DefaultObjectGraphMember {
	/**
	 * Client section classes named as strings and handed to DPSectionJavaClassNameInfo.create.
	 */
	private static String[] sectionClassNames = {
			"com.calnolio.adam.client.sections.sales.CompanyDPSection",
			"com.calnolio.adam.client.sections.sales.MemoDPSection" };

	private int sales;
	private int subsidiaries; // Anzahl Niederlassungen
	private int employees; // Anzahl Mitarbeiter
	private UTC lastChecked; // letzte Adpruefung
	private String checkedBy; // durch
	private String webSite; // Web-site
	private String purpose; // Sitz/Fachbereich

	// indices of the persistent fields, relative to the fields of the super class
	private static int SALES = 0;
	private static int SUBSIDIARIES = 1;
	private static int EMPLOYEES = 2;
	private static int LAST_CHECKED = 3;
	private static int CHECKED_BY = 4;
	private static int WEB_SITE = 5;
	private static int PURPOSE = 6;
	/**
	 * Equals 28 minus 21, the difference between this class's and the superclass's field counts in
	 * the _ln_ methods.
	 */
	private static int OWN_FIELD_COUNT = 7;

	public Company() {
		// Starts the check timestamp at NIL, so isNeverChecked reports true until
		// setAddressChecked or a restore writes a real time.
		setLastChecked(UTC.NIL);
	}

	public Company(LNElement xmlElement) {
		super(xmlElement);
		setLastChecked(UTC.NIL);
		// Runs after the NIL default, so a stored check time replaces it.
		restoreFromXML(xmlElement);
	}

	public Company(ExcelAddressData.Company e, List<Flag> poolMemberList, Flag assignedFlag) {
		super(e, poolMemberList);
		setLastChecked(UTC.NIL);
		// The sales, subsidiaries and employees values are unboxed with intValue, so each must be
		// non-null in the imported row.
		setSales(e.getSales().intValue());
		setSubsidiaries(e.getSubsidiaries().intValue());
		setEmployees(e.getEmployees().intValue());
		setLastChecked(e.getLastCheck());
		setCheckedBy(e.getCheckedBy());
		setWebSite(e.getWebSite());
		setPurpose(e.getPurpose());

		// The first person is always created and is the only one that gets assignedFlag. The
		// second person is added only when the row has one.
		Person p1 = new Person(e.getPerson1());
		if (assignedFlag != null) {
			p1.addFlag(assignedFlag);
		}
		addChild(p1);
		if (e.getPerson2() != null) {
			Person p2 = new Person(e.getPerson2());
			addChild(p2);
		}
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.COMPANY;
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(sectionClassNames);
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("webSite", getWebSite());
		data.put("purpose", getPurpose());
		// Numbers go out as FormattedNumber, and setPanelData casts them back to that type.
		data.put("employees", new FormattedNumber(getEmployees(), 0, true));
		data.put("subsidiaries", new FormattedNumber(getSubsidiaries(), 0,
				true));
		data.put("sales", new FormattedNumber(getSales(), 0, true));
		data.put("lastCheckedUTC", getLastChecked());
		data.put("checkedBy", getCheckedBy());
		data.put("printAddress", getPrintAddressLines());
		return data;
	}

	@Override
	public void setPanelData(Map<String, Object> value) {
		// Only web site, purpose and the three counts are read back. lastCheckedUTC, checkedBy and
		// printAddress are output-only here and change through setAddressChecked or the name and
		// address. Each count key must be present, or intValue fails on null.
		setWebSite((String) value.get("webSite"));
		setPurpose((String) value.get("purpose"));
		setEmployees(((FormattedNumber) value.get("employees")).intValue());
		setSubsidiaries(((FormattedNumber) value.get("subsidiaries"))
				.intValue());
		setSales(((FormattedNumber) value.get("sales")).intValue());
		super.setPanelData(value);
	}

	@NotNull
	@Override
	public Symbol getOriginSymbol() {
		Symbol originSymbol = super.getOriginSymbol();
		// Overlays appear only on companies carrying the flag named "Adresspool". Such a company
		// gets INFORMATION_16 if it was never checked. A checked one gets WARNING_16 if no direct
		// Person child has the flag named "Mailkontakt". Otherwise the plain symbol is kept.
		if (hasAddressPool()) {
			if (isNeverChecked()) {
				originSymbol = Symbol.createMultiSymbol(new Symbol[] { originSymbol,
						Symbol.INFORMATION_16 });
			} else if (!hasMailContactPerson()) {
				originSymbol = Symbol.createMultiSymbol(new Symbol[] { originSymbol,
						Symbol.WARNING_16 });
			}
		}
		return originSymbol;
	}

	public void setAddressChecked(String user, @NotNull UTC timestamp) {
		setLastChecked(timestamp);
		setCheckedBy(user);
		// Both fields are written first, so the edit event reports the new check state.
		scheduleModelEditEvent();
	}

	public int getSales() {
		return (Integer) readField(SALES, Transaction.current());
	}

	@NotNull
	public UTC getLastChecked() {
		return (UTC) readField(LAST_CHECKED, Transaction.current());
	}

	public int getEmployees() {
		return (Integer) readField(EMPLOYEES, Transaction.current());
	}

	@NotNull
	@Override
	public Data getFacetType() {
		return UIText.DE("Unternehmen");
	}

	@Override
	protected TreeDataNode doCreateTreeDataNode() {
		return new ContactTreeDataNode(getObjectID(), getNameData(), getClass()
				.getName(), getLastChecked(), TaskableComponentConfiguration
				.create(getTaskNodes().size()),
				IdentifiableUtil.getURIPath(this));
	}

	@Override
	protected HierarchyElement newInstance(CopyContext context) {
		// Returns an empty Company; configureNode then copies the seven own fields onto it.
		return new Company();
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.COMPANY_16;
	}

	@Override
	protected void configureNode(@NotNull CopyContext context,
			@NotNull Node node) {
		super.configureNode(context, node);
		Company c = (Company) node;
		// Copies every own field, including the check time and checker, so the copy keeps the
		// original's check state.
		c.setWebSite(getWebSite());
		c.setPurpose(getPurpose());
		c.setEmployees(getEmployees());
		c.setSubsidiaries(getSubsidiaries());
		c.setSales(getSales());
		c.setLastChecked(getLastChecked());
		c.setCheckedBy(getCheckedBy());
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(new NodeID[] { NodeIDs.PERSON, NodeIDs.COMPANY,
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE,
				com.calnolio.sarah.shared.workspace.NodeIDs.TASKABLE_FOLDER });
	}

	@Override
	protected boolean doSearch(SearchContext sc) {
		// Tries the web site first; only on a miss does it fall back to the inherited search.
		if (sc.found(getWebSite(), sc.getSearchObject()) || super.doSearch(sc)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean hasReminder() {
		if (super.hasReminder()) {
			return true;
		}
		// Checks only direct children that are Contacts. A child Company repeats this check for
		// its own children, so reminders anywhere in nested companies count.
		for (int i = 0; i < getChildCount(); i++) {
			Node n = getChild(i);
			if (n instanceof Contact && ((Contact) n).hasReminder()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fires an edit event here and walks up through each directly enclosing Company. It stops at
	 * the first parent that is not a Company, including a null parent.
	 */
	void scheduleParentEdit() {
		scheduleModelEditEvent();
		Node parent = getParent();
		if (parent instanceof Company) {
			((Company) parent).scheduleParentEdit();
		}
	}

	void markEdited() {
		scheduleModelEditEvent();
	}

	private void setWebSite(String webSite) {
		writeField(webSite, WEB_SITE, Transaction.current());
	}

	private void setPurpose(String purpose) {
		writeField(purpose, PURPOSE, Transaction.current());
	}

	private String getWebSite() {
		return (String) readField(WEB_SITE, Transaction.current());
	}

	private String getPurpose() {
		return (String) readField(PURPOSE, Transaction.current());
	}

	private void setSubsidiaries(int subsidiaries) {
		writeField(Integer.valueOf(subsidiaries), SUBSIDIARIES, Transaction.current());
	}

	private int getSubsidiaries() {
		return (Integer) readField(SUBSIDIARIES, Transaction.current());
	}

	private void setEmployees(int employees) {
		writeField(Integer.valueOf(employees), EMPLOYEES, Transaction.current());
	}

	private void setSales(int sales) {
		writeField(Integer.valueOf(sales), SALES, Transaction.current());
	}

	private boolean isNeverChecked() {
		return getLastChecked().isNIL();
	}

	private void setLastChecked(@NotNull UTC timestamp) {
		writeField(timestamp, LAST_CHECKED, Transaction.current());
	}

	private boolean hasMailContactPerson() {
		// A missing flag named "Mailkontakt" counts as no mail contact, which makes
		// getOriginSymbol show the warning for a checked pool company.
		Flag mailContactFlag = findFlag("Mailkontakt");
		if (mailContactFlag == null) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			if ((getChild(i) instanceof Person)) {
				Person person = (Person) getChild(i);
				if (person.containsFlag(mailContactFlag)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasAddressPool() {
		Flag pool = findFlag("Adresspool");
		return pool != null && containsFlag(pool);
	}

	/**
	 * Matches by exact name against the current root's flag list and returns the first match, or
	 * null when none matches.
	 */
	private Flag findFlag(String flagName) {
		List<Flag> flaglist = SummaRoot.current().getFlagModel().getFlagList();
		for (Flag flag : flaglist) {
			if (flag.getNameAsString().equals(flagName)) {
				return flag;
			}
		}
		return null;
	}

	private String[] getPrintAddressLines() {
		// The company name is always the first line. If the address is illegal, the whole list is
		// replaced by the single exception message.
		List<String> result = new ArrayList<String>();
		result.add(getNameAsString());
		try {
			result.addAll(getAddressLines());
		} catch (IllegalAddressException e) {
			result.clear();
			result.add(e.getMessage());
		}
		String[] resultArray = new String[result.size()];
		return result.toArray(resultArray);
	}

	private void setCheckedBy(String user) {
		writeField(user, CHECKED_BY, Transaction.current());
	}

	private String getCheckedBy() {
		return (String) readField(CHECKED_BY, Transaction.current());
	}

	private void restoreFromXML(LNElement xmlElement) {
		setWebSite(XMLUtil.getString(xmlElement, "webSite"));
		setPurpose(XMLUtil.getString(xmlElement, "purpose"));
		// Missing subsidiaries or employees attributes become 0; sales is read without a default.
		setSubsidiaries(XMLUtil.getInteger(xmlElement, "subsidiaries", 0));
		setEmployees(XMLUtil.getInteger(xmlElement, "employees", 0));
		setSales(XMLUtil.getInteger(xmlElement, "sales"));
		// An attribute named "lastChecked" holds a long in the legacy form, converted with
		// TimeUtil.legacyLongToUTC. Otherwise lastCheckedUTC holds the encoded UTC.
		// fillXMLElement2 writes only lastCheckedUTC, so the next save stores the newer form.
		if (XMLUtil.containsAttribute(xmlElement, "lastChecked")) {
			long legacyValue = XMLUtil.getLong(xmlElement, "lastChecked");
			setLastChecked(TimeUtil.legacyLongToUTC(legacyValue));
		} else {
			setLastChecked((UTC) Encodings.decodeFromXML(XMLUtil.getString(
					xmlElement, "lastCheckedUTC")));
		}

		setCheckedBy(XMLUtil.getString(xmlElement, "checkedBy"));
	}

	@Override
	protected void fillXMLElement2(LNElement xmlElement) {
		super.fillXMLElement2(xmlElement);
		xmlElement.setAttribute("webSite", XMLUtil.toString(getWebSite()));
		xmlElement.setAttribute("purpose", XMLUtil.toString(getPurpose()));
		xmlElement.setAttribute("subsidiaries", XMLUtil.toString(getSubsidiaries()));
		xmlElement.setAttribute("employees", XMLUtil.toString(getEmployees()));
		xmlElement.setAttribute("sales", XMLUtil.toString(getSales()));
		xmlElement.setAttribute("lastCheckedUTC",
				Encodings.encodeToXML(getLastChecked()));
		xmlElement.setAttribute("checkedBy", XMLUtil.toString(getCheckedBy()));
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices 0 to 20 belong to the superclass, and indices 21 to 27 map in constant order to
		// the own fields. For example, 26 becomes case 5, the web site.
		if (index < 21) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 21) {
		case 0:
			return sales;
		case 1:
			return subsidiaries;
		case 2:
			return employees;
		case 3:
			return lastChecked;
		case 4:
			return checkedBy;
		case 5:
			return webSite;
		case 6:
			return purpose;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 21) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 21) {
		case 0:
			sales = (Integer) value;
			return;
		case 1:
			subsidiaries = (Integer) value;
			return;
		case 2:
			employees = (Integer) value;
			return;
		case 3:
			lastChecked = (UTC) value;
			return;
		case 4:
			checkedBy = (String) value;
			return;
		case 5:
			webSite = (String) value;
			return;
		case 6:
			purpose = (String) value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 21 inherited fields plus the seven declared here.
		return 28;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 21) {
			return super._ln_getFieldName(index);
		}
		switch (index - 21) {
		case 0:
			return "sales";
		case 1:
			return "subsidiaries";
		case 2:
			return "employees";
		case 3:
			return "lastChecked";
		case 4:
			return "checkedBy";
		case 5:
			return "webSite";
		case 6:
			return "purpose";
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 21) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 21) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// None of the own fields is swapped, so readSwapField and writeSwapField are not
			// reached by them.
			return false;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object readField(int index, Transaction transaction) {
		// Adds the inherited field count, so each relative constant reaches its absolute slot
		// through the current transaction's change manager.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 21, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 21, value, transaction);
	}

	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public Company(LogConstructorElement element) {
		// Passes only the element to the superclass; the NIL default of the other constructors is
		// not written here.
		super(element);
	}

	public Company(InstanceConstructorElement element) {
		super(element);
	}
}

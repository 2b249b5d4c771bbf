package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.time.TimeUtil;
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
 * A project times (and, for default projects, expenses) are booked on. It belongs to a root
 * element (a project node, a feature, a ticket or a development node), has an optional category
 * and the users assigned to it, and knows the time report assignments booked on it.
 *
 * @param <T> the type of the root element
 */
public abstract class Project<T extends PersistentListenerSubject> extends DefaultIdentifiable implements PersistentListener {

	// column headers of the project reports
	protected static final Data MONTH = UIText.DE("Monat");
	protected static final Data DAY = UIText.DE("Tag");
	// heads the column that holds the user in the time, expense and travel reports
	protected static final Data TIME_OF_DAY = UIText.DE("Mitarbeiter");
	protected static final Data BILLABLE_TIME = UIText.DE("Fakturierbare Zeit");
	protected static final Data HOURLY_RATE = UIText.DE("Stundensatz");
	protected static final Data BILLABLE_AMOUNT = UIText.DE("Fakturierbarer Betrag");
	protected static final Data TEXT = UIText.DE("Text");
	protected static final Data NET_VALUE = UIText.DE("Netto");
	protected static final Data AMOUNT = UIText.DE("Fakturierbar");

	/** Seconds of one working day (8 hours). */
	private static final double DAY_SECONDS = 8 * 3600d;

	protected Project(@NotNull T root) {
		super();
		Transaction t = Transaction.current();
		writeField(root, ROOT, t);
		writeField(new PersistentArrayList<User>(), ASSIGNED_USERS, t);
		writeField(new PersistentArrayList<TimeReportProjectAssignment>(), ASSIGNMENTS, t);
		fireListenerModified();
	}

	/** Reads what getLNXMLElement wrote (identity, name, category and assigned users). */
	protected Project(@NotNull T root, @NotNull LNElement xml) {
		super(xml);
		Transaction t = Transaction.current();
		writeField(root, ROOT, t);
		PersistentList<User> users = new PersistentArrayList<>();
		for (Object o : xml.getChildren("AssignedUser")) {
			users.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong((LNElement) o, "oid")));
		}
		writeField(users, ASSIGNED_USERS, t);
		writeField(new PersistentArrayList<TimeReportProjectAssignment>(), ASSIGNMENTS, t);
		long categoryOID = XMLUtil.getLong(xml, "categoryOID", 0L);
		if (categoryOID > 0) {
			writeField(IdentifiableManager.current().getIdentifiableThrowRuntimeException(categoryOID), CATEGORY, t);
		}
		fireListenerModified();
	}

	/**
	 * The open projects the user is assigned to, as views sorted by name; with onlyDefaultProjects
	 * only projects that take expenses (default projects).
	 */
	@NotNull
	public static List<IdentifiableView> getOpenProjects(@Nullable User user, boolean onlyDefaultProjects) {
		List<Project<?>> projects = new ArrayList<>();
		for (Iterator<Project> it = SummaIndexManager.current().getProjectClassIndex().getAllElements(); it.hasNext();) {
			Project<?> project = it.next();
			if (project.isClosed() || (onlyDefaultProjects && !(project instanceof DefaultProject))) {
				continue;
			}
			if (user == null || project.getAssignedUsersWithUsersFromUserGroups().contains(user)) {
				projects.add(project);
			}
		}
		projects.sort(Comparator.comparing(Project::getNameAsString, String.CASE_INSENSITIVE_ORDER));
		List<IdentifiableView> views = new ArrayList<>();
		for (Project<?> project : projects) {
			views.add(project.createIdentifiableView());
		}
		return views;
	}

	/** The element the project belongs to. */
	@SuppressWarnings("unchecked")
	public T getRoot() {
		return (T) readField(ROOT, Transaction.current());
	}

	/** The own name, or where none was given the name of the root element. */
	@Override
	@NotNull
	public NameData getNameData() {
		NameData own = super.getNameData();
		if (own.isNIL() && getRoot() instanceof Identifiable) {
			return ((Identifiable) getRoot()).getNameData();
		}
		return own;
	}

	@Override
	public String getNameAsString() {
		return getNameData().toString();
	}

	/** The own name only: a name made from the root element (or, for a development order, its feature) isn't kept. */
	@Override
	@NotNull
	protected NameData getXMLNameData() {
		return super.getNameData();
	}

	/** Whether no more time can be booked on the project. */
	public abstract boolean isClosed();

	@Nullable
	public SimpleCategoryMember getCategory() {
		return (SimpleCategoryMember) readField(CATEGORY, Transaction.current());
	}

	public void setCategory(@Nullable SimpleCategoryMember category) {
		writeField(category, CATEGORY, Transaction.current());
		scheduleModelEditEvent();
	}

	/** The users assigned directly (a copy). */
	@SuppressWarnings("unchecked")
	public List<User> getAssignedUsers() {
		return new ArrayList<>((PersistentList<User>) readField(ASSIGNED_USERS, Transaction.current()));
	}

	@SuppressWarnings("unchecked")
	protected void setAssignedUsers(@NotNull List<User> users) {
		PersistentList<User> list = (PersistentList<User>) readField(ASSIGNED_USERS, Transaction.current());
		list.clear();
		list.addAll(users);
		fireListenerModified();
		scheduleModelEditEvent();
	}

	public boolean isAssigned(User user) {
		return getAssignedUsersWithUsersFromUserGroups().contains(user);
	}

	/** All users who may book on the project; subclasses with user groups add their members. */
	public List<User> getAssignedUsersWithUsersFromUserGroups() {
		return getAssignedUsers();
	}

	/** The assigned users and user groups as they are shown in the panel. */
	protected List<PermissionHolder> getAssignedUsersAndUserGroups() {
		return new ArrayList<>(getAssignedUsers());
	}

	/** The assignments booked on the project (read-only). */
	@SuppressWarnings("unchecked")
	public List<TimeReportProjectAssignment> getTimeReportProjectAssignments() {
		return Collections.unmodifiableList((PersistentList<TimeReportProjectAssignment>) readField(ASSIGNMENTS, Transaction.current()));
	}

	/** The assignments sorted by day and then by user, as the reports list them. */
	protected List<TimeReportProjectAssignment> collectTimeReportProjectAssignments() {
		List<TimeReportProjectAssignment> result = new ArrayList<>(getTimeReportProjectAssignments());
		result.sort(Comparator.comparing((TimeReportProjectAssignment a) -> a.createContainer().getDay())
				.thenComparing(a -> a.getOwner().getTimeReport().getUserName().stringValue()));
		return result;
	}

	@SuppressWarnings("unchecked")
	public void addTimeReportProjectAssignment(@NotNull TimeReportProjectAssignment assignment) {
		PersistentList<TimeReportProjectAssignment> list = (PersistentList<TimeReportProjectAssignment>) readField(ASSIGNMENTS, Transaction.current());
		if (!list.contains(assignment)) {
			list.add(assignment);
			assignmentChanged(assignment);
		}
	}

	@SuppressWarnings("unchecked")
	public void removeTimeReportProjectAssignment(@NotNull TimeReportProjectAssignment assignment) {
		if (((PersistentList<TimeReportProjectAssignment>) readField(ASSIGNMENTS, Transaction.current())).remove(assignment)) {
			scheduleModelEditEvent();
		}
	}

	/** Called when an assignment on this project was added or changed. */
	protected void assignmentChanged(TimeReportProjectAssignment assignment) {
		scheduleModelEditEvent();
	}

	/** The expense rows the user booked on this project. */
	public Set<ExpenseReportRowContainer> getExpenseReportRows(User user) {
		Set<ExpenseReportRowContainer> rows = new LinkedHashSet<>();
		for (Iterator<ExpenseReport> it = SummaIndexManager.current().getExpenseReportClassIndex().getAllElements(); it.hasNext();) {
			ExpenseReport report = it.next();
			if (user.equals(report.getUser())) {
				rows.addAll(report.getExpenseReportRowContainers(this));
			}
		}
		return rows;
	}

	/** The booked days (of 8 hours) per user: the assigned users first, then the others who booked. */
	public SimpleTableReport getLimitedTimeReport() {
		Map<String, Long> secondsByUser = new LinkedHashMap<>();
		for (User user : getAssignedUsersWithUsersFromUserGroups()) {
			secondsByUser.put(user.getNameAsString(), 0L);
		}
		for (TimeReportProjectAssignment assignment : getTimeReportProjectAssignments()) {
			String user = assignment.getOwner().getTimeReport().getUserName().stringValue();
			secondsByUser.merge(user, (long) TimeUtil.getTotalSeconds(assignment.getTime()), Long::sum);
		}
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Mitarbeiter"));
		report.addRightColumn(UIText.DE("Tage"));
		for (Map.Entry<String, Long> entry : secondsByUser.entrySet()) {
			SimpleTableReport.Row row = report.addRow();
			row.addValue(entry.getKey());
			row.addValue(new FormattedNumber(entry.getValue() / DAY_SECONDS, 2, false));
		}
		report.addSumRow();
		return report;
	}

	/** Puts the category, the assigned users (and groups) and the limited time report; "name" stays the node's own. */
	public void fillPanelData(Map<String, Object> data) {
		data.put("category", getCategory() != null ? getCategory().createIdentifiableView() : null);
		data.put("assignedUsers", new ArrayList<>(getAssignedUsersAndUserGroups()));
		data.put("limitedTimeReport", getLimitedTimeReport());
	}

	/** Takes the assigned users (the User entries of "assignedUsers"); a missing key leaves them. */
	public void setPanelData(Map<String, Object> data) {
		if (data.get("assignedUsers") instanceof List) {
			List<User> users = new ArrayList<>();
			for (Object o : (List<?>) data.get("assignedUsers")) {
				if (o instanceof User) {
					users.add((User) o);
				}
			}
			setAssignedUsers(users);
		}
	}

	/** Takes the category and the assigned users of the source. */
	void copyFrom(Project<?> src) {
		setCategory(src.getCategory());
		setAssignedUsers(src.getAssignedUsers());
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		helper.registerAll(getAssignedUsers());
	}

	/** A killed user is no longer assigned. */
	@Override
	@SuppressWarnings("unchecked")
	public void subjectKilled(PersistentListenerSubject subject) {
		((PersistentList<User>) readField(ASSIGNED_USERS, Transaction.current())).remove(subject);
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getProjectClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getProjectClassIndex().remove(this);
	}

	/** Identity, name, category and assigned users; the assignments are written by their rows. */
	protected LNElement getLNXMLElement(String tagName) {
		LNElement element = getLNXMLElement(tagName, false);
		if (getCategory() != null) {
			element.setAttribute("categoryOID", XMLUtil.toString(getCategory().getObjectID()));
		}
		for (User user : getAssignedUsers()) {
			LNElement child = new LNElement("AssignedUser");
			child.setAttribute("oid", XMLUtil.toString(user.getObjectID()));
			element.addChild(child);
		}
		return element;
	}

	protected Project(LogConstructorElement element) {
		super(element);
	}

	protected Project(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 4 fields after the 3 of DefaultIdentifiable (subclasses start at 7)
	private static final int ROOT = 0;
	private static final int CATEGORY = 1;
	private static final int ASSIGNED_USERS = 2;
	private static final int ASSIGNMENTS = 3;

	private T root;
	private SimpleCategoryMember category;
	private PersistentList<User> assignedUsers;
	private PersistentList<TimeReportProjectAssignment> timeReportProjectAssignments;

	@Override
	public Object _ln_getFieldValue(int field) {
		if (field < 3) {
			return super._ln_getFieldValue(field);
		}
		switch (field - 3) {
			case ROOT:
				return root;
			case CATEGORY:
				return category;
			case ASSIGNED_USERS:
				return assignedUsers;
			case ASSIGNMENTS:
				return timeReportProjectAssignments;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int field, Object value) {
		if (field < 3) {
			super._ln_setFieldValue(field, value);
			return;
		}
		switch (field - 3) {
			case ROOT:
				root = (T) value;
				break;
			case CATEGORY:
				category = (SimpleCategoryMember) value;
				break;
			case ASSIGNED_USERS:
				assignedUsers = (PersistentList<User>) value;
				break;
			case ASSIGNMENTS:
				timeReportProjectAssignments = (PersistentList<TimeReportProjectAssignment>) value;
				break;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 7;
	}

	@Override
	public String _ln_getFieldName(int field) {
		if (field < 3) {
			return super._ln_getFieldName(field);
		}
		switch (field - 3) {
			case ROOT:
				return "root";
			case CATEGORY:
				return "category";
			case ASSIGNED_USERS:
				return "assignedUsers";
			case ASSIGNMENTS:
				return "timeReportProjectAssignments";
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int field) {
		if (field < 3) {
			return super._ln_isSwappedField(field);
		}
		if (field - 3 > ASSIGNMENTS) {
			throw new IllegalStateException("wrong index: " + field);
		}
		return false;
	}

	private Object readField(int index, Transaction t) {
		return _ln_getChangeManager(t).getFieldValue(this, index + 3, t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + 3, value, t);
	}
}

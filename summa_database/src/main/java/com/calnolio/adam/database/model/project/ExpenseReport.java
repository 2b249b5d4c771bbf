/*
 * Models one user's expense report for one month as a tree node holding two row lists, one for
 * credit card payments and one for private payments, plus two sets of expense categories.
 * getPanelData turns rows and categories into containers for the client, and setPanelData takes
 * edited containers back: it replaces both category sets and then merges the rows by object ID.
 * fillXMLElement2 and restoreFromXml write and read the same structure, with the user stored by
 * OID or, failing that, by name. The report listens to its user, so that the user's name survives
 * the user being killed, and its selected categories are put into the killing veto set.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.timereport.UserAndMonthTreeDataNode;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpenseReport
		extends TaskableNode
		implements KillingVetoer, PersistentListener {

	private static String[] dpSectionNames = new String[] {"com.calnolio.adam.client.sections.project.ExpenseReportDPSection"};

	private User user;

	/**
	 * Read only while user is null; it is filled from the user in subjectKilled or from the
	 * "userName" XML attribute, and it starts as Name.NIL so that string concatenation never sees
	 * null.
	 */
	private Name userName;

	/**
	 * Persistent int form of the report month, produced by Month.toPersistent and turned back into
	 * a Month by MonthFactory.createMonth wherever the month is read or displayed.
	 */
	private int month;

	/**
	 * Categories selectable for credit card rows; containsCreditCardCategory and fillKillingVetos
	 * read this set.
	 */
	private PersistentSet<ExpenseCategory> creditCardExpenseCategories;

	private PersistentSet<ExpenseCategory> privateExpenseCategories;

	private PersistentList<ExpenseReportRow> creditCardRowList;

	private PersistentList<ExpenseReportRow> privateRowList;


	/**
	 * The collections are created before the month check, the current user becomes the report's
	 * user, and both category sets start with the whole category list of the expense category
	 * model.
	 */
	public ExpenseReport(Month reportMonth) {
		super();
		// we need an empty Name, not "null-Name"
		userName = Name.NIL;
		creditCardExpenseCategories = new PersistentHashSet();
		privateExpenseCategories = new PersistentHashSet();
		creditCardRowList = new PersistentArrayList();
		privateRowList = new PersistentArrayList();
		if (reportMonth == null) {
			throw new IllegalUserActionException(UIText.DE("Einer neuen Spesenabrechnung muss immer ein Gültigkeitsmonat mitgegeben werden."));
		}
		month = reportMonth.toPersistent();
		setUser(UserModel.currentUser());
		setSymbol(Symbol.DOCUMENT_16);
		setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		setExpenseCategories(SummaRoot.current().getExpenseCategoryModel().getCategoryList(), SummaRoot.current().getExpenseCategoryModel().getCategoryList());
	}

	/**
	 * The collections must exist before restoreFromXml, because restoreFromXml adds rows to them
	 * and replaces their categories.
	 */
	public ExpenseReport(LNElement element) {
		super(element);
		// we need an empty Name, not "null-Name"
		userName = Name.NIL;
		creditCardExpenseCategories = new PersistentHashSet();
		privateExpenseCategories = new PersistentHashSet();
		creditCardRowList = new PersistentArrayList();
		privateRowList = new PersistentArrayList();
		restoreFromXml(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.EXPENSE_REPORT;
	}

	/**
	 * The display name is the user name, or the kept userName once the user is gone, followed by "
	 * - " and the month name, so a report keeps its label after its user is killed.
	 */
	@Override
	public String getNameAsString() {
		if (user == null) {
			return userName + " - " + MonthFactory.createMonth(month).getName();
		} else {
			return user.getNameAsString() + " - " + MonthFactory.createMonth(month).getName();
		}
	}

	@Override
	@NotNull
	public NameData getNameData() {
		if (user == null) {
			return Name.valueOf(userName + " - " + MonthFactory.createMonth(month).getName());
		} else {
			return Name.valueOf(user.getName().stringValue() + " - " + MonthFactory.createMonth(month).getName());
		}
	}

	/**
	 * Same fallback as the name methods: the live user's name takes precedence over the stored
	 * userName.
	 */
	public Name getUserName() {
		if (user == null) {
			return userName;
		} else {
			return user.getName();
		}
	}

	/**
	 * The panel map gets the month, a user view (built only from the kept name when the user is
	 * gone), open projects, and the two row lists and two category sets as container lists under
	 * fixed keys that setPanelData reads back.
	 */
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> result = super.getPanelData();
		result.put("month", MonthFactory.createMonth(month));
		if (user == null) {
			result.put("user", new IdentifiableView(userName, null));
		} else {
			result.put("user", user.createIdentifiableView());
		}

		// user may be null here when the user has been killed.
		result.put("openProjects", Project.getOpenProjects(user, true));

		List<ExpenseReportRowContainer> crTempList = new ArrayList(creditCardRowList.size());
		for (ExpenseReportRow c : creditCardRowList) { // NOPMD
			crTempList.add(c.createContainer(ExpenseReportRowContainer.TypeOfPayment.COMPANY_EURO_CARD)); // NOPMD
		}
		result.put("creditCardRows", crTempList);

		List<ExpenseReportRowContainer> pTempList = new ArrayList(privateRowList.size());
		for (ExpenseReportRow p : privateRowList) { // NOPMD
			pTempList.add(p.createContainer(ExpenseReportRowContainer.TypeOfPayment.PRIVATE)); // NOPMD
		}
		result.put("privateRows", pTempList);

		List<Object> cceTempList = new ArrayList(creditCardExpenseCategories.size());
		for (ExpenseCategory cce : creditCardExpenseCategories) { // NOPMD
			cceTempList.add(cce.createDataContainer()); // NOPMD
		}
		result.put("creditCardExpenseCategories", cceTempList);

		List<Object> pceTempList = new ArrayList(privateExpenseCategories.size());
		for (ExpenseCategory pce : privateExpenseCategories) { // NOPMD
			pceTempList.add(pce.createDataContainer()); // NOPMD
		}
		result.put("privateExpenseCategories", pceTempList);

		return result;
	}

	/**
	 * Categories are replaced before the rows are merged. Private rows are then merged with type 1
	 * and credit card rows with type 2, and these values are passed on to each row's
	 * updateFromContainer.
	 */
	@Override
	public void setPanelData(Map<String, Object> path) {
		super.setPanelData(path);

		// copy expense categories
		setExpenseCategories((List<ExpenseCategory>) path.get("creditCardExpenseCategories"),
		                     (List<ExpenseCategory>) path.get("privateExpenseCategories"));

		// synchronize private row list
		List<ExpenseReportRowContainer> privateRowPath = (List<ExpenseReportRowContainer>) path.get("privateRows");
		syncRows(privateRowList, privateRowPath, (byte) 1);

		// synchronize credit card row list
		List<ExpenseReportRowContainer> creditCardRowPath = (List<ExpenseReportRowContainer>) path.get("creditCardRows");
		syncRows(creditCardRowList, creditCardRowPath, (byte) 2);
	}

	/**
	 * Copying is refused, which matches newInstance and configureNode below throwing
	 * UnsupportedOperationException.
	 */
	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	protected TreeDataNode doCreateTreeDataNode() {
		// The tree node carries the user name and the month, so tree views can show both without
		// loading the report, and the number of task nodes.
		return new UserAndMonthTreeDataNode(getObjectID(), getNameData(), this.getClass().getName(), getUserName(), getMonth(),
		                                    IdentifiableUtil.getURIPath(this), TaskableComponentConfiguration.create(getTaskNodes().size()));
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getExpenseReportClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getExpenseReportClassIndex().remove(this);
	}

	@Override
	protected HierarchyElement newInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Rows of both lists are killed before the node itself, so no row outlives its report.
	 */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		for (ExpenseReportRow r : creditCardRowList) { // NOPMD
			r.kill(hints);
		}
		for (ExpenseReportRow r : privateRowList) { // NOPMD
			r.kill(hints);
		}
		super.doKill(hints);
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(dpSectionNames);
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.empty();
	}

	public User getUser() {
		return user;
	}

	/**
	 * Returns the containers of all rows that belong to the given project.
	 *
	 * @param project must be set
	 * @param user    may be null; if set, it is written as user name into each container
	 * @return a list of ExpenseReportRowContainer objects
	 */
	public List<ExpenseReportRowContainer> getExpenseReportRowContainers(Project project, @Nullable String user) {
		// Credit card rows come first and private rows after them, each in list order. Projects
		// are compared with Util.equals, and the user name is overwritten only when a non-null
		// name is passed in.
		List<ExpenseReportRowContainer> result = new ArrayList();
		for (ExpenseReportRow row : creditCardRowList) { // NOPMD
			if (Util.equals(row.getProject(), project)) {
				ExpenseReportRowContainer c = row.createContainer(ExpenseReportRowContainer.TypeOfPayment.COMPANY_EURO_CARD); // NOPMD
				if (user != null) {
					c.setUserName(user);
				}
				result.add(c);
			}
		}
		for (ExpenseReportRow row : privateRowList) { // NOPMD
			if (Util.equals(row.getProject(), project)) {
				ExpenseReportRowContainer c = row.createContainer(ExpenseReportRowContainer.TypeOfPayment.PRIVATE); // NOPMD
				if (user != null) {
					c.setUserName(user);
				}
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Leaves each container's user name as the row created it.
	 */
	public List<ExpenseReportRowContainer> getExpenseReportRowContainers(Project project) {
		return getExpenseReportRowContainers(project, null);
	}

	Month getMonth() { // NOCS
		return MonthFactory.createMonth(this.month);
	}

	boolean containsCreditCardCategory(ExpenseCategory category) {
		return creditCardExpenseCategories.contains(category);
	}

	boolean containsPrivateCategory(ExpenseCategory category) {
		return privateExpenseCategories.contains(category);
	}

	/**
	 * Signals a listener change because register() registers with the current user.
	 */
	private void setUser(User newUser) {
		user = newUser;
		fireListenerModified();
	}

	/**
	 * Both sets are cleared and refilled, so duplicate entries in the input collapse.
	 * fireVetoerModified follows because fillKillingVetos reads exactly these sets.
	 */
	private void setExpenseCategories(List<ExpenseCategory> crCat,
	                                  List<ExpenseCategory> priCat) {
		creditCardExpenseCategories.clear();
		creditCardExpenseCategories.addAll(crCat);
		privateExpenseCategories.clear();
		privateExpenseCategories.addAll(priCat);
		fireVetoerModified();
	}

	/**
	 * Puts every category selected in either set into the veto set, so the vetoes always follow
	 * the latest setExpenseCategories.
	 */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetoSet) {
		vetoSet.addAll(creditCardExpenseCategories);
		vetoSet.addAll(privateExpenseCategories);
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		helper.register(user);
	}

	/**
	 * Reacts only when the killed subject is the report's user. The name is copied before user is
	 * cleared, so the name methods, the panel data and the XML output still show it.
	 */
	public void subjectKilled(PersistentListenerSubject obj) {
		// keep the user's name if the killed object is the user
		if (Util.equals(obj, user)) {
			userName = user.getName();
			user = null;
		}
	}

	/**
	 * Rebuilds target in the order of containers. A container with object ID -1 becomes a new row,
	 * a container whose ID matches an existing row updates that row and puts it back, and a
	 * container whose ID matches nothing is skipped. Rows that no container claims are killed at
	 * the end. Example: target [A(id 5), B(id 7)] with containers [id 7, id -1] gives [B updated,
	 * new row], and A is killed.
	 */
	private void syncRows(List<ExpenseReportRow> target, List<ExpenseReportRowContainer> containers, byte syncType) {
		// Snapshot of the existing rows, taken before target is cleared, so they can still be
		// matched by ID and the leftovers found.
		List<ExpenseReportRow> tobeDeleted = new ArrayList(target);
		target.clear();
		for (ExpenseReportRowContainer rc : containers) { // NOPMD
			if (rc.getObjectID() == -1) {
				ExpenseReportRow r = new ExpenseReportRow(this);
				r.updateFromContainer(rc, syncType);
				target.add(r);
				continue;
			}
			for (ExpenseReportRow r : tobeDeleted) { // NOPMD
				if (r.getObjectID() == rc.getObjectID()) {
					r.updateFromContainer(rc, syncType);
					target.add(r); // NOPMD
					// Removing during the iteration is only possible because the loop breaks right
					// after it, and the removal keeps a row from being matched twice or killed.
					tobeDeleted.remove(r);
					break; // NOPMD: this is a justified exit from the "for"-loop.
				}
			}
		}

		// remove rows, that are not needed anymore
		for (ExpenseReportRow r : tobeDeleted) { // NOPMD
			r.kill();
		}
	}

	/**
	 * Either userOID or userName is written, never both, which lets restoreFromXml choose by
	 * userOID > 0. Categories are stored only as "oid" references.
	 */
	@Override
	protected void fillXMLElement2(LNElement element) {
		if (user != null) {
			element.setAttribute("userOID", XMLUtil.toString(user.getObjectID()));
		} else {
			element.setAttribute("userName", XMLUtil.toString(userName.stringValue()));
		}
		element.setAttribute("month", XMLUtil.toString(month));

		LNElement crRowElement = new LNElement("CreditCardRows");
		element.addChild(crRowElement);
		for (ExpenseReportRow r : creditCardRowList) { // NOPMD
			crRowElement.addChild(r.getLNXMLElement("CreditCardRow"));
		}

		LNElement pRowElement = new LNElement("PrivateRows");
		element.addChild(pRowElement);
		for (ExpenseReportRow r : privateRowList) { // NOPMD
			pRowElement.addChild(r.getLNXMLElement("PrivateRow"));
		}

		LNElement crCatElement = new LNElement("CreditCardExpenseCategories");
		element.addChild(crCatElement);
		for (ExpenseCategory c : creditCardExpenseCategories) { // NOPMD
			LNElement crCat = new LNElement("ExpenseCategory");
			crCat.setAttribute("oid", XMLUtil.toString(c.getObjectID()));
			crCatElement.addChild(crCat);
		}
		// write the oids of the selected private expense categories
		LNElement pCatElement = new LNElement("PrivateExpenseCategories");
		element.addChild(pCatElement);
		for (ExpenseCategory c : privateExpenseCategories) { // NOPMD
			LNElement pCat = new LNElement("ExpenseCategory");
			pCat.setAttribute("oid", XMLUtil.toString(c.getObjectID()));
			pCatElement.addChild(pCat);
		}
	}

	/**
	 * Rows are rebuilt here, but categories and the user are looked up by OID through
	 * XMLRestoreContext, which throws a runtime exception if a reference cannot be resolved.
	 */
	private void restoreFromXml(LNElement element) {
		// find corresponding user object via object ID or set
		// userName to the one, that is saved in the xml file
		long userOID = XMLUtil.getLong(element, "userOID");
		// An OID greater than zero means a live user was saved; otherwise the saved name is used
		// and user stays null.
		if (userOID > 0) {
			setUser((User) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "userOID"));
		} else {
			userName = Name.valueOf(XMLUtil.getString(element, "userName"));

		}
		month = XMLUtil.getInteger(element, "month");

		for (LNElement elem : (List<LNElement>) (List) element.getChild("CreditCardRows").getChildren()) {
			List<ExpenseReportRow> temp = new ArrayList();
			// The row constructor may report further rows through temp::add; they are appended
			// right after the row itself, keeping their order.
			ExpenseReportRow r = new ExpenseReportRow(this, elem, temp::add);
			creditCardRowList.add(r);
			creditCardRowList.addAll(temp);
		}

		// Private rows are restored the same way as credit card rows, including the extra rows
		// collected in temp.
		for (LNElement elem : (List<LNElement>) (List) element.getChild("PrivateRows").getChildren()) {
			List<ExpenseReportRow> temp = new ArrayList();
			ExpenseReportRow r = new ExpenseReportRow(this, elem, temp::add);
			privateRowList.add(r);
			privateRowList.addAll(temp);
		}

		// add the expense categories from the xml
		List<ExpenseCategory> crCategories = new ArrayList();
		for (LNElement e : (List<LNElement>) (List) element.getChild("CreditCardExpenseCategories").getChildren()) {
			ExpenseCategory cat = (ExpenseCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(e, "oid");
			crCategories.add(cat);
		}
		List<ExpenseCategory> pCategories = new ArrayList();
		for (LNElement e2 : (List<LNElement>) (List) element.getChild("PrivateExpenseCategories").getChildren()) {
			ExpenseCategory cat = (ExpenseCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(e2, "oid");
			pCategories.add(cat);
		}
		// Replaces the empty sets created by the constructor and fires the vetoer change for the
		// restored categories.
		setExpenseCategories(crCategories, pCategories);
	}

}

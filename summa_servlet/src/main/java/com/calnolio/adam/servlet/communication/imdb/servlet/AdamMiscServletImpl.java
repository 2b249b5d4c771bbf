package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.develop.DevOrderNode;
import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.employee.AbstractEmployeeForm;
import com.calnolio.adam.database.model.employee.AnonymousRatingForm;
import com.calnolio.adam.database.model.employee.EmployeeForm;
import com.calnolio.adam.database.model.employee.EmployeePosition;
import com.calnolio.adam.database.model.employee.RootEmployeeForm;
import com.calnolio.adam.database.model.externalexpensesproject.ExternalExpensesProjectNode;
import com.calnolio.adam.database.model.feature.FeatureNode;
import com.calnolio.adam.database.model.lucanetengage.CalnoLioEngageForm;
import com.calnolio.adam.database.model.project.Calendar;
import com.calnolio.adam.database.model.project.ExpenseReport;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.adam.database.model.project.TimeReport;
import com.calnolio.adam.database.model.sales.Company;
import com.calnolio.adam.database.model.voting.VotingNode;
import com.calnolio.adam.servlet.communication.imdb.util.FeatureBuilder;
import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.security.Password;
import com.calnolio.lisa.security.PasswordHash;
import com.calnolio.lisa.security.Signature;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.UTC;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side of the miscellaneous adam calls: forms, votings, projects, reports and dev nodes.
 * Objects are looked up by ID in the identifiable manager; the parameter names of the interface
 * don't always tell what the client sends (see the comments at each method).
 */
public final class AdamMiscServletImpl extends AbstractIMDBServlet implements AdamMiscServlet {

	private static <T> T find(long objectID) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException ex) {
			throw new ServerAccessException(ex);
		}
	}

	@Nullable
	private static <T> T findOptional(@Nullable Long objectID) throws ServerAccessException {
		return objectID == null ? null : find(objectID);
	}

	/** Adds the node below the parent and names it; a null name keeps the node's own name. */
	private static void addNamed(long parentID, @NotNull Node node, @Nullable Name name) throws ServerAccessException {
		Node parent = find(parentID);
		parent.addChild(node);
		if (name != null) {
			node.setName((NameData) name);
		}
	}

	/** The user with the given login; the client sends logins checked against its user list. */
	@NotNull
	private static User findUserByLogin(@NotNull String login) throws ServerAccessException {
		for (Iterator<User> it = UserModel.current().getUserIterator(); it.hasNext(); ) {
			User user = it.next();
			if (login.equals(user.getNameAsString())) {
				return user;
			}
		}
		throw new ServerAccessException(UIText.textDE("Der Benutzer '%1' existiert nicht!").param("%1", login).build());
	}

	/**
	 * The client sends the form category (the form takes its categories from the rating profile), the rating profile,
	 * the employee, optionally the consultant (the second person in the talk) and an additional form (the team leader's
	 * form, which annual and trimester talks rate), no meeting date, and whether the employee works in HR. The user
	 * who makes the form leads the talk; the consultant is its four-eyes team leader.
	 */
	@Override
	public void createEmployeeForm(@NotNull Name employeeName, TalkType talkType, long toParentID, long formCategoryID,
								   long employeePositionID, long employeeID, @Nullable Long consultantID,
								   @Nullable Long lastMeetingDate, @Nullable Long additionalFormID, boolean isAddedToEmployee)
			throws ServerAccessException {
		EmployeePosition position = find(employeePositionID);
		User employee = find(employeeID);
		User consultant = findOptional(consultantID);
		AbstractEmployeeForm teamLeaderForm = findOptional(additionalFormID);
		EmployeeForm form = new EmployeeForm(employeeName, talkType, employee, UserModel.currentUser(), teamLeaderForm, consultant,
				position, null, isAddedToEmployee);
		Node parent = find(toParentID);
		parent.addChild(form);
	}

	/** The client sends parent, employee, team leader, department head, previous form and the HR flag. */
	@Override
	public void createCalnoLioEngageForm(@NotNull Name employeeName, @NotNull CalnoLioEngageTalkType talkType, long toParentID,
										 long formCategoryID, long employeeID, @Nullable Long consultantID,
										 @Nullable Long lastMeetingDate, boolean isAddedToEmployee) throws ServerAccessException {
		User employee = find(formCategoryID);
		User teamLeader = find(employeeID);
		User departmentHead = findOptional(consultantID);
		CalnoLioEngageForm previousForm = findOptional(lastMeetingDate);
		CalnoLioEngageForm form = new CalnoLioEngageForm(employeeName, talkType, employee, teamLeader, departmentHead,
				isAddedToEmployee, previousForm);
		Node parent = find(toParentID);
		parent.addChild(form);
	}

	@Override
	public void updateResetCalnoLioEngageFormSignatures(long engageFormRootID) throws ServerAccessException {
		CalnoLioEngageForm form = find(engageFormRootID);
		form.resetSignatures();
	}

	@Override
	public void executeWritingSendVotings(long votingMasterId, @NotNull List<VotingOptionContainer> optionsAndRecipients)
			throws ServerAccessException {
		VotingNode voting = find(votingMasterId);
		voting.sendVotings(optionsAndRecipients);
	}

	@Override
	public void executeWritingCloseVoting(long votingMasterID) throws ServerAccessException {
		VotingNode voting = find(votingMasterID);
		voting.closeVoting();
	}

	/** The client sends the parent folder, the raters, the form to rate and the name. */
	@Override
	public void createAnonymousRatingForms(long targetPositionId, @NotNull List<UserTreeDataNode> proposedRaters,
										   long newNodeParentId, @NotNull Name newNodeName) throws ServerAccessException {
		Node parent = find(targetPositionId);
		AbstractEmployeeForm formToRate = find(newNodeParentId);
		for (UserTreeDataNode rater : proposedRaters) {
			User user = find(rater.getObjectID());
			AnonymousRatingForm form = new AnonymousRatingForm(user, formToRate);
			parent.addChild(form);
			form.setName((NameData) newNodeName);
		}
	}

	/** The client sends the company node, the user who checked and the time. */
	@Override
	public void updateCompanyAddressChecked(long userNodeID, String addressID, @NotNull UTC date) throws ServerAccessException {
		Company company = find(userNodeID);
		company.setAddressChecked(addressID, date);
	}

	@Override
	public void createDevOrderNode(@NotNull DevOrderType type, long toParentID, Name name) throws ServerAccessException {
		addNamed(toParentID, new DevOrderNode(type), name);
	}

	@Override
	public void createTimeReport(long toParentID, Month month) throws ServerAccessException {
		Node parent = find(toParentID);
		parent.addChild(new TimeReport(month));
	}

	@Override
	public void createCalendar(@NotNull Month month, long toParentID) throws ServerAccessException {
		Node parent = find(toParentID);
		parent.addChild(new Calendar(month));
	}

	/** The client sends the category and the transaction currency. */
	@Override
	public void createProjectNode(long toParentID, Name name, long abstractCustomerID, long defaultRateID) throws ServerAccessException {
		TransactionCurrency currency = find(defaultRateID);
		SimpleCategoryMember category = find(abstractCustomerID);
		ProjectNode node = new ProjectNode(currency);
		addNamed(toParentID, node, name);
		node.setCategory(category);
	}

	@Override
	public void createExternalExpensesProjectNode(long toParentID, Name name, long abstractCustomerID, long defaultRateID)
			throws ServerAccessException {
		TransactionCurrency currency = find(defaultRateID);
		SimpleCategoryMember category = find(abstractCustomerID);
		ExternalExpensesProjectNode node = new ExternalExpensesProjectNode(currency);
		addNamed(toParentID, node, name);
		node.setCategory(category);
	}

	/**
	 * The client sends the release ID, then the logins of stakeholder, captain and solution
	 * architect, then whether QA and documentation are relevant. The feature keeps the release and
	 * the three in its team; the feature captain captains the tickets the feature builder assigns.
	 */
	@Override
	public void createFeatureNode(long toParentID, Name name, long startPhaseDeterminationMode, @NotNull String startPhase,
								  @NotNull String plannedEndPhase, @NotNull String plannedEffortUnits, boolean isPlanningWithEpics,
								  boolean hasPlanningPoker) throws ServerAccessException {
		SimpleCategoryMember release = find(startPhaseDeterminationMode);
		User stakeholder = findUserByLogin(startPhase);
		User captain = findUserByLogin(plannedEndPhase);
		User solutionArchitect = findUserByLogin(plannedEffortUnits);
		FeatureNode node = new FeatureNode();
		addNamed(toParentID, node, name);
		node.setPanelData(Collections.singletonMap("release", release));
		node.assignRole("stakeholder", stakeholder);
		node.assignRole("captain", captain);
		node.assignRole("solArc", solutionArchitect);
		FeatureBuilder.buildChildrenTickets(node, captain, isPlanningWithEpics ? captain : null, hasPlanningPoker ? captain : null);
	}

	@Override
	public void createExpenseReport(long toParentID, @NotNull Month selectedMonth) throws ServerAccessException {
		Node parent = find(toParentID);
		parent.addChild(new ExpenseReport(selectedMonth));
	}

	/**
	 * Refused: the model has no licensable file node to build from the upload, and licensing files
	 * needs a licence this server doesn't have.
	 */
	@Override
	public void createLicensableDOMFileNode(@NotNull String key, long filesFolderID) throws ServerAccessException {
		throw new ServerAccessException(UIText.DE("Lizenzierbare Dateien können auf diesem Server nicht angelegt werden!"));
	}

	/** The client sends the folder, the employee, the position and the optional previous form. */
	@Override
	public void createRootEmployeeForm(@NotNull Name employeeName, long formCategoryID, long employeePositionID, long employeeID,
									   @Nullable Long consultantID) throws ServerAccessException {
		User employee = find(employeePositionID);
		EmployeePosition position = find(employeeID);
		AbstractEmployeeForm previousForm = findOptional(consultantID);
		RootEmployeeForm form = new RootEmployeeForm(employeeName, employee, position, previousForm);
		Node parent = find(formCategoryID);
		parent.addChild(form);
	}

	/**
	 * The client signs with the hash of the employee's password made with the stored salt
	 * (SessionServlet.readSalt); the form checks it against the employee's credential.
	 */
	@Override
	public void executeWritingSignEmployee(long employeeFormID, Signature signature) throws ServerAccessException {
		EmployeeForm form = find(employeeFormID);
		if (!(signature instanceof PasswordHash)) {
			throw new ServerAccessException(UIText.DE("Die Unterschrift kann nicht geprüft werden!"));
		}
		try {
			form.signEmployee(Password.valueOf((PasswordHash) signature));
		} catch (LNAuthenticateException | LockingException ex) {
			throw new ServerAccessException(ex);
		}
	}

	@Override
	public void executeWritingNextStep(long employeeFormID, Phase nextPhase, PhaseState state) throws ServerAccessException {
		EmployeeForm form = find(employeeFormID);
		try {
			form.nextStep(nextPhase, state);
		} catch (LockingException ex) {
			throw new ServerAccessException(ex);
		}
	}

	@Override
	public void executeWritingSetPhase(long employeeFormID, @NotNull Phase nextPhase, @NotNull PhaseState state) throws ServerAccessException {
		EmployeeForm form = find(employeeFormID);
		try {
			form.setPhase(nextPhase, state);
		} catch (LockingException ex) {
			throw new ServerAccessException(ex);
		}
	}

	/** The client calls this for anonymous rating forms, to finish or to reopen them. */
	@Override
	public void executeWritingSetFinished(long employeeFormID, boolean finishImmediately) throws ServerAccessException {
		AnonymousRatingForm form = find(employeeFormID);
		form.setFinished(finishImmediately);
	}

	@Override
	public void executeWritingUnblockEmployeeForm(long employeeFormRootID) throws ServerAccessException {
		EmployeeForm form = find(employeeFormRootID);
		form.unblock();
	}

	@Override
	public void executeWritingUnblockEngageForm(long engageFormRootID) throws ServerAccessException {
		CalnoLioEngageForm form = find(engageFormRootID);
		form.unblock();
	}
}

/*
 * Shows one employee form in a detail panel: a collapsible general panel whose labels, fields and
 * links are bound to keys of the section model, with a tab manager holding ten form tabs below it.
 * Calls run in a fixed order. initDPSection creates the type label, the navigation links and the
 * layout. activate refreshes tabs and action links from the current phase, phase state, role and
 * HR permission, then registers the property and action listeners, which deactivate removes again.
 * The finish and set-phase links send phase changes to the server through AdamMiscServlet and show
 * an error dialog when that call fails.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.client.sections.employee.employeeform.AchievementsAndFailuresEmployeeFormDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.ControllingDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.DevelopmentDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.PerformanceReviewDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.RatingDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.SalaryAdjustmentDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.SatisfactionRatingDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.SignatureDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.TaskDescriptionDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.TeamLeaderRatingDPSectionTab;
import com.calnolio.adam.client.sections.employee.hr.ChangePhaseAndPhaseStateDialogCreator;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.NavigatablePanelHyperlink;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The fields model and context used throughout are not declared here; they come from the
 * superclass chain and are read by every listener and update method below.
 */
public class EmployeeFormDPSection extends NonScrollingDPSection {
	/**
	 * Minimum editor size.
	 */
	public static final Dimension EDITOR_MINIMUM_SIZE = new Dimension(-1, 30);

	/**
	 * Made collapsible in createLayout through enableToggling under the key
	 * employeeFormGeneralPanel.
	 */
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);

	/**
	 * Kept as a field so updateTabs can hide it together with the explanations link when the role
	 * has no read access.
	 */
	private final LNLabel actionsCaption = LNLabel.createCaption(UIText.DE("Aktionen:"));
	
	/**
	 * Built in the constructor from all ten tab fields; init, UI creation, activate, deactivate
	 * and usability go through the manager, while updateTabs addresses each tab directly.
	 */
	private final DPSectionTabManager tabManager;
	
	private final ControllingDPSectionTab controllingTab = new ControllingDPSectionTab();
	
	private final TaskDescriptionDPSectionTab taskDescriptionTab = new TaskDescriptionDPSectionTab();

	private final AchievementsAndFailuresEmployeeFormDPSectionTab achievementsTab =
		new AchievementsAndFailuresEmployeeFormDPSectionTab();
	
	private final RatingDPSectionTab ratingTab = new RatingDPSectionTab();
	
	private final TeamLeaderRatingDPSectionTab teamLeaderRatingTab = TeamLeaderRatingDPSectionTab.createForEmployeeForm();
	
	private final SalaryAdjustmentDPSectionTab salaryAdjustmentTab = new SalaryAdjustmentDPSectionTab();
	
	private final DevelopmentDPSectionTab developmentTab = new DevelopmentDPSectionTab();
	
	private final SatisfactionRatingDPSectionTab satisfactionRatingTab = new SatisfactionRatingDPSectionTab();
	
	private final PerformanceReviewDPSectionTab performanceReviewTab = new PerformanceReviewDPSectionTab();
	
	private final SignatureDPSectionTab signatureTab = new SignatureDPSectionTab();
	
	/**
	 * Not final because it can only be created in initDPSection, which needs the detail panel
	 * context; it is null before init, so activate, deactivate and setUsableComponents must not
	 * run first.
	 */
	private PanelTypeLabel typeLabel;
	
	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

	private final NameAndSymbolPanelLabel<TalkType> talkTypeLabel =
		new NameAndSymbolPanelLabel<TalkType>(TalkType::getText).bold();

	private final NameAndSymbolPanelLabel<Phase> phaseLabel =
		new NameAndSymbolPanelLabel<Phase>(Phase::getText, Phase::getMainSymbol).bold();

	private final NameAndSymbolPanelLabel<PhaseState> phaseStateLabel =
		new NameAndSymbolPanelLabel<PhaseState>(PhaseState::getText).bold();
	
	/**
	 * The three user labels render a user node as its login name, wrapped as Text, plus the node's
	 * tree symbol.
	 */
	private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel =
		new NameAndSymbolPanelLabel<UserTreeDataNode>(
				node -> Text.safeValueOf(node.getLoginName()),
				TreeDataNode::getSymbol);
	
	private final NameAndSymbolPanelLabel<UserTreeDataNode> teamLeaderLabel =
		new NameAndSymbolPanelLabel<UserTreeDataNode>(
				node -> Text.safeValueOf(node.getLoginName()),
				TreeDataNode::getSymbol);
	
	/**
	 * Unlike the other two user labels, this one also gets a supplier for a text meaning no
	 * four-eyes supervisor; it shares the model key additionalTeamLeader with the selection field
	 * below.
	 */
	private final NameAndSymbolPanelLabel<UserTreeDataNode> additionalTeamLeaderLabel =
		new NameAndSymbolPanelLabel<UserTreeDataNode>(
				node -> Text.safeValueOf(node.getLoginName()),
				TreeDataNode::getSymbol,
				() -> UIText.DE("Keine 4-Augen-Führungskraft"));

	/**
	 * Bound in initDPSection with config USER_OR_NULL; updateAdditionalTeamLeaderVisibility shows
	 * either this field or the label above, never both.
	 */
	private final UserSelectionField additionalTeamLeaderField = new UserSelectionField();
	
	/**
	 * Shares a grid cell with previousFormLink; updatePreviousFormVisibility keeps exactly one of
	 * the two visible.
	 */
	private final LNLabel noPreviousFormLabel = LNLabel.createText(UIText.DE("Kein Vorgängerformular"));

	/**
	 * Shares a grid cell with teamLeaderFormLink; updateTeamLeaderFormVisibility keeps exactly one
	 * of the two visible.
	 */
	private final LNLabel noFormLabel = LNLabel.createText(UIText.DE("Kein Formular"));
	
	private final PanelCheckBox hrEmployeeCheckBox = new PanelCheckBox();

	private final LNHyperlink explanationsLink = new LNHyperlink();
	
	private final LNHyperlink finishLink = new LNHyperlink(UIText.DE("Fertig"));

	private final LNHyperlink setPhaseLink = new LNHyperlink(UIText.DE("Phase setzen"));

	/**
	 * Listeners are stored in fields so that deactivate removes the very instance activate added;
	 * a fresh lambda at removal would be a different object and the old one would stay registered.
	 */
	private final PropertyChangeListener previousFormListener = event -> updatePreviousFormVisibility();
	
	private final PropertyChangeListener teamLeaderFormListener = event -> updateTeamLeaderFormVisibility();
	
	/**
	 * The three navigation links need the detail panel context and the navigation function, so
	 * they are created in initDPSection and are null until then.
	 */
	private NavigatablePanelHyperlink employeePositionLink;
	
	private NavigatablePanelHyperlink teamLeaderFormLink;
	
	private NavigatablePanelHyperlink previousFormLink;
	
	/**
	 * property change listener on phase and phaseState property
	 * update tabs and buttons visibility
	 */
	private final PropertyChangeListener phaseChangeListener = event -> {
		// updateTabs also recalculates the four-eyes visibility, so a phase change out of the
		// range INIT to EMPLOYEE swaps the selection field back to the label.
		updateTabs();
		updateFinishButton();
	};

	/**
	 * property change listener on sign property. update finish button
	 */
	private final PropertyChangeListener signatureChangeListener = event -> updateFinishButton();

	/**
	 * finish ui action. opens dialog to confirm action. proceeds to next step
	 */
	private final ActionListener finishActionListener = event -> {
		// Values are read from the model at click time, so the action works on the phase and state
		// shown at that moment.
		PhaseState phaseState = (PhaseState)model.getValue("phaseState");
		Phase phase = (Phase)model.getValue("phase");
		EmployeeRole role = (EmployeeRole)model.getValue("role");

		IdentifiableView currentExplorerNode = null;
		try {
			currentExplorerNode = DefaultDPSectionModel
				.getCurrentExplorerNode((IdentifiableView)context.getCurrentExplorerNode());

			// An open phase needs a Yes in the confirmation dialog, and a No changes nothing; in
			// both branches the call made is executeWritingNextStep with the form's object id and
			// the current phase and state.
			if (phaseState != PhaseState.FINISHED) { // finish current phase
				if (LNOptionPane.showYesNoDialog(this, finishLink.getTextAsData(),
												 UIText.textDE(
													 "Soll die Bearbeitung der Phase '%1' unwiderruflich beendet werden?")
													 .param("%1", phase.getText()).build())) {
					((AdamMiscServlet)ServletAccess.get(AdamMiscServlet.class)).executeWritingNextStep(
						currentExplorerNode.getObjectID(), phase, phaseState);
				}
			} else { // start next phase
				if (phase == Phase.SIGN) { return; } // there is no phase after SIGN
				
				// This branch sends without a confirmation dialog; other roles without the HR
				// permission get no reaction, and updateFinishButton already hides the link from
				// them in this state.
				if (role == EmployeeRole.SUPERVISOR
						|| SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
					// supervisor and hr may start the next phase
					((AdamMiscServlet)ServletAccess.get(AdamMiscServlet.class)).executeWritingNextStep(
						currentExplorerNode.getObjectID(), phase, phaseState);
				}
			}
		} catch (ServerAccessException ex) {
			// Failures of the servlet lookup or call are shown with the finish link's current text
			// as title, which is either Fertig or the next-phase text.
			LNExceptionDialogCreator.newDialog(context)
				.withTitle(finishLink.getTextAsData())
				.withMessage(LNException.getMessageDataFrom(ex))
				.withThrowable(ex)
				.show();
		}
	};
	
	/**
	 * Reachable only for holders of the HR permission, since updateTabs shows setPhaseLink only to
	 * them.
	 */
	private final ActionListener setPhaseActionListener = event -> {
		// The dialog starts from the model's current phase; its result carries the chosen phase
		// and phase state, or that it was cancelled.
		ChangePhaseAndPhaseStateDialogCreator.Result result = ChangePhaseAndPhaseStateDialogCreator.showDialog(getDetailPanelContext(),
				(Phase)getDPSectionModel().getValue("phase"), getDetailPanelContext());
		
		if (!result.wasDialogCanceled()) {
			try {
				IdentifiableView currentExplorerNode =
					DefaultDPSectionModel.getCurrentExplorerNode((IdentifiableView)context.getCurrentExplorerNode());

				((AdamMiscServlet)ServletAccess.get(AdamMiscServlet.class)).executeWritingSetPhase(currentExplorerNode.getObjectID(), result.getPhase(), result.getPhaseState());
			 } catch (ServerAccessException ex) {
				 // Unlike the finish action, the error dialog here is parented on the section
				 // returned in the dialog result rather than on context.
				 LNExceptionDialogCreator.newDialog(result.getEmployeeDPSection())
						.withTitle(setPhaseLink.getTextAsData())
						.withMessage(LNException.getMessageDataFrom(ex))
						.withThrowable(ex)
						.show();
			 }
		} // else cancelled -> do nothing
	};
	
	/**
	 * Only the tab manager is built here; every model binding is made later in initDPSection.
	 */
	public EmployeeFormDPSection() {
		tabManager = new DPSectionTabManager(controllingTab, taskDescriptionTab, achievementsTab,
											 ratingTab, teamLeaderRatingTab, developmentTab, salaryAdjustmentTab, satisfactionRatingTab, performanceReviewTab, signatureTab);
	}

	/**
	 * Names EmployeeFormDPSectionModel as the model class; its static isHR is used below to test
	 * the HR case.
	 */
	public Class getDPSectionModelClass() {
		return EmployeeFormDPSectionModel.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initDPSection() {
		super.initDPSection();
		
		// Created here, before the bindings, because it needs the detail panel context; it is
		// bound to the two keys key_type and oid.
		typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
		
		talkTypeLabel.setModelAndKey(model, "talkType");
		nameField.setModelAndKey(model, "name");
		typeLabel.setModelAndKey(model, "key_type", "oid");
		phaseLabel.setModelAndKey(model, "phase");
		phaseStateLabel.setModelAndKey(model, "phaseState");
		hrEmployeeCheckBox.setModelAndKey(model, "isHREmployee");
		employeeLabel.setModelAndKey(model, "employee");
		teamLeaderLabel.setModelAndKey(model, "teamLeader");
		additionalTeamLeaderLabel.setModelAndKey(model, "additionalTeamLeader");
		additionalTeamLeaderField.initSelectionField(UserSelectionFieldConfig.USER_OR_NULL, model, "additionalTeamLeader");
		
		// Turns a linked view into a navigation target: its object id becomes an InternalURL
		// string, which the access bridge resolves for the current detail panel context. All three
		// links share this function.
		Function<IdentifiableView, NavigationPoint> navigationFunction =
			(view) -> getAccessBridge().loadNavigationPoint(
				getDetailPanelContext(), InternalURL.create(view.getObjectID()).toString());
				
		// Only the position link gets explicit name and symbol getters; the two form links are
		// given only the navigation function.
		employeePositionLink = new NavigatablePanelHyperlink<IdentifiableView>(
			getDetailPanelContext(), IdentifiableView::getNameData, IdentifiableView::getSymbol, navigationFunction);
			
		teamLeaderFormLink = new NavigatablePanelHyperlink(getDetailPanelContext(), navigationFunction);

		previousFormLink = new NavigatablePanelHyperlink(getDetailPanelContext(), navigationFunction);

		employeePositionLink.setModelAndKey(model, "employeePosition");
		
		teamLeaderFormLink.setModelAndKey(model, "teamLeaderEmployeeForm");
		
		previousFormLink.setModelAndKey(model, "previousForm");

		// Tabs are initialised with this section before createLayout calls tabManager.initUI and
		// places the manager's UI component.
		tabManager.initDPSection(this);
		
		createLayout();
	}

	/**
	 * The update methods run before the listeners are added, so the section first shows the
	 * model's current state; the listeners then keep it current.
	 */
	@Override
	public void activate() {
		super.activate();
		
		typeLabel.activate();
		tabManager.activate();
		additionalTeamLeaderField.activate();
		employeePositionLink.activate();
		teamLeaderFormLink.activate();
		previousFormLink.activate();
		
		updateTabs();
		updatePreviousFormVisibility();
		updateTeamLeaderFormVisibility();
		updateAdditionalTeamLeaderVisibility();
		updateFinishButton();
		// Action listeners are attached here and removed in deactivate, so an inactive section
		// ignores clicks; the explanations link instead keeps the listener added once in
		// createLayout.
		finishLink.addActionListener(finishActionListener);
		setPhaseLink.addActionListener(setPhaseActionListener);

		// phase and phaseState share phaseChangeListener, and both signature keys share
		// signatureChangeListener, so a change to any of them refreshes the tabs or the finish
		// link.
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
			"phase", phaseChangeListener);
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
			"phaseState", phaseChangeListener);
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
			"signature_employeeSigned", signatureChangeListener);
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
			"signature_teamLSigned", signatureChangeListener);
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
			"previousForm", previousFormListener);
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
			"teamLeaderEmployeeForm", teamLeaderFormListener);
	}

	/**
	 * Each component activated and each listener added in activate is deactivated or removed here;
	 * a listener newly added in activate needs a matching removal here, or it stays registered
	 * after the section is left.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
		
		typeLabel.deactivate();
		additionalTeamLeaderField.deactivate();
		tabManager.deactivate();
		employeePositionLink.deactivate();
		teamLeaderFormLink.deactivate();
		previousFormLink.deactivate();
		
		finishLink.removeActionListener(finishActionListener);
		setPhaseLink.removeActionListener(setPhaseActionListener);
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
			"phase", phaseChangeListener);
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
			"phaseState", phaseChangeListener);
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
			"signature_employeeSigned", signatureChangeListener);
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
			"signature_teamLSigned", signatureChangeListener);
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
			"previousForm", previousFormListener);
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
			"teamLeaderEmployeeForm", teamLeaderFormListener);
	}

	/**
	 * Called once from initDPSection, after the tab manager has been initialised.
	 */
	private void createLayout() {
		generalPanel.enableToggling("employeeFormGeneralPanel");
		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

		tabManager.initUI();

		typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		
		// General panel
		int row = -1;
		// row starts at -1 and is pre-incremented per row, giving 0 type, 1 name, 2 talk type, 3
		// phase and status, 4 employee, profile and HR checkbox, 5 supervisor, form and four-eyes
		// supervisor, 6 previous form, 7 actions; columns 0 to 5 alternate caption and value.
		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, 5, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, 5, 1, nameField, FormPanel.HORIZONTAL_FILL);

		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Gesprächsart:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, 5, 1, talkTypeLabel);
		
		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Phase:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, phaseLabel);

		generalPanel.add(2, row, LNLabel.createCaption(UIText.DE("Status:")), FormPanel.LABEL_WEST);
		generalPanel.add(3, row, 3, 1, phaseStateLabel);

		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Mitarbeiter:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, employeeLabel);

		generalPanel.add(2, row, LNLabel.createCaption(UIText.DE("Bewertungsprofil:")), FormPanel.LABEL_WEST);
		generalPanel.add(3, row, employeePositionLink);
		
		generalPanel.add(4, row, LNLabel.createCaption(UIText.DE("HR-Mitarbeiter:")), FormAlignment.LABEL_WEST);
		generalPanel.add(5, row, hrEmployeeCheckBox);

		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Primäre Führungskraft:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, teamLeaderLabel);

		generalPanel.add(2, row, LNLabel.createCaption(UIText.DE("Formular:")), FormPanel.LABEL_WEST);
		generalPanel.add(3, row, teamLeaderFormLink);
		// Two components in one cell; the update methods make exactly one of each such pair
		// visible, here and in the four-eyes and previous-form cells.
		generalPanel.add(3, row, noFormLabel);

		generalPanel.add(4, row, LNLabel.createCaption(UIText.DE("4-Augen-Führungskraft:")), FormPanel.LABEL_WEST);
		generalPanel.add(5, row, additionalTeamLeaderLabel);
		generalPanel.add(5, row, additionalTeamLeaderField);
		
		generalPanel.add(0, ++row, LNLabel.createCaption(UIText.DE("Vorgängerformular:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, row, noPreviousFormLabel);
		generalPanel.add(1, row, previousFormLink);

		generalPanel.add(0, ++row, actionsCaption, FormPanel.LABEL_WEST);

		// Registered once here rather than in activate, so the toggle stays live for the section's
		// lifetime; each click flips the flag in ClarkAppFrameViewConfig and relabels the link,
		// e.g. from anzeigen to ausblenden after turning explanations on.
		explanationsLink.addActionListener(event -> {
			ClarkAppFrameViewConfig appFrameViewConfig =
				(ClarkAppFrameViewConfig)context.getAppFrameViewConfig();
			
			appFrameViewConfig.setShowEmployeeFormExplanations(
				!appFrameViewConfig.isShowEmployeeFormExplanations());

			explanationsLink.setText(getExplanationToggleText());
		});
		// Sets the initial label from the current flag, before any click.
		explanationsLink.setText(getExplanationToggleText());
		generalPanel.add(1, row, 5, 1, InnerFormPanel
				.createWithHorizontalEmbeddedDefault(new Component[] { explanationsLink, finishLink, setPhaseLink }));

		// Gaps go before the status and the third caption column, and column 5 takes any spare
		// width.
		generalPanel.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_COLUMNS);
		generalPanel.setHorizontalGapBefore(4, FormGap.GAP_BETWEEN_COLUMNS);
		generalPanel.addColToFillIfSpaceAvailable(5);

		// The general panel fills the top row in both directions and the tab manager's component
		// follows below.
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(generalPanel, VerticalFormFlowLayout.BOTH_FILL);
		layout.addRow(tabManager.getUIComponent());
	}
	
	/**
	 * Example: a FOUR_EYES_SUPERVISOR who is not HR gets componentsUsable false even when usable
	 * is true; in phase SIGN with state FINISHED the tabs are not usable for any role. role must
	 * be non-null, since hasReadAccess is called on it.
	 */
	@Override
	public void setUsableComponents(boolean usable) {
		EmployeeRole role = (EmployeeRole)model.get("role");
		PhaseState state = (PhaseState)model.getValue("phaseState");
		Phase phase = (Phase)model.getValue("phase");
		
		/*
		 * Regular components: a four-eyes supervisor may only use them when being HR
		 */
		boolean componentsUsable = usable && (EmployeeFormDPSectionModel.isHR(model) ||
			role != EmployeeRole.FOUR_EYES_SUPERVISOR);
		
		generalPanel.setUsable(componentsUsable && role.hasReadAccess());

		tabManager.setUsable(componentsUsable && (phase != Phase.SIGN ||
			state != PhaseState.FINISHED));
		
		finishLink.setUsable(!usable);
		setPhaseLink.setUsable(!usable);
		explanationsLink.setUsable(true);
		employeePositionLink.setUsable(!usable);
		teamLeaderFormLink.setUsable(!usable);
		previousFormLink.setUsable(!usable);
		typeLabel.setUsable(true);
		hrEmployeeCheckBox.setUsable(false);
		
		// Only when the section is made usable; the new state is written to the model alone, and
		// no server call is made here.
		if (usable && state == PhaseState.PLEASE_START) {
			// roles with read access start the talk by setting the state to work in progress
			if (role.hasReadAccess()) {
				model.set("phaseState", PhaseState.WORK_IN_PROGRESS);
			}
		}
	}

	/**
	 * Example: a Data name is returned as is, null gives Text.NIL, and any other object such as a
	 * String becomes Text.valueOf of its toString. The local nameField hides the field of the same
	 * name.
	 */
	@Override
	public @NotNull Data getTitle() {
		Object nameField = model.get("name");
		return nameField instanceof Data ? (Data)nameField :
				(nameField == null ? Text.NIL : Text.valueOf(nameField.toString()));
	}
	
	/**
	 * New component instances are made on each call; the task component gets a supplier, so it
	 * reads the model field whenever it calls it.
	 */
	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] {
			new TaskableDetailPanelTitleComponent(context, () -> model),
			new ChangeEventDetailPanelTitleComponent(context)
		};
	}

	/**
	 * Update tabs depending on other fields.
	 */
	private void updateTabs() {
		// Values are read fresh from the model on each call; role and phase must be non-null,
		// since role.hasReadAccess is called below and updateAdditionalTeamLeaderVisibility calls
		// phase.between.
		TalkType talkType = (TalkType) model.getValue("talkType");
		EmployeeRole role = (EmployeeRole) model.getValue("role");
		Phase phase = (Phase) model.getValue("phase");
		PhaseState phaseState = (PhaseState) model.getValue("phaseState");
		boolean isHR = EmployeeFormDPSectionModel.isHR(model);

		controllingTab.updateBy(talkType, role, phase, phaseState, isHR);
		taskDescriptionTab.updateBy(talkType, role, phase, phaseState, isHR);
		achievementsTab.updateBy(talkType, role, phase, phaseState, isHR);
		ratingTab.updateBy(talkType, role, phase, phaseState, isHR);
		teamLeaderRatingTab.updateBy(talkType, role, phase, phaseState, isHR);
		developmentTab.updateBy(talkType, role, phase, phaseState, isHR);
		satisfactionRatingTab.updateBy(talkType, role, phase, phaseState, isHR);
		// Only the salary tab gets the current user's HR permission instead of isHR(model); the
		// other nine tabs get isHR.
		salaryAdjustmentTab.updateBy(talkType, role, phase, phaseState,
				SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION));
		performanceReviewTab.updateBy(talkType, role, phase, phaseState, isHR);
		signatureTab.updateBy(talkType, role, phase, phaseState, isHR);
		
		// The explanations link and actions caption follow role read access, while the set-phase
		// link depends only on the user's HR permission.
		explanationsLink.setVisible(role.hasReadAccess());
		actionsCaption.setVisible(role.hasReadAccess());
		setPhaseLink.setVisible(SecurityManager.current().hasPermission(
			SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION));
		updateAdditionalTeamLeaderVisibility();
	}
	
	/**
	 * Update the finish button depending on phase and role.
	 */
	private void updateFinishButton() {
		// Example: phase PREPARE, an open state and role SUPERVISOR show Fertig; phase EMPLOYEE
		// with role SUPERVISOR hides the link even with HR permission, since only the EMPLOYEE
		// role finishes that phase.
		EmployeeRole role = (EmployeeRole)model.getValue("role");
		Phase phase = (Phase)model.getValue("phase");
		PhaseState phaseState = (PhaseState)model.getValue("phaseState");

		boolean hasHRPermission =
			SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);

		if (phaseState != PhaseState.FINISHED) {
			finishLink.setText(UIText.DE("Fertig"));
			boolean finishLinkVisible = (phase == Phase.INIT && hasHRPermission) ||
										(phase == Phase.PREPARE && (hasHRPermission || role == EmployeeRole.SUPERVISOR)) ||
										(phase == Phase.EMPLOYEE && role == EmployeeRole.EMPLOYEE) ||
										(phase == Phase.TEAM_L && role == EmployeeRole.SUPERVISOR) ||
										(phase == Phase.TALK && role == EmployeeRole.SUPERVISOR);

			finishLink.setVisible(finishLinkVisible);
		} else { // phase state is finished
			// next phase only possible if not already SIGN phase
			if (phase != Phase.SIGN && (hasHRPermission || role == EmployeeRole.SUPERVISOR)) {
				// The label names the constant that follows phase in Phase declaration order, e.g.
				// a phase with ordinal 2 yields the one with ordinal 3.
				finishLink.setText(UIText.textDE("Nächste Phase '%1' einleiten")
					.param("%1", Phase.values()[phase.ordinal() + 1].getText()).build());

				finishLink.setVisible(true);
			} else {
				finishLink.setVisible(false);
			}
		}
	}

	/**
	 * Returns the text for the explanation toggling link.
	 * 
	 * @return Text
	 */
	@NotNull
	private UIText getExplanationToggleText() {
		// Reads the flag on each call; like the toggle listener in createLayout, it casts the app
		// frame config to ClarkAppFrameViewConfig.
		return ((ClarkAppFrameViewConfig)context.getAppFrameViewConfig()).isShowEmployeeFormExplanations()
				? UIText.DE("Erläuterungen ausblenden") :
				UIText.DE("Erläuterungen anzeigen");
	}
	
	/**
	 * Runs on activate and whenever previousForm changes; a null form shows the fixed label, and a
	 * set form shows the link.
	 */
	private void updatePreviousFormVisibility() {
		IdentifiableView previousForm = (IdentifiableView)model.getValue("previousForm");

		previousFormLink.setVisible(previousForm != null);
		noPreviousFormLabel.setVisible(previousForm == null);
	}

	/**
	 * Same rule for the supervisor's form: the link when teamLeaderEmployeeForm is set, the label
	 * when it is null.
	 */
	private void updateTeamLeaderFormVisibility() {
		IdentifiableView teamLeaderForm = (IdentifiableView)model.getValue("teamLeaderEmployeeForm");
		
		teamLeaderFormLink.setVisible(teamLeaderForm != null);
		noFormLabel.setVisible(teamLeaderForm == null);
	}

	/**
	 * Shows the selection field for the 4 eye partner to HR in the phases INIT to EMPLOYEE, otherwise the label.
	 */
	private void updateAdditionalTeamLeaderVisibility() {
		boolean isHR = EmployeeFormDPSectionModel.isHR(model);
		Phase phase = (Phase)model.getValue("phase");
		// Users for whom isHR(model) is false see the label in every phase; HR users see the
		// selection field only while phase.between(INIT, EMPLOYEE) holds.
		boolean hrPhase = isHR && phase.between(Phase.INIT, Phase.EMPLOYEE);
		
		additionalTeamLeaderField.setVisible(hrPhase);
		additionalTeamLeaderLabel.setVisible(!hrPhase);
	}

	/**
	 * @return the access bridge instance
	 */
	private static SarahAccessBridge getAccessBridge() {
		// Fetches the instance inside AccessController.doPrivileged, so the lookup runs with this
		// class's own permissions rather than its callers'; the navigation function calls this
		// each time a link resolves.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)SarahAccessBridge::getInstance);
	}
}

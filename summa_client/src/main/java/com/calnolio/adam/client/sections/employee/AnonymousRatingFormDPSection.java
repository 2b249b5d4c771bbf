/*
 * Shows one anonymous rating form in a non-scrolling detail panel. At the top is a togglable
 * general panel with type, name, employee, linked form and action links; below it a tab manager
 * holds a team-leader rating tab and a no-access tab. initDPSection binds the widgets to model
 * keys and lays them out. activate and deactivate start and stop the tabs, the form link and a
 * listener on the model's "ratingFinished" property. Which widgets are visible and usable depends
 * on the model values "role" and "ratingFinished" and on the HR employee-form permission. The
 * finish and reopen links write the finished flag for the current explorer node through
 * AdamMiscServlet.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.client.sections.employee.employeeform.NoAccessDPSectionTab;
import com.calnolio.adam.client.sections.employee.employeeform.TeamLeaderRatingDPSectionTab;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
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
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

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

public class AnonymousRatingFormDPSection extends NonScrollingDPSection {

    /**
     * Holds the type, name, employee, form and action rows built in layoutComponents; its toggle
     * state is kept under the key employeeFormGeneralPanel.
     */
    private final FormPanel generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true);
    /**
     * Kept as a field because updateComponentVisibility shows it only when the role has read
     * access.
     */
    private final LNLabel actionsLabel = LNLabel.createCaption(UIText.DE("Aktionen:"));

    /**
     * Built in the constructor from the two tabs below, then initialized in initDPSection and
     * activated and deactivated together with this section.
     */
    private final DPSectionTabManager tabManager;
    /**
     * Refreshed by updateComponentVisibility with fixed talk type, phase and phase state, plus the
     * current role and HR permission.
     */
    private final TeamLeaderRatingDPSectionTab teamLeaderTab = TeamLeaderRatingDPSectionTab.createForAnonymousRating();
    /**
     * Shown only when the role is not EMPLOYEE; see updateComponentVisibility.
     */
    private final NoAccessDPSectionTab noAccessTab = new NoAccessDPSectionTab();


    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final LNHyperlink explanationsLink = new LNHyperlink();
    private final LNHyperlink finishLink = new LNHyperlink(UIText.DE("Fertig"));
    private final LNHyperlink reopenLink = new LNHyperlink(UIText.DE("Erneut öffnen"));

    /**
     * Shows the employee node's login name as text, converting it with Text.safeValueOf, next to
     * the node's symbol.
     */
    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel = new NameAndSymbolPanelLabel<>(
            n -> (Data) Text.safeValueOf(n.getLoginName()),
            UserTreeDataNode::getSymbol);
    /**
     * Not final because it needs getDetailPanelContext(), so it is created in initDPSection rather
     * than by a field initializer.
     */
    private NavigatablePanelHyperlink formLink;


    public AnonymousRatingFormDPSection() {
        this.tabManager = new DPSectionTabManager(teamLeaderTab, noAccessTab);
    }

    @Override
    public Class getDPSectionModelClass() {
        return AnonymousRatingFormDPSectionModel.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initDPSection() {
        // The model bindings that follow use the keys name, key_type with oid, employee and
        // teamLeaderEmployeeForm.
        super.initDPSection();
        nameField.setModelAndKey(model, "name");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        employeeLabel.setModelAndKey(model, "employee");
        // A clicked form view is turned into an internal URL from its object ID, and the access
        // bridge loads the navigation point for that URL.
        formLink = new NavigatablePanelHyperlink(getDetailPanelContext(),
                (Function<IdentifiableView, NavigationPoint>) view -> getAccessBridge().loadNavigationPoint(getDetailPanelContext(), InternalURL.create(view.getObjectID()).toString()));
        formLink.setModelAndKey(model, "teamLeaderEmployeeForm");
        // layoutComponents calls tabManager.initUI and getUIComponent, so the tab manager is
        // initialized with this section first.
        tabManager.initDPSection(this);
        layoutComponents();
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
        // Visibility is recomputed from the current model values on every activation. Later
        // changes of ratingFinished reach it through the listener added next.
        updateComponentVisibility();
        getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("ratingFinished", ratingFinishedListener);

        formLink.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        tabManager.deactivate();
        // Removes the same listener instance that activate added, so a deactivated section stops
        // reacting to ratingFinished.
        getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener("ratingFinished", ratingFinishedListener);

        formLink.deactivate();
    }

    @Override
    public void setUsableComponents(final boolean createMode) {
        final EmployeeRole role = (EmployeeRole) model.get("role");
        final Boolean ratingFinished = (Boolean) model.getValue("ratingFinished");

        generalPanel.setUsable(createMode && role.hasReadAccess());
        tabManager.setUsable(createMode && !ratingFinished);
        finishLink.setUsable(!createMode);
        reopenLink.setUsable(!createMode);

        explanationsLink.setUsable(true);
        formLink.setUsable(!createMode);
    }


    @Override
    public @NotNull Data getTitle() {
        Object nameObj = model.get("name");
        if (nameObj instanceof Data) {
            return (Data) nameObj;
        } else {
            return nameObj == null ? Text.NIL : Text.valueOf(nameObj.toString());
        }
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)};
    }

    /**
     * Column 0 holds the captions for rows 0 to 4 and column 1 holds the values; column 1 takes
     * any spare width. The flow layout then stacks the general panel, filled both ways, above the
     * tab manager's component.
     */
    private void layoutComponents() {
        // Layout general panel
        generalPanel.enableToggling("employeeFormGeneralPanel");
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // layout tab manager
        tabManager.initUI();

        // row: Type and name
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);

        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);

        // row: Employee
        generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Mitarbeiter:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, employeeLabel);

        // row: Employee form
        generalPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Formular:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 3, formLink);

        // row: toggling action hyperlinks
        generalPanel.add(0, 4, actionsLabel, FormPanel.LABEL_WEST);
        // Flips the show-explanations flag in the app frame view config, then relabels the link so
        // it names the action that is now available.
        explanationsLink.addActionListener(e -> {
            final ClarkAppFrameViewConfig afvc = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
            afvc.setShowEmployeeFormExplanations(!afvc.isShowEmployeeFormExplanations());
            explanationsLink.setText(getExplanationsToggleText());
        });
        // Sets the initial label from the current flag, before any click.
        explanationsLink.setText(getExplanationsToggleText());

        generalPanel.add(1, 4, InnerFormPanel.createWithHorizontalEmbeddedDefault(
                explanationsLink,
                finishLink,
                reopenLink));

        generalPanel.addColToFillIfSpaceAvailable(1);

        final VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        flowLayout.addRow(generalPanel, VerticalFormFlowLayout.BOTH_FILL);
        flowLayout.addRow(tabManager.getUIComponent());

        // The finish and reopen listeners are fields, so they are already set when this runs from
        // initDPSection.
        finishLink.addActionListener(finishListener);
        reopenLink.addActionListener(reopenListener);
    }

    /**
     * Returns the "hide" text while explanations are shown and the "show" text otherwise.
     */
    private @NotNull UIText getExplanationsToggleText() {
        final ClarkAppFrameViewConfig afvc = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
        return afvc.isShowEmployeeFormExplanations() ? UIText.DE("Erläuterungen ausblenden") : UIText.DE("Erläuterungen anzeigen");
    }

    /**
     * Role EMPLOYEE with an unfinished rating shows the finish link and hides the no-access tab. A
     * user with HR permission and a finished rating sees the reopen link but not the finish link.
     */
    private void updateComponentVisibility() {
        final EmployeeRole role = (EmployeeRole) model.getValue("role");
        final boolean hasHRPermission = com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);
        final Boolean ratingFinished = (Boolean) model.getValue("ratingFinished");

        // Always passes ANNUAL_INTERVIEW, Phase.EMPLOYEE and WORK_IN_PROGRESS, the same phase
        // values the model sets in loadData.
        teamLeaderTab.updateBy(TalkType.ANNUAL_INTERVIEW, role, Phase.EMPLOYEE, PhaseState.WORK_IN_PROGRESS, hasHRPermission);
        noAccessTab.setShow(role != EmployeeRole.EMPLOYEE);

        explanationsLink.setVisible(role.hasReadAccess());
        actionsLabel.setVisible(role.hasReadAccess());
        reopenLink.setVisible(hasHRPermission && ratingFinished);
        finishLink.setVisible(role == EmployeeRole.EMPLOYEE && !ratingFinished);
    }


    /**
     * Asks for confirmation first, because finishing cannot be undone from this link. On yes, it
     * marks the current explorer node's object as finished on the server. A ServerAccessException
     * is shown in a dialog titled with the link text.
     */
    private final ActionListener finishListener = e -> {
        if (LNOptionPane.showYesNoDialog(
                AnonymousRatingFormDPSection.this,
                finishLink.getTextAsData(),
                UIText.DE("Soll die Bewertung unwiderruflich beendet werden?"))) {
            try {
                IdentifiableView formView = DefaultDPSectionModel.getCurrentExplorerNode(context.getCurrentExplorerNode());
                final AdamMiscServlet miscServlet = ServletAccess.get(AdamMiscServlet.class);
                miscServlet.executeWritingSetFinished(formView.getObjectID(), true);
            } catch (ServerAccessException ex) {
                LNExceptionDialogCreator.newDialog(getDetailPanelContext()).
                        withTitle(finishLink.getTextAsData()).
                        withMessage(LNException.getMessageDataFrom(ex)).
                        withThrowable(ex).
                        show();
            }
        }
    };

    /**
     * Unlike finishing, reopening asks for no confirmation and writes false for the current
     * explorer node's object; server errors are reported the same way.
     */
    private final ActionListener reopenListener = e -> {
        try {
            IdentifiableView view = DefaultDPSectionModel.getCurrentExplorerNode(context.getCurrentExplorerNode());
            final AdamMiscServlet miscServlet = ServletAccess.get(AdamMiscServlet.class);
            miscServlet.executeWritingSetFinished(view.getObjectID(), false);
        } catch (ServerAccessException ex) {
            LNExceptionDialogCreator.newDialog(getDetailPanelContext()).
                    withTitle(reopenLink.getTextAsData()).
                    withMessage(LNException.getMessageDataFrom(ex)).
                    withThrowable(ex).
                    show();
        }
    };

    /**
     * Stored in a field so that activate and deactivate add and remove the same instance.
     */
    private final PropertyChangeListener ratingFinishedListener = e -> updateComponentVisibility();


    /**
     * Fetches the SarahAccessBridge singleton inside AccessController.doPrivileged.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}

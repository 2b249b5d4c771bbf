/*
 * Builds the detail-panel section for a user group: a general form shows a fixed type caption and
 * the group's login name bound to the model, above a tab manager with permissions, user-access,
 * children, parents and permission-change tabs. initDPSection must create the field and tabs, then
 * the tab manager, then the layout, and only then initialise the manager. activate and deactivate
 * pair the tab manager with a "permissionStore" listener that refreshes the user-access
 * checkboxes. Editing is possible only when the model allows it and the current security manager
 * permits editing the user and user group workspace.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.user.UserAccessDPSectionTab;
import com.calnolio.summa.client.sections.user.permissions.PermissionsDPSectionTab;
import com.calnolio.summa.client.sections.user.permissions.eventsource.PermissionChangesPanel;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section with general information (type and name) of a user group.
 */
public class UserGroupGeneralDPSection extends NonScrollingDPSection implements Usable.Callback {
    /**
     * Holds the permissions tab separately and the other four tabs in an array, and receives the
     * init, activation and usability calls for all of them.
     */
    private DPSectionTabManager tabManager;
    private PermissionsDPSectionTab permissionsTab;
    private UserAccessDPSectionTab userAccessTab;
    private PermissionHoldersDPSectionTab childrenTab;
    private PermissionHoldersDPSectionTab parentsTab;
    private PermissionChangesTab permissionChangesTab;


    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private final LNLabel typeLabel = LNLabel.createCaption(UIText.DE("Typ:"));
    private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));

    private final PanelLabel groupNameLabel = new PanelLabel();
    /**
     * Created in initDPSection from context, so it is null before that call.
     */
    private PanelDataField loginNameField;

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("SummaUserGeneralDPSection.Group");
    }

    @Override
    public void initDPSection() {
        // Must exist before it is bound to the model and before buildLayout adds it to the form.
        loginNameField = new PanelDataField(context, Name.TYPE);

        this.permissionsTab = new PermissionsDPSectionTab(false);
        this.userAccessTab = new UserAccessDPSectionTab(false);
        this.childrenTab = new PermissionHoldersDPSectionTab(PermissionHoldersDPSectionTab.HolderType.CHILDREN, false);
        this.parentsTab = new PermissionHoldersDPSectionTab(PermissionHoldersDPSectionTab.HolderType.PARENTS, false);
        this.permissionChangesTab = new PermissionChangesTab(getDetailPanelContext(), getDPSectionModel(), PermissionChangesPanel.USER_GROUP_HEADLINE_FUNCTION);

        // Shows and edits the model's "login_name" value.
        loginNameField.setModelAndKey(model, "login_name");
        this.tabManager = new DPSectionTabManager(this.permissionsTab, new DPSectionTab[]{this.userAccessTab, this.childrenTab, this.parentsTab, this.permissionChangesTab});

        // buildLayout calls tabManager.initUI, so the tab manager must be created first or that
        // call fails on null.
        this.buildLayout();

        // Runs after the layout, so the tabs are initialised once their UI has been built.
        this.tabManager.initDPSection(this);
    }

    /**
     * Kept in a field so deactivate removes the same instance that activate added. It reads
     * userAccessTab when an event arrives, so it relies on initDPSection having run.
     */
    private final PropertyChangeListener permissionStoreListener = event -> userAccessTab.updateCheckBoxes(generalPanel.isUsable());

    @Override
    public void activate() {
        tabManager.activate();
        // The tabs are activated first, so they are live before a store change can reach the
        // user-access tab.
        this.model.getPropertyChangeFacade().addPropertyChangeListener("permissionStore", permissionStoreListener);
    }

    @Override
    public void deactivate() {
        // Undoes activate in reverse order: the listener is removed before the tabs are
        // deactivated.
        this.model.getPropertyChangeFacade().removePropertyChangeListener("permissionStore", permissionStoreListener);
        tabManager.deactivate();
    }

    public Class getDPSectionModelClass() {
        return UserGroupDPSectionModel.class;
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        DetailPanelTitleComponent result[] = {new ChangeEventDetailPanelTitleComponent(context)};
        return result;
    }

    @Override
    public void setUsableComponents(boolean isUsable) {
        // One flag covers both the general form and every tab behind the manager.
        generalPanel.setUsable(isUsable);
        tabManager.setUsable(isUsable);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean modelAllowsEditing) {
        // Both must be true: an editable model alone is not enough, so a user without workspace
        // edit rights gets a read-only form. generalPanel is constructed with this section as its
        // third argument.
        return modelAllowsEditing
                && com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace();
    }

    private void buildLayout() {
        this.groupNameLabel.setText(UIName.DE("Benutzergruppe"));

        this.generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // The type caption and its fixed value form the first row, and the name caption and login
        // field form the second. The field is given the wider span.
        generalPanel.add(0, 0, typeLabel);
        generalPanel.add(1, 0, groupNameLabel);
        generalPanel.add(0, 1, nameLabel);
        generalPanel.add(1, 1, 3, 1, loginNameField);


        // A transparent wrapper lets the blue outer background show around the form. Column 0
        // takes spare width so the form stretches.
        LNPanel generalPanelOuterPanel = new LNPanel();
        generalPanelOuterPanel.setOpaque(false);

        FormLayout formlayout = FormLayout.createEmbeddedDefault(generalPanelOuterPanel);
        formlayout.add(0, 0, generalPanel, FormAlignment.BOTH_FILL);
        formlayout.addColumnToFillIfSpaceAvailable(0);

        LNPanel outerPanel = new LNPanel();
        outerPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
        VerticalFormFlowLayout outerPanelLayout = VerticalFormFlowLayout.createForDetailPanel(outerPanel);
        outerPanelLayout.addRow(generalPanelOuterPanel);

        // initUI must run before getUIComponent returns the tab area that is added below the
        // general form.
        this.tabManager.initUI();
        outerPanelLayout.addRow(this.tabManager.getUIComponent());

        VerticalFormFlowLayout sectionLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        sectionLayout.addRow(outerPanel, FormAlignment.BOTH_FILL);
    }
}

/*
 * Builds and runs the general properties section of a user's detail panel. Its upper part is a
 * form with the type, login name, two role choosers, the blocking controls and two notification
 * check boxes; below it a tab manager holds the permission, password, access, contact, language,
 * permission holder, administrative permission and permission change tabs. initDPSection binds the
 * widgets to model keys and then builds the layout; tabManager only exists after that, so it must
 * run before activate, deactivate or setUsableComponents. activate registers the chooser and model
 * listeners, and deactivate removes the same set. Choices in the role choosers flow into the
 * model's userRole and permissionStore entries, and change events on those keys flow back to
 * resync the choosers, the tab visibility and the access tab check boxes.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelCheckBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.user.UserAccessDPSectionTab;
import com.calnolio.sarah.client.user.UserContactDetailsDPSectionTab;
import com.calnolio.sarah.client.user.UserLanguageAndFormattingConfigurationDPSectionTab;
import com.calnolio.sarah.client.user.UserRoleChooser;
import com.calnolio.summa.client.sections.user.permissions.AdministrativePermissionAssignmentTab;
import com.calnolio.summa.client.sections.user.permissions.PermissionsDPSectionTab;
import com.calnolio.summa.client.sections.user.permissions.eventsource.PermissionChangesPanel;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import ln.base_data.Data;
import ln.base_data.constraints.MinMaxDataConstraint;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Name;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGeneralDPSection extends NonScrollingDPSection implements Usable.Callback {
    private static final UIText userBlockedText = UIText.DE("Benutzer ist gesperrt");

    private final LNLabel typeCaption = LNLabel.createCaption(UIText.DE("Typ:"));
    private PanelLabel typeLabel;
    private final LNLabel usernameCaption = LNLabel.createCaption(UIName.DE("Benutzername:"));
    private PanelDataField loginNameField;
    private final LNLabel rolesCaption = LNLabel.createCaption(UIText.DE("Benutzerrollen:"));

    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private final UserRoleChooser<UserAdministrationRole> adminRoleChooser = new UserRoleChooser<UserAdministrationRole>(UIText.DE("Benutzer hat Zugriff auf die Benutzerverwaltung"));
    private final UserRoleChooser<DatabaseAccessRole> databaseAccessRoleChooser = new UserRoleChooser<DatabaseAccessRole>(UIText.DE("Benutzer hat Zugriff auf das Datenmodell"));
    private final LNCheckBox blockedCheckBox = new LNCheckBox(userBlockedText);
    private final LNRadioButton permanentRadio = new LNRadioButton(UIText.DE("permanent"));
    private final LNRadioButton untilRadio = new LNRadioButton(UIText.DE("bis"));
    private PanelDataField blockEndField;
    private final InnerFormPanel blockEndPanel = new InnerFormPanel();
    private DPSectionTabManager tabManager;
    private PermissionsDPSectionTab permissionsTab;
    private UserPasswordDPSectionTab passwordTab;
    private UserContactDetailsDPSectionTab contactDetailsTab;
    private UserAccessDPSectionTab accessTab;
    private UserLanguageAndFormattingConfigurationDPSectionTab languageTab;
    private PermissionHoldersDPSectionTab permissionHoldersTab;
    private AdministrativePermissionAssignmentTab administrativePermissionTab;
    private PermissionChangesTab permissionChangesTab;
    private final PanelCheckBox emailNotificationCheckBox = new PanelCheckBox(UIText.DE("Benachrichtigung per E-Mail aktivieren"));
    private final PanelCheckBox onboardingTipsCheckBox = new PanelCheckBox(UIText.DE("Tutorials im Contoso Portal aktivieren"));

    /**
     * Registered in activate for both activated and block_end, so a change to either one redraws
     * the blocking controls.
     */
    private final PropertyChangeListener blockStateListener = event -> updateBlockControls();

    /**
     * A role change can alter the role choosers, the permissions tabs' visibility and the access tab
     * check boxes.
     */
    private final PropertyChangeListener userRoleListener = event -> {
        syncRoleChoosers();
        updatePermissionsTabVisibility();
        // Shows the administrative permission tab only while the stored user administration role
        // is an administrator role, the same test activate applies at start.
        administrativePermissionTab.setShow(((RoleStore) model.get("userRole")).getUserAdministrationRole().isAdministrator());
        // Passes whether the general form is currently usable, so the access tab refreshes under
        // the same editing state as the form.
        accessTab.updateCheckBoxes(generalPanel.isUsable());
    };
    
    /**
     * Runs when permissionStore changes, including the explicit event fired by the database role
     * branch below. It resyncs the choosers and the access check boxes but leaves the tab
     * visibility as it is.
     */
    private final PropertyChangeListener permissionStoreListener = evt -> {
        syncRoleChoosers();
        // Zugriffsrecht-Checkboxen an die geänderten Rechte anpassen
        accessTab.updateCheckBoxes(generalPanel.isUsable());
    };

    /**
     * An image change only raises the image_changed flag in the model.
     */
    private final PropertyChangeListener imageListener = event -> model.set("image_changed", true);

    /**
     * Tells the two choosers apart by event source. In each branch the chosen role is applied to
     * the current RoleStore, and the RoleStore returned by set replaces the one stored under
     * userRole.
     */
    private final ActionListener roleSelectionListener = event -> {
        if (event.getSource() == adminRoleChooser) {
            UserAdministrationRole selectedRole = adminRoleChooser.getSelectedRole();
            model.set("userRole", ((RoleStore) model.get("userRole")).set(selectedRole));
            // An administrator role comes with an administrative permission assignment. A new
            // store over an empty map is created only when none exists yet, so an existing
            // assignment is kept.
            if (selectedRole.isAdministrator() && (model.get("administrativePermissionAssignment") == null)) {
                model.set("administrativePermissionAssignment",
                        new GrantablePermissionStore(new HashMap(), false));
            }
            // Leaving the administrator role drops the assignment from the model.
            if (!selectedRole.isAdministrator() && (model.get("administrativePermissionAssignment") != null)) {
                model.set("administrativePermissionAssignment", null);
            }

        } else if (event.getSource() == databaseAccessRoleChooser) {
            DatabaseAccessRole selectedRole = databaseAccessRoleChooser.getSelectedRole();
            model.set("userRole", ((RoleStore) model.get("userRole")).set(selectedRole));
            ((UserPermissionStore) getPermissionStore()).setDatabaseAccessRole(selectedRole);
            // The database role is also written into the permission store that is already in the
            // model, so the change is announced explicitly; this reaches permissionStoreListener.
            model.firePropertyChange("permissionStore");
        }
    };

    @Override
    public void initDPSection() {
        typeLabel = new PanelLabel(model, "key_type");
        loginNameField = new PanelDataField(context, Name.TYPE);
        permissionsTab = new PermissionsDPSectionTab(true);
        passwordTab = new UserPasswordDPSectionTab();
        contactDetailsTab = new UserContactDetailsDPSectionTab();
        accessTab = new UserAccessDPSectionTab(true);
        languageTab = new UserLanguageAndFormattingConfigurationDPSectionTab();
        permissionChangesTab = new PermissionChangesTab(getDetailPanelContext(), getDPSectionModel(), PermissionChangesPanel.USER_HEADLINE_FUNCTION);
        permissionHoldersTab = new PermissionHoldersDPSectionTab(PermissionHoldersDPSectionTab
                .HolderType.PARENTS, true);
        administrativePermissionTab = new AdministrativePermissionAssignmentTab();
        // The block end date field only accepts values bounded below by the moment this section is
        // initialised and above by DateTime.LAST's time of day on the day before its date.
        blockEndField = new PanelDataField(getDetailPanelContext(), UserDefinedDataType.valueOf(
                DateTime.TYPE, new MinMaxDataConstraint(
                DateTime.now(), true, DateTime.valueOf(DateTime.LAST.getDate().previous(),
                DateTime.LAST.getTimeOfDay()), true)));
        PanelCheckBoxModel blockCheckBoxModel = new PanelCheckBoxModel();
        LNSwingUtilities.groupRadioButtons(new LNRadioButton[]{permanentRadio, untilRadio});
        blockEndField.setModelAndKey(model, "block_end");
        // The two values passed are FALSE and then TRUE, and the blocking radios are shown only
        // while activated is false, so the blocked check box goes with activated being false.
        blockCheckBoxModel.setModelAndKey(model, "activated", Boolean.FALSE, Boolean.TRUE);

        emailNotificationCheckBox.setModelAndKey(model, "eMailNotification");
        onboardingTipsCheckBox.setModelAndKey(model, "onboardingTips");

        loginNameField.setModelAndKey(model, "login_name");
        blockedCheckBox.setModel(blockCheckBoxModel);
        // Choosing permanent clears block_end to NIL, which updateBlockControls reads back as a
        // permanent block. Choosing until only reveals the date field.
        untilRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", event -> {
            blockEndField.setVisible(untilRadio.isSelected());
            if (!untilRadio.isSelected()) {
                model.set("block_end", DateTime.NIL);
            }
        });

        // buildLayout creates tabManager, so it has to run before the tab manager is initialised
        // on the next line.
        buildLayout();
        tabManager.initDPSection(this);
    }

    @Override
    public void activate() {
        tabManager.activate();

        // Sets the administrative tab's visibility from the stored role before any listener is
        // added, since userRoleListener only reacts to later changes.
        administrativePermissionTab.setShow(((RoleStore) model.get("userRole")).getUserAdministrationRole().isAdministrator());

        adminRoleChooser.addActionListener(roleSelectionListener);
        databaseAccessRoleChooser.addActionListener(roleSelectionListener);

        model.getPropertyChangeFacade().addPropertyChangeListener("activated", blockStateListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("block_end", blockStateListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("userRole", userRoleListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("permissionStore", permissionStoreListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("image", imageListener);

        // Once the listeners are in place, the choosers, the permissions tab and the blocking
        // controls are refreshed once from the current model, so the view matches it before any
        // change event arrives.
        syncRoleChoosers();
        updatePermissionsTabVisibility();
        updateBlockControls();
    }

    @Override
    public void deactivate() {
        // Removes exactly the listeners that activate added. This keeps repeated activate and
        // deactivate cycles from stacking duplicate listeners.
        tabManager.deactivate();

        adminRoleChooser.removeActionListener(roleSelectionListener);
        databaseAccessRoleChooser.removeActionListener(roleSelectionListener);

        model.getPropertyChangeFacade().removePropertyChangeListener("activated", blockStateListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("block_end", blockStateListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("userRole", userRoleListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("permissionStore", permissionStoreListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("image", imageListener);
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {new ChangeEventDetailPanelTitleComponent(context)};
    }

    @Override
    public @NotNull Data getTitle() {
        return UIName.DE("Eigenschaften");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Applies the usable state to the form and the tabs, then reapplies the chooser selections
        // and the blocking control visibility from the model.
        generalPanel.setUsable(usable);
        tabManager.setUsable(usable);

        syncRoleChoosers();
        updateBlockControls();

        // only users allowed to edit administrative users may block an administrative user
        if (usable && ((RoleStore) model.getValue("userRole")).getUserAdministrationRole().isAdministrativeUser()
                && !com.calnolio.permission.SecurityManager.current().canEditAdministrativeUsers()) {
            blockedCheckBox.setUsable(false);
        }
    }

    public @Nullable HelpID getHelpID() {
        return HelpID.create("SummaUserPermissionsDPSection");
    }

    public Class getDPSectionModelClass() {
        return UserDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable comp, boolean initialUsable) {
        // Callback for each component the general form makes usable; only the two widgets of the
        // admin role chooser get extra checks. For an administrative user, changing that role
        // needs the right to edit administrative users; for any other user it needs the right to
        // edit the user and user group workspace. In both cases a component stays unusable if
        // initialUsable was false.
        if ((comp == adminRoleChooser.getCheckBox()) || (comp == adminRoleChooser.getListSelectionField())) {
            if (((RoleStore) model.get("userRole")).getUserAdministrationRole().isAdministrativeUser()) {
                return initialUsable && com.calnolio.permission.SecurityManager.current().canEditAdministrativeUsers();
            } else {
                return initialUsable && com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace();
            }
        }
        return initialUsable;
    }

    private PermissionStore getPermissionStore() {
        return (PermissionStore) model.get("permissionStore");
    }
    
    private void syncRoleChoosers() {
    	// Does nothing unless the model's permission store is a UserPermissionStore, so a store of
    	// another type leaves both choosers unchanged.
    	if ( !(getPermissionStore() instanceof UserPermissionStore) ) {
    		return;
    	}
        RoleStore userRole = (RoleStore) model.get("userRole");
        adminRoleChooser.setSelectedRole(userRole.getUserAdministrationRole());
        databaseAccessRoleChooser.setSelectedRole(userRole.getDatabaseAccessRole());
    }

    /**
     * Hides the blocking radios and the date panel while the user is activated. A NIL block end
     * selects permanent and any other date selects until, and the date field shows only for a
     * blocked user with until selected. Example: activated false with block_end NIL shows both
     * radios, selects permanent and hides the date field.
     */
    private void updateBlockControls() {
        boolean activated = (boolean) model.getValue("activated");
        permanentRadio.setVisible(!activated);
        untilRadio.setVisible(!activated);
        blockEndPanel.setVisible(!activated);

        if (((DateTime) model.getValue("block_end")).isNIL()) {
            permanentRadio.setSelected(true);
        } else {
            untilRadio.setSelected(true);
        }
        blockEndField.setVisible(!activated && untilRadio.isSelected());
    }

    private void updatePermissionsTabVisibility() {
        RoleStore roleStore = (RoleStore) model.get("userRole");
        // The permissions tab is shown when the user has an administrator role or any database
        // access role. A non administrator with no database role therefore hides it.
        permissionsTab.setShow(roleStore.getUserAdministrationRole().isAdministrator() || roleStore.getDatabaseAccessRole().hasRole());
    }

    private void buildLayout() {
        untilRadio.setMinimumHeightLike(blockEndField);

        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // Grid rows: 0 for the type, 1 for the login name, 2 and 3 for the two role choosers, 4
        // for the blocked box and the permanent radio, 5 for the until radio with its date, and 6
        // and 7 for the notification check boxes.
        generalPanel.add(0, 0, typeCaption);
        generalPanel.add(1, 0, 3, 1, typeLabel);

        generalPanel.add(0, 1, usernameCaption);
        generalPanel.add(1, 1, 3, 1, loginNameField, FormAlignment.HORIZONTAL_FILL);

        generalPanel.add(0, 2, rolesCaption);
        generalPanel.add(1, 2, adminRoleChooser.getCheckBox());
        generalPanel.add(2, 2, adminRoleChooser.getListSelectionField(), FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(4, 2, new InnerFormPanel(), FormAlignment.HORIZONTAL_FILL);

        generalPanel.add(1, 3, databaseAccessRoleChooser.getCheckBox());
        generalPanel.add(2, 3, databaseAccessRoleChooser.getListSelectionField(), FormAlignment.HORIZONTAL_FILL);

        generalPanel.add(0, 4, blockedCheckBox);
        generalPanel.add(1, 4, 2, 1, permanentRadio);
        FormLayout blockLayout = FormLayout.createEmbeddedDefault(blockEndPanel);
        blockLayout.add(0, 0, untilRadio, FormAlignment.LABEL_WEST);
        blockLayout.add(1, 0, blockEndField);
        blockLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        generalPanel.add(1, 5, 2, 1, blockEndPanel);

        generalPanel.add(0, 6, 4, 1, emailNotificationCheckBox);
        generalPanel.add(0, 7, 4, 1, onboardingTipsCheckBox);

        // The minor gaps before rows 2 and 4 set off the role and blocking groups. No gap is left
        // before rows 3 and 5, so each pair of rows reads as one group.
        generalPanel.addColToFillIfSpaceAvailable(3);
        generalPanel.setVerticalGapBefore(2, FormGap.MINOR_GAP);
        generalPanel.setVerticalGapBefore(3, FormGap.NO_GAP);
        generalPanel.setVerticalGapBefore(4, FormGap.MINOR_GAP);
        generalPanel.setVerticalGapBefore(5, FormGap.NO_GAP);
        generalPanel.setVerticalGapBefore(6, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);
        generalPanel.enableToggling("UserGeneralPanel");

        // Each chooser gets its roles to show plus the OBSERVER and NO_ACCESS roles. The database
        // access roles offered depend on the license read from the server bridge.
        adminRoleChooser.setAvailableRoles(UserAdministrationRole.getRolesToShow(),
                UserAdministrationRole.OBSERVER, UserAdministrationRole.NO_ACCESS);
        databaseAccessRoleChooser.setAvailableRoles(DatabaseAccessRole.getRolesToShow(SarahAccessBridge.getInstance().getLicense()),
                DatabaseAccessRole.OBSERVER, DatabaseAccessRole.NO_ACCESS);

        //Vollbreite erzeugen
        LNPanel tmpParentPanel = new LNPanel();
        tmpParentPanel.setOpaque(false);
        FormLayout tmpLayout = FormLayout.createEmbeddedDefault(tmpParentPanel);
        tmpLayout.add(0, 0, generalPanel, FormAlignment.BOTH_FILL);
        tmpLayout.addColumnToFillIfSpaceAvailable(0);

        LNPanel backgroundPanel = new LNPanel();
        backgroundPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
        VerticalFormFlowLayout panelLayout = VerticalFormFlowLayout.createForDetailPanel(backgroundPanel);
        panelLayout.addRow(tmpParentPanel);

        // permissionsTab is passed apart from the array of the other tabs.
        tabManager = new DPSectionTabManager(permissionsTab, new DPSectionTab[]{passwordTab,
                accessTab, contactDetailsTab, languageTab, permissionHoldersTab, administrativePermissionTab, permissionChangesTab});
        tabManager.initUI();

        panelLayout.addRow(tabManager.getUIComponent());

        // The section itself holds only the background panel, which stacks the form above the tab
        // area.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(backgroundPanel, FormAlignment.BOTH_FILL);
    }
}

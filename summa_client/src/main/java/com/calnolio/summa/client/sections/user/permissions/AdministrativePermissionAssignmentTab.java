/*
 * Detail-panel tab that edits the grantable permission store kept in the section model under
 * "administrativePermissionAssignment". It is shown only when the section's user role is
 * ADMINISTRATOR. When the store holds all permissions, the four login checkboxes are disabled, and
 * so is the category table. activate wires the listeners and deactivate removes them. refresh runs
 * on activation, on each "userRole" change and after an aborted commit. Checkbox changes write
 * straight into the store and fire a property change for that key.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions.LoginPermissions;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

@SuppressWarnings("serial")
public class AdministrativePermissionAssignmentTab extends DPSectionTab {
    
    private final PermissionsTabPanel permissionsPanel;

    private final LNCheckBox administratorCheckBox = new LNCheckBox(UIText.DE("Administrator darf sämtliche Berechtigungen vergeben"));
    private final LNCheckBox richClientCheckBox = new LNCheckBox(LoginPermissions.LOGIN_RICH_CLIENT_TEXT);
    private final LNCheckBox alternativeClientCheckBox = new LNCheckBox(LoginPermissions.LOGIN_ALTERNATIVE_CLIENT_TEXT);
    private final LNCheckBox restClientCheckBox = new LNCheckBox(LoginPermissions.LOGIN_REST_TEXT);
    private final LNCheckBox webServiceCheckBox = new LNCheckBox(LoginPermissions.LOGIN_WEB_SERVICE_CALNOLIO_WEB_CLIENT_TEXT);
    /**
     * Rebuilds the category table whenever the access-filtered workspace model changes.
     */
    private final DataModelListener dataModelListener;
    private final PropertyChangeListener userRoleListener = event -> refresh();

    private final ActionListener allPermissionsListener = event -> onAllPermissionsToggled();

    private final ActionListener permissionCheckBoxListener = event -> {
        onPermissionCheckBoxChanged((LNCheckBox) event.getSource());
    };

    /**
     * Its active flag gates the deferred refresh after an aborted commit.
     */
    private final CommitListener commitListener = new CommitListener();

    /**
     * sectionModel and detailPanelContext are null until initDPSection runs, and activate depends
     * on both.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext<?> detailPanelContext;
    /**
     * Passed to rebuildCategoryTable; it is false for the first build and true afterwards.
     */
    private boolean categoryTableBuilt = false;

    
    public AdministrativePermissionAssignmentTab() {
    	super(UIText.DE("Berechtigungsvergabe"), true);
    	// The model adapter and the context are passed as suppliers because sectionModel and
    	// detailPanelContext are still null here; the lambdas read the fields when they are
    	// called.
    	permissionsPanel = new PermissionsTabPanel(
    			this::isUsable,
    			value -> revalidate(),
    			false,
    			true,
    			true,
    			true,
    			() -> new PermissionsTabModelAdapter(sectionModel, "administrativePermissionAssignment"),
    			() -> detailPanelContext,
    			new PermissionHandlerRegistry(),
    			UIText.NIL
    	);
        // Created after permissionsPanel because the lambda refers to that final field.
        dataModelListener = event -> permissionsPanel.rebuildCategoryTable(categoryTableBuilt);
    }

    @Override
	protected void initDPSection(DPSection dpSection) {
		// Must run before activate, which dereferences sectionModel straight away.
		sectionModel = dpSection.getDPSectionModel();
		detailPanelContext = dpSection.getDetailPanelContext();
	}

    @SuppressWarnings("unchecked")
    @Override
    protected void activate() {
    	DataModelAccess.addDataModelListener(DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class), dataModelListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("userRole", userRoleListener);
        sectionModel.getContext().addDPCommitListener(commitListener);
        administratorCheckBox.addActionListener(allPermissionsListener);
        richClientCheckBox.addActionListener(permissionCheckBoxListener);
        alternativeClientCheckBox.addActionListener(permissionCheckBoxListener);
        restClientCheckBox.addActionListener(permissionCheckBoxListener);
        webServiceCheckBox.addActionListener(permissionCheckBoxListener);
        permissionsPanel.activate();
        // Set after all registrations so that an abort callback queued from now on will refresh.
        commitListener.active = true;

        // Brings the visibility, the checkboxes and the table in line with the current role and
        // store.
        refresh();
    }

    @Override
    protected void deactivate() {
        // Cleared first so that a refresh already queued by aborted does nothing after the tab is
        // deactivated.
        commitListener.active = false;
        permissionsPanel.deactivate();
        restClientCheckBox.removeActionListener(permissionCheckBoxListener);
        alternativeClientCheckBox.removeActionListener(permissionCheckBoxListener);
        richClientCheckBox.removeActionListener(permissionCheckBoxListener);
        webServiceCheckBox.removeActionListener(permissionCheckBoxListener);
        administratorCheckBox.removeActionListener(allPermissionsListener);
        sectionModel.getContext().removeDPCommitListener(commitListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("userRole", userRoleListener);
        DataModelAccess.removeDataModelListener(DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class), dataModelListener);
    }

    @Override
    protected void initUI() {
        FormPanel wrapperPanel = new FormPanel(true);
        wrapperPanel.setUsableCallback(this);

        VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createDefault(wrapperPanel);
        formLayout.addRow(administratorCheckBox, FormAlignment.WEST);
        formLayout.addRow(LNLabel.createInnerHeadline(UIText.DE("Zugriff")), FormAlignment.WEST);
        formLayout.addRow(richClientCheckBox, FormAlignment.WEST);
        formLayout.addRow(alternativeClientCheckBox, FormAlignment.WEST);
        formLayout.addRow(restClientCheckBox, FormAlignment.WEST);
        formLayout.addRow(webServiceCheckBox, FormAlignment.WEST);
        formLayout.addRow(LNLabel.createInnerHeadline(UIText.DE("Berechtigungen")), FormAlignment.WEST);
        formLayout.addCrunchableAndFillableRow(permissionsPanel.getView(), 300);

        add(0, 0, wrapperPanel, FormAlignment.BOTH_FILL);
        addRowToFillIfSpaceAvailable(0);
        addColToFillIfSpaceAvailable(0);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean requestedUsable) {
    	// The category tree table is usable only after its first build and while the store does
    	// not hold all permissions.
    	if (component == permissionsPanel.getTreeTable2()) {
    		return requestedUsable && categoryTableBuilt && !getGrantablePermissionStore().hasAllPermissions();
    	} else if (component == richClientCheckBox || component == alternativeClientCheckBox || component == restClientCheckBox || component == webServiceCheckBox) {
    		return requestedUsable && !getGrantablePermissionStore().hasAllPermissions();
    	} else {
            return requestedUsable;
        }
    }

    private void refresh() {
        UserAdministrationRole role = getUserAdministrationRole2();
        GrantablePermissionStore store = getGrantablePermissionStore();

        // Any role other than ADMINISTRATOR hides the tab and drops the store.
        if (role == UserAdministrationRole.ADMINISTRATOR) {
            
            if (store == null) {
                // A missing store is created with an empty map and then placed in the section
                // model under the same key.
                store = new GrantablePermissionStore(new HashMap<>(), true);
                sectionModel.set("administrativePermissionAssignment", store);
            }

            // The category table is built once, later only while the tab is shown
            if (isShow() || !categoryTableBuilt) {
                // On the very first call categoryTableBuilt is still false, so this first build is
                // told the table was not built yet.
                permissionsPanel.rebuildCategoryTable(categoryTableBuilt);
                categoryTableBuilt = true;
            }

            // The checkbox shows the store's all-permissions flag, not a value kept by the tab.
            administratorCheckBox.setSelected(store.hasAllPermissions());
            updateCheckBoxes(store);
            updateUsability();
            setShow(true);
        } else {
            // Removes the store from the section model only if one is set, so this branch does not
            // write a null over a null.
            if (store != null) {
                sectionModel.set("administrativePermissionAssignment", null);
            }
            this.setShow(false);
        }
    }

	private void updateCheckBoxes(GrantablePermissionStore store) {
		richClientCheckBox.setSelected(store.grantsPermission(LoginPermissions.LoginRichClientPermission));
        alternativeClientCheckBox.setSelected(store.grantsPermission(LoginPermissions.LoginAlternativeClientPermission));
        restClientCheckBox.setSelected(store.grantsPermission(LoginPermissions.LoginRESTClientPermission));
        webServiceCheckBox.setSelected(store.grantsPermission(LoginPermissions.LoginWebServiceCalnoLioWebClientPermission));
	}

    private UserAdministrationRole getUserAdministrationRole2() {
        // Expects "userRole" to hold a RoleStore; the cast fails for any other value.
        return ((RoleStore) sectionModel.get("userRole")).getUserAdministrationRole();
    }

    private GrantablePermissionStore getGrantablePermissionStore() {
        return (GrantablePermissionStore) sectionModel.get("administrativePermissionAssignment");
    }

    private void onAllPermissionsToggled() {
        GrantablePermissionStore store = getGrantablePermissionStore();
        // The checkbox state is written into the store first, so the rebuild, the checkbox update
        // and the usability step all see the new flag.
        store.setAllPermissions(administratorCheckBox.isSelected());
        permissionsPanel.rebuildCategoryTable(categoryTableBuilt);
        updateCheckBoxes(store);
        updateUsability();
        sectionModel.firePropertyChange("administrativePermissionAssignment");
    }

    private void onPermissionCheckBoxChanged(LNCheckBox source) {

        // Starts as NIL; the assert catches an event from an unknown checkbox when assertions are
        // enabled.
        Permission permission = Permission.NIL;
        if (source == richClientCheckBox) {
            permission = LoginPermissions.LoginRichClientPermission;
        } else if (source == alternativeClientCheckBox) {
            permission = LoginPermissions.LoginAlternativeClientPermission;
        } else if (source == restClientCheckBox) {
            permission = LoginPermissions.LoginRESTClientPermission;
        } else if (source == webServiceCheckBox) {
            permission = LoginPermissions.LoginWebServiceCalnoLioWebClientPermission;
        }
        assert !permission.isNIL();

        if (source.isSelected()) {
            getGrantablePermissionStore().addPermission(permission);
        } else {
            getGrantablePermissionStore().removePermission(permission);
        }
        // Tells the section model that the store changed, even though the same store object is
        // still held.
        sectionModel.firePropertyChange("administrativePermissionAssignment");
    }

    private void updateUsability() {
        // Derived once and applied to both the category table and the four login checkboxes.
        boolean permissionEnabled = !getGrantablePermissionStore().hasAllPermissions();

        permissionsPanel.updateCategories(permissionEnabled);

        richClientCheckBox.setUsable(permissionEnabled);
        alternativeClientCheckBox.setUsable(permissionEnabled);
        restClientCheckBox.setUsable(permissionEnabled);
        webServiceCheckBox.setUsable(permissionEnabled);
    }

    private class CommitListener implements DPCommitListener {

        private boolean active;

        @Override
        public void committed(DPSectionModel model, boolean isCreationCommit) {
            // Nothing to do here
        }

        @Override
        public void aborted(DPSectionModel model) {
            // The refresh is deferred to a later event-dispatch turn, and active is checked at
            // that time, not when the abort happened.
            SwingUtilities.invokeLater(() -> {
                if (active) {
                    refresh();
                }
            });
        }
    }
}

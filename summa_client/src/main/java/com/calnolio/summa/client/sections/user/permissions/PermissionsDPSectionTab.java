/*
 * Builds a detail-panel tab that lists a user's permissions in a category table under three
 * display-filter checkboxes; in administrator mode it also edits two administrative permissions
 * and an all-permissions flag. initDPSection must run before activate, because the listeners,
 * refreshCheckBoxes and the table's suppliers all reach the section model through
 * permissionsModel, sectionModel and detailContext. activate registers listeners on the
 * checkboxes, on the section model's "userRole", "parentPermissionHolders" and "permissionStore"
 * properties, on the commit controller, on the data model and on the shared user view config, and
 * deactivate removes that same set. Checkbox edits write into the permission store and fire
 * "permissionStore", which comes back through permissionChangeListener to refresh the checkbox
 * states.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.misc.UserPermissions;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class PermissionsDPSectionTab extends DPSectionTab {
  /**
   * Null until initDPSection; it is the same section model that permissionsModel wraps.
   */
  private DPSectionModel sectionModel;
  private static final UIText administrativeTitle = UIText.DE("Administrative Berechtigungen");
  private static final UIText permissionsTitle = UIText.DE("Berechtigungen");

  /**
   * refreshCheckBoxes picks one of these two labels for allPermissionsCheckBox, depending on
   * whether the database access role accepts write permissions.
   */
  private static final UIText readOnlyRightsText =
      UIText.DE("Benutzer hat sämtliche Leserechte auf das Datenmodell");
  private static final UIText readWriteRightsText =
      UIText.DE("Benutzer hat sämtliche Schreib- und Leserechte auf das Datenmodell");

  /**
   * Fixed at construction. It decides whether initUI adds the all-permissions checkbox and whether
   * refreshCheckBoxes reads the roles or falls back to hiding the administration panel.
   */
  private final boolean administratorMode;
  /**
   * The three filter boxes mirror the user view config flags. Their listeners write only to the
   * config, and syncViewConfig copies the flags back into the boxes and the table.
   */
  private final LNCheckBox unsetCheckBox = new LNCheckBox(UIText.DE("Nicht gesetzt"));
  private final LNCheckBox ownCheckBox = new LNCheckBox(UIText.DE("Eigene"));
  private final LNCheckBox inheritedCheckBox = new LNCheckBox(UIText.DE("Geerbte"));

  /**
   * displayPanel holds the optional all-permissions row, the filter row and the category view,
   * while administrationPanel holds the two administrative checkboxes. refreshCheckBoxes sets the
   * visibility and title of both.
   */
  private final FormPanel displayPanel = new FormPanel(true);
  private final FormPanel administrationPanel = new FormPanel(true);
  private final LNCheckBox authenticationCheckBox =
      new LNCheckBox(UIText.DE("Authentifizierung ändern"));
  private final LNCheckBox emailCheckBox = new LNCheckBox(UIText.DE("E-Mail-Adresse ändern"));

  /**
   * Created without text. refreshCheckBoxes sets its label only when the user has database access.
   */
  private final LNCheckBox allPermissionsCheckBox = new LNCheckBox();

  /**
   * Assigned in initDPSection, after the constructor has already handed the table a lambda that
   * reads this field. The lambda reads it only when called, so the table sees the adapter once it
   * exists.
   */
  private PermissionsTabModelAdapter permissionsModel;
  private DetailPanelContext<?> detailContext;
  private @Nullable JComponent categoryViewComponent;
  private PermissionsTabPanel categoryTable;
  /**
   * True only between activate and deactivate. setUsable checks it, so a tab that is not active
   * never rebuilds the table.
   */
  private boolean activated = false;

  /**
   * The table receives this supplier and asks through it for the tab's usable state when it needs
   * it, so it does not keep a copy.
   */
  private final Supplier<Boolean> usableSupplier = this::isUsable;
  private final Consumer<Void> revalidateConsumer = t -> revalidate();

  /**
   * Adds or removes EditAuthenticationOptions in the current store, then fires the store property
   * through the adapter. permissionChangeListener then refreshes the checkboxes, but it does not
   * rebuild the table, because that property is not "userRole" or "parentPermissionHolders".
   */
  private final ActionListener authenticationListener =
      e -> {
        if (authenticationCheckBox.isSelected()) {
          currentPermissionStore().addPermission(UserPermissions.EditAuthenticationOptions);
        } else {
          currentPermissionStore().removePermission(UserPermissions.EditAuthenticationOptions);
        }
        permissionsModel.permissionStoreChanged();
      };
  /**
   * Same flow as authenticationListener, but for EditEmailPermission.
   */
  private final ActionListener emailListener =
      e -> {
        if (emailCheckBox.isSelected()) {
          currentPermissionStore().addPermission(UserPermissions.EditEmailPermission);
        } else {
          currentPermissionStore().removePermission(UserPermissions.EditEmailPermission);
        }
        permissionsModel.permissionStoreChanged();
      };

  /**
   * Committing needs no action. On abort the rebuild is queued with invokeLater, so it runs after
   * the current event has been handled, against whatever state the abort leaves behind.
   */
  private final DPCommitListener commitListener =
      new DPCommitListener() {
        @Override
        public void committed(DPSectionModel sectionModel, boolean inserted) {
          // nothing to do
        }

        @Override
        public void aborted(DPSectionModel sectionModel) {
          SwingUtilities.invokeLater(() -> categoryTable.rebuildCategoryTable(true));
        }
      };

  /**
   * The table receives this registry in the constructor, and this tab keeps it for its own
   * lifetime.
   */
  private final PermissionHandlerRegistry categoryState = new PermissionHandlerRegistry();

  /**
   * Any change to the workspace-access-filtered data model rebuilds the table. It passes false,
   * while every other rebuild in this class passes true.
   */
  private final DataModelListener dataModelListener =
      e -> {
        categoryTable.rebuildCategoryTable(false);
      };

  private final PropertyChangeListener viewConfigListener =
      e -> {
        syncViewConfig();
      };

  /**
   * Registered for three section properties. It always refreshes the checkboxes, but it rebuilds
   * the table only when the roles or the parent permission holders change, so a plain
   * "permissionStore" event leaves the table as it is.
   */
  private final PropertyChangeListener permissionChangeListener =
      e -> {
        refreshCheckBoxes();
        if (e.getPropertyName().equals("userRole")
            || e.getPropertyName().equals("parentPermissionHolders")) {
          categoryTable.rebuildCategoryTable(true);
        }
      };

  /**
   * Requires the current store to be a UserPermissionStore. It fires "permissionStore" directly on
   * the section model, which only refreshes the checkboxes, so it rebuilds the table itself
   * afterwards.
   */
  private final ActionListener allPermissionsListener =
      e -> {
        ((UserPermissionStore) currentPermissionStore())
            .setHasAllPermissions(allPermissionsCheckBox.isSelected());
        sectionModel.firePropertyChange("permissionStore");
        categoryTable.rebuildCategoryTable(true);
      };

  /**
   * These three listeners write only to the user view config. The table follows through
   * viewConfigListener, which is registered for the matching config properties.
   */
  private final ActionListener unsetListener =
      e -> {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
            .setShowUnreceivedPermissions(unsetCheckBox.isSelected());
      };
  private final ActionListener ownListener =
      e -> {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
            .setShowAssignedPermissions(ownCheckBox.isSelected());
      };
  private final ActionListener inheritedListener =
      e -> {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
            .setShowInheritedPermissions(inheritedCheckBox.isSelected());
      };

  /**
   * Runs before initDPSection, so the table is built with the config's current filter flags and
   * with lambdas that read permissionsModel and detailContext only when called.
   */
  public PermissionsDPSectionTab(boolean administratorMode) {
    super(permissionsTitle, true);
    this.administratorMode = administratorMode;

    // create ui elements
    final ClarkUserViewConfig config =
        (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
    categoryTable =
        new PermissionsTabPanel(
            usableSupplier,
            revalidateConsumer,
            true,
            config.isShowUnreceivedPermissions(),
            config.isShowAssignedPermissions(),
            config.isShowInheritedPermissions(),
            () -> permissionsModel,
            () -> detailContext,
            categoryState,
            UIText.NIL);

    // Registers this tab as the administration panel's usable callback. shouldSetUsable below is
    // the override that filters the two administrative checkboxes.
    administrationPanel.setUsableCallback(this);
  }

  /**
   * Builds a new component on every call from detailContext, so it needs initDPSection to have run
   * first.
   */
  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] {
      new ChangeEventDetailPanelTitleComponent(detailContext)
    };
  }

  @Override
  public HelpID getHelpID() {
    return HelpID.create("SummaUserPermissionsDPSection");
  }

  /**
   * Either administrative checkbox becomes usable only when usable is requested and the current
   * security manager grants the matching right. For example, usable=true with
   * canChangeEmailManually() false gives false for emailCheckBox. Every other element goes to the
   * superclass.
   */
  @Override
  public boolean shouldSetUsable(Usable element, boolean usable) {
    if (element == authenticationCheckBox) {
      return usable && com.calnolio.permission.SecurityManager.current().canEditAdministrativeUsers();
    } else if (element == emailCheckBox) {
      return usable && com.calnolio.permission.SecurityManager.current().canChangeEmailManually();
    }
    return super.shouldSetUsable(element, usable);
  }

  /**
   * Both the adapter and the sectionModel field wrap the same DPSectionModel, and detailContext
   * comes from that model.
   */
  protected void initDPSection(DPSection section) {
    permissionsModel = new PermissionsTabModelAdapter(section.getDPSectionModel());
    sectionModel = section.getDPSectionModel();
    detailContext = sectionModel.getContext();
  }

  /**
   * The table is activated before its first rebuild. syncViewConfig then overwrites the filter
   * boxes from the config and rebuilds again. refreshCheckBoxes needs the model that initDPSection
   * set. activated is set last, so a setUsable call made during activation triggers no extra
   * rebuild.
   */
  protected void activate() {
    categoryTable.activate();

    DataModelAccess.addDataModelListener(
        DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class), dataModelListener);

    categoryTable.rebuildCategoryTable(true);
    unsetCheckBox.addActionListener(unsetListener);
    ownCheckBox.addActionListener(ownListener);
    inheritedCheckBox.addActionListener(inheritedListener);
    authenticationCheckBox.addActionListener(authenticationListener);
    emailCheckBox.addActionListener(emailListener);
    allPermissionsCheckBox.addActionListener(allPermissionsListener);
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("userRole", permissionChangeListener);
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("parentPermissionHolders", permissionChangeListener);
    sectionModel.getPropertyChangeFacade().addPropertyChangeListener("permissionStore", permissionChangeListener);
    detailContext.getDetailPanel().getPanelStateController().addDPCommitListener(commitListener);
    UIController.getInstance().getUserViewConfig().getPropertyChangeFacade().addPropertyChangeListener("ShowUnreceivedPermissions", viewConfigListener);
    UIController.getInstance().getUserViewConfig().getPropertyChangeFacade().addPropertyChangeListener("ShowInheritedPermissions", viewConfigListener);
    UIController.getInstance().getUserViewConfig().getPropertyChangeFacade().addPropertyChangeListener("ShowAssignedPermissions", viewConfigListener);
    syncViewConfig();
    refreshCheckBoxes();
    activated = true;
  }

  /**
   * Removes exactly the listeners that activate added, so an inactive tab no longer reacts to the
   * config, the data model, the section or commits.
   */
  protected void deactivate() {
    UIController.getInstance().getUserViewConfig().getPropertyChangeFacade().removePropertyChangeListener("ShowUnreceivedPermissions", viewConfigListener);
    UIController.getInstance().getUserViewConfig().getPropertyChangeFacade().removePropertyChangeListener("ShowInheritedPermissions", viewConfigListener);
    UIController.getInstance().getUserViewConfig().getPropertyChangeFacade().removePropertyChangeListener("ShowAssignedPermissions", viewConfigListener);
    DataModelAccess.removeDataModelListener(
        DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class), dataModelListener);

    categoryTable.deactivate();
    unsetCheckBox.removeActionListener(unsetListener);
    ownCheckBox.removeActionListener(ownListener);
    inheritedCheckBox.removeActionListener(inheritedListener);
    authenticationCheckBox.removeActionListener(authenticationListener);
    emailCheckBox.removeActionListener(emailListener);
    allPermissionsCheckBox.removeActionListener(allPermissionsListener);
    sectionModel.getPropertyChangeFacade().removePropertyChangeListener("userRole", permissionChangeListener);
    sectionModel.getPropertyChangeFacade().removePropertyChangeListener("parentPermissionHolders", permissionChangeListener);
    sectionModel.getPropertyChangeFacade().removePropertyChangeListener("permissionStore", permissionChangeListener);
    detailContext.getDetailPanel().getPanelStateController().removeDPCommitListener(commitListener);
    activated = false;
  }

  /**
   * The filter boxes stay usable whatever the tab's state, because they only change what is shown.
   * oldUsable is read before the superclass call so a real change can be detected. For example,
   * going from true to true skips the rebuild, while true to false on an active tab rebuilds.
   */
  @Override
  public void setUsable(boolean usable) {
    final boolean oldUsable = isUsable();
    super.setUsable(usable);

    unsetCheckBox.setUsable(true);
    ownCheckBox.setUsable(true);
    inheritedCheckBox.setUsable(true);
    categoryTable.updateCategories(usable);
    if (activated && usable != oldUsable) categoryTable.rebuildCategoryTable(true);
  }

  /**
   * All three filters start selected, and syncViewConfig replaces them with the config values on
   * activation. The grid puts the all-permissions box in row 0 across four columns, the label and
   * filters in row 1, and the category view in row 3. The display panel's row takes weight 1.0,
   * and the administration row takes 0.0.
   */
  protected void initUI() {
    unsetCheckBox.setSelected(true);
    ownCheckBox.setSelected(true);
    inheritedCheckBox.setSelected(true);
    if (administratorMode) {
      displayPanel.add(0, 0, 4, 1, allPermissionsCheckBox);
    }
    displayPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Anzeige:")), FormAlignment.LABEL_WEST);
    displayPanel.add(1, 1, unsetCheckBox);
    displayPanel.add(2, 1, ownCheckBox);
    displayPanel.add(3, 1, inheritedCheckBox);
    buildCategoryView();
    displayPanel.addRowToFillIfSpaceAvailable(3);
    displayPanel.addColToFillIfSpaceAvailable(3);

    administrationPanel.add(0, 0, authenticationCheckBox, FormAlignment.NORTHWEST);
    administrationPanel.addRowToFillIfSpaceAvailable(0);
    administrationPanel.add(0, 1, emailCheckBox, FormAlignment.NORTHWEST);
    administrationPanel.addRowToFillIfSpaceAvailable(0);

    add(0, 0, administrationPanel, FormAlignment.BOTH_FILL);
    add(0, 1, displayPanel, FormLayout.BOTH_FILL);
    addRowToFillIfSpaceAvailable(0, 0.0);
    addRowToFillIfSpaceAvailable(1, 1.0);
    addColToFillIfSpaceAvailable(0);
  }

  /**
   * Any earlier view is removed before the current one is added in row 3 across four columns, so a
   * second call replaces it instead of stacking a duplicate.
   */
  private void buildCategoryView() {
    if (categoryViewComponent != null) displayPanel.remove(categoryViewComponent);
    categoryViewComponent = categoryTable.getView();

    displayPanel.add(0, 3, 4, 1, categoryViewComponent, BOTH_FILL);
  }

  /** Updates the states of the checkboxes to reflect the user permission rights. */
  private void refreshCheckBoxes() {
    // Outside administrator mode no roles are read: the administration panel is hidden and the
    // display panel is shown.
    if (administratorMode) {
      final DatabaseAccessRole databaseAccessRole =
          currentRoleStore().getDatabaseAccessRole();
      final boolean isAdministrator =
          currentRoleStore().getUserAdministrationRole().isAdministrator();
      final boolean hasDbAccess = databaseAccessRole.hasRole();

      // Both panels get their own titles only when both are visible. When only one is visible, the
      // tab title at the setTitle call below names it.
      if (isAdministrator && hasDbAccess) {
        administrationPanel.setTitle(administrativeTitle);
        displayPanel.setTitle(permissionsTitle);
      } else {
        administrationPanel.setTitle(UIText.NIL);
        displayPanel.setTitle(UIText.NIL);
      }
      
      // Without database access the label is left as it was, because the display panel is hidden
      // anyway.
      if (hasDbAccess) {
        allPermissionsCheckBox.setText(
            databaseAccessRole.acceptWritePermissions() ? readWriteRightsText : readOnlyRightsText);
      }
      // An administrator without database access sees only the administration panel, under the
      // administrative title. A user with database access but no administrator role sees only the
      // display panel, titled "Berechtigungen".
      setTitle(isAdministrator && !hasDbAccess ? administrativeTitle : permissionsTitle);
      administrationPanel.setVisible(isAdministrator);
      displayPanel.setVisible(hasDbAccess);

      authenticationCheckBox.setSelected(
          currentPermissionStore().grantsPermission(UserPermissions.EditAuthenticationOptions));
      emailCheckBox.setSelected(
          currentPermissionStore().grantsPermission(UserPermissions.EditEmailPermission));
      allPermissionsCheckBox.setSelected(
          ((UserPermissionStore) currentPermissionStore()).hasAllPermissions());
      
      administrationPanel.revalidate();
    } else {
      administrationPanel.setTitle(permissionsTitle);
      administrationPanel.setVisible(false);
      displayPanel.setVisible(true);
    }
  }

  /**
   * Reads the store from the section model on each call, so it follows any store that has been set
   * since the last call.
   */
  private PermissionStore currentPermissionStore() {
    return permissionsModel.getPermissionStore();
  }

  private RoleStore currentRoleStore() {
    return permissionsModel.getUserRoles();
  }

  /**
   * Called on activation and on every config change. It copies the three flags into both the
   * checkboxes and the table, then rebuilds.
   */
  private void syncViewConfig() {
    final ClarkUserViewConfig config =
        (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
    unsetCheckBox.setSelected(config.isShowUnreceivedPermissions());
    ownCheckBox.setSelected(config.isShowAssignedPermissions());
    inheritedCheckBox.setSelected(config.isShowInheritedPermissions());
    categoryTable.setShowUnreceivedPermissions(config.isShowUnreceivedPermissions());
    categoryTable.setShowAssignedPermissions(config.isShowAssignedPermissions());
    categoryTable.setShowInheritedPermissions(config.isShowInheritedPermissions());
    categoryTable.rebuildCategoryTable(true);
  }
}

/*
 * Shows the same filterable permission category table as the section tab, but as a plain form
 * panel with no administrative controls, fed by any PermissionsTabModel. setPermissionsTabModel
 * has to be called before the table asks for the model or its context, because the lambdas given
 * to the table dereference permissionsModel. initUI lays out the filter row and the table view,
 * and activate and deactivate attach and detach the filter and config listeners. Each filter click
 * writes the user view config and also updates and rebuilds the table directly.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.ClarkUserViewConfig;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class PermissionsTab extends FormPanel {
  private final LNCheckBox unsetCheckBox = new LNCheckBox(UIText.DE("Nicht gesetzt"));
  private final LNCheckBox ownCheckBox = new LNCheckBox(UIText.DE("Eigene"));
  private final LNCheckBox inheritedCheckBox = new LNCheckBox(UIText.DE("Geerbte"));

  /**
   * Every inner row is placed through categoryLayout, which is embedded in categoryPanel, and
   * categoryPanel itself fills cell 0,0 of this panel.
   */
  private final InnerFormPanel categoryPanel = new InnerFormPanel();
  private final FormLayout categoryLayout = FormLayout.createEmbeddedDefault(categoryPanel);

  private final Supplier<Boolean> usableSupplier = this::isUsable;
  private final Consumer<Void> revalidateConsumer = t -> revalidate();

  private final PermissionHandlerRegistry categoryState = new PermissionHandlerRegistry();
  /**
   * Null until setPermissionsTabModel is called; the table reads it only through the lambdas
   * passed in the constructor.
   */
  private PermissionsTabModel permissionsModel;

  /**
   * Set only when the model's context is a DetailPanelContext; otherwise it keeps its earlier
   * value, which may be null.
   */
  private DetailPanelContext<?> detailContext;
  private PermissionsTabPanel categoryTable;
  private @Nullable JComponent categoryViewComponent;

  private final PropertyChangeListener viewConfigListener =
      e -> {
        syncViewConfig();
      };

  private final ActionListener rebuildListener =
      e -> {
        categoryTable.rebuildCategoryTable(true);
      };

  /**
   * Unlike the section tab, this listener pushes the flag into the table and rebuilds at once,
   * besides writing the config. The other two filter listeners follow the same pattern.
   */
  private final ActionListener unsetListener =
      e -> {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
            .setShowUnreceivedPermissions(unsetCheckBox.isSelected());
        categoryTable.setShowUnreceivedPermissions(unsetCheckBox.isSelected());
        categoryTable.rebuildCategoryTable(true);
      };

  private final ActionListener ownListener =
      e -> {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
            .setShowAssignedPermissions(ownCheckBox.isSelected());
        categoryTable.setShowAssignedPermissions(ownCheckBox.isSelected());
        categoryTable.rebuildCategoryTable(true);
      };

  private final ActionListener inheritedListener =
      e -> {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
            .setShowInheritedPermissions(inheritedCheckBox.isSelected());
        categoryTable.setShowInheritedPermissions(inheritedCheckBox.isSelected());
        categoryTable.rebuildCategoryTable(true);
      };

  public PermissionsTab() {
    super(true);

    // create ui elements
    ClarkUserViewConfig config = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();

    // The context supplier calls permissionsModel.getContext(), so it throws if the table uses it
    // before a model has been set.
    categoryTable =
        new PermissionsTabPanel(
            usableSupplier,
            revalidateConsumer,
            true,
            config.isShowUnreceivedPermissions(),
            config.isShowAssignedPermissions(),
            config.isShowInheritedPermissions(),
            () -> permissionsModel,
            () -> permissionsModel.getContext(),
            categoryState,
                UIText.NIL);
  }

  /**
   * Passes detailContext as it stands, which is null when no DetailPanelContext has been set.
   */
  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] {
      new ChangeEventDetailPanelTitleComponent(detailContext)
    };
  }

  /**
   * Static, and it returns the same help ID as the section tab.
   */
  public static HelpID getHelpID() {
    return HelpID.create("SummaUserPermissionsDPSection");
  }

  /**
   * Filter boxes stay usable whatever the panel's state. Unlike the section tab, a usable change
   * only updates the categories and never rebuilds the table.
   */
  @Override
  public void setUsable(boolean usable) {
    super.setUsable(usable);

    unsetCheckBox.setUsable(true);
    ownCheckBox.setUsable(true);
    inheritedCheckBox.setUsable(true);
    categoryTable.updateCategories(usable);
  }

  /**
   * A context that is not a DetailPanelContext leaves detailContext unchanged instead of clearing
   * it.
   */
  protected void setPermissionsTabModel(PermissionsTabModel model) {
    permissionsModel = model;
    if(permissionsModel.getContext() instanceof DetailPanelContext) {
      detailContext = (DetailPanelContext<?>) permissionsModel.getContext();
    }
  }

  /**
   * Filter boxes start from the config values here. Row 1 holds the label and filters, row 2 holds
   * the table view across four columns, and row 2 and column 3 take the spare space.
   */
  protected void initUI() {
    ClarkUserViewConfig config =
        (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
    unsetCheckBox.setSelected(config.isShowUnreceivedPermissions());
    ownCheckBox.setSelected(config.isShowAssignedPermissions());
    inheritedCheckBox.setSelected(config.isShowInheritedPermissions());

    categoryLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Anzeige:")), FormAlignment.LABEL_WEST);
    categoryLayout.add(1, 1, unsetCheckBox);
    categoryLayout.add(2, 1, ownCheckBox);
    categoryLayout.add(3, 1, inheritedCheckBox);
    buildCategoryView();

    categoryLayout.addRowToFillIfSpaceAvailable(2);
    categoryLayout.addColumnToFillIfSpaceAvailable(3);

    add(0, 0, categoryPanel, FormLayout.BOTH_FILL);
    addRowToFillIfSpaceAvailable(0);
    addColToFillIfSpaceAvailable(0);
  }

  /**
   * The table is activated and rebuilt, and syncViewConfig then reloads the config flags and
   * rebuilds again. No section-model or data-model listeners are registered here.
   */
  protected void activate() {
    categoryTable.activate();

    categoryTable.rebuildCategoryTable(true);
    unsetCheckBox.addActionListener(unsetListener);
    ownCheckBox.addActionListener(ownListener);
    inheritedCheckBox.addActionListener(inheritedListener);
    UIController.getInstance()
        .getUserViewConfig()
        .getPropertyChangeFacade()
        .addPropertyChangeListener("ShowUnreceivedPermissions", viewConfigListener);
    UIController.getInstance()
        .getUserViewConfig()
        .getPropertyChangeFacade()
        .addPropertyChangeListener("ShowInheritedPermissions", viewConfigListener);
    UIController.getInstance()
        .getUserViewConfig()
        .getPropertyChangeFacade()
        .addPropertyChangeListener("ShowAssignedPermissions", viewConfigListener);
    syncViewConfig();
  }

  /**
   * Removes exactly what activate added.
   */
  protected void deactivate() {
    UIController.getInstance()
        .getUserViewConfig()
        .getPropertyChangeFacade()
        .removePropertyChangeListener("ShowUnreceivedPermissions", viewConfigListener);
    UIController.getInstance()
        .getUserViewConfig()
        .getPropertyChangeFacade()
        .removePropertyChangeListener("ShowInheritedPermissions", viewConfigListener);
    UIController.getInstance()
        .getUserViewConfig()
        .getPropertyChangeFacade()
        .removePropertyChangeListener("ShowAssignedPermissions", viewConfigListener);

    categoryTable.deactivate();
    unsetCheckBox.removeActionListener(unsetListener);
    ownCheckBox.removeActionListener(ownListener);
    inheritedCheckBox.removeActionListener(inheritedListener);
  }

  /**
   * The old view is removed before the new one goes into row 2, so repeated calls do not stack
   * views.
   */
  private void buildCategoryView() {
    if (categoryViewComponent != null) categoryPanel.remove(categoryViewComponent);
    categoryViewComponent = categoryTable.getView();

    categoryLayout.add(
        0, 2, 4, 1, categoryViewComponent, BOTH_FILL);
  }

  /**
   * Called on activation and on every config change notified through viewConfigListener.
   */
  private void syncViewConfig() {
    ClarkUserViewConfig config =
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

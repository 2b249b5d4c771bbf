/*
 * Opens a non-modal dialog listing the permission changes of one user or user group. The two
 * public entry points differ only in the headline function they pass on. showDialog builds an
 * instance, which creates the changes panel with an adapter that always returns the given holder,
 * wraps it in a filling form, and then places the instance's outer panel in the dialog. After each
 * successful load the panel calls back into the adapter, which re-packs the dialog around the new
 * table.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.util.Optional;
import java.util.function.Function;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.ui_data.geom.Size;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/** A class that generates a window for show a {@link PermissionChangesPanel}.
 * <p>
 * It is used as follows: {@link #showForUser(UIContext, IdentifiableView)}
 * and {@link #showForUserGroup(UIContext, IdentifiableView)}.
 */
public final class PermissionChangesDialogCreator
{
  /**
   * Created at field initialisation, before the constructor body runs, so it already exists when
   * the adapter captures it and later looks up its dialog ancestor.
   */
  private final LNPanel panel = new LNPanel();
  private final PermissionChangesPanel permissionChangesPanel;

  public static void showForUser(@NotNull UIContext pContext,
                                 @NotNull IdentifiableView pUser)
  {
    showDialog(pContext, pUser, PermissionChangesPanel.USER_HEADLINE_FUNCTION);
  }

  public static void showForUserGroup(@NotNull UIContext pContext,
                                      @NotNull IdentifiableView pUserGroup)
  {
    showDialog(pContext, pUserGroup, PermissionChangesPanel.USER_GROUP_HEADLINE_FUNCTION);
  }

  private static void showDialog(@NotNull UIContext pContext, @NotNull IdentifiableView pView,
                                 Function<NameData, UIText> pHeadlineFunction)
  {
    PermissionChangesDialogCreator dialogCreator = new PermissionChangesDialogCreator(pContext, pView,
                                                                                      pHeadlineFunction);
    // The dialog's minimum height is pinned to 400, while its minimum width follows the width the
    // dialog itself computes.
    XDialog dialog = DialogBuilder.forSimple(pContext)
                                  .owner(pContext.getXWindow())
                                  .title(UIText.DE("Änderungen an Berechtigungen"))
                                  .notModal()
                                  .content(dialogCreator.panel)
                                  .minimumSizeFunction(d -> Size.valueOf(d.getMinimumSize().width, 400)).create();
    dialog.show();
  }

  private PermissionChangesDialogCreator(@NotNull UIContext pContext,
                                         @NotNull IdentifiableView pPermissionHolder,
                                         Function<NameData, UIText> pHeadlineFunction)
  {
    permissionChangesPanel = new PermissionChangesPanel(pContext,
                                                        new PermissionChangesPanel.CurrentPermissionHolderAdapter()
    {
      @Override
      public IdentifiableView getCurrentPermissionHolder()
      {
        return pPermissionHolder;
      }

      @Override
      public void updateValuesCalled()
      {
        // Until the panel sits inside a dialog, the ancestor lookup gives null, and the Optional
        // turns that case into doing nothing instead of packing.
        Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(panel)).ifPresent(XWindow::pack);
      }
    }, pHeadlineFunction);
    buildContent();
  }

  private void buildContent()
  {
    FormPanel contentPanel = new FormPanel(false);
    contentPanel.add(0, 0, permissionChangesPanel, FormAlignment.BOTH_FILL);
    contentPanel.addColToFillIfSpaceAvailable(0);
    contentPanel.addRowToFillIfSpaceAvailable(0);
    // setUsable(false) is applied to the wrapping form only; the changes panel itself overrides
    // setUsable with an empty method.
    contentPanel.setUsable(false);
    VerticalFormFlowLayout.createDefault(panel).addFillableRow(contentPanel);
  }
}

/*
 * Lets the user create a development-order node under the current parent node. doExecute opens a
 * dialog that asks for a name and a DevOrderType, and reads both values once show returns. If the
 * dialog was not cancelled, the chosen type, the parent's object ID and the name go to the server
 * through AdamMiscServlet. Server errors are shown to the user and nothing else happens.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

public class CreateDevOrderNodeUserAction extends AbstractCreateNodeUserAction {

  /**
   * Dialog content that adds one type combo box to the new-element form of its base class.
   */
  private static final class DevOrderDialogContent extends AbstractNewElementDialogContent {

    private static DevOrderDialogResult showDevOrderDialog(UIContext context) {
      // The type and name are read from the content after show returns, so they reflect what the
      // user entered. They are read even when the dialog was cancelled, but doExecute ignores them
      // in that case.
      DevOrderDialogContent dpContent = new DevOrderDialogContent(context);
      XDialog dialog = createBuilder(context, dpContent).create();
      dialog.show();
      // The cast holds because the combo model is filled only with DevOrderType.values().
      DevOrderType type = (DevOrderType) dpContent.typeSelection.getSelectedItem();
      return new DevOrderDialogResult(dialog.isCanceled(), type, dpContent.getNewElementName());
    }

    private DevOrderDialogContent(UIContext context) {
      // The title comes from the type name registered for NodeIDs.DEV_ORDER.
      super(context, NodeMetaInfo.getNodeMetaInfo(NodeIDs.DEV_ORDER).getTypeName(), Symbol.NIL, () -> null);
      DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(DevOrderType.values());
      typeSelection.setLNComboBoxModel(model);
      // The combo box is added as its own labelled row, filled horizontally.
      addLabelWithComponentRow(UIText.DE("EA-Typ:"), typeSelection, FormAlignment.HORIZONTAL_FILL, true);
    }

    private final SelectionField typeSelection = new ListSelectionField();

  }

  /**
   * Immutable holder for the cancel flag, the chosen type and the entered name, passed from the
   * dialog to doExecute.
   */
  private static final class DevOrderDialogResult extends DialogResult {

    private DevOrderDialogResult(boolean canceled, DevOrderType type, Name name) {
      super(canceled);
      devOrderType = type;
      this.name = name;
    }

    private final DevOrderType devOrderType;
    private final Name name;
  }

  public CreateDevOrderNodeUserAction(UIContext context, NodeCreationConfig config) {
    super(context, config);
  }

  protected void doExecute(ActionEvent e) {
    DevOrderDialogResult result = DevOrderDialogContent.showDevOrderDialog(getUIContext());
    // A cancelled dialog ends the action without contacting the server.
    if (!result.wasDialogCanceled()) {
      try {
        AdamMiscServlet servlet = ServletAccess.get(AdamMiscServlet.class);
        // The new node is created under the parent node's object ID, using the selected type and
        // the entered name.
        servlet.createDevOrderNode(result.devOrderType, getParentNode().getObjectID(), result.name);
      } catch (ServerAccessException ex) {
        // Only ServerAccessException is caught: the error is shown in the current UI context and
        // no node is created.
        ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
      }
    }
  }
}

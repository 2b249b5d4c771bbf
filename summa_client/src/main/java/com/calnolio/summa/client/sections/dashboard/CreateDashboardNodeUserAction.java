/*
 * Creates a dashboard node under a parent node, either empty or based on a chosen dashboard file,
 * by supplying dashboard-specific hooks to the inherited create-node action. getDialog shows the
 * nested OK/Cancel dialog, whose embedded file-name editor only offers dashboard files. createNode
 * asks the server's ScriptNodeServlet to create the node. getSectionConfig hands out a fresh
 * LNDashSectionConfig for the new node.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.dashboard.widgets.LNDashSectionConfig;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractCreateOKCancelDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.sections.AbstractCreateEmptyOrFileBasedNodeUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateDashboardNodeUserAction extends AbstractCreateEmptyOrFileBasedNodeUserAction {

  public CreateDashboardNodeUserAction(UIContext context, NodeCreationConfig config) {
    super(context, config);
  }

  @Override
  @NotNull
  protected ResultMap<String> getDialog() {
    // The nested creator builds and shows the dialog in one static call, and its result map is
    // returned unchanged.
    return DashboardFileDialogCreator.openDashboardFileDialog(getUIContext());
  }

  @Override
  @Nullable
  protected IdentifiableView createNode(long parentObjectID, Name name) {
    // Stays null if the server call throws, so callers get null instead of an exception; by then
    // the error has already been shown to the user in the catch block.
    IdentifiableView dahsboardNode = null;
    try {
      // The object from ServletAccess.get is cast to ScriptNodeServlet, and createDashboardNode
      // creates the node under parentObjectID with the given name and returns its view.
      dahsboardNode = ((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
          .createDashboardNode(parentObjectID, name);
    } catch (final ServerAccessException ex) {
      ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
    }
    return dahsboardNode;
  }

  @Override
  protected ScriptDesignerSectionConfig getSectionConfig() {
    // A new default config is built on every call, so created nodes never share one config
    // instance.
    return new LNDashSectionConfig();
  }

  /**
   * Supplies the dialog texts, the file filter and the accepted extension for the empty-or-file
   * choice.
   */
  private static class DashboardFileDialogCreator extends AbstractCreateOKCancelDialogCreator {

    static ResultMap<String> openDashboardFileDialog(UIContext context) {
      return showDialog(context, new DashboardFileDialogCreator(context));
    }

    private DashboardFileDialogCreator(UIContext context) {
      // The same text serves as both arguments of the embedded open-file editor, and
      // DASHBOARD_FILE_FILTER limits what the chooser offers.
      super(context, LNFileNameEditor.createOpenFileNameEditorEmbedded(UIText.DE("Dashboard-Datei wählen"),
          UIText.DE("Dashboard-Datei wählen"), LisaFileSupport.DASHBOARD_FILE_FILTER));
    }

    /**
     * Adds no entries of its own to the result map.
     */
    @Override
    protected void updateResultMap(@NotNull ResultMap<String> resultMap) {
    }

    @Nullable
    public HelpID getHelpID() {
      // No help topic is attached to this dialog.
      return null;
    }

    @NotNull
    protected Data getEmptyRBText() {
      return UIText.DE("Leeres Anwendungsprojekt");
    }

    @NotNull
    protected Data getBasedOnFileRBText() {
      return UIText.DE("Auf Basis einer Anwendungsprojektdatei");
    }

    @NotNull
    protected List<String> getFileExtensions() {
      // A single accepted extension, which matches the LNDASH format named in getFileErrorMessage.
      return Collections.singletonList(".lndash");
    }

    @NotNull
    protected Data getFileErrorMessage() {
      return (Data) UIText.DE("Bitte wählen Sie eine LNDASH-Datei!");
    }

    @NotNull
    protected Data getIconTextLabel() {
      return (Data) UIText.DE("Anwendungsprojekt");
    }

  }

}

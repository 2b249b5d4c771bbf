/*
 * Dashboard variants of the script-node actions for opening a dashboard in the script designer and
 * for saving it. Both replace the inherited message texts with dashboard wording and read files
 * with DashboardParser. ShowDashboardNode puts the preview handler into the designer config map
 * and builds an LNDashSectionConfig. That config's toolbar receives a SaveDashboardUserAction
 * sharing the node, temporary file, read-only flag and usage flag. The outer class only groups
 * these actions and cannot be instantiated.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.base.section.DOMExplorerDetailSection;
import com.calnolio.common.dom.dashboard.widgets.LNDashSectionConfig;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.sections.script.ScriptNodeUserActions;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser;

import java.io.File;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DashboardNodeUserActions {

  private DashboardNodeUserActions() {
  }

  public static class ShowDashboardNode
      extends ScriptNodeUserActions.ShowScriptDesigner {

    /**
     * May be null; it is put into the config map exactly as given.
     */
    private final DashboardPreviewDatabaseHandler previewHandler;

    public ShowDashboardNode(UIContext context, IdentifiableView scriptNode, boolean readOnly,
        @Nullable DashboardPreviewDatabaseHandler previewHandler) {
      super(context, scriptNode, readOnly);
      this.previewHandler = previewHandler;
    }

    @Override
    protected Data getEditMessage() {
      return (Data) UIText.DE("Dashboard bearbeiten");
    }

    @Override
    protected Data getNotSaveableMessage() {
      return (Data) UIText.DE("Das Dashboard kann nicht gespeichert werden, da es in Verwendung ist und Fehler enthält!");
    }

    @Override
    protected Data getStillOpenMessage(IdentifiableView scriptNode) {
      // %1 is replaced with the dashboard node's display data.
      return (Data) UIText.textDE("Das Dashboard '%1' ist bereits geöffnet!")
          .param("%1", scriptNode.toData()).build();
    }

    @Override
    protected Data getLookedMessage(IdentifiableView scriptNode, IdentifiableView user) {
      // Two parameters, the dashboard node and the name of the user holding the lock; the text
      // asks whether to open read-only instead.
      return (Data) UITextBlock
          .textDE("Das Dashboard '%1' ist zum Bearbeiten durch '%2' gesperrt.\nSoll das Dashboard schreibgeschützt geöffnet werden?")
          .param("%1", scriptNode.toData()).param("%2", user.getNameData()).build();
    }

    @Override
    protected ScriptDesignerSectionConfig createScriptDesignerSectionConfig(@NotNull File scriptTempFile,
        Map<String, Object> conf) {

      // Writes into the caller's map, so the preview handler travels with the rest of the designer
      // configuration.
      conf.put("previewDatabaseHandler", previewHandler);

      // The node's object ID is passed both as a string and as a number, followed by the node name
      // and the config map.
      return new LNDashSectionConfig(
          Long.toString(getScriptNode().getObjectID()),
          getScriptNode().getName(),
          getScriptNode().getObjectID(),
          conf) {

        @Override
        public void fillToolBar(ToolBar toolBar, DOMExplorerDetailSection section, boolean sectionIsOpen) {
          // The save button goes into the "Save" group, which is created if the toolbar has none
          // yet.
          ToolBarGroup saveActions = toolBar.getOrCreateToolBarGroup("Save");
          SaveDashboardUserAction saveDashboard =
              new SaveDashboardUserAction(section, ShowDashboardNode.this.getScriptNode(), scriptTempFile,
                  ShowDashboardNode.this.isReadOnly(), ShowDashboardNode.this.hasUsages());
          saveActions.add(saveDashboard.createToolbarButton());
          // Besides being a toolbar button, the save action is registered with the section as a
          // stateful action.
          section.addStatefulUserAction(saveDashboard);
          // The inherited toolbar entries are added after the save group has been filled.
          super.fillToolBar(toolBar, section, sectionIsOpen);
        }

      };
    }

    @Override
    protected ScriptETLProcessParser createProcessParser() {
      // Opening uses the same dashboard parser as saving.
      return new DashboardParser();
    }

  }

  /**
   * Save action for a dashboard open in the designer; it is created by ShowDashboardNode's
   * toolbar.
   */
  public static class SaveDashboardUserAction
      extends ScriptNodeUserActions.SaveScriptUserAction {

    public SaveDashboardUserAction(DOMExplorerDetailSection section,
        IdentifiableView scriptNode, @NotNull File scriptTempFile, boolean readOnly, boolean hasUsages) {

      super(section, scriptNode, scriptTempFile, readOnly, hasUsages);
    }

    @Override
    protected ScriptETLProcessParser createProcessParser() {
      // Uses the same parser as ShowDashboardNode, so a dashboard is read the same way when it is
      // opened and when it is saved.
      return new DashboardParser();
    }

    @Override
    protected Data getEditMessage() {
      return (Data) UIText.DE("Dashboard bearbeiten");
    }

    @Override
    protected Data getNotSaveableMessage() {
      return (Data) UIText.DE("Das Dashboard kann nicht gespeichert werden, da es in Verwendung ist und Fehler enthält!");
    }

    @Override
    protected Data getStillOpenMessage(IdentifiableView scriptNode) {
      return (Data) UIText.textDE("Das Dashboard '%1' ist bereits geöffnet!")
          .param("%1", scriptNode.toData()).build();
    }

    @Override
    protected Data getLookedMessage(IdentifiableView scriptNode, IdentifiableView user) {
      return (Data) UITextBlock
          .textDE("Das Dashboard '%1' ist zum Bearbeiten durch '%2' gesperrt.\nSoll das Dashboard schreibgeschützt geöffnet werden?")
          .param("%1", scriptNode.toData()).param("%2", user.getNameData()).build();
    }

  }

}

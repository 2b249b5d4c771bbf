/*
 * Base for the general panel of a publishing script node. It binds a "closed" check box and a
 * state label to the section model, captions the check box from the model's key type, and enables
 * the hyperlinks only when the user may update the node's tree.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.client.sections.script.dpsections.ScriptDPSectionModel;
import com.calnolio.summa.client.sections.script.panels.AbstractScriptGeneralPanel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public abstract class PublishingGeneralPanel extends AbstractScriptGeneralPanel<ScriptDPSectionModel> {
   protected final PanelCheckBox closedCheckBox = new PanelCheckBox();
   protected final LNLabel closedCheckBoxLabel;
   protected final PanelLabel stateLabel;

   public PublishingGeneralPanel() {
      this.closedCheckBoxLabel = LNLabel.createCaption();
      this.stateLabel = new PanelLabel();
   }

   @Override
   public void initGeneralPanel(ScriptDPSectionModel t) {
      super.initGeneralPanel(t);
      // The widgets must be bound before the subclass lays them out in `initGUI`, which comes two
      // steps later.
      this.closedCheckBox.setModelAndKey(t, "bookOrLibraryIsclosed");
      this.stateLabel.setModelAndKey(t, "bookOrLibraryState");
      this.showClosedCaption();
      this.initGUI();
      this.updateHyperlinkVisibility2();
   }

   public void activate() {
   }

   public void deactivate() {
   }

   protected abstract void initGUI();

   /**
    * A key type that is already `Data` fills the caption's placeholder as it is; any other value
    * is converted through `toString` into `Text` first.
    */
   private void showClosedCaption() {
      Object keyType = this.getDPSectionModel().get("key_type");
      if (keyType instanceof Data) {
         this.closedCheckBoxLabel.setText((Data)UIText.textDE("%1 ist geschlossen:").param("%1", (Data)keyType).build());
      } else {
         this.closedCheckBoxLabel.setText((Data)UIText.textDE("%1 ist geschlossen:").param("%1", (Data)Text.valueOf(keyType.toString())).build());
      }

   }

   private void updateHyperlinkVisibility2() {
      // The single update-permission check on the model's tree decides all three hyperlink
      // visibility flags.
      boolean hasUpdatePermission = com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(this.getDPSectionModel().getTreeOID(), true));
      this.initHyperlinkVisibility(hasUpdatePermission, hasUpdatePermission, hasUpdatePermission);
   }
}

/*
 * Creates a new engage form node: executing the action does not create the node directly but opens
 * NewEngageFormDialogContent, passing the UI context, the action's name and symbol, and the parent
 * node.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

public class CreateCalnoLioEngageFormUserAction extends AbstractCreateNodeUserAction {

  public CreateCalnoLioEngageFormUserAction(final UIContext context,
                                           final NodeCreationConfig creationConfig) {
    super(context, creationConfig);
  }

  @Override
  protected void doExecute(final ActionEvent event) {

    NewEngageFormDialogContent.show(getUIContext(), getName(), getSymbol(), getParentNode());
  }

}

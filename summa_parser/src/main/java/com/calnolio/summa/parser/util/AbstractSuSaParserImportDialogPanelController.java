/*
 * Base dialog-panel controller that switches the usability of getImportDialogPanel's JPanel.
 * disableGUI turns it off and is final; enableGUI turns it back on and can be overridden.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;

public abstract class AbstractSuSaParserImportDialogPanelController implements SuSaParser.ImportDialogPanelController {

  protected AbstractSuSaParserImportDialogPanelController() {
  }

  public final void disableGUI() {
    LNSwingUtilities.updateUsability(getImportDialogPanel().getJPanel(), null, false);
  }

  public void enableGUI() {
    LNSwingUtilities.updateUsability(getImportDialogPanel().getJPanel(), null, true);
  }
}

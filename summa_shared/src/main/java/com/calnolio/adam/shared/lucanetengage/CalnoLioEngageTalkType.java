/*
 * Lists the three talk kinds, each bound to a German UI text that is also what the enum returns as
 * its string form, rendered through the display format manager.
 */
package com.calnolio.adam.shared.lucanetengage;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public enum CalnoLioEngageTalkType {
  SETUP(UIText.DE("Set-up")), CATCHUP(UIText.DE("Catch-up")), ONRAMP(UIText.DE("OnRamp"));

  public UIText getText() {
    return text;
  }

  private final UIText text;


  CalnoLioEngageTalkType(final UIText text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return DisplayDataFormatContextManager.toDisplayString((Data) text);
  }
}

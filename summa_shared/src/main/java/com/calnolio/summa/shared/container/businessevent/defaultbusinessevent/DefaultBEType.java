/*
 * Names the four origins of a default business event and gives each its own symbol and help ID.
 * Only MANUAL and EXCEL_PLANNNING override isEditable to return true; SUSA_IMPORT and SLAVE keep
 * the default false, which DefaultBEContainer.isEditable passes on.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum DefaultBEType implements SymbolOwner {
  MANUAL {
    public @NotNull Symbol getSymbol() {
      return Symbol.BUSINESSEVENT_MANUAL;
    }

    @Override
    public HelpID getHelpID() {
      return HelpID.create("Manual_DefaultBEDPSection");
    }

    @Override
    public boolean isEditable() {
      return true;
    }
  },
  EXCEL_PLANNNING {
    public @NotNull Symbol getSymbol() {
      return Symbol.BUSINESSEVENT_EXCEL;
    }

    @Override
    public HelpID getHelpID() {
      return HelpID.create("Excel_DefaultBEDPSection");
    }

    @Override
    public boolean isEditable() {
      return true;
    }
  },
  SUSA_IMPORT {
    public @NotNull Symbol getSymbol() {
      return Symbol.BUSINESSEVENT_IMPORT;
    }

    @Override
    public HelpID getHelpID() {
      return HelpID.create("SuSa_DefaultBEDPSection");
    }
  },
  SLAVE {
    public @NotNull Symbol getSymbol() {
      return Symbol.BUSINESSEVENT_SLAVE;
    }

    @Override
    public HelpID getHelpID() {
      return HelpID.create("Slave_DefaultBEDPSection");
    }
  };

  /**
   * Abstract, so every constant has to supply its own help ID.
   */
  public abstract HelpID getHelpID();

  /**
   * Default for the constants that do not override it.
   */
  public boolean isEditable() {
    return false;
  }

}

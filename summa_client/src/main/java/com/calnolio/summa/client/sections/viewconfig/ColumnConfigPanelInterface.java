package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that defines needed methods for a financial view configuration dialog.
 * 
 */
public interface ColumnConfigPanelInterface {
  /**
   * Activates the subpanel and updates its content from panel data.
   */
  void activate();

  /**
   * Deactivates the subpanel and stores its managed data to object.
   */
  void deactivate();

  /**
   * @param container Sets the column container to hold the data of this panel.
   */
  void setContainer(AbstractFinancialViewColumnConfig container);

  /**
   * @param visible Sets the panel's visibility.
   */
  void setVisible(boolean visible);

  /**
   * @param titleData Sets the panel title to string representation of gived data.
   */
  void setTitle(@NotNull Data titleData);
  
  /**
   * Refreshed the panel.
   */
  void refreshPanel();
}

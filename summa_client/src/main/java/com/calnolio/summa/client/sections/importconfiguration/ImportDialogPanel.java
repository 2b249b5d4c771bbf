package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.widgets.LNPanel;

/**
 * Interface for panels in ImportDialog.
 */
public interface ImportDialogPanel {

    /**
     * Returns the delegaded JPanel.
     *
     * @return the panel.
     */
    LNPanel getJPanel();

    /**
     * The method is invoked when initialize panel for first time.
     */
    default void initialize() {
    }

    /**
     * The method is invoked when panel will be activated.
     */
    void activate();

    /**
     * The method is invoked when panel will be deactivated.
     */
    void deactivate();
}

package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.widgets.InnerFormPanel;

/**
 * Panel that is activatable and deactivatable.
 *
 */
abstract class ActivatableInnerFormPanel extends InnerFormPanel {
    /**
     * Activate the panel.
     */
    protected abstract void activate();

    /**
     * Deactivate the panel.
     */
    protected abstract void deactivate();
}

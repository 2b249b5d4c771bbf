/*
 * Callback pair signalling the start and the end of an update.
 */
package com.calnolio.summa.client.widgets.visuals;

public interface UpdateListener {
    void willUpdate();
    void updated();
}

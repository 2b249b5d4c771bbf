package com.calnolio.summa.client.sections.journal.wizard;

/**
 * Marker interface.
 */
public interface BEDialogResult {

}

/*
 * Groups the three listener roles a form toolbar button must fill: property changes, selection
 * changes and clicks.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.toolbar;

import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

public interface FormButton extends PropertyChangeListener, FormViewContext.SelectionListener, ActionListener {
}

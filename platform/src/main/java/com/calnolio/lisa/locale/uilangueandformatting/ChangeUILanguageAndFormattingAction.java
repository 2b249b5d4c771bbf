/*
 * Shows a modal dialog with one label and combo box per chooser row. On OK, it applies each chosen
 * format through its row, then passes the chosen language's key to the consumer. The boxes list
 * and the rows list are kept at the same index, so the box at index i belongs to the row at index
 * i. The order matters: formats are applied first, the language key is handed over last, and every
 * window is repainted after both.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the user choose the user interface language and formats, one row per setting. On OK the
 * chosen formats are put in force, the chosen language's key is handed to the given consumer
 * (which changes the language and stores the choice) and the windows show their data anew.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ChangeUILanguageAndFormattingAction extends AbstractUserAction {

	// A private copy of the caller's list, so later changes to that list do not change the dialog.
	private final List<UILanguageAndFormattingChooserRow> rows;
	private final Consumer<String> languageKeyConsumer;

	public ChangeUILanguageAndFormattingAction(@NotNull UIContext uiContext, @NotNull List rows,
			@NotNull Consumer<String> languageKeyConsumer) {
		// This name is also the dialog's title, shown through getName() when the dialog opens.
		super(uiContext, UIText.DE("Sprache und Formate..."));
		this.rows = new ArrayList<>(rows);
		this.languageKeyConsumer = languageKeyConsumer;
	}

	@Override
	protected void execute(ActionEvent e) {
		JPanel panel = new JPanel(new GridBagLayout());
		// Holds the boxes in the same order as rows, so the second loop can read the selection for
		// row i from the box at index i.
		List<JComboBox> boxes = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			UILanguageAndFormattingChooserRow row = rows.get(i);
			JComboBox box = new JComboBox(row.getChoices().toArray());
			// If the current value is not among the choices, a non-editable JComboBox leaves its
			// selection unchanged, which is its first item.
			box.setSelectedItem(row.getCurrentValue());
			// Each box shows values through its row's getText, for example "125 %" or "(1234)",
			// instead of their toString.
			box.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public java.awt.Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// A null value comes from a box with no selection; the text set by super is
					// kept.
					if (value != null) {
						setText(row.getText(value));
					}
					return this;
				}
			});
			boxes.add(box);
			// Each row gets fresh constraints at gridy i. The label takes the first cell, then
			// gridx 1 and weightx 1 put the box to its right, and the box takes any extra width.
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = i;
			c.insets = new Insets(2, 2, 2, 6);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(row.getCaption())), c);
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			panel.add(box, c);
		}
		// This call blocks until the user closes the dialog, which is owned by the window of this
		// action's context.
		int answer = JOptionPane.showConfirmDialog(getUIContext().getXWindow().getWindow(), panel,
				DisplayDataFormatContextManager.toDisplayString(getName()), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// Cancel, or closing the dialog, leaves every setting as it was.
		if (answer != JOptionPane.OK_OPTION) {
			return;
		}
		String languageKey = null;
		for (int i = 0; i < rows.size(); i++) {
			Object chosen = boxes.get(i).getSelectedItem();
			// A box has no selection only when its row offered no choices, so there is nothing to
			// apply for it.
			if (chosen == null) {
				continue;
			}
			// The language row is recognized by its type, and its apply is not called here. Only
			// its key is collected; when several language rows exist, the last one wins.
			if (rows.get(i) instanceof UILanguageChooserRow) {
				languageKey = ((UILocale) chosen).getKey();
			} else {
				rows.get(i).apply(chosen);
			}
		}
		// The consumer is called whenever a language was selected, even if it equals the current
		// one.
		if (languageKey != null) {
			languageKeyConsumer.accept(languageKey);
		}
		// the data shown follows the formats at once
		for (java.awt.Window window : java.awt.Window.getWindows()) {
			window.repaint();
		}
	}
}

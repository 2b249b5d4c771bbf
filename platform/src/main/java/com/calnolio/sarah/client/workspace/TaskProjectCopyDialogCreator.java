package com.calnolio.sarah.client.workspace;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Asks how a task project is copied: the name of the copy, whether all its tasks start open
 * again, and by how much the dates of the tasks are moved (an amount of days, weeks, months or
 * years).
 * <p>
 * The result holds "selectedName" (String), "allTaskNodesToOpenedState" (Boolean), "offsetType"
 * (Byte: 0 days, 1 weeks, 2 months, 3 years) and "offset" (Integer).
 */
public final class TaskProjectCopyDialogCreator {

	private static final String[] OFFSET_TYPES = {"Tage", "Wochen", "Monate", "Jahre"};

	private TaskProjectCopyDialogCreator() {
	}

	@NotNull
	public static ResultMap<String> showDialog(@NotNull UIContext context, @NotNull String originalName) {
		JTextField nameField = new JTextField(String.valueOf(UIText.DE("Kopie von ")) + originalName, 30);
		JCheckBox openedBox = new JCheckBox(String.valueOf(UIText.DE("Alle Aufgaben auf 'offen' setzen")), true);
		JSpinner offsetSpinner = new JSpinner(new SpinnerNumberModel(0, -9999, 9999, 1));
		JComboBox<String> typeBox = new JComboBox<>(OFFSET_TYPES);
		typeBox.setSelectedIndex(2);

		FormPanel panel = new FormPanel(false);
		panel.add(0, 0, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		panel.add(1, 0, 2, 1, nameField, FormAlignment.HORIZONTAL_FILL);
		panel.add(1, 1, 2, 1, openedBox, FormAlignment.WEST);
		panel.add(0, 2, LNLabel.createCaption(UIText.DE("Termine verschieben um:")), FormAlignment.LABEL_WEST);
		panel.add(1, 2, offsetSpinner, FormAlignment.WEST);
		panel.add(2, 2, typeBox, FormAlignment.WEST);
		panel.addColToFillIfSpaceAvailable(2);

		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context)
				.owner(context)
				.title(UIText.DE("Aufgabenprojekt kopieren"))
				.content(panel)
				.onCommit(close -> {
					if (!nameField.getText().trim().isEmpty()) {
						close.run();
					}
				})
				.create();
		dialog.show();
		ResultMap<String> result = new ResultMap<>(dialog.isCanceled());
		result.set("selectedName", nameField.getText().trim());
		result.set("allTaskNodesToOpenedState", openedBox.isSelected());
		result.set("offsetType", (byte) typeBox.getSelectedIndex());
		result.set("offset", (Integer) offsetSpinner.getValue());
		return result;
	}
}

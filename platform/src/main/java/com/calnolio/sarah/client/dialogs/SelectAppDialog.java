/*
 * Call showDialog before reading isCanceled, getSelectedApp or getName; until then canceled stays
 * true and the name is the suggested one. The box shows each app through displayName, and the name
 * suggestion is updated from the box's action listener. OK only closes the dialog once an app is
 * selected and the trimmed name is not empty; otherwise it stays open without a message.
 */
package com.calnolio.sarah.client.dialogs;

import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user choose one of the given apps and name what is created for it (e.g. an app
 * workspace). The name starts as the app's display name and follows the chosen app until the user
 * edits it.
 */
public final class SelectAppDialog {

	private final UIContext context;
	private final JComboBox<AppDescriptor> appBox;
	private final JTextField nameField = new JTextField(30);
	private boolean canceled = true;
	/**
	 * The last text the code itself put into the name field; the listener compares against it to
	 * tell an untouched suggestion from a typed name.
	 */
	private String suggestedName = "";

	public SelectAppDialog(@NotNull UIContext context, @NotNull List<AppDescriptor> apps) {
		this.context = context;
		this.appBox = new JComboBox<>(apps.toArray(new AppDescriptor[0]));
		appBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// Replaces the descriptor with its display name for the shown text; other values,
				// such as null for no selection, pass through unchanged.
				Object shown = value instanceof AppDescriptor ? displayName((AppDescriptor) value) : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		// With an empty list the field starts empty and the box has no selection, so OK never
		// closes the dialog.
		suggestedName = apps.isEmpty() ? "" : displayName(apps.get(0));
		nameField.setText(suggestedName);
		appBox.addActionListener(e -> {
			AppDescriptor app = getSelectedApp();
			// Example: apps "Sales" and "HR", field "Sales"; choosing HR sets "HR", but after the
			// user types "Sales2" choosing HR leaves "Sales2".
			if (app != null && nameField.getText().equals(suggestedName)) {
				suggestedName = displayName(app);
				nameField.setText(suggestedName);
			}
		});
	}

	private static String displayName(AppDescriptor app) {
		// String.valueOf turns whatever getDisplayName returns into text for both the list and the
		// name.
		return String.valueOf(app.getDisplayName());
	}

	/** Shows the dialog modally; afterwards isCanceled, getSelectedApp and getName tell the choice. */
	public void showDialog() {
		FormPanel panel = new FormPanel(false);
		panel.add(0, 0, LNLabel.createCaption(UIText.DE("App:")), FormAlignment.LABEL_WEST);
		panel.add(1, 0, appBox, FormAlignment.HORIZONTAL_FILL);
		panel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		panel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
		panel.addColToFillIfSpaceAvailable(1);
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context)
				.owner(context)
				.title(UIText.DE("App w\u00e4hlen"))
				.content(panel)
				.onCommit(close -> {
					if (getSelectedApp() != null && !nameField.getText().trim().isEmpty()) {
						close.run();
					}
				})
				.create();
		dialog.show();
		// Read only after show returns, so the result reflects how the modal dialog was closed.
		canceled = dialog.isCanceled();
	}

	public boolean isCanceled() {
		return canceled;
	}

	@Nullable
	public AppDescriptor getSelectedApp() {
		return (AppDescriptor) appBox.getSelectedItem();
	}

	/** The name the user gave. */
	@NotNull
	public String getName() {
		// Trimmed, like the blank check done on OK.
		return nameField.getText().trim();
	}
}

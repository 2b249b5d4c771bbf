package com.calnolio.common.ide.widgets;

import com.calnolio.lisa.widgets.LNPanel;

import java.awt.FlowLayout;
import java.util.function.Supplier;

import javax.swing.JButton;

import calnolio.api.dashboard.DashboardPanel;
import calnolio.api.dashboard.context.DashboardStageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The edit, save and cancel buttons for the main stage of the dashboard currently shown, for
 * stages whose edit mode the frame runs. While such a stage is edited with changes, the shown
 * dashboard may not be left.
 */
public class EditButtonToolbarPanel extends LNPanel {

	@NotNull
	private final Supplier<DashboardPanel> currentDashboard;
	private final JButton editButton = new JButton("Bearbeiten");
	private final JButton saveButton = new JButton("Speichern");
	private final JButton cancelButton = new JButton("Abbrechen");
	/** The dashboard whose main stage is in edit mode; null while none is. */
	@Nullable
	private DashboardPanel editedDashboard;

	/** @param currentDashboard the dashboard shown now, or null where none is */
	public EditButtonToolbarPanel(@NotNull Supplier<DashboardPanel> currentDashboard) {
		super(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		this.currentDashboard = currentDashboard;
		add(editButton);
		add(saveButton);
		add(cancelButton);
		editButton.addActionListener(e -> {
			DashboardStageHandler.EditButtonController controller = currentController();
			if (controller != null) {
				controller.enterEditMode();
				editedDashboard = currentDashboard.get();
			}
			updateEditModeButtons();
		});
		saveButton.addActionListener(e -> endEditMode(true));
		cancelButton.addActionListener(e -> endEditMode(false));
	}

	/** Whether another tab may be shown: not while the main stage is edited with unsaved changes. */
	public boolean canChangeTab() {
		DashboardStageHandler.EditButtonController controller = editedDashboard == null ? null : editedDashboard.getMainStageEditButtonController();
		return controller == null || !controller.dataHasChanged();
	}

	/** Shows the buttons that fit the shown dashboard's main stage and its edit mode. */
	public void updateEditModeButtons() {
		DashboardStageHandler.EditButtonController controller = currentController();
		boolean editing = controller != null && editedDashboard != null && editedDashboard == currentDashboard.get();
		editButton.setVisible(controller != null && !editing);
		saveButton.setVisible(editing);
		cancelButton.setVisible(editing);
		revalidate();
		repaint();
	}

	/** The buttons follow the main stage of the dashboard. */
	public void addMainStageListener(@NotNull DashboardPanel dashboardPanel) {
		dashboardPanel.addMainStageListener(() -> {
			if (editedDashboard == dashboardPanel) {
				// another main stage ends the edit mode of the old one
				editedDashboard = null;
			}
			updateEditModeButtons();
		});
	}

	private void endEditMode(boolean commit) {
		DashboardStageHandler.EditButtonController controller = currentController();
		if (controller != null) {
			if (commit) {
				controller.commitChanges();
			} else {
				controller.abortChanges();
			}
		}
		editedDashboard = null;
		updateEditModeButtons();
	}

	@Nullable
	private DashboardStageHandler.EditButtonController currentController() {
		DashboardPanel dashboard = currentDashboard.get();
		return dashboard == null ? null : dashboard.getMainStageEditButtonController();
	}
}

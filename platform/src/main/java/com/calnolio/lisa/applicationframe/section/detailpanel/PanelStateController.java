package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.UserAction;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.imdb.util.LockingException;

/**
 * The view and edit states of a detail panel: entering edit mode locks the models and makes the
 * sections usable; committing writes the models back, aborting drops their changes. An edit
 * controller may veto each step.
 */
public class PanelStateController {

	/** May stop entering edit mode, committing or aborting. */
	public interface DPEditController {
		/** @return true to stop entering edit mode */
		boolean vetoEnterEditMode();

		/** @return true to stop the commit */
		boolean vetoCommitChanges();

		/** @return true to stop the abort */
		boolean vetoAbortChanges();
	}

	private final DetailPanel detailPanel;
	private final List<DPCommitListener> commitListeners = new CopyOnWriteArrayList<>();
	private final AbstractUserActionDetailPanelTitleComponent enterEditModeAction;
	private final AbstractUserActionDetailPanelTitleComponent commitChangesAction;
	private final AbstractUserActionDetailPanelTitleComponent abortChangesAction;
	private DPEditController dpEditController;
	private boolean editing;
	/** Whether the models are being written or dropped; a node they choose then (a created event) is taken without asking. */
	private boolean ending;

	public PanelStateController(DetailPanel detailPanel) {
		this.detailPanel = detailPanel;
		enterEditModeAction = titleComponent(UIText.DE("Bearbeiten"), Symbol.EDIT_16, "1", this::enterEditMode);
		commitChangesAction = titleComponent(UIText.DE("Speichern"), Symbol.COMMIT_16, "2", this::commitChanges);
		abortChangesAction = titleComponent(UIText.DE("Abbrechen"), Symbol.ABORT_16, "3", this::abortChanges);
		updateActions();
	}

	private static AbstractUserActionDetailPanelTitleComponent titleComponent(UIText name, Symbol symbol, String sortKey, Runnable run) {
		UserAction action = new UserAction(name, symbol) {
			@Override
			protected void execute(ActionEvent e) {
				run.run();
			}
		};
		// the buttons that switch between viewing and editing say what they do
		action.setDisplayTextOnButton(true);
		return new AbstractUserActionDetailPanelTitleComponent(action, "panelState" + sortKey) {
		};
	}

	public boolean isEditing() {
		return editing;
	}

	boolean isEnding() {
		return ending;
	}

	public void setDPEditController(DPEditController dpEditController) {
		this.dpEditController = dpEditController;
	}

	/** Whether every shown model may be written. */
	public boolean isEditable() {
		if (detailPanel.getCurrentDPSections().isEmpty()) {
			return false;
		}
		for (DPSection section : detailPanel.getCurrentDPSections()) {
			if (section.getDPSectionModel().getDPSectionMode() != DPSectionModel.DPSectionMode.WRITE_ACCESS) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Locks the models, shows the sections anew on the data the server holds then (another client may have saved
	 * since the panel was shown) and makes them usable.
	 *
	 * @return false when vetoed, not editable, a lock was refused or the data couldn't be read
	 */
	public boolean enterEditMode() {
		if (editing || !isEditable() || dpEditController != null && dpEditController.vetoEnterEditMode()) {
			return false;
		}
		List<DPSectionModel> models = detailPanel.getCurrentModels();
		if (!lock(models)) {
			models.forEach(DPSectionModel::abortChanges);
			return false;
		}
		if (!detailPanel.reloadSections()) {
			models.forEach(DPSectionModel::abortChanges);
			return false;
		}
		// the new models hold the locks handed over to them; locking them takes what else they need
		models = detailPanel.getCurrentModels();
		if (!lock(models)) {
			models.forEach(DPSectionModel::abortChanges);
			return false;
		}
		setEditing(true);
		return true;
	}

	private boolean lock(List<DPSectionModel> models) {
		try {
			for (DPSectionModel model : models) {
				model.lockPanelData();
			}
		} catch (LockingException e) {
			JOptionPane.showMessageDialog(detailPanel, e.getMessage(), "Bearbeiten", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Writes the models back and leaves edit mode.
	 *
	 * @return false when vetoed or a model could not be written (edit mode stays)
	 */
	public boolean commitChanges() {
		if (!editing) {
			return true;
		}
		// a value still typed in a list's cell is taken first (the Speichern button takes no focus)
		if (UIController.isInstalled() && !UIController.getInstance().stopEditing()) {
			return false;
		}
		if (dpEditController != null && dpEditController.vetoCommitChanges()) {
			return false;
		}
		List<DPSectionModel> models = detailPanel.getCurrentModels();
		ending = true;
		try {
			for (DPSectionModel model : models) {
				if (!model.commitChanges()) {
					return false;
				}
			}
		} finally {
			ending = false;
		}
		setEditing(false);
		// the panel is not read again: the titles show the saved models' names (e.g. one renamed)
		detailPanel.layoutSections();
		for (DPSectionModel model : models) {
			for (DPCommitListener listener : commitListeners) {
				listener.committed(model, true);
			}
		}
		return true;
	}

	/**
	 * Drops the changes of the models and leaves edit mode.
	 *
	 * @return false when vetoed
	 */
	public boolean abortChanges() {
		if (!editing) {
			return true;
		}
		if (dpEditController != null && dpEditController.vetoAbortChanges()) {
			return false;
		}
		List<DPSectionModel> models = detailPanel.getCurrentModels();
		ending = true;
		try {
			models.forEach(DPSectionModel::abortChanges);
		} finally {
			ending = false;
		}
		setEditing(false);
		for (DPSectionModel model : models) {
			for (DPCommitListener listener : commitListeners) {
				listener.aborted(model);
			}
		}
		detailPanel.refreshDetailPanel();
		return true;
	}

	private void setEditing(boolean editing) {
		this.editing = editing;
		for (DPSection section : detailPanel.getCurrentDPSections()) {
			section.setUsableComponents(editing);
			for (DetailPanelTitleComponent component : detailPanel.getTitleComponents(section)) {
				component.usabilityChanged(editing);
			}
		}
		updateActions();
	}

	/** Brings the enable state of the three actions in line with the state. */
	void updateActions() {
		enterEditModeAction.usabilityChanged(!editing && isEditable());
		commitChangesAction.usabilityChanged(editing);
		abortChangesAction.usabilityChanged(editing);
	}

	public void addDPCommitListener(DPCommitListener listener) {
		commitListeners.add(listener);
	}

	public void removeDPCommitListener(DPCommitListener listener) {
		commitListeners.remove(listener);
	}

	public AbstractUserActionDetailPanelTitleComponent getEnterEditModeUserAction() {
		return enterEditModeAction;
	}

	public AbstractUserActionDetailPanelTitleComponent getCommitChangesUserAction() {
		return commitChangesAction;
	}

	public AbstractUserActionDetailPanelTitleComponent getAbortChangesUserAction() {
		return abortChangesAction;
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] { enterEditModeAction, commitChangesAction, abortChangesAction };
	}
}

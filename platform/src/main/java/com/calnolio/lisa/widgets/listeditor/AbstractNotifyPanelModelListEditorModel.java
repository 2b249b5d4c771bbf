package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.beans.PropertyChangeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * A list editor model over the list under a key of a panel model that tells the panel model's listeners of each
 * change it makes to the list (the list object stays the same, so the panel model would not notice by itself).
 */
public abstract class AbstractNotifyPanelModelListEditorModel<T> extends AbstractPanelModelListEditorModel<T> {

	private final String property;
	private boolean notifying;
	private int suspended;

	/** A model with one column, through which new rows are entered. */
	protected AbstractNotifyPanelModelListEditorModel(@NotNull PanelModel panelModel, @NotNull LNTableCellType masterCellType,
			@NotNull String property) {
		this(panelModel, 0, 1, masterCellType, property);
	}

	protected AbstractNotifyPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn, int columnCount,
			@NotNull LNTableCellType masterCellType, @NotNull String property) {
		super(panelModel, masterColumn, columnCount, masterCellType, property);
		this.property = property;
	}

	/**
	 * From now until {@link #resumeNotifications()}, changes are shown but not told to the panel
	 * model (e.g. while another list is shown, which is no change of the model). Calls nest.
	 */
	public void suspendNotifications() {
		suspended++;
	}

	public void resumeNotifications() {
		if (suspended > 0) {
			suspended--;
		}
	}

	/** A change the panel model tells of is shown, not told back to it (other lists on the key would answer again). */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		suspendNotifications();
		try {
			fireModelChanged();
		} finally {
			resumeNotifications();
		}
	}

	/** Tells the views and the panel model's listeners that the list changed. */
	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
		if (!notifying && suspended == 0) {
			notifying = true;
			try {
				getPanelModel().firePropertyChange(property);
			} finally {
				notifying = false;
			}
		}
	}
}

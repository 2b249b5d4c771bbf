package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import org.jetbrains.annotations.NotNull;

/**
 * A list editor model over the list under a key of a panel model whose telling of its changes to the panel model's
 * listeners can be suspended for a while.
 */
public abstract class AbstractNotifyPanelModelListEditorModel<T> extends AbstractPanelModelListEditorModel<T> {

	private int suspended;

	/** A model with one column, through which new rows are entered. */
	protected AbstractNotifyPanelModelListEditorModel(@NotNull PanelModel panelModel, @NotNull LNTableCellType masterCellType,
			@NotNull String property) {
		this(panelModel, 0, 1, masterCellType, property);
	}

	protected AbstractNotifyPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn, int columnCount,
			@NotNull LNTableCellType masterCellType, @NotNull String property) {
		super(panelModel, masterColumn, columnCount, masterCellType, property);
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

	/** Tells the views that the list changed, and the panel model's listeners unless notifications are suspended. */
	@Override
	public void fireModelChanged() {
		if (suspended == 0) {
			super.fireModelChanged();
		} else {
			super.propertyChange(null);
		}
	}
}

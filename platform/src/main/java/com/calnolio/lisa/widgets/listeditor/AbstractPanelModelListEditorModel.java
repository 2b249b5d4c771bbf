package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list editor model over a list held by a panel model under a key. A change of that value, or
 * of one of the further properties named, refreshes the editor.
 */
public abstract class AbstractPanelModelListEditorModel<T> extends AbstractListEditorModel<T> {

	private final PanelModel panelModel;
	private final String property;

	protected AbstractPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn,
			@NotNull LNTableCellType masterCellType, @NotNull String property, @NotNull String... dependentProperties) {
		this(panelModel, masterColumn, 1, masterCellType, property, dependentProperties);
	}

	protected AbstractPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn, int columnCount,
			@NotNull LNTableCellType masterCellType, @NotNull String property, @NotNull String... dependentProperties) {
		super(masterColumn, columnCount, masterCellType);
		this.panelModel = panelModel;
		this.property = property;
		PropertyChangeListener refresh = e -> fireModelChanged();
		panelModel.getPropertyChangeFacade().addPropertyChangeListener(property, refresh);
		for (String dependent : dependentProperties) {
			panelModel.getPropertyChangeFacade().addPropertyChangeListener(dependent, refresh);
		}
	}

	/** The list under the key; an empty one is put there if there is none. */
	@NotNull
	@Override
	protected List<T> getList() {
		List<T> list = panelModel.get(property);
		if (list == null) {
			list = new ArrayList<>();
			panelModel.set(property, list);
		}
		return list;
	}

	@NotNull
	protected PanelModel getPanelModel() {
		return panelModel;
	}
}

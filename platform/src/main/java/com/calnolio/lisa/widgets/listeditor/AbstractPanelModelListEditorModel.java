package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list editor model over a list held by a panel model under a key. A change of that value, or
 * of one of the further properties named, refreshes the editor; a change made through the editor
 * is told to the panel model's listeners of the key (the list object stays the same, so the panel
 * model would not notice by itself).
 */
public abstract class AbstractPanelModelListEditorModel<T> extends AbstractListEditorModel<T> implements PropertyChangeListener {

	private final PanelModel panelModel;
	private final String property;
	private final String[] dependentProperties;
	private boolean notifying;

	/** A model of one column without copy and paste. */
	protected AbstractPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn, @NotNull String property,
			@NotNull String... dependentProperties) {
		this(panelModel, masterColumn, 1, LNTableCellType.NO_COPY_PASTE_SUPPORTED, property, dependentProperties);
	}

	protected AbstractPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn,
			@NotNull LNTableCellType masterCellType, @NotNull String property, @NotNull String... dependentProperties) {
		this(panelModel, masterColumn, 1, masterCellType, property, dependentProperties);
	}

	protected AbstractPanelModelListEditorModel(@NotNull PanelModel panelModel, int masterColumn, int columnCount,
			@NotNull LNTableCellType masterCellType, @NotNull String property, @NotNull String... dependentProperties) {
		super(masterColumn, columnCount, masterCellType);
		this.panelModel = panelModel;
		this.property = property;
		this.dependentProperties = dependentProperties.clone();
		panelModel.getPropertyChangeFacade().addPropertyChangeListener(property, this);
		for (String dependent : dependentProperties) {
			panelModel.getPropertyChangeFacade().addPropertyChangeListener(dependent, this);
		}
	}

	/** The list or a property it depends on has changed: the editor shows it anew. */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.fireModelChanged();
	}

	/** Tells the views and the panel model's listeners of the key that the list has changed. */
	@Override
	protected void fireModelChanged() {
		super.fireModelChanged();
		if (!notifying) {
			notifying = true;
			try {
				panelModel.firePropertyChange(property);
			} finally {
				notifying = false;
			}
		}
	}

	/** Stops following the panel model (e.g. when the editor is not used any more). */
	public void deregisterPropertyChangeListener() {
		panelModel.getPropertyChangeFacade().removePropertyChangeListener(property, this);
		for (String dependent : dependentProperties) {
			panelModel.getPropertyChangeFacade().removePropertyChangeListener(dependent, this);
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

	/** The key the list is held under. */
	@NotNull
	protected String getProperty() {
		return property;
	}

	@NotNull
	protected PanelModel getPanelModel() {
		return panelModel;
	}
}

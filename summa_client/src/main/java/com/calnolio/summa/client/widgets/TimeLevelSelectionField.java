package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.view.FilterTreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

/**
 * Selection field for the time levels (data levels); which time levels and folders are shown and
 * may be chosen is given by its {@link TimeLevelSelectionFieldConfig}.
 */
public class TimeLevelSelectionField extends TreeSelectionField {

	/** The selection field model must be set by one of the init methods. */
	public TimeLevelSelectionField() {
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeTimeLevels",
				getUIScaleContext()));
	}

	/** Selects the given time level (nothing if it isn't offered). */
	public void setTimeLevel(@Nullable IdentifiableView timeLevel) {
		final boolean wasActivated = isActivated();
		if (!wasActivated) {
			activate();
		}
		getTreeSelectionFieldModel().setSelection(
				timeLevel == null ? TreeSelectionFieldTreePath.EMPTY : getTreeSelectionFieldModel().toTreePath(timeLevel));
		if (!wasActivated) {
			deactivate();
		}
	}

	/** The selected time level, or null if nothing or a folder is selected. */
	@Nullable
	public TimeLevelTreeDataNode getSelectedTimeLevel() {
		Object selectedItem = getSelectedItem();
		if (!(selectedItem instanceof TreeSelectionFieldTreePath)) {
			return null;
		}
		Object node = getTreeSelectionFieldModel().toObject((TreeSelectionFieldTreePath) selectedItem);
		return node instanceof TimeLevelTreeDataNode ? (TimeLevelTreeDataNode) node : null;
	}

	/** Without a parent panel model. */
	public void initSelectionField(TimeLevelSelectionFieldConfig config) {
		initSelectionField(config, new DefaultSelectionModel());
	}

	/** The selection is kept in the panel model under the given key. */
	public void initSelectionField(TimeLevelSelectionFieldConfig config, PanelModel panelModel, String key) {
		initSelectionField(config, new PanelSelectionModel(panelModel, key));
	}

	public void initSelectionField(TimeLevelSelectionFieldConfig config, SelectionModel selectionDelegate) {
		DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel();
		FilterTreeViewModel viewModel = new FilterTreeViewModel(DimensionAccess.getInstance().getTimeLevelDataModel(),
				config::isVisible);
		model.add(viewModel, viewModel, new NodeFormatModel(), null, (Data) UIText.DE("Datenebenen"), Symbol.NIL);
		model.setSelectionValidator(path -> {
			if (!config.isSelectionValid(path.getTreePath())) {
				Object node = path.getTreePath() == null ? null : path.getTreePath().getLastPathComponent();
				throw new SelectionException((Data) config.getErrorMessage(node));
			}
		});
		model.setObjectSelectionDelegate(selectionDelegate);
		setExpandAllOnPopupShow(true);
		setTreeSelectionFieldModel(model);
	}
}

package com.calnolio.sarah.client.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field for choosing a user or user group from the tree of users.
 */
public class UserSelectionField extends TreeSelectionField {

	/** A further check of the chosen user or group. */
	@FunctionalInterface
	public interface Validator {

		void checkSelection(@Nullable Object selected) throws SelectionException;
	}

	@Nullable
	private TreeViewModel treeViewModel;

	/** Lets the user choose as the config says; the choice is only kept in the field. */
	public void initSelectionField(@NotNull UserSelectionFieldConfig config, @Nullable Validator validator) {
		initSelectionField(config, validator, null, null);
	}

	/** Lets the user choose as the config says; the choice is kept in the panel model under the key. */
	public void initSelectionField(@NotNull UserSelectionFieldConfig config, @Nullable PanelModel panelModel, @Nullable String key) {
		initSelectionField(config, null, panelModel, key);
	}

	private void initSelectionField(@NotNull UserSelectionFieldConfig config, @Nullable Validator validator, @Nullable PanelModel panelModel,
			@Nullable String key) {
		UserTreeDataModel users = DataModelAccess.get(UserDataModelGenerator.class);
		treeViewModel = new TreeViewModel(users);
		DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(),
				treeViewModel, false);
		if (panelModel != null && key != null) {
			model.setObjectSelectionDelegate(panelModel, key);
		}
		setTreeSelectionFieldModel(model);
		setNullAllowed(config.isNullAllowed());
		setSelectionValidator(path -> {
			Object selected = model.toObject(path);
			check(config, users, selected);
			if (validator != null) {
				validator.checkSelection(selected);
			}
		});
	}

	private static void check(UserSelectionFieldConfig config, UserTreeDataModel users, @Nullable Object selected) throws SelectionException {
		if (selected == null) {
			// nothing chosen is no choice to refuse: where the field may not be left empty, it keeps a choice made
			// (setNullAllowed), and a field still empty (as a dialog sets it while it builds) stays empty
			return;
		}
		boolean isUser = selected instanceof UserTreeDataNode;
		if (isUser && !config.isUsersSelectable()) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie eine Benutzergruppe aus!"));
		}
		if (!isUser && (!config.isUserGroupsSelectable() || selected == users.getRoot())) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie einen Benutzer aus!"));
		}
	}

	/** The chosen user or group; null if nothing is chosen. */
	@Nullable
	public IdentifiableView getSelection() {
		Object selected = getSelectedObject();
		return selected instanceof IdentifiableView ? (IdentifiableView) selected : null;
	}
}

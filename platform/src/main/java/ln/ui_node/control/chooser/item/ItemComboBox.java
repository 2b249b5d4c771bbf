/*
 * Swing combo box kept in step with a chosen-value property: user selections write the property,
 * while property and item-list changes are queued to the event thread and re-select in the box. An
 * updating flag, set during programmatic model and selection changes, keeps those changes from
 * echoing back into the property through the action listener.
 */
package ln.ui_node.control.chooser.item;

import java.awt.Component;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import com.calnolio.binding.collection.list.R_ObservableList;
import com.calnolio.binding.collection.list.W_ObservableList;

import ln.base_binding.object.SimpleObject;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Swing combo box over an item chooser model, bound to a chosen-value property both ways; it
 * follows changes of an observable item list.
 */
public class ItemComboBox<T> extends JComboBox<T> {

	private final ItemChooserModel<T> model;
	private final SimpleObject<T> chosenValue;
	private boolean updating;

	/**
	 * @param icons the icon of an item (null for none); null where the box shows no icons
	 */
	@SuppressWarnings("unchecked")
	public ItemComboBox(@NotNull ItemChooserModel<T> model, @NotNull SimpleObject<T> chosenValue, @Nullable Function<T, Icon> icons) {
		this.model = model;
		this.chosenValue = chosenValue;
		fillItems();
		R_ObservableList<T> items = model.getItems();
		// Only a W_ObservableList gets a change listener; any other item list is copied once here.
		if (items instanceof W_ObservableList) {
			((W_ObservableList<T>) items).onAfterChange((list, change, from, to, remove, insert) -> SwingUtilities.invokeLater(this::fillItems));
		}
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				T item = (T) value;
				// A null value, as for an empty selection, renders as blank text with no tooltip
				// or icon.
				String name = item == null ? "" : DisplayDataFormatContextManager.toDisplayString(model.getUINameAccess().getUIName(item).get());
				super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
				if (item != null) {
					UIText comment = model.getCommentAccess().getUIText(item);
					setToolTipText(comment == null ? null : DisplayDataFormatContextManager.toDisplayString(comment));
					if (icons != null) {
						setIcon(icons.apply(item));
					}
				}
				return this;
			}
		});
		addActionListener(e -> {
			if (!updating) {
				chosenValue.set((T) getSelectedItem());
			}
		});
		chosenValue.addChangeListener((value, oldValue, newValue) -> SwingUtilities.invokeLater(this::showChosenValue));
	}

	private void fillItems() {
		// Replacing the model can fire selection events; the flag keeps them from overwriting the
		// chosen value.
		updating = true;
		try {
			DefaultComboBoxModel<T> items = new DefaultComboBoxModel<>();
			for (T item : model.getItems()) {
				items.addElement(item);
			}
			setModel(items);
		} finally {
			updating = false;
		}
		// Needed because a DefaultComboBoxModel selects the first element added, which may differ
		// from the chosen value.
		showChosenValue();
	}

	private void showChosenValue() {
		updating = true;
		try {
			// Skips when the box already shows the value, avoiding redundant selection events.
			if (!Objects.equals(getSelectedItem(), chosenValue.get())) {
				setSelectedItem(chosenValue.get());
			}
		} finally {
			updating = false;
		}
	}
}

/*
 * Couples a check box and a list into one role value: checked means the list's choice or, when the
 * list has none, the default role. The updating flag marks changes the code makes itself, so the
 * widgets' own listeners stay silent then and only user changes reach the registered listeners.
 * Both roles stay null until setAvailableRoles is called.
 */
package com.calnolio.sarah.client.user;

import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses a role: a check box grants access at all, a list then picks the role. Without the check
 * the role is the "no access" role. The list shows a role's name. Listeners hear each change with the chooser as source.
 */
public class UserRoleChooser<T> {

	private final LNCheckBox checkBox;
	private final ListSelectionField<T> listSelectionField = new ListSelectionField<>();
	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being delivered.
	 */
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();
	@Nullable
	private T defaultRole;
	@Nullable
	private T noAccessRole;
	/**
	 * True while the chooser changes its own widgets; both widget listeners ignore events during
	 * that time.
	 */
	private boolean updating;

	public UserRoleChooser(@NotNull Data<?> checkBoxText) {
		checkBox = new LNCheckBox(checkBoxText);
		listSelectionField.addDisplayValueExtractor(role -> role instanceof UserAdministrationRole ? ((UserAdministrationRole) role).getNameForRole()
				: role instanceof DatabaseAccessRole ? ((DatabaseAccessRole) role).getNameForRole() : role);
		checkBox.addActionListener(e -> {
			if (!updating) {
				listSelectionField.setEnabled(checkBox.isSelected());
				// Checking the box while the list is empty picks the default role, under updating
				// so the list's listener does not fire a second event; the single change is
				// reported below.
				if (checkBox.isSelected() && listSelectionField.getSelectedItem() == null && defaultRole != null) {
					updating = true;
					listSelectionField.setSelectedItem(defaultRole);
					updating = false;
				}
				fireChanged();
			}
		});
		listSelectionField.addActionListener(e -> {
			if (!updating) {
				fireChanged();
			}
		});
	}

	/**
	 * @param roles the roles the list offers
	 * @param defaultRole the role chosen when access is granted
	 * @param noAccessRole the role without the check
	 */
	public void setAvailableRoles(@NotNull List<T> roles, @NotNull T defaultRole, @NotNull T noAccessRole) {
		this.defaultRole = defaultRole;
		this.noAccessRole = noAccessRole;
		updating = true;
		try {
			DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
			for (T role : roles) {
				// The no-access role is left out of the list, since the unchecked box already
				// expresses it.
				if (!role.equals(noAccessRole)) {
					model.addElement(role);
				}
			}
			listSelectionField.setModel(model);
		} finally {
			updating = false;
		}
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public T getSelectedRole() {
		if (!checkBox.isSelected()) {
			return noAccessRole;
		}
		T selected = (T) listSelectionField.getSelectedItem();
		// A checked box with no list choice still yields the default role.
		return selected != null ? selected : defaultRole;
	}

	public void setSelectedRole(@Nullable T role) {
		updating = true;
		try {
			// Null and the no-access role both clear the box, disable the list and empty its
			// choice; listeners are not told of the change.
			boolean access = role != null && !role.equals(noAccessRole);
			checkBox.setSelected(access);
			listSelectionField.setEnabled(access);
			listSelectionField.setSelectedItem(access ? role : null);
		} finally {
			updating = false;
		}
	}

	@NotNull
	public LNCheckBox getCheckBox() {
		return checkBox;
	}

	@NotNull
	public ListSelectionField<T> getListSelectionField() {
		return listSelectionField;
	}

	public void addActionListener(@NotNull ActionListener listener) {
		listeners.add(listener);
	}

	public void removeActionListener(@NotNull ActionListener listener) {
		listeners.remove(listener);
	}

	private void fireChanged() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "roleChanged");
		listeners.forEach(l -> l.actionPerformed(event));
	}
}

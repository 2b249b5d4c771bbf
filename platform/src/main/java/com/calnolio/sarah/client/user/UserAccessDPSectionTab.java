package com.calnolio.sarah.client.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.misc.UserPermissions.LoginPermissions;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

/**
 * The tab with the clients a user or user group may log in with: each box shows whether the
 * permission store of the section model ("permissionStore") grants the login permission, and adds
 * it to the store or removes it, as the history of the permissions shows them in its tab Zugriff.
 */
public class UserAccessDPSectionTab extends DPSectionTab {

	private final boolean forUser;
	private final Map<Permission, LNCheckBox> checkBoxes = new LinkedHashMap<>();
	private DPSectionModel model;

	/**
	 * @param forUser true for a user, false for a user group
	 */
	public UserAccessDPSectionTab(boolean forUser) {
		super(UIText.DE("Zugriff"), false);
		this.forUser = forUser;
		LoginPermissions.TEXTS.forEach((permission, text) -> checkBoxes.put(permission, new LNCheckBox(text)));
		getContentPanel().setLayout(new BoxLayout(getContentPanel(), BoxLayout.Y_AXIS));
		checkBoxes.forEach((permission, box) -> {
			box.setAlignmentX(Component.LEFT_ALIGNMENT);
			box.addActionListener(event -> setGranted(permission, box.isSelected()));
			getContentPanel().add(box);
		});
	}

	public boolean isForUser() {
		return forUser;
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		model = dpSection.getDPSectionModel();
	}

	@Override
	protected void activate() {
		updateCheckBoxes(isUsable());
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		updateCheckBoxes(usable);
	}

	/**
	 * Shows what the store grants now; a box can be changed only while the tab is usable, the owner
	 * allows it, the store lets the permission be changed (not where it holds all permissions) and the current user may
	 * grant it.
	 */
	public void updateCheckBoxes(boolean editable) {
		PermissionStore store = model == null ? null : (PermissionStore) model.get("permissionStore");
		checkBoxes.forEach((permission, box) -> {
			box.setSelected(store != null && store.grantsPermission(permission));
			box.setEnabled(editable && isUsable() && store != null && store.isEditable(permission)
				&& com.calnolio.permission.SecurityManager.current().canGrantPermission(permission));
		});
	}

	private void setGranted(Permission permission, boolean granted) {
		PermissionStore store = (PermissionStore) model.get("permissionStore");
		if (granted) {
			store.addPermission(permission);
		} else {
			store.removePermission(permission);
		}
		model.firePropertyChange("permissionStore");
	}
}

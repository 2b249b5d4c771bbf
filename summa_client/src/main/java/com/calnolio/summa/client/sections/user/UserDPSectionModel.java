package com.calnolio.summa.client.sections.user;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model shared by the detail panel sections of a user: the user's panel data (roles, permissions, activation,
 * block), loaded from and written to the server like any node's panel data. The groups of the user come as group
 * object IDs with intervals and are edited as a list of {@link PermissionHolderWrapper}s.
 */
public class UserDPSectionModel extends DefaultDPSectionModel {

	private static final String PARENTS = "parentPermissionHolders";

	@SuppressWarnings("unchecked")
	@Override
	protected void setPropertiesFirst(@NotNull Map<String, Object> values) {
		if (values.get(PARENTS) instanceof Map) {
			values.put(PARENTS, PermissionHolderWrapper.fromObjectIntervals((Map) values.get(PARENTS)));
		}
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected Object toServerValue(@NotNull String key, @Nullable Object value) {
		return PARENTS.equals(key) && value instanceof List
				? PermissionHolderWrapper.groupIntervalsByObject(PermissionHolderWrapper.mergeOverlapping((List) value)) : value;
	}
}

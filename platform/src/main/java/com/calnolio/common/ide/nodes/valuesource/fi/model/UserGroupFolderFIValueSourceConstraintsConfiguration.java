/*
 * Holds the one part of the user tree a user field may offer. The value is fixed at construction
 * and read through a single getter.
 */
package com.calnolio.common.ide.nodes.valuesource.fi.model;

import java.util.Objects;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.userGroups.UserGroupFolderConstraintElement;

import org.jetbrains.annotations.NotNull;

/** Limits a user field to a part of the user tree. */
public class UserGroupFolderFIValueSourceConstraintsConfiguration extends FIValueSourceConstraintsConfiguration {

	private final UserGroupFolderConstraintElement userGroupFolderConstraintElement;

	public UserGroupFolderFIValueSourceConstraintsConfiguration(@NotNull UserGroupFolderConstraintElement userGroupFolderConstraintElement) {
		// Fails at once on null, so the getter can promise a non-null part.
		this.userGroupFolderConstraintElement = Objects.requireNonNull(userGroupFolderConstraintElement);
	}

	@NotNull
	public UserGroupFolderConstraintElement getUserGroupFolderConstraintElement() {
		return userGroupFolderConstraintElement;
	}
}

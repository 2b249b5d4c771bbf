/*
 * A user's node in a tree of users. It adds login, first and last name, a master-and-editor flag
 * and a user type to what TreeDataNode holds. updateBy first lets the base class update, then
 * copies all five user fields from another UserTreeDataNode. stripToTreeDataNode builds a new node
 * from this node's identity and names, then calls updateBy to carry over the flag and type as
 * well.
 */
package com.calnolio.user.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A user in a tree, with login name, first and last name.
 */
public class UserTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private String loginName;
	@NotNull
	private String firstName;
	@NotNull
	private String lastName;
	private boolean masterAndEditorWithFullRights;
	/**
	 * The constructor does not set this, so every new node is STANDARD until setUserType is
	 * called.
	 */
	@NotNull
	private UserType userType = UserType.STANDARD;

	public UserTreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath,
			@NotNull String loginName, @NotNull String firstName, @NotNull String lastName) {
		super(objectID, nameData, delegateClass, uriPath);
		this.loginName = loginName;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@NotNull
	public String getLoginName() {
		return loginName;
	}

	@NotNull
	public String getFirstName() {
		return firstName;
	}

	@NotNull
	public String getLastName() {
		return lastName;
	}

	/** Whether the user is master of the user administration and editor of the database with all permissions. */
	public boolean isMasterAndEditorWithFullRights() {
		return masterAndEditorWithFullRights;
	}

	public void setMasterAndEditorWithFullRights(boolean masterAndEditorWithFullRights) {
		this.masterAndEditorWithFullRights = masterAndEditorWithFullRights;
	}

	@NotNull
	public UserType getUserType() {
		return userType;
	}

	public void setUserType(@NotNull UserType userType) {
		this.userType = userType;
	}

	@Override
	public void updateBy(Updatable updatable) {
		super.updateBy(updatable);
		// Any other Updatable gets only the base update, and this node keeps its user fields
		// unchanged.
		if (updatable instanceof UserTreeDataNode) {
			UserTreeDataNode other = (UserTreeDataNode) updatable;
			this.loginName = other.loginName;
			this.firstName = other.firstName;
			this.lastName = other.lastName;
			this.masterAndEditorWithFullRights = other.masterAndEditorWithFullRights;
			this.userType = other.userType;
		}
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		// The constructor has no parameters for the flag or the type. Without the updateBy call
		// below, the copy would have false and STANDARD instead of this node's values.
		UserTreeDataNode node = new UserTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), getUriPath(),
				loginName, firstName, lastName);
		node.updateBy(this);
		return node;
	}
}

/*
 * Tree node whose displayed name is built from a user name and a month, not from the name data
 * given to the constructor. getName and getNameData rebuild that text on each call, and
 * stripToTreeDataNode copies the node while keeping the constructor's name data.
 */
package com.calnolio.adam.shared.timereport;

import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * {@link TreeDataNode} whose name is composed of a user name and a month
 */
public class UserAndMonthTreeDataNode extends TreeDataNode {
	
	private final Name userName;
	
	private final Month month;

	public UserAndMonthTreeDataNode(long pid, @NotNull NameData nameData, String delegateClass, @NotNull Name userName, Month month, URIPath uriPath, @NotNull TaskableComponentConfiguration taskableComponentConfiguration) {
		super(pid, nameData, delegateClass, taskableComponentConfiguration, uriPath);
		this.userName = userName;
		this.month = month;
	}

	@Override
	public String getName() {
		return userName + " - " + month.getName();
	}

	@Override
	@NotNull
	public NameData getNameData() {
		// Builds a new NameData on each call; for example, user text "X" and month name "M" give
		// "X - M". getName uses the Name's toString instead of stringValue.
		return (NameData) Name.valueOf(this.userName.stringValue() + " - " + month.getName());
	}
	
	@Override
	public TreeDataNode stripToTreeDataNode() {
		// super.getNameData() passes the stored name data rather than the composed one; the copy
		// still composes its name through this override.
		UserAndMonthTreeDataNode stripped = new UserAndMonthTreeDataNode(this.getObjectID(), super.getNameData(), this.getDelegateClass(), this.userName, this.month, this.getUriPath(), this.getTaskableComponentConfiguration());
        stripped.setSymbol(this.getSymbol());
        stripped.setRowFormatID(this.getRowFormatID());
        // Change-event settings are copied only when they are enabled, and the owner class name
        // only when it is non-null.
        if (isShowChangeEventProtocolEnabled()) {
        		stripped.setShowChangeEventProtocolEnabled();
            stripped.setShowChangeEventProtocolOID(getChangeEventProtocolOID());
            if (getChangeEventOwnerClassName() != null) {
            		stripped.setChangeEventOwnerClassName(getChangeEventOwnerClassName());
            }
        }
        return stripped;
    }

}

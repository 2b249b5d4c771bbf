package com.calnolio.summa.database.model.directorystructure.rql;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rest.AppNodeDomainIdentifiable;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.directorystructure.DirectoryStructureTaskableFolderNode;
import com.calnolio.summa.database.model.directorystructure.rql._message._DirectoryStructureTaskableFolderRQLCapable;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.AnyName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public interface DirectoryStructureTaskableFolderRQLCapable extends RQLDirectoryElement, AppNodeDomainIdentifiable, Castable<DirectoryStructureTaskableFolderNode> {
	@Read
	/** The segment is the encoded domain ID, under which the folder manager finds the folder again. */
	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	default void read(_DirectoryStructureTaskableFolderRQLCapable.Read response) throws ResourceException {
		// The node behind this interface via Castable; every field below is read from it, not from
		// the interface.
		DirectoryStructureTaskableFolderNode copy = getCastedInstance();
		Node parent = copy.getParent();

		//parent is the directory element above, otherwise the tree of this node
		if (parent instanceof RQLDirectoryElement)
			response.setParent((RQLHierarchyElement)parent);
		else if (copy.getTree() != null)
			response.setParent((RQLHierarchyElement) copy.getTree());

		//for the top entry fill the name with its UI name
		if (copy.getParent() == null) {
			// A node without parent gets its UI name and no anyName. Any other node sends its
			// stored name, and the cast requires that name to be a NameData.
			response.setName(SkinUtil.getUIName(copy));
		} else {
			Name nameData = RQLUtil.getName(copy);
			response.setName(nameData);
			response.setAnyName(AnyName.valueOf((NameData) nameData));
		}

		//icon of current entry
		response.setIcon(copy.getSymbol());

		//description of current entry
		response.setDescription(RQLUtil.getBinary(copy.getMediaDocument()));

		//level of current entry
		response.setLevel(RQLUtil.calculateLevel(copy, false));

		//rowFormat of current entry
		response.setRowFormat(RQLUtil.getRowFormat(copy.getRowFormatID()));

		//convert child nodes into RQLHierarchyElement entities
		response.setChildrenIterator(this.<RQLHierarchyElement>toHierarchyElements(copy.getChildren()).iterator());

		// This must stay last. It throws if the children iterator was not set above, and it writes
		// the rows holding all fields set before.
		response.fillRowData();
	}

	/**
	 * Children that are not an RQLHierarchyElement are dropped, so the list can be shorter than
	 * getChildren(). An empty child list gives an empty list.
	 */
	private List<RQLHierarchyElement> toHierarchyElements(List<? extends Node> children) {
		return children.stream()
				//only cast those who can be casted
				.filter(child -> child instanceof RQLHierarchyElement)
				//do the cast
				.map(child -> (RQLHierarchyElement) child)
				//collect them into a list
				.collect(Collectors.toList());
	}
}

/*
 * Lists the nodes of one tree as a discover rowset with OID, NAME, PARENT_OID and SECTION_OID
 * columns. A SECTION_OID restriction is required: doGetData reads the OID from its handler, loads
 * that identifiable as a Tree, checks tree access, and then walks the tree from its root, passing
 * only Node children on. Without the restriction, or without permission, the result is an empty
 * rowset with the same columns.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.SectionRestrictionHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ln.base_data.num.Int64;
import ln.base_data.other.UserDefinedDataType;
import ln.base_util.IteratorUtil;

public class DiscoverTreeNodesRequestHandler extends DiscoverRequestHandler2<Node> {

	public DiscoverTreeNodesRequestHandler() {
		super(new DataColumn(LNDiscoverConstants.PARENT_OID, UserDefinedDataType.valueOf(Int64.TYPE)), new DataColumn(
				LNDiscoverConstants.SECTION_OID, UserDefinedDataType.valueOf(Int64.TYPE)));
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_TREE_NODES";
	}

	@Override
	public String getUUID() {
		return "9F4E3053-3E2E-43FE-A7B7-D77C30F2D65F";
	}

	@Override
	public String getDescription() {
		return "A list of all nodes in a tree.";
	}

	/**
	 * SECTION_OID is added so a request can name the tree that doGetData needs.
	 */
	@Override
	protected List<DataColumn> getRestrictableColumns() {
		List<DataColumn> restrictables = super.getRestrictableColumns();
		restrictables.add(new DataColumn(LNDiscoverConstants.SECTION_OID, UserDefinedDataType.valueOf(Int64.TYPE)));
		return restrictables;
	}

	@Override
	protected DiscoverLNResultSet<Node> doGetData(Collection<RestrictionHandler<Node>> restrictions) throws LNXMLAInfoException {
		Long sectionOID = null;

		try {
			// The first section handler wins; any later ones are not read.
			for (RestrictionHandler<Node> handler : restrictions) {
				if (handler instanceof SectionRestrictionHandler) {
					sectionOID = ((SectionRestrictionHandler) handler).getSectionOID();
					break;
				}
			}
			// With no section restriction there is no tree to list, so an empty rowset is returned
			// instead of an error.
			if (sectionOID == null) {
				return new DiscoverLNResultSet.EmptyResultSet<Node>(getColumnData());
			}
		} catch (ClassCastException e) {
			throw rethrowClassCastException(e);
		}

		final Tree tree;
		// An OID of the wrong type and an unknown OID both become an LNXMLAInfoException with code
		// 2.
		try {
			tree = (Tree) IdentifiableManager.current().getIdentifiable(sectionOID);
		} catch (ClassCastException e) {
			throw new LNXMLAInfoException(e, (byte) 2);
		} catch (IdentifiableNotFoundException e) {
			throw new LNXMLAInfoException(e, (byte) 2);
		}

		try {
			// Permission is checked once for the whole tree, which is why isPermitted below
			// accepts every node.
			if (!SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(sectionOID, false))) {
				return new DiscoverLNResultSet.EmptyResultSet<Node>(getColumnData());
			}
		} catch (ClassCastException e) {
			throw rethrowClassCastException(e);
		}

		Iterator<Node> nodeIter = IteratorUtil.getTreeIterator(new ln.base_util.Tree<Node>() {

			@Override
			public Node getRoot() {
				return tree.getRoot();
			}

			@Override
			public Iterator<Node> getChildren(Node node) {
				// Sortable children that are not Nodes map to null; only Node children come back
				// as Nodes for the walk.
				return new IteratorUtil.TypeFilterIterator<Node, HierarchyElement>(node.getSortableChildren().iterator()) {

					@Override
					public Node filter(HierarchyElement elem) {
						return elem instanceof Node ? (Node) elem : null;
					}
				};
			}
		});

		return new DiscoverIdentifiableResultSet<Node>(nodeIter, getColumnData(), restrictions) {
			@Override
			protected void doFillDataRow(MutableInputDataRow row, Node node) {
				super.doFillDataRow(row, node);
				Node parent = node.getParent();
				// The root has no parent and gets -1; every other node gets its parent's OID.
				row.set(2, parent == null ? -1L : parent.getObjectID());
				// Every row carries the OID of the tree it was read from.
				row.set(3, tree.getObjectID());
			}

			@Override
			protected boolean isPermitted(Node entity) {
				return true;
			}
		};
	}

	private static ClassCastException rethrowClassCastException(ClassCastException e) {
		return e;
	}
}

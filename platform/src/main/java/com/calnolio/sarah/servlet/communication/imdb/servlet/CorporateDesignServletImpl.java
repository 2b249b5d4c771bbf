package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.corporatedesign.CorporateDesignLegacyImportHelper;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.CorporateDesignServlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Resources of the corporate design: the font resources are the nodes of that kind in the corporate design tree.
 */
public class CorporateDesignServletImpl extends AbstractIMDBServlet implements CorporateDesignServlet {

	/** The class of the font resource nodes, as the client tells them by their views. */
	private static final String FONT_RESOURCE_CLASS = "com.calnolio.sarah.database.model.corporatedesign.elements.CorporateDesignFontResource";

	@Override
	public List<IdentifiableView> readTrueTypeFonts() throws ServerAccessException {
		Tree tree = ServletObjects.find(CorporateDesignLegacyImportHelper.CORPORATE_DESIGN_TREE_OID, Tree.class);
		ServletObjects.checkPermission(tree, false);
		List<IdentifiableView> fonts = new ArrayList<>();
		for (Iterator<Node> nodes = tree.getRoot().getTreeIterator(); nodes.hasNext();) {
			Node node = nodes.next();
			if (FONT_RESOURCE_CLASS.equals(node.getClass().getName())) {
				fonts.add(node.createIdentifiableView());
			}
		}
		return fonts;
	}
}

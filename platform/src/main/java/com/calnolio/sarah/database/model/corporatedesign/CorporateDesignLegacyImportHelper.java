package com.calnolio.sarah.database.model.corporatedesign;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.client.misc.SectionGenerators;
import com.calnolio.sarah.database.model.tree.DefaultTree;
import com.calnolio.sarah.database.model.tree.TreeXMLUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;

import java.io.IOException;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the corporate design of models written before it became a tree of style sheet nodes.
 */
public class CorporateDesignLegacyImportHelper {

	/** The object ID of the corporate design tree; its tree permissions guard the corporate design. */
	public static final long CORPORATE_DESIGN_TREE_OID = 4500L;

	/**
	 * The client class generating the section of the corporate design tree: the plain tree section,
	 * whose detail panels the server names per node (style sheet nodes name their own).
	 */
	public static final String SECTION_GENERATOR_CLASS_NAME = SectionGenerators.TreeSectionGenerator.class.getName();

	private CorporateDesignLegacyImportHelper() {
	}

	/**
	 * A new, empty corporate design tree under its fixed object ID, not yet attached to a workspace
	 * folder.
	 */
	@NotNull
	public static DefaultTree legacyCreateTree() {
		DefaultTree tree = new DefaultTree(CORPORATE_DESIGN_TREE_OID, UIName.DE("Corporate Design"),
				SECTION_GENERATOR_CLASS_NAME);
		tree.setSymbol(Symbol.STYLE_SHEET_16);
		tree.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		return tree;
	}

	/**
	 * Adds the nodes of a legacy corporate design file (its root's "Node" elements, each with the
	 * nodes below it) to the root of the corporate design tree, which must exist already.
	 */
	public static void legacyFillTree(@NotNull XMLFileReader reader) throws IOException {
		DefaultTree tree = IdentifiableManager.current().getIdentifiableThrowRuntimeException(CORPORATE_DESIGN_TREE_OID);
		LNElement root = reader.getReader().getCompleteNext();
		for (LNElement element : root.getChildren(TreeXMLUtil.NODE_ELEMENT)) {
			tree.getRoot().addChild(TreeXMLUtil.readTree(element));
		}
	}
}

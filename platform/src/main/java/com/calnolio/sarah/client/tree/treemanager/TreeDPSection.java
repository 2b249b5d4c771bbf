package com.calnolio.sarah.client.tree.treemanager;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.client.sections.folder.FolderDPSection;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * The detail panel of a workspace element of this kind: its description (as for folders), titled
 * with the element's name.
 */
public class TreeDPSection extends FolderDPSection {

	@Override
	public Data getTitle() {
		Object node = getDetailPanelContext() == null ? null : getDetailPanelContext().getCurrentExplorerNode();
		return node instanceof IdentifiableView ? ln.base_data.i18n.UIText.GLOBAL(String.valueOf(((IdentifiableView) node).getName())) : Text.NIL;
	}
}

/*
 * A tree node for a legal consolidation configuration that only records whether the configuration
 * is valid. The flag is final and there is no updateBy or strip override.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.table.LNCellImage;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public final class LegalConsolidationConfigTreeDataNode extends TreeDataNode implements FormattedObject {

	private final boolean validConfiguration;

	public LegalConsolidationConfigTreeDataNode(long objOID, @NotNull NameData name, String delegateClass,
			boolean validConfiguration, URIPath uriPath) {
		super(objOID, name, delegateClass, uriPath);
		this.validConfiguration = validConfiguration;
	}

	/**
	 * Always null, so this node gives no cell image to the table.
	 */
	public LNCellImage getImage(){
		return null;
	}

	public boolean isValidConfiguration() {
		return validConfiguration;
	}

}

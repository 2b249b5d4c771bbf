package com.calnolio.common.dom.base.section;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;

import org.jetbrains.annotations.NotNull;

/**
 * Says whether a document may be opened under the running licence: documents bound to licence
 * keys need one of them, all others may be opened.
 */
public class DefaultDOMLicenseProvider {

	/** Whether the licence allows to open the document. */
	public boolean isLicensed(@NotNull AbstractDOMRootNode root) {
		com.calnolio.lisa.license.License license = com.calnolio.sarah.client.communication.SarahAccessBridge.isAvailable()
				? com.calnolio.sarah.client.communication.SarahAccessBridge.getInstance().getLicense()
				: com.calnolio.lisa.license.License.NONE;
		return AbstractDOMRootNode.isLicenseSupported(root.getValidForLicenseKeys(), license);
	}
}

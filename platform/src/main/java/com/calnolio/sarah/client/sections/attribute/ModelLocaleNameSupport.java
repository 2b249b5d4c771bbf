package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Names an explorer section after its workspace element, in the user's model language as the
 * server gives the element's name.
 */
public class ModelLocaleNameSupport implements DefaultExplorerDetailSectionNameSupport {

	private final long workspaceElementOID;

	public ModelLocaleNameSupport(long workspaceElementOID) {
		this.workspaceElementOID = workspaceElementOID;
	}

	public long getWorkspaceElementOID() {
		return workspaceElementOID;
	}

	/** The element's current name; its object ID where the name can't be read. */
	@NotNull
	@Override
	public Data getSectionName() {
		try {
			IdentifiableView element = ServletAccess.get(MiscServlet.class).readIdentifiableView(workspaceElementOID);
			if (element != null && element.getNameData() != null) {
				return element.getNameData();
			}
		} catch (ServerAccessException e) {
			// the section keeps a name from its ID
		}
		return Text.safeValueOf(String.valueOf(workspaceElementOID));
	}

	@NotNull
	@Override
	public String getSectionKey() {
		return "workspaceElement" + workspaceElementOID;
	}
}

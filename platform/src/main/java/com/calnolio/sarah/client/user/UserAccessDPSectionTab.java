package com.calnolio.sarah.client.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The tab with the ways a user or user group may reach the model (client and Excel, XML and
 * HTTP, RQL); each is a flag of the section model.
 */
public class UserAccessDPSectionTab extends DPSectionTab {

	public static final String KEY_CLIENT_AND_EXCEL = "accessableByClientAndExcel";
	public static final String KEY_XML_AND_HTTP = "accessableByXMLAndHTTP";
	public static final String KEY_RQL = "accessableByRQL";

	private final boolean forUser;
	private final Map<String, PanelCheckBox> checkBoxes = new LinkedHashMap<>();

	/**
	 * @param forUser true for a user, false for a user group
	 */
	public UserAccessDPSectionTab(boolean forUser) {
		super(UIText.DE("Zugriff"), false);
		this.forUser = forUser;
		checkBoxes.put(KEY_CLIENT_AND_EXCEL, new PanelCheckBox(UIText.DE("Zugriff über Client und Excel")));
		checkBoxes.put(KEY_XML_AND_HTTP, new PanelCheckBox(UIText.DE("Zugriff über XML und HTTP")));
		checkBoxes.put(KEY_RQL, new PanelCheckBox(UIText.DE("Zugriff über RQL")));
		getContentPanel().setLayout(new BoxLayout(getContentPanel(), BoxLayout.Y_AXIS));
		for (PanelCheckBox box : checkBoxes.values()) {
			box.setAlignmentX(Component.LEFT_ALIGNMENT);
			getContentPanel().add(box);
		}
	}

	public boolean isForUser() {
		return forUser;
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		for (Map.Entry<String, PanelCheckBox> entry : checkBoxes.entrySet()) {
			entry.getValue().setModelAndKey(dpSection.getDPSectionModel(), entry.getKey());
		}
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		updateCheckBoxes(usable);
	}

	/** Lets the flags be changed only while the tab is usable and the owner allows it. */
	public void updateCheckBoxes(boolean editable) {
		boolean enabled = editable && isUsable();
		for (PanelCheckBox box : checkBoxes.values()) {
			box.setEnabled(enabled);
		}
	}

	@NotNull
	public Map<String, PanelCheckBox> getCheckBoxes() {
		return checkBoxes;
	}
}

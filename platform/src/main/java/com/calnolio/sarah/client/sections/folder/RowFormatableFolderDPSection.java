package com.calnolio.sarah.client.sections.folder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The detail panel of a folder whose rows can be formatted: a general tab with the name (and the
 * rows subclasses add), the attributes of the folder and its description, its tabs filling the panel.
 */
public abstract class RowFormatableFolderDPSection extends NonScrollingDPSection {

	private final FormPanel generalPanel = new FormPanel();
	private final LNLabel nameLabel = new LNLabel();
	private final DPSectionTab generalTab = new DPSectionTab(UIText.DE("Allgemein")) {
		// its rows are the name and actions, whose state the section sets in setUsableComponents
		@Override
		public void setUsable(boolean usable) {
		}
	};
	private final DescriptionDPSectionTab descriptionTab = new DescriptionDPSectionTab("descriptionMediaDocument", "name");
	private AttributeEditpanelDPSectionTab attributableTab;
	private DPSectionTabManager tabManager;
	private int nextRow;
	private final PropertyChangeListener nameListener = event -> updateName();

	@Override
	@SuppressWarnings("rawtypes")
	public Class getDPSectionModelClass() {
		return FolderDPSectionModel.class;
	}

	/** The dimension whose attributes the folder's elements carry. */
	@NotNull
	protected AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.UITYPE_INTERN;
	}

	/** Tabs shown after the standard ones. */
	@NotNull
	protected List<? extends DPSectionTab> getAdditionalTabs() {
		return List.of();
	}

	/** Whether the name is shown in one line whatever its length, e.g. for fixed system folders. */
	protected boolean forceSingleNameLine(@Nullable TreeDataNode node) {
		return false;
	}

	@NotNull
	public AttributeEditpanelDPSectionTab getAttributableTab() {
		if (attributableTab == null) {
			attributableTab = AttributeEditpanelDPSectionTab.createWithAutoHide(getAttributableDimensionType());
		}
		return attributableTab;
	}

	/** Adds a row with a caption and a component to the general tab. */
	public void addGeneralPanelRow(@NotNull Data<?> label, @NotNull Component component, @NotNull FormAlignment alignment) {
		int row = nextRow++;
		generalPanel.add(0, row, LNLabel.createCaption(label), FormAlignment.LABEL_WEST);
		generalPanel.add(1, row, component, alignment);
	}

	@Override
	public void initDPSection() {
		addGeneralPanelRow(UIText.DE("Name:"), nameLabel, FormAlignment.WEST);
		generalPanel.addColToFillIfSpaceAvailable(1);
		generalTab.getContentPanel().setLayout(new BorderLayout());
		generalTab.getContentPanel().add(generalPanel, BorderLayout.NORTH);
		List<DPSectionTab> tabs = new ArrayList<>();
		tabs.add(generalTab);
		tabs.add(getAttributableTab());
		tabs.add(descriptionTab);
		tabs.addAll(getAdditionalTabs());
		tabManager = new DPSectionTabManager(tabs);
		tabManager.initDPSection(this);
		add(tabManager.getUIComponent(), BorderLayout.CENTER);
	}

	@Override
	public void activate() {
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("name", nameListener);
		updateName();
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener("name", nameListener);
	}

	private void updateName() {
		Object name = getDPSectionModel().get("name");
		Object node = getDetailPanelContext() == null ? null : getDetailPanelContext().getCurrentExplorerNode();
		String text = name == null ? "" : String.valueOf(name);
		if (!forceSingleNameLine(node instanceof TreeDataNode ? (TreeDataNode) node : null) && text.length() > 60) {
			text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</html>";
		}
		nameLabel.setText(text);
	}
}

/*
 * Shows a table of the users with login name, first name, last name and the groups they belong to,
 * built from the user tree fetched through the data-model access. The report is rebuilt each time
 * the tab is initialised or activated, so it reflects the tree at that moment. The static
 * createReport does the building; the private tab only places a viewer and feeds it.
 */
package com.calnolio.sarah.client.user;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.AbstractOverviewDPSection;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The overview of the user section: the users with their names and the user groups they belong
 * to now, as the user tree holds them.
 */
public class UserOverviewDPSection extends AbstractOverviewDPSection {

	public UserOverviewDPSection() {
		super(false);
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Benutzerübersicht");
	}

	@NotNull
	@Override
	protected DPSectionTab getOverviewTab() {
		return new OverviewTab();
	}

	/** The users, one row each. */
	@NotNull
	static SimpleTableReport createReport(@NotNull UserTreeDataModel users) {
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Anmeldename"));
		report.addLeftColumn(UIText.DE("Vorname"));
		report.addLeftColumn(UIText.DE("Nachname"));
		report.addLeftColumn(UIText.DE("Benutzergruppen"));
		// Both folders are looked up by their fixed object IDs, and either may be null.
		TreeDataNode groupFolder = users.getRoot().searchFirstRepresentant(UserTreeDataModel.USER_GROUP_FOLDER_OID);
		TreeDataNode userFolder = users.getRoot().searchFirstRepresentant(UserTreeDataModel.USER_FOLDER_OID);
		// Without a user folder the report has only its four header columns.
		if (userFolder == null) {
			return report;
		}
		// Only direct children of the user folder that are users become rows; other nodes are
		// skipped, so users below a subfolder are not listed.
		for (TreeDataNode node : userFolder.getChildren()) {
			if (!(node instanceof UserTreeDataNode)) {
				continue;
			}
			UserTreeDataNode user = (UserTreeDataNode) node;
			StringBuilder groups = new StringBuilder();
			if (groupFolder != null) {
				for (TreeDataNode group : groupFolder.getChildren()) {
					// A group counts when a search from the group node finds a node for the user's
					// object ID; for a user found under groups A and B the cell reads "A, B", with
					// the separator added only before the second and later names.
					if (group.searchFirstRepresentant(user.getObjectID()) != null) {
						groups.append(groups.length() == 0 ? "" : ", ").append(DisplayDataFormatContextManager.toDisplayString(group.getNameData()));
					}
				}
			}
			SimpleTableReport.Row row = report.addRow();
			row.addValue(user.getNameData());
			row.addValue(Text.safeValueOf(user.getFirstName()));
			row.addValue(Text.safeValueOf(user.getLastName()));
			row.addValue(Text.safeValueOf(groups.toString()));
		}
		return report;
	}

	private static final class OverviewTab extends DPSectionTab {

		private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

		private OverviewTab() {
			super(UIText.DE("Benutzer"));
		}

		/** Shows the users as the user tree holds them now. */
		@Override
		protected void initDPSection(DPSection host) {
			// Builds the report once the section is attached; activate rebuilds it so changes made
			// since then show up.
			reportViewer.setSimpleTable(createReport(DataModelAccess.get(UserDataModelGenerator.class)));
		}

		@Override
		protected void activate() {
			reportViewer.setSimpleTable(createReport(DataModelAccess.get(UserDataModelGenerator.class)));
		}

		@Override
		protected void deactivate() {
		}

		@Override
		protected void initUI() {
			FormLayout layout = getContentPanelLayout();
			// The viewer fills the single cell, which takes all spare width and height.
			layout.add(0, 0, reportViewer, FormLayout.BOTH_FILL);
			layout.addColumnToFillIfSpaceAvailable(0);
			layout.addRowToFillIfSpaceAvailable(0);
		}
	}
}

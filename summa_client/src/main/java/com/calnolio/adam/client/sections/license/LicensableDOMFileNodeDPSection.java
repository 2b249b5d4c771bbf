/*
 * Shows a licensable DOM file node in the detail panel: a general form with its type, name, file
 * type and an export link, above tabs for the license report and the description. initDPSection
 * binds the widgets to the section model, builds the tab manager and then lays everything out.
 * activate, deactivate and setUsableComponents forward to that tab manager, so they rely on
 * initDPSection having run. The export link lets the user choose licenses and a target file, has
 * the server build a licensed copy of this node's file and downloads it there.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.CreateLicensedDOMNodeServlet;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_log.Logger;

/**
 * The detailpanel that shows information about a licensable DOM file node.
 *
 */
public class LicensableDOMFileNodeDPSection extends NonScrollingDPSection implements Usable.Callback {
	private final FormPanel formPanel;
	private final PanelTypeLabel typeLabel;
	private final PanelDataField nameField;
	private final LNLabel fileTypeLabel;
	private final LNHyperlink exportLink;
	/**
	 * Created in initDPSection and null until then.
	 */
	private DPSectionTabManager tabManager;
	private final ActionListener exportListener;

	public LicensableDOMFileNodeDPSection() {
		this.formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
		this.typeLabel = PanelTypeLabel.createForElementConfiguration();
		this.nameField = new PanelDataField(context, Name.TYPE);
		this.fileTypeLabel = LNLabel.createCaption(UIText.DE("Dateityp:"));
		this.exportLink = new LNHyperlink(UIText.DE("Exportieren"));
		// Runs when the export link is clicked; nothing is sent if the dialog is canceled or no
		// target file was chosen.
		this.exportListener = ev -> {
			LicenseFileSelectionDialog.LicenseFileSelectionResult result = LicenseFileSelectionDialog.showDialog(context,
					null);
			if (result.wasDialogCanceled() || result.getSelectedFile() == null) {
				return;
			}
			// the server takes the licences by their object IDs
			List<String> selectedLicenses = new java.util.ArrayList<>();
			for (com.calnolio.identifiable.shared.datamodel.IdentifiableView license : result.getSelectedLicenses()) {
				selectedLicenses.add(String.valueOf(license.getObjectID()));
			}
			try {
				// The node's object ID comes from the model key oid. The server returns a download
				// ID, and the synchronous download then saves that download to the chosen file.
				String downloadId = ServletAccess.get(CreateLicensedDOMNodeServlet.class).createLicensedFile(
						(Long) model.get("oid"), selectedLicenses);
				getBridge().getFileDownloadService().downloadFromServerSynchronously(context, downloadId,
						result.getSelectedFile(), false);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(context, e);
			} catch (IOException e) {
				// A download failure is logged and shown to the user.
				Logger.fatal(e);
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Export fehlgeschlagen"),
						LNException.getMessageDataFrom(e));
			}
		};
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
	}

	@Override
	public void activate() {
		tabManager.activate();
	}

	@Override
	public boolean shouldSetUsable(Usable usableComponent, boolean usable) {
		// The export link gets the opposite of the requested usability, so it is usable while the
		// rest of the panel is not, and the reverse. Every other component follows the request.
		if (usableComponent == exportLink) {
			return !usable;
		}
		return usable;
	}

	@Override
	public Class getDPSectionModelClass() {
		return LicensableDOMFileNodeDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		// The tab manager is created and given this section before initLayout, which calls its
		// initUI and adds its component.
		super.initDPSection();
		nameField.setModelAndKey(model, "name");
		typeLabel.setModelAndKey(model, "key_type", "oid");
		// Two tabs: the license report defined below, and a description tab bound to the keys
		// mediaDocument and name.
		tabManager = new DPSectionTabManager(new LicenseReportDPSectionTab(), new DescriptionDPSectionTab("mediaDocument", "name"));
		tabManager.initDPSection(this);
		initLayout();
	}

	@Override
	public void setUsableComponents(boolean usable) {
		formPanel.setUsable(usable);
		tabManager.setUsable(usable);
	}

	private void initLayout() {
		tabManager.initUI();

		formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
		formPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
		formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
		// The fileTypeLabel field is only the caption here. The local PanelLabel declared next,
		// which shadows it, shows the model's fileType value.
		formPanel.add(0, 2, fileTypeLabel, FormPanel.LABEL_WEST);
		PanelLabel fileTypeLabel = new PanelLabel(model, "fileType");
		formPanel.add(1, 2, fileTypeLabel, FormPanel.HORIZONTAL_FILL);

		exportLink.addActionListener(exportListener);
		formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Aktionen:")), FormAlignment.LABEL_WEST);
		formPanel.add(1, 3, exportLink);

		// Column 1 takes any spare width, so the value widgets stretch while the captions keep
		// their size.
		formPanel.addColToFillIfSpaceAvailable(1);

		// The form comes first, with the tab area below it.
		layout.addRow(formPanel);
		layout.addRow(tabManager.getUIComponent());
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
	}

	private static SarahAccessBridge getBridge() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	/**
	 * Tab showing the model's licenseReport as a table. Unlike LicensableNodeReportDPSectionTab,
	 * it also handles links that are not internal.
	 */
	private static final class LicenseReportDPSectionTab extends DPSectionTab {
		private final SimpleTableReportViewer reportViewer;

		private LicenseReportDPSectionTab() {
			super(UIText.DE("Lizenz"));
			this.reportViewer = new SimpleTableReportViewer();
		}

		@Override
		protected void initDPSection(DPSection dpSection) {
			DetailPanelContext context = dpSection.getDetailPanelContext();
			DPSectionModel model = dpSection.getDPSectionModel();
			reportViewer.setModelAndKey(model, "licenseReport");
			reportViewer.setHyperlinkHandler(url -> {
				// Links with the internal protocol navigate to their target. Any other link text
				// is sent, with this node's oid, to the server, which returns a detail report
				// shown in a dialog titled with that link.
				if (InternalURL.startsWithCalnoLioProtocol(url)) {
					context.navigateTo(getBridge().loadNavigationPoint(context, url));
				} else {
					try {
						SimpleTableReport report = ServletAccess.get(CreateLicensedDOMNodeServlet.class)
								.readDetailReportFor((Long) model.get("oid"), url);
						SimpleTableReportDialogCreator.create(getXWindow(), context, UIText.GLOBAL(url), UIText.NIL, report,
								true).show();
					} catch (ServerAccessException e) {
						ServerAccessUIUtil.showErrorMessage(context, e);
					}
				}
			});
		}

		@Override
		protected void activate() {
		}

		@Override
		protected void deactivate() {
		}

		@Override
		protected void initUI() {
			// The viewer fills both directions, and row 0 takes any spare height.
			add(0, 0, reportViewer, FormAlignment.BOTH_FILL);
			addRowToFillIfSpaceAvailable(0);
		}
	}
}

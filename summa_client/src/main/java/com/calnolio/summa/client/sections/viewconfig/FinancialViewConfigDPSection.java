/*
 * Builds the detail panel for one financial view configuration: a name field, a web-report
 * checkbox that is created only when the license enables the web client, and a column tab below
 * them. Both fields are bound to the model keys "name" and "availableAsWebReport", which
 * FinancialViewConfigDPSectionModel fills on load and reads on commit. initDPSection has to run
 * before activate, deactivate and setUsableComponents, since it creates the column tab they
 * forward to.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public class FinancialViewConfigDPSection extends NonScrollingDPSection {

	private final FormPanel formPanel = new FormPanel((Data) UIText.DE("Allgemein"), true);
	private ColumnDPSectionTab columnTab;

//##########################
//Initialisierung
//##########################
	@Override
	public void initDPSection() {
		PanelDataField nameField = new PanelDataField(context, Name.TYPE);
		nameField.setModelAndKey(model, "name");

		// The checkbox stays null when the license lacks the web client, and buildLayout then
		// leaves the second form row empty.
		PanelCheckBox webReportCheckBox = null;
		if (SarahAccessBridge.getInstance().getLicense().isWebClientEnabled()) {
			webReportCheckBox = new PanelCheckBox((Data) UIText.DE("Im Contoso.Web Client verfügbar"));
			webReportCheckBox.setModelAndKey(model, "availableAsWebReport");
		}

		buildLayout(nameField, webReportCheckBox);
	}

//##########################
//Properties
//##########################
	@Override
	public Data getTitle() {
		// The model normally holds the NameData set on load; any other value falls back to its
		// string form, and a missing name gives Text.NIL rather than null.
		final Object name = model.get("name");
		if (name instanceof Data) {
			return (Data) name;
		}
		return name == null ? Text.NIL : Text.valueOf(name.toString());
	}

	@Nullable
	@Override
	public HelpID getHelpID() {
		return HelpID.create("FinancialViewConfigSection");
	}

	@Override
	public void setUsableComponents(boolean isUsable) {
		LNSwingUtilities.updateUsability(this, null, isUsable);
		// The column tab is handled by its own call because the first call does not cover it;
		// columnTab stays null until initDPSection has run.
		LNSwingUtilities.updateUsability(columnTab, null, isUsable);
	}

	@Override
	public Class getDPSectionModelClass() {
		return FinancialViewConfigDPSectionModel.class;
	}

//##########################
//Activation
//##########################
	@Override
	public void activate() {
		// Guards against activation before initDPSection has built the tab.
		if (columnTab != null) {
			columnTab.activate2();
		}
	}

	@Override
	public void deactivate() {
		if (columnTab != null) {
			columnTab.deactivate2();
		}
	}

//##########################
//Andere
//##########################
	public final DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] {new ChangeEventDetailPanelTitleComponent(context)};
	}

	private void buildLayout(final JComponent name, final @Nullable JComponent webReport) {
		// The tab shares this section's model and receives the application frame's view
		// configuration, cast to ClarkAppFrameViewConfig.
		columnTab = new ColumnDPSectionTab((Data) UIText.DE("Spalten"), model, (ClarkAppFrameViewConfig)context.getAppFrameViewConfig());

		formPanel.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Name:")), FormLayout.LABEL_WEST);
		formPanel.add(1, 0, name, FormLayout.HORIZONTAL_FILL);
		if (webReport != null) {
			// Spans both columns of row 1 so the checkbox sits under both the label and the field.
			formPanel.add(0, 1, 2, 1, webReport);
		}
		formPanel.addColToFillIfSpaceAvailable(name);

		final FormLayout layout = FormLayout.createEmbeddedDefault(this);
		layout.add(0, 0, formPanel, FormLayout.HORIZONTAL_FILL);
		// Row 1 takes any remaining height, so the column tab grows with the panel while the form
		// row keeps its natural height.
		layout.add(0, 1, columnTab, FormLayout.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(1);
	}
}

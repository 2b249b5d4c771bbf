/*
 * Builds the folder properties detail panel: a form with type, name, symbol and row-format rows
 * whose widgets bind to the keys "name", "symbol" and "rowFormatID" that
 * FolderPropertiesDPSectionModel fills in loadData. The framework must call initDPSection before
 * activate, deactivate or the protected add helpers, because that call creates the widgets and the
 * layout. The type label shows either creation or configuration wording, depending on the model's
 * creating flag, which the nested controller sets from its constructor argument.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 Detail panel (properties editor) for folders.
 *
 */
@SuppressWarnings("all")
public class FolderPropertiesDPSection
		extends NonScrollingDPSection
{

	private static final String rowFormatKey = "rowFormatID";
	private static final String symbolKey = "symbol";

	/**
	 * Holds every row of the form; setUsableComponents toggles only this panel, so rows added
	 * through addRowToMainLayout are not switched by it.
	 */
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
	private LocalizableNameField nameField;
	private PanelTypeLabel typeLabel;
	private SymbolChooser symbolChooser;
	private RowFormatChooser rowFormatChooser;

	/**
	 * Null until buildGeneralPanel runs, so addRowToMainLayout works only after initDPSection.
	 */
	private VerticalFormFlowLayout mainLayout;

	@Override
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("Folder");
	}

	@Override
	public void activate() {
		// The name field and type label need their own activation after the section's; the two
		// choosers are not activated here.
		super.activate();
		nameField.activate();
		typeLabel.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		nameField.deactivate();
		typeLabel.deactivate();
	}

	@Override
	public void initDPSection() {

		// Binds the field to the same "name" entry that loadData sets and that the commit reads
		// back as NameData.
		PanelLocalizableNameDataModel localisableNameModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.VALUEHOLDER);
		nameField = new LocalizableNameField((LocalizableFieldModel) localisableNameModel, context);

		// Both choosers bind to keys that loadData fills and that createPosition and
		// updatePosition read back.
		symbolChooser = new SymbolChooser((byte) 3, model, symbolKey);
		rowFormatChooser = new RowFormatChooser(model, rowFormatKey);

		// Must run after the widgets above exist, because it places them in the grid.
		buildGeneralPanel();
	}

	@Override
	public Class getDPSectionModelClass() {
		return FolderPropertiesDPSectionModel.class;
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Eigenschaften");
	}

	@Override
	public void setUsableComponents(boolean usable) {
		generalPanel.setUsable(usable);
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		// A new title component is built on each call.
		return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
	}

	protected void addToComponentGeneralPanel(int gridx, int gridy, int width, int height, Component c, FormAlignment alignment)
	{
		generalPanel.add(gridx, gridy, width, height, c, alignment);
	}

	protected void addRowToMainLayout(Component c) {
		mainLayout.addRow(c);
	}

	private void buildGeneralPanel() {

		// Reads the model's creating flag, so setCreating must already have run; the creation
		// label also receives the help ID, and the edit label shows the element's URI path.
		if (((FolderPropertiesDPSectionModel)model).isCreating())
			typeLabel = PanelTypeLabel.createForElementCreation(getDetailPanelContext(), getHelpID());
		else
			typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());

		// When creating, loadData sets "key_type" to a fixed folder text and "oid" to null; when
		// editing, both come from the server.
		typeLabel.setModelAndKey(model, "key_type", "oid");

		generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.WEST);
		generalPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

		generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, 1, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);

		generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Symbol:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, 2, symbolChooser, FormPanel.HORIZONTAL_FILL);

		generalPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Formatierung:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, 3, rowFormatChooser, FormPanel.HORIZONTAL_FILL);
		// Column 2 of the format row holds only this empty filler and is marked to take spare
		// width, while the type and name rows span columns 1 and 2.
		generalPanel.add(2, 3, new InnerFormPanel());
		generalPanel.addColToFillIfSpaceAvailable(2);

		generalPanel.setRowToCrunchIfNecessary(nameField, 20);

		mainLayout = VerticalFormFlowLayout.createForDetailPanel(this);
		mainLayout.addRow(generalPanel);
	}

	/**
	 * Controller that offers only this section and tells its model whether a new folder is being
	 * created.
	 */
	public static class NewFolderDetailPanelController  extends AbstractDetailPanelController {

		private final boolean newFolder;

		public NewFolderDetailPanelController(boolean newFolder) {
			this.newFolder = newFolder;
		}

		@Override
		public List<Class <? extends DPSection>> getCurrentDPSectionClassList(Object selectedElement) {
			return Collections.<Class <? extends DPSection>>singletonList(FolderPropertiesDPSection.class);
		}

		/**
		 * The constructor flag, not the newElement argument, decides create or edit mode; the cast
		 * relies on getDPSectionModelClass naming FolderPropertiesDPSectionModel.
		 */
		@Override
		public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean newElement) {
			((FolderPropertiesDPSectionModel) dpSectionModel).setCreating(newFolder);
		}

	}
}

/*
 * Builds and drives the year-to-date detail panel. initDPSection binds the labels and a
 * localizable name field to the section model. createLayout arranges them in a form panel above a
 * tab manager holding an attribute tab and a description tab. activate and deactivate attach and
 * detach the components and a listener on the ytdMonth property. The start-of-year row is shown
 * only while the model's ytdMonth is non-null, and the title comes from the model's name,
 * translated for the explorer node's object when one is selected.
 */
package com.calnolio.summa.client.sections.yeartodate;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GUI of the year-to-date detail panel section. It provides a localizable name
 * field together with a label displaying the month corresponding to the beginning of
 * the year. It also contains a tab with controls for attribute data and
 * one with a description.
 */
public class YearToDateDPSection extends NonScrollingDPSection {

	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
	private final LNLabel typeLabel = LNLabel.createCaption(UIText.DE("Typ:"));
	private PanelLabel typeValueLabel = new PanelLabel();
	private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
	/**
	 * Created in initDPSection because it needs the section model and context; activate,
	 * deactivate and setUsableComponents assume it already exists.
	 */
	private LocalizableNameField nameField;
	private final LNLabel startOfYearLabel = LNLabel.createCaption(UIText.DE("Beginn des Jahres:"));
	private final PanelLabel startOfYearValue = new PanelLabel();
	private DPSectionTabManager tabManager;

	/**
	 * Keeps the start-of-year row in step with the model while the section is active; it is
	 * registered in activate and removed in deactivate.
	 */
	private PropertyChangeListener ytdMonthListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals(("ytdMonth"))) {
				updateVisibility();
			}
		}
	};

	@Override
	public Data getTitle() {
		// Only an IdentifiableView gives an object ID to translate the name for; any other
		// explorer node gets the untranslated name.
		if (context.getCurrentExplorerNode() instanceof IdentifiableView) {
			return ModelLocaleManager.getInstance().translate(
					((IdentifiableView) context.getCurrentExplorerNode()).getObjectID(),
					getNameData(), UILocaleManager.getTranslationService());
		} else {
			return getNameData();
		}
	}

	public Class getDPSectionModelClass() {
		return YearToDateDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		super.initDPSection();

		PanelLocalizableNameDataModel nameModel = new PanelLocalizableNameDataModel(this.model, "name", AttributableDimensionType.YEARTODATE);
		nameField = new LocalizableNameField(nameModel, context);
		typeValueLabel.setModelAndKey(model, "yearToDateLabel");
		startOfYearValue.setModelAndKey(model, "ytdMonth");
		createLayout();

		// Must come after createLayout, which constructs tabManager; called earlier, it would hit
		// a null reference.
		tabManager.initDPSection(this);
	}

	@Override
	public void activate() {
		super.activate();
		model.getPropertyChangeFacade().addPropertyChangeListener("ytdMonth", ytdMonthListener);
		nameField.activate();
		tabManager.activate();
		// Applies the current ytdMonth value once, since the listener only reacts to later
		// changes.
		updateVisibility();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Removing the listener stops a hidden section from toggling its labels when the model
		// changes.
		model.getPropertyChangeFacade().removePropertyChangeListener("ytdMonth", ytdMonthListener);
		nameField.deactivate();
		tabManager.deactivate();
	}

	@Override
	public void setUsableComponents(boolean enableInputComponents) {
		generalPanel.setUsable(enableInputComponents);
		super.setUsableComponents(enableInputComponents);
		nameField.setUsable(enableInputComponents);
		tabManager.setUsable(enableInputComponents);
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[]{
				new ChangeEventDetailPanelTitleComponent(context)
		};
	}

	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("YearToDateDPSection");
	}

	@NotNull
	private NameData getNameData() {
		// Turns whatever is stored under name into NameData. NameData is returned as is, null
		// becomes Name.NIL, and anything else, such as a String, goes through Name.safeValueOf of
		// its toString.
		Object name = model.get("name");
		if (name instanceof NameData) {
			return (NameData) name;
		} else {
			if (name == null) {
				return Name.NIL;
			} else {
				return Name.safeValueOf(name.toString());
			}
		}
	}

	private void createLayout() {
		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

		generalPanel.add(0, 0, typeLabel, FormPanel.LABEL_WEST);
		typeValueLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		generalPanel.add(1, 0, typeValueLabel, FormPanel.HORIZONTAL_FILL);
		generalPanel.add(0, 1, nameLabel, FormPanel.LABEL_WEST);
		generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
		generalPanel.add(0, 2, startOfYearLabel, FormPanel.LABEL_WEST);
		generalPanel.add(1, 2, startOfYearValue, FormPanel.HORIZONTAL_FILL);
		generalPanel.setRowToCrunchIfNecessary(nameField, 20);
		generalPanel.enableToggling("YearToDateGeneralPanel");

		// One attribute tab created with auto-hide for the year-to-date dimension type, plus a
		// description tab given the model keys description and name.
		tabManager = new DPSectionTabManager(
				AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.YEARTODATE),
				new DPSectionTab[]{
						new DescriptionDPSectionTab("description", "name")
				});
		tabManager.initUI();

		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(generalPanel);
		layout.addRow(tabManager.getUIComponent());
		layout.setCrunchableRow(tabManager.getUIComponent(), 0);
	}

	private void updateVisibility(){
		// ytdMonth is null when the model loaded a month of zero or less, so both label and value
		// are hidden in that case.
		boolean value = (model.get("ytdMonth") != null);
		startOfYearLabel.setVisible(value);
		startOfYearValue.setVisible(value);
	}
}

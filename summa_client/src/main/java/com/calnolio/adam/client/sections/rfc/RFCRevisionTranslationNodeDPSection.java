/*
 * Builds and drives the detail-panel form of an RFC revision or translation node. initDPSection
 * binds each widget to a key of the section model and builds the general panel, adding optional
 * rows from the "rfcAdditionalMetaInfoFields" list. activate and deactivate attach and detach the
 * listeners that keep state, state supplement, date and replacement target consistent with each
 * other. setUsableComponents decides for each widget whether it is editable, and keeps the
 * state-related fields locked while the section counts as a translation. Subclasses adjust it
 * through the tab-manager factory, the general-panel hook and the translation flag.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.client.sections.feature.ConditionedCommitDPSectionModel;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.adam.shared.rfc.RFCStateSupplement;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.DefaultNavigationObserver;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTimeField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.lisa.widgets.selectionsearch.SearchEngine;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class RFCRevisionTranslationNodeDPSection extends NonScrollingDPSection
{
	private DPSectionTabManager tabManager;
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
	private final PanelStringField uriField = new PanelStringField();
	/**
	 * Protected so subclasses can hand it to their own content tab.
	 */
	protected final DescriptionDPSectionTab.EditHandler alwaysTrueEditHandler = () -> true;
	/**
	 * Defaults to true. While it is set, isUsableFor keeps the state, supplement, category,
	 * release and participant widgets locked.
	 */
	private boolean translation = true;
	/**
	 * Set once in initDPSection from the meta-info list. It guards every access to releaseField,
	 * which stays null when release is not listed.
	 */
	private boolean releaseEnabled = false;
	private boolean durationEnabled = false;

	private PanelStringField titleField = new PanelStringField();
	private ListSelectionField categoryField;
	private ListSelectionField stateField = new ListSelectionField();
	private ListSelectionField stateSupplementField = new ListSelectionField();
	private PanelDayField dateField = new PanelDayField();
	private PanelStringArea remarkField = new PanelStringArea();
	private PanelTimeField durationField = new PanelTimeField(true);
	private SimpleCategorySelectionField releaseField;
	private PanelStringArea tagsField = new PanelStringArea();
	private LNHyperlink replaceLink = new LNHyperlink(UIText.DE("Ziel wählen"));
	private ListEditor normativeReferencesEditor = new ListEditor();
	private ListEditor informativeReferencesEditor = new ListEditor();
	private ParticipantsOverviewTable participantsTable = ParticipantsOverviewTable.createForRFC();

	/**
	 * The state that was selected before the current change. It is captured from the DESELECTED
	 * event so that the following SELECTED event can compare against it.
	 */
	private RFCState selectedState;
	/**
	 * Copy of the last flag given to setUsableComponents. The replace-link listener uses it to
	 * choose between searching for a target and navigating to it.
	 */
	private boolean usable = false;

	/**
	 * Optional hook applied by buildGeneralPanel right after the URI row. It receives the next
	 * free row and returns the next free row after its own rows.
	 */
	private BiFunction<Integer,FormPanel,Integer> generalPanelTopFunction;
	private ActionListener replaceLinkListener;

	/**
	 * A combo box change fires DESELECTED for the old item and then SELECTED for the new one, so
	 * this listener relies on that order.
	 */
	private final ItemListener stateListener = e -> {
		if (e.getStateChange() == ItemEvent.DESELECTED)
		{
			selectedState = (RFCState) e.getItem();
		}
		else if (e.getStateChange() == ItemEvent.SELECTED)
		{
			// Set the matching RFCStateSupplement for the newly selected RFCState if the supplement still matches the previous one
			if ((selectedState == null ? null : selectedState.getStandardStateSupplement()) == stateSupplementField.getSelectedItem())
			{
				// Runs only if the user has not changed the supplement away from the old state's
				// standard one. For example, if the old state's standard supplement is still
				// selected, switching state swaps in the new state's standard supplement, clears
				// the target and resets the link. If no old state was captured, the comparison is
				// made against null.
				stateSupplementField.getOriginalModel().setSelectedItem(((RFCState)stateField.getSelectedItem()).getStandardStateSupplement());
				model.set("rfcReplace", null);
				updateReplaceLink(true);
			}

			// Every new state selection restamps the date as today, whichever branch ran above.
			model.set("rfcDateFrom", Date.today());
		}
	};

	/**
	 * The link is shown only while a non-EMPTY supplement is selected. A DESELECTED event hides it
	 * and the following SELECTED event decides again. Choosing EMPTY also drops the replacement
	 * target.
	 */
	private final ItemListener stateSupplementListener = e -> {
		replaceLink.setVisible(e.getStateChange() == ItemEvent.SELECTED && e.getItem() != RFCStateSupplement.EMPTY);
		if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() == RFCStateSupplement.EMPTY)
		{
			model.set("rfcReplace", null);
		}
		updateReplaceLink(true);
	};

	@Override
	public Class getDPSectionModelClass()
	{
		// initDPSection casts the model to this type, so an override must return this class or a
		// subclass of it.
		return ConditionedCommitDPSectionModel.class;
	}

	@Override
	public void initDPSection()
	{
		// Adds a veto: committing is blocked with the given message while "rfcTitle" is empty
		// according to StringUtil.isEmpty.
		super.initDPSection();
		((ConditionedCommitDPSectionModel)model).addVetoCondition("rfcTitle", StringUtil::isEmpty,
				UIText.DE("Bitte geben Sie einen Titel ein!"));

		// Goes through the overridable factory, so a subclass chooses the tab's edit handler. It
		// must exist before buildGeneralPanel, which calls initUI on it.
		tabManager = createDPSectionTabManager();

		categoryField = createCategoryField(model);

		// Both flags must be set before buildGeneralPanel, which adds the optional rows only when
		// they are set.
		releaseEnabled = this.getAdditionalMetaInfoFields().contains("rfcAdditionalFieldRelease");
		durationEnabled = this.getAdditionalMetaInfoFields().contains("rfcAdditionalFieldDuration");

		if (this.releaseEnabled) {
			releaseField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.RELEASE, context, false);
			releaseField.setModelAndKey(model, "rfcAdditionalFieldRelease");
		}

		// Initialised before the panel is built, because buildGeneralPanel reads the table's row
		// count to size the area it spans.
		participantsTable.initForEditor(model);

		buildGeneralPanel();

		typeLabel.setModelAndKey(model, "key_type", "oid");
		uriField.setModelAndKey(model, "rfcUri");

		tabManager.initDPSection(this);

		titleField.setModelAndKey(model, "rfcTitle");
		dateField.setModelAndKey(model, "rfcDateFrom");
		dateField.setAllowNull(false);
		PanelComboBoxModel stateModel = new PanelComboBoxModel(model, "rfcState");
		// Offers only the states available for the element type stored under "key_type".
		stateModel.setItemList(NumberedElementType.getAvailableStatesForType(
				(UIText)model.get("key_type")));
		stateField.setModel(stateModel);
		PanelComboBoxModel stateSupplementModel = new PanelComboBoxModel(model, "rfcStateSupplement");
		stateSupplementModel.setItemList(RFCStateSupplement.values());

		replaceLink.setModelAndKey(model, "rfcReplace");
		// With no target, the link shows the "Ziel wählen" caption and starts disabled.
		if (model.get("rfcReplace") == null)
		{
			updateReplaceLink(false);
		}
		replaceLink.setVisible(model.get("rfcStateSupplement") != RFCStateSupplement.EMPTY);

		stateSupplementField.setModel(stateSupplementModel);
		remarkField.setModelAndKey(model, "rfcRemark");
		tagsField.setModelAndKey(model, "rfcTags");

		// The same key check in buildGeneralPanel decides whether these editors are placed on the
		// panel at all.
		if (isReferencesEnabled())
		{
			normativeReferencesEditor.setModel(new NormativeReferencesListEditorModel(model, context, getNormativeReferenceTypeFacets(), getSelfReferenceErrorMessage()));
			normativeReferencesEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));
			informativeReferencesEditor.setModel(new InformativeReferencesListEditorModel(model, context, getSelfReferenceErrorMessage()));
			informativeReferencesEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));
		}

		if(isDurationEnabled())
		{
			durationField.setModelAndKey(model, "rfcAdditionalFieldDuration");
		}

		// Ignores events from other sources. When the section is usable, a click opens a full-text
		// search limited to "rfcReplaceTypes" and lets the user pick one entry. When it is not
		// usable, a click navigates to the stored target instead.
		replaceLinkListener = e -> {
		  if (e.getSource() == replaceLink) {
		      if (usable) {
              Data facetType = (Data) model.get("rfcFacetType");
              List<Data> acceptedTypes = (List<Data>) model.get("rfcReplaceTypes");

              DefaultSearchResult result = (DefaultSearchResult) SearchAndSingleSelectDialogCreator
                      .showDialog(context, (SearchEngine) new FullTextSearchEngine(context), acceptedTypes, true).getResult();
              if (result != null) {
                IdentifiableView newView = new IdentifiableView(Long.parseLong(result.getID()));
                IdentifiableView currentView = DefaultDPSectionModel
                        .getCurrentExplorerNode((IdentifiableView) context.getCurrentExplorerNode());
                // A hit equal to the current explorer node is rejected with an error naming the
                // facet type, so an element can never point to itself as its replacement.
                if (newView.equals(currentView)) {
                  LNOptionPane.showErrorMessage(this, UIText.DE("Ziel wählen"),
                      UIText.textDE("Eine %1 kann nicht auf sich selbst referenzieren.").param("%1", facetType).build());
                } else {
                  // Name and symbol are copied from the search hit so the link text can be shown
                  // without reloading the target.
                  newView.setNameData(result.getName());
                  newView.setSymbol(result.getSymbol());
                  model.set("rfcReplace", newView);
                }
              }
        } else {
		          // Navigation happens only when the model holds a navigation point; otherwise the
		          // click does nothing.
		          InternalNavigationPoint point = (InternalNavigationPoint) model.get("rfcReplaceNavigation");
		          if (point != null) {
		            context.getUiContainer().getSectionManager().getCurrentSection().getNavigationController().navigateTo(point,
                            new DefaultNavigationObserver(context));
              }
        }

		  }
		};
	}

	private boolean isReleaseEnabled() {
		return releaseEnabled;
	}

	private boolean isDurationEnabled()
	{
		return durationEnabled;
	}

	/**
	 * Undoes activate. Removing the listeners keeps a later activate from registering them twice,
	 * and releaseField exists only when release is enabled.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
		tabManager.deactivate();
		categoryField.deactivate();
		if (this.isReleaseEnabled())
		{
			releaseField.deactivate();
		}
		stateField.deactivate();
		stateSupplementField.deactivate();

		stateField.removeItemListener(stateListener);
		replaceLink.removeActionListener(replaceLinkListener);
		stateSupplementField.removeItemListener(stateSupplementListener);
		participantsTable.deactivate();
	}

	@Override
	public void activate()
	{
		super.activate();
		tabManager.activate();
		categoryField.activate();
		if (this.isReleaseEnabled())
		{
			releaseField.activate();
		}
		stateField.activate();
		stateSupplementField.activate();

		// Listeners are attached only after the fields are activated.
		stateField.addItemListener(stateListener);
		stateSupplementField.addItemListener(stateSupplementListener);
		replaceLink.addActionListener(replaceLinkListener);

		// The link's text, usability and visibility are recomputed from the model on every
		// activation.
		if (model.get("rfcReplace") == null)
		{
			updateReplaceLink(false);
		}
		replaceLink.setVisible(model.get("rfcStateSupplement") != RFCStateSupplement.EMPTY);

		participantsTable.activate();
	}

	@Override
	public void setUsableComponents(boolean usable)
	{
		// Each widget goes through isUsableFor. The URI field is never editable, and the flag is
		// stored for the replace-link listener.
		super.setUsableComponents(usable);
		tabManager.setUsable(usable);
		generalPanel.setUsable(usable);
		categoryField.setUsable(isUsableFor(categoryField, usable));
		if (this.isReleaseEnabled())
		{
			releaseField.setUsable(isUsableFor(releaseField, usable));
		}
		uriField.setUsable(false);
		stateField.setUsable(isUsableFor(stateField, usable));
		replaceLink.setUsable(isUsableFor(replaceLink, usable));
		stateSupplementField.setUsable(isUsableFor(stateSupplementField, usable));
		participantsTable.setUsable(isUsableFor(participantsTable, usable));
		this.usable = usable;
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents()
	{
		return new DetailPanelTitleComponent[]{
				new TaskableDetailPanelTitleComponent(context, () -> model),
				new ChangeEventDetailPanelTitleComponent(context)
		};
	}

	/**
	 * Subclasses set this after the shared setup. RFCRevisionNodeDPSection clears it, which lets
	 * the state-related fields follow the usable flag.
	 */
	protected void setIsTranslation(boolean isTranslation)
	{
		this.translation = isTranslation;
	}

	public boolean isTranslation()
	{
		return translation;
	}

	@NotNull
	@Override
	public Data getTitle()
	{
		// The title is read from the model key "name", not from the title field.
		return (Data) model.get("name");
	}

	/**
	 * Default factory. Subclasses override it to give the content tab a different edit handler.
	 */
	protected DPSectionTabManager createDPSectionTabManager()
	{
		return new DPSectionTabManager(new ContentSectionTab(alwaysTrueEditHandler));
	}

	/**
	 * Must be called before initDPSection, because buildGeneralPanel reads the hook only once.
	 */
	protected void setGeneralPanelTopBiFunction(BiFunction <Integer,FormPanel,Integer> topFunction)
	{
		this.generalPanelTopFunction = topFunction;
	}

	protected ListSelectionField createCategoryField(DPSectionModel model)
	{
		// The category list comes from "rfcCategoryCategory" at creation. Binding that key lets
		// activate switch the list later.
		VariableCategorySelectionField categoryField = new VariableCategorySelectionField((SimpleCategories) model.get("rfcCategoryCategory"), context);
		categoryField.setModelAndKey(model, "rfcCategory");
		categoryField.bindCategoryModel(model, "rfcCategoryCategory");

		return categoryField;
	}

	@NotNull
	protected List<Data> getNormativeReferenceTypeFacets()
	{
		// Overridable so a subclass can accept other target types for normative references.
		return Arrays.asList(UIText.DE("RFC"), UIText.DE("RFC-Revision"));
	}

	@NotNull
	protected Data getSelfReferenceErrorMessage()
	{
		return UIText.DE("Ein RFC kann keine Referenz auf sich selbst haben.");
	}

	private boolean isReferencesEnabled()
	{
		return getAdditionalMetaInfoFields().contains("rfcAdditionalFieldReferences");
	}

	@SuppressWarnings("unchecked")
	private List<String> getAdditionalMetaInfoFields()
	{
		// Unchecked cast: the model is expected to hold a list of field names under this key.
		return (List<String>) model.get("rfcAdditionalMetaInfoFields");
	}

	/**
	 * Lays out captions in column 0 and fields in column 1, one row each, and places the
	 * participants table in column 2 from row 1 downward. Optional rows push later rows down. With
	 * no hook and no optional rows, the layout is type 0, URI 1, category 2, title 3, state 4,
	 * supplement 5, remark 6 and tags 7.
	 */
	private void buildGeneralPanel()
	{
		tabManager.initUI();

		int currentRow = 0;

		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

		// type row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, currentRow, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
		currentRow++;
		// currentRow is already 1 here, so the table starts beside the URI row and spans as many
		// form rows as it reports.
		generalPanel.add(2, currentRow, 1, participantsTable.getRowCount(), participantsTable, FormAlignment.NORTHEAST);
		generalPanel.setHorizontalGapBefore(participantsTable, FormGap.GAP_BETWEEN_COLUMNS);

		// uri row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("URI:")), FormPanel.LABEL_WEST);
		generalPanel.add(1, currentRow, uriField, FormPanel.HORIZONTAL_FILL);
		currentRow++;

		if (generalPanelTopFunction != null)
		{
			// The hook's return value becomes the next row. RFCNodeDPSection, for example, turns 2
			// into 4.
			currentRow = generalPanelTopFunction.apply(currentRow, generalPanel);
		}

		// category row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Kategorie:")), FormAlignment.WEST);
		generalPanel.add(1, currentRow, categoryField);
		currentRow++;

		// title row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Titel:")), FormAlignment.WEST);
		generalPanel.add(1, currentRow, titleField, FormAlignment.HORIZONTAL_FILL);
		currentRow++;

		// state row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.WEST);
		// The state combo and the date share one row, so this inner panel's preferred width later
		// sets how far the type column may shrink.
		InnerFormPanel stateRow1 = new InnerFormPanel();
		FormLayout formLayout1 = FormLayout.createEmbeddedDefault(stateRow1);
		formLayout1.add(0,0,stateField);
		formLayout1.add(1,0,dateField);
		generalPanel.add(1, currentRow, stateRow1, FormAlignment.HORIZONTAL_FILL);
		currentRow++;

		// state supplement row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Statuszusatz:")), FormAlignment.WEST);
		// The supplement combo and the replace link share one row.
		InnerFormPanel stateRow2 = new InnerFormPanel();
		FormLayout formLayout2 = FormLayout.createEmbeddedDefault(stateRow2);
		formLayout2.add(0,0,stateSupplementField);
		formLayout2.add(1,0,replaceLink);
		generalPanel.add(1, currentRow, stateRow2, FormAlignment.HORIZONTAL_FILL);
		currentRow++;

		// duration row, only if listed in the additional meta info fields
		if(isDurationEnabled())
		{
			generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Dauer:")), FormAlignment.WEST);
			generalPanel.add(1, currentRow, durationField);
			currentRow++;
		}

		// release row, only if listed in the additional meta info fields
		if(isReleaseEnabled())
		{
			generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Release:")), FormAlignment.WEST);
			generalPanel.add(1, currentRow, releaseField);
			currentRow++;
		}

		// remark row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Anmerkung:")), FormAlignment.WEST);
		generalPanel.add(1, currentRow, remarkField, FormAlignment.HORIZONTAL_FILL);
		currentRow++;

		// tags row
		generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Schlagworte:")), FormAlignment.WEST);
		generalPanel.add(1, currentRow, tagsField, FormAlignment.HORIZONTAL_FILL);
		currentRow++;

		if (isReferencesEnabled())
		{
			generalPanel.add(0, currentRow, LNLabel.createCaption(UIText.DE("Referenzen:")), FormAlignment.NORTHWEST);
			generalPanel.add(1, currentRow, normativeReferencesEditor, FormAlignment.HORIZONTAL_FILL);
			currentRow++;
			generalPanel.add(1, currentRow, informativeReferencesEditor, FormAlignment.HORIZONTAL_FILL);
			currentRow++;
		}

		// let the type label's column occupy all remaining space in the layout
		generalPanel.addColToFillIfSpaceAvailable(typeLabel);

		// crunch the type label's column down to the width of the state row if necessary
		generalPanel.setColToCrunchIfNecessary(typeLabel, () -> stateRow1.getPreferredSize().width);

		// make the general panel toggleable
		generalPanel.enableToggling("RFCRevisionTranslationNodeDPSection");

		// build overall UI
		VerticalFormFlowLayout formFlowLayout = VerticalFormFlowLayout.createForDetailPanel(this);

		// add general panel to the first row
		formFlowLayout.addRow(generalPanel);

		// add tabs as the crunchable last row
		formFlowLayout.addRow(tabManager.getUIComponent());
		// The tab area is the row that gives way when vertical space runs short, while the general
		// panel keeps its size.
		formFlowLayout.setCrunchableRow(tabManager.getUIComponent(), 20);
	}

	private void updateReplaceLink(boolean usable)
	{
		// With no target, the caption reads "Ziel wählen"; otherwise it is the target's toString.
		// The usability set here overrides what setUsableComponents chose, until the next call.
		replaceLink.setText(model.get("rfcReplace") == null ?
				UIText.DE("Ziel wählen") :
				Text.safeValueOf(model.get("rfcReplace").toString()));
		replaceLink.setUsable(usable);
	}

	private boolean isUsableFor(Usable use, boolean global)
	{
		// When the section is not usable, the link stays active only if both a target and its
		// navigation point exist, so a click can navigate. Example: usable=false, target set,
		// navigation null, which gives false.
		if (use == replaceLink)
		{
			return global || model.get("rfcReplace") != null && model.get("rfcReplaceNavigation") != null;
		}
		if (use == participantsTable ||
				use == stateField || use == stateSupplementField ||
				use == categoryField || use == releaseField )
		{
			// These widgets need both a usable section and a non-translation section. For example,
			// a translation with usable=true still keeps the state field locked.
			return !translation && global;
		}
		return global;
	}

	/**
	 * Category selector whose category list can change. It is seeded from the model at
	 * construction and refreshed from the bound key on each activation.
	 */
	public static class VariableCategorySelectionField extends SimpleCategorySelectionField
	{
		private PanelModel model;
		private String categoryKey;

		/**
		 * Starts with an empty combo model and is built only through createCategoryField.
		 */
		private VariableCategorySelectionField(SimpleCategories category, UIContext context)
		{
			super(new PanelComboBoxModel(), category, context, false);
		}

		@Override
		public void activate()
		{
			// bindCategoryModel must have run first, because the bound model is read here. A null
			// value keeps the current category.
			Optional.ofNullable((SimpleCategories) this.model.get(this.categoryKey)).ifPresent(cat -> this.category = cat);
			super.activate();
		}

		private void bindCategoryModel(DPSectionModel model, String key)
		{
			this.model = model;
			this.categoryKey = key;
		}
	}
}

/*
 * Edits one import-converter configuration in a detail panel: a general form (type, data origin,
 * name, drill-down choices, import/export actions) above a tab area that includes the parser
 * configuration panel. Changes to the model keys for the parser, the drill-down and the parser
 * context reach modelChangeListener, which refreshes the visible rows and help buttons. The
 * commit/abort listener moves the parser context between the configuration panel and the model.
 * initDPSection must build the layout before the models are bound, and activate registers
 * listeners that deactivate removes again.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDriller;
import com.calnolio.summa.client.widgets.ScriptNodeSelectionField;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.communication.datamodel.ExternalDrilldownDataModelGenerator;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a listener on the drill-down list data model only while active, so the combo items
 * are rebuilt whenever that list changes.
 */
public final class SuSaParserDPSection extends NonScrollingDPSection implements DataModelListener {
	/**
	 * Serves both as a model key and as a switch case label in modelChangeListener, so it has to
	 * stay a compile-time constant.
	 */
	private static final String parserIdKey = "parserID";
	/**
	 * The usability callback keeps both help buttons enabled even when the panel is made unusable.
	 * It also keeps the drill-down combo disabled whenever the selected parser's Java class name
	 * contains "OutdatedParserBuilder". Every other component follows the requested flag.
	 */
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, new Usable.Callback(){
		public boolean shouldSetUsable(Usable comp, boolean usable){
			if(comp == parserHelpButton || comp == drilldownHelpButton){
				return true;
			}
			if(comp == drilldownSelectionField){
				// The parser is read from the model at the moment usability is applied; with no
				// parser selected the combo simply follows the requested flag.
				final SuSaParserMetaInfo minfo = model.get(parserIdKey);
				if(minfo != null){
					return usable && !minfo.getJavaClassName().contains("OutdatedParserBuilder");
				}
			}
			return usable;
		}
	});
	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
	private final LNLabel drillDownLabel =  LNLabel.createCaption(UIText.DE("Drill-down auf Buchungssatzebene:"));
	private final LNLabel bookingDrillDownLabel =  LNLabel.createCaption(UIText.DE("Drill-down auf Buchungssatzebene:"));
	private final LNLabel scannedDocumentsLabel = LNLabel.createCaption(UIText.DE("Anzeige eingescannter Belege:"));
	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
	/**
	 * Shares grid cell (1,3) with drillDownPanel; updateParserState makes at most one of the two
	 * visible in each branch.
	 */
	private final MultiLineLabel noDrillDownNotice = new MultiLineLabel(UIText.DE("Für den Import-Konverter ist kein Drill-down auf Buchungssatzebene verfügbar."));
	private final InnerFormPanel drillDownPanel = new InnerFormPanel();
	private final LNLabel parserNameLabel = LNLabel.createEmptyText();
	/**
	 * The three selection fields are given one common preferred width by the deferred block at the
	 * end of buildLayout.
	 */
	private final ScriptNodeSelectionField drillDownField = new ScriptNodeSelectionField();
	private final ListSelectionField drilldownSelectionField = new ListSelectionField();
	private final ScriptNodeSelectionField dmsDrillDownField = new ScriptNodeSelectionField();
	private final LNLabel actionsLabel = LNLabel.createCaption(UIText.DE("Aktionen:"));
	private final LNHyperlink importLink = new LNHyperlink(UIText.DE("Konfiguration importieren"));
	private final LNHyperlink exportLink = new LNHyperlink(UIText.DE("Konfiguration exportieren"));
	/**
	 * The help actions and buttons are created in initDPSection before buildLayout runs, because
	 * the layout places these buttons in the name and drill-down rows.
	 */
	private AbstractButton parserHelpButton;
	private AbstractButton drilldownHelpButton;
	private ShowHelpTopicUserAction parserHelpAction;
	private ShowHelpTopicUserAction drilldownHelpAction;
	private PanelComboBoxModel drilldownModel;
	private ListDataModel drilldownListModel;
	/**
	 * Created in buildLayout, so setUsableComponents and activate only work after initDPSection
	 * has run.
	 */
	private DPSectionTabManager tabManager;
	/**
	 * Holds the parser configuration panel; it is also handed to the tab manager as its first
	 * argument.
	 */
	private final ParserConfigurationTab configHolder = new ParserConfigurationTab();
	/**
	 * Copied from the parser builder in updateParserState; it decides whether a model context is
	 * pushed into the panel and whether the import/export actions are shown.
	 */
	private boolean configurationRequired;
	/**
	 * Shared by the name row and the drill-down row so their first columns get the same width and
	 * both help buttons line up vertically.
	 */
	private final FormLayout.ColumnWidthController columnWidthController = new FormLayout.ColumnWidthController();
	private final ActionListener buttonListener = e -> {
		if(e.getSource() == importLink) importConfiguration();
		else if(e.getSource() == exportLink) exportConfiguration();
	};
	private final PropertyChangeListener modelChangeListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e) {
			switch(e.getPropertyName()) {
				case parserIdKey:
					// Clears the context of the previously selected parser before the new parser's
					// UI is built, so a stale context is not carried over to a different parser.
					model.set("parserContext", null);
					updateParserState();
					break;
				case "drilldownID":
					updateDrillDownState();
					break;
				case "parserContext":
					// apply the context later on the EDT
					SwingUtilities.invokeLater(()->{
						if(configurationRequired) {
							final SuSaParserAssignmentTableContext c = model.get("parserContext");
							configHolder.getParserPanel().setSuSaParserAssignmentTableContext(c, SuSaParserAssignmentTableContextSource.DATABASE);
						}
					});
					break;
			}
		}
	};
	private final DPSectionModel.CommitAbortListener commitAbortListener = new DPSectionModel.CommitAbortListener(){
		// For step 3 the panel's properties are validated and the result is stored as
		// "parserContextValid". The panel's context is written to the model only when valid;
		// without a panel the flag is simply TRUE. For step 1 the panel is reloaded from the
		// stored model context, discarding edits in the panel.
		public void handle(byte step) {
			final ParserConfigPanel panel = configHolder.getParserPanel();
			if(step == 3){
				if(panel != null) {
					final boolean valid = panel.validateProperties();
					model.set("parserContextValid", valid);
					if(valid) {
						model.set("parserContext", panel.getSuSaParserAssignmentTableContext());
					}
				} else {
					model.set("parserContextValid", Boolean.TRUE);
				}
			} else if(step == 1 && panel != null) {
				final SuSaParserAssignmentTableContext c = model.get("parserContext");
				panel.setSuSaParserAssignmentTableContext(c, SuSaParserAssignmentTableContextSource.DATABASE);
			}
		}
		// No please-wait message is requested for these handlers.
		public boolean isShowPleaseWaitMessage(){
			return false;
		}
	};

	@Override
	public Class getDPSectionModelClass(){
		return SuSaParserDPSectionModel.class;
	}

	@Override
	public void setUsableComponents(boolean usable) {
		generalPanel.setUsable(usable);
		tabManager.setUsable(usable);
	}

	@Override
	public void initDPSection(){
		typeLabel.setModelAndKey(model, "key_type", "oid");
		parserHelpAction = new ShowHelpTopicUserAction(context, (HelpID)null, false);
		parserHelpButton = parserHelpAction.createToolbarButton();
		drilldownHelpAction = new ShowHelpTopicUserAction(context, (HelpID)null, false);
		drilldownHelpButton = drilldownHelpAction.createToolbarButton();
		buildLayout();
		tabManager.initDPSection(this);
		nameField.setModelAndKey(model, "name");
		initModels();
	}

	@Override
	public void activate() {
		DataModelAccess.addDataModelListener(drilldownListModel, this);
		model.getPropertyChangeFacade().addPropertyChangeListener("parserContext", modelChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(parserIdKey, modelChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("drilldownID", modelChangeListener);
		model.addCommitAbortListener(commitAbortListener);
		updateParserState();
		updateDrillDownState();
		drilldownSelectionField.activate();
		drilldownSelectionField.revalidate();
		drillDownField.activate();
		tabManager.activate();
		dmsDrillDownField.activate();
		dmsDrillDownField.revalidate();
		refreshDrillDownList();
	}

	@Override
	public void deactivate() {
		DataModelAccess.removeDataModelListener(drilldownListModel, this);
		model.getPropertyChangeFacade().removePropertyChangeListener("parserContext", modelChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener(parserIdKey, modelChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("drilldownID", modelChangeListener);
		model.removeCommitAbortListener(commitAbortListener);
		drilldownSelectionField.deactivate();
		drillDownField.deactivate();
		dmsDrillDownField.deactivate();
		drilldownModel.deactivate();
		tabManager.deactivate();
	}

	@Override
	public void dataModelChanged(DataModelEvent evt) {
		refreshDrillDownList();
	}

	@NotNull
	@Override
	public Data getTitle() {
		final Object val = model.get("name");
		return val instanceof Data ? (Data)val : val == null ? Text.NIL : Text.valueOf(val.toString());
	}

	@Override
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("SuSaParserDPSection");
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents(){
		return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
	}

	/**
	 * The general panel is a grid with captions in column 0 and content in column 1, in rows 0 to
	 * 6: type, data origin, name, booking drill-down, script drill-down, scanned documents,
	 * actions.
	 */
	private void buildLayout(){
		parserNameLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		generalPanel.enableToggling("SuSaParserDPSection.generalPanel");
		drillDownField.setMaximumSize(null);
		drilldownSelectionField.setMaximumSize(null);
		dmsDrillDownField.setMaximumSize(null);
		drilldownSelectionField.setNullAllowed(true);
		generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
		generalPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
		final InnerFormPanel namePanel = new InnerFormPanel();
		final FormLayout nameLayout = FormLayout.createEmbeddedDefault(namePanel);
		nameLayout.setColumnWidthController(0, columnWidthController);
		nameLayout.add(0, 0, parserNameLabel);
		nameLayout.add(1, 0, parserHelpButton);
		generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Herkunft der Daten:")), FormAlignment.LABEL_WEST);
		generalPanel.add(1, 1, namePanel);
		generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		generalPanel.add(1, 2, nameField, FormAlignment.HORIZONTAL_FILL);
		generalPanel.setColToCrunchIfNecessary(nameField, 0);
		final FormLayout drilldownLayout = FormLayout.createEmbeddedDefault(drillDownPanel);
		drilldownLayout.setColumnWidthController(0, columnWidthController);
		drilldownLayout.add(0, 0, drilldownSelectionField);
		drilldownLayout.add(1, 0, drilldownHelpButton);
		// Rows 3 and 4 are alternatives: updateParserState shows the booking drill-down row or the
		// script-node drill-down row depending on the parser.
		generalPanel.add(0, 3, bookingDrillDownLabel, FormAlignment.LABEL_WEST);
		generalPanel.add(1, 3, drillDownPanel);
		generalPanel.add(1, 3, noDrillDownNotice, FormAlignment.HORIZONTAL_FILL);
		noDrillDownNotice.setFakePreferredSize(true, false);
		generalPanel.add(0, 4, drillDownLabel, FormAlignment.LABEL_WEST);
		generalPanel.add(1, 4, drillDownField);
		generalPanel.add(0, 5, scannedDocumentsLabel, FormAlignment.LABEL_WEST);
		generalPanel.add(1, 5, dmsDrillDownField);
		final InnerFormPanel actionPanel = new InnerFormPanel();
		final FormLayout actionLayout = FormLayout.createEmbeddedDefault(actionPanel);
		actionLayout.add(0, 0, importLink);
		actionLayout.add(1, 0, exportLink);
		generalPanel.add(0, 6, actionsLabel, FormPanel.LABEL_WEST);
		generalPanel.add(1, 6, actionPanel, FormPanel.HORIZONTAL_FILL);
		// Column 1 takes any spare width, so the fields stretch when the panel grows.
		generalPanel.addColToFillIfSpaceAvailable(1);

		// The configuration holder comes first, followed by the usages tab and a description tab
		// bound to the "descriptionMediaDocument" and "name" keys.
		tabManager = new DPSectionTabManager(configHolder, new DPSectionTab[]{
			new UsagesTab(),
			new DescriptionDPSectionTab("descriptionMediaDocument", "name"),
		});
		tabManager.initUI();

		// Create DPSection components layout
		final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(generalPanel);
		layout.addRow(tabManager.getUIComponent(), VerticalFormFlowLayout.BOTH_FILL);

		importLink.addActionListener(buttonListener);
		exportLink.addActionListener(buttonListener);

		// Deferred so the preferred sizes reflect the fields' content. For example, widths 180,
		// 220 and 200 all become 220 while each field keeps its own height.
		SwingUtilities.invokeLater(()->{
			int prefWidth = Math.max(dmsDrillDownField.getPreferredSize().width, Math.max(drillDownField.getPreferredSize().width, drilldownSelectionField.getPreferredSize().width));
			drillDownField.setPreferredSize(new Dimension(prefWidth, drillDownField.getPreferredSize().height));
			drilldownSelectionField.setPreferredSize(new Dimension(prefWidth, drilldownSelectionField.getPreferredSize().height));
			dmsDrillDownField.setPreferredSize(new Dimension(prefWidth, dmsDrillDownField.getPreferredSize().height));
		});
	}

	private void initModels(){
		// The combo model writes the selection to the "drilldownID" key, which modelChangeListener
		// then turns into updateDrillDownState calls.
		drilldownListModel = DataModelAccess.get(ExternalDrilldownDataModelGenerator.class);
		drilldownModel = new PanelComboBoxModel(model, "drilldownID");
		drilldownModel.setItemList(buildDrillDownList());
		drilldownSelectionField.setModel(drilldownModel);
		dmsDrillDownField.initSelectionField(model, "dmsDrilldown");
		drillDownField.initSelectionField(model, "drillDown");
	}

	private void refreshDrillDownList(){
		drilldownModel.setItemList(buildDrillDownList());
	}

	/**
	 * Each entry of the data model is mapped through its object ID, narrowed to int, to its meta
	 * info, which may be null. The result is then sorted with nulls last and the rest ordered by
	 * the UI locale's collator on toString, so [null, B, A] becomes [A, B, null].
	 */
	private List<ExternalDrilldownMetaInfo> buildDrillDownList(){
		final List<ExternalDrilldownMetaInfo> res = new ArrayList<>(drilldownListModel.getList().size());
		// The raw double cast treats every list element as an IdentifiableView; an element of
		// another type would fail inside the loop with a ClassCastException.
		for (IdentifiableView identifiableView : (List<IdentifiableView>) (List) drilldownListModel.getList()) {
			res.add(ExternalDrilldownMetaInfo.get((int)identifiableView.getObjectID()));
		}
		res.sort((o1, o2) -> {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			return UILocaleManager.getTranslationService().getCollator().compare(o1.toString(), o2.toString());
		});
		return res;
	}

	private void updateParserState() {
		final SuSaParserMetaInfo minfo = model.get(parserIdKey);
		if(minfo != null) parserNameLabel.setText(minfo.getNameWithID());
		if(minfo != null && minfo.getHelpID() != null){
			parserHelpAction.setHelpID(minfo.getHelpID());
			parserHelpButton.setVisible(true);
		} else {
			parserHelpButton.setVisible(false);
		}

		// A null builder means no parser is selected or loading failed (a dialog was already
		// shown), and the method stops here. The drill-down, action and scanned-document rows then
		// keep their previous visibility.
		final ParserBuilder builder = createParserBuilder2(minfo);
		if(builder == null) return;
		configHolder.showParser(minfo, builder);
		final boolean powerImport = getAccessBridge().getLicense().isPowerImport();
		// Three cases: without the power-import license all drill-down UI is hidden and the
		// selection cleared; type 1 shows only the notice; otherwise the layout depends on whether
		// this is the script parser.
		if(!powerImport){
			drilldownSelectionField.setVisible(false);
			drillDownField.setVisible(false);
			// Clears the combo selection so that no drill-down stays chosen while its field is
			// hidden.
			drilldownModel.setSelectedItem(null);
			bookingDrillDownLabel.setVisible(false);
			drillDownLabel.setVisible(false);
			noDrillDownNotice.setVisible(false);
			drillDownPanel.setVisible(false);
			drilldownHelpButton.setVisible(false);
		} else if(minfo.getExternalBookingDrillerType() == 1){
			drilldownSelectionField.setVisible(false);
			drillDownField.setVisible(false);
			drilldownModel.setSelectedItem(null);
			noDrillDownNotice.setVisible(true);
			drillDownPanel.setVisible(false);
			drillDownLabel.setVisible(false);
			bookingDrillDownLabel.setVisible(true);
		} else {
			noDrillDownNotice.setVisible(false);
			// Parsers are compared by ID with the script parser's meta info. The script parser
			// uses the script-node field in row 4, and every other parser uses the combo panel in
			// row 3.
			if(minfo.getID() == SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getID()){
				bookingDrillDownLabel.setVisible(false);
				drillDownPanel.setVisible(false);
				drilldownSelectionField.setVisible(false);
				drillDownLabel.setVisible(true);
				drillDownField.setVisible(true);
			} else {
				bookingDrillDownLabel.setVisible(true);
				drillDownPanel.setVisible(true);
				drilldownSelectionField.setVisible(true);
				drillDownLabel.setVisible(false);
				drillDownField.setVisible(false);
			}
		}
		// The import/export actions are offered only for parsers whose builder needs
		// configuration.
		configurationRequired = builder.needsConfiguration();
		actionsLabel.setVisible(configurationRequired);
		importLink.setVisible(configurationRequired);
		exportLink.setVisible(configurationRequired);
		// The scanned-documents row needs both a parser that uses DMS and the power-import
		// license.
		scannedDocumentsLabel.setVisible(minfo.isUsingDMS() && powerImport);
		dmsDrillDownField.setVisible(minfo.isUsingDMS() && powerImport);
		generalPanel.repaint();
	}

	private void updateDrillDownState() {
		// The help button appears only for a selected drill-down that has a help ID, under the
		// power-import license. The driller class is then instantiated, which reports load errors
		// in a dialog.
		final ExternalDrilldownMetaInfo ddca = model.get("drilldownID");
		if(ddca != null && ddca.getHelpID() != null && getAccessBridge().getLicense().isPowerImport()){
			drilldownHelpAction.setHelpID(ddca.getHelpID());
			drilldownHelpButton.setVisible(true);
		} else {
			drilldownHelpButton.setVisible(false);
		}
		createDrillDriller(ddca);
	}

	/**
	 * Returns null when minfo is null or when any of the listed reflection errors occurs. In the
	 * error cases the error is logged as fatal and shown in a dialog first.
	 */
	private ParserBuilder createParserBuilder2(SuSaParserMetaInfo minfo){
		if(minfo != null){
			try {
				return ParserService.get().createParserBuilder(minfo.getJavaClassName());
			} catch(InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ake){
				Logger.fatal(ake);
				LNExceptionDialogCreator.newDialog(context)
				.withTitle(UIText.DE("Fehler beim Laden des ParsersBuilders"))
				.withMessage(UITextBlock.textDE("Fehler beim Laden des Parsers: %1 -> %2")
						.param("%1", Text.safeValueOf(ake.getClass().getName()))
						.param("%2", LNException.getMessageDataFrom(ake))
						.build()
				).withThrowable(ake).show();
			} catch(ClassNotFoundException cnf){
				Logger.fatal(cnf);
				LNExceptionDialogCreator.newDialog(context)
				.withTitle(UIText.DE("Fehler beim Laden des ParsersBuilders"))
				.withMessage(UIText.textDE("Parser-Klasse '%1' nicht gefunden!")
						.param("%1", Text.safeValueOf(minfo.getJavaClassName()))
						.build()
				).withThrowable(cnf).show();
			}
		}
		return null;
	}

	/**
	 * Instantiates the named class reflectively through its no-argument constructor; load errors
	 * are logged, shown in a dialog, and answered with null.
	 */
	private ExternalBookingDriller createDrillDriller(ExternalDrilldownMetaInfo ddca) {
		if(ddca != null) {
			try {
				return (ExternalBookingDriller)Class.forName(ddca.getJavaClassName()).newInstance();
			} catch(InstantiationException | IllegalAccessException ake){
				Logger.fatal(ake);
				LNExceptionDialogCreator.newDialog(context)
				.withTitle(UIText.DE("Fehler beim Laden des ExternalBookingDrillers"))
				.withMessage(UITextBlock.textDE("Fehler beim Laden des ExternalBookingDrillers: %1 -> %2")
						.param("%1", Text.safeValueOf(ake.getClass().getName()))
						.param("%2", LNException.getMessageDataFrom(ake))
						.build()
				).withThrowable(ake).show();
			} catch(ClassNotFoundException cnf){
				Logger.fatal(cnf);
				LNExceptionDialogCreator.newDialog(context)
				.withTitle(UIText.DE("Fehler beim Laden des ExternalBookingDrillers"))
				.withMessage(UIText.textDE("ExternalBookingDriller-Klasse '%1' nicht gefunden!")
						.param("%1", Text.safeValueOf(ddca.getJavaClassName()))
						.build()
				).withThrowable(cnf).show();
			}
		}

		return null;
	}

	/**
	 * Reads a user-chosen XML file, builds a parser context from its root, and hands it to the
	 * configuration panel tagged as a user import. A cancelled chooser returns without change, and
	 * an IOException is shown in a dialog.
	 */
	private void importConfiguration() {
		final File file = LisaFileSupport.displayOpenFileChooser(new String[] {"xml"}, 0, UIText.DE("Konfiguration importieren"), getXWindow());
		if(file == null) return;

		try {
			final LNElement root = XMLUtil.createXMLDocumentGetRoot(new FileInputStream(file), true);
			// This local variable shadows the section's own context field within the try block;
			// the error dialog below uses model.getContext() instead.
			final SuSaParserAssignmentTableContext context = new SuSaParserAssignmentTableContext(root);
			configHolder.getParserPanel().setSuSaParserAssignmentTableContext(context, SuSaParserAssignmentTableContextSource.USER_IMPORT);
		} catch (IOException e) {
			LNExceptionDialogCreator.newDialog(model.getContext())
			.withTitle(UIText.DE("Konfiguration importieren"))
			.withMessage(LNException.getMessageDataFrom(e))
			.withThrowable(e).show();
		}
	}

	private void exportConfiguration() {
		{
			// Nothing is written unless the panel's current properties validate, and the file
			// chooser is not even opened in that case.
			final ParserConfigPanel panel = configHolder.getParserPanel();
			if(!panel.validateProperties())
			{
				return;
			}
			
			File file = LisaFileSupport.displaySaveFileChooser(new String[] {"xml"}, UIText.DE("Konfiguration exportieren"), getXWindow());
			if(file == null) return;
			
			final LNElement root = panel.getSuSaParserAssignmentTableContext().getXMLElement();
			try {
				// createNewFile only returns false when the file already exists; the
				// FileOutputStream then truncates and overwrites it.
				file.createNewFile();
				XMLUtil.flushDocument(root, new FileOutputStream(file), true);
				// The success message shows the full path of the written file.
				LNOptionPane.showInformationMessage(this, UIText.DE("Konfiguration exportieren"),
					UIText.textDE("Die XML-Datei '%1' wurde erfolgreich erzeugt!")
						.param("%1", Text.safeValueOf(file.toString()))
						.build());
			} catch (IOException e) {
				LNExceptionDialogCreator.newDialog(model.getContext())
				.withTitle( UIText.DE("Konfiguration exportieren"))
				.withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
			}
		}
	}

	/**
	 * The singleton lookup runs inside doPrivileged, so it is checked against this class's own
	 * permissions rather than those of its callers.
	 */
	private static SarahAccessBridge getAccessBridge(){
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as an unchecked type, so the cast is never checked at
		// runtime and the original exception propagates unchanged; the method never returns
		// normally.
		throw (T) thrown;
	}
}

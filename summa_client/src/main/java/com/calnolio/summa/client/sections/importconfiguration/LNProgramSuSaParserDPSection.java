/*
 * Builds a detail-panel section for one parser whose identity comes from
 * SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO. It shows a form with type, data origin, name and
 * two drill-down program pickers, and below it a tab area holding the parser configuration panel
 * plus usages and description tabs. initDPSection must run before setUsableComponents, activate or
 * deactivate, because it creates the pickers, the help button and the tab manager they use. While
 * the section is active, listeners keep the parser panel in step with the model's "parserContext"
 * key and refresh visibility on either drill-down key. The commit/abort listener validates the
 * panel's edits and writes them back to "parserContext" and "parserContextValid".
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.view.AppsTreeSelectionField;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.program.ShowIDEProgramHelpUtil;
import com.calnolio.summa.client.widgets.TranslatingPanelSelectionModel;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;

import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

public class LNProgramSuSaParserDPSection extends NonScrollingDPSection {
	private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, new Usable.Callback() {
		public boolean shouldSetUsable(Usable usable, boolean usableFlag) {
			// Keeps the three help buttons usable when the form is disabled, since any other
			// widget is only enabled when usableFlag is true; helpButton is still null until
			// initDPSection assigns it.
			return usableFlag || usable == helpButton || usable == drillDownHelpButton || usable == dmsHelpButton;
		}
	});
	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
	private final PanelDataField nameField;
	private final LNLabel originLabel;
	private final LNLabel drillDownCaption;
	private final LNLabel scanCaption;
	private final LNButton drillDownHelpButton;
	private final LNButton dmsHelpButton;
	/**
	 * This field and the next three are assigned in initDPSection, not in the constructor, so they
	 * are null until that call.
	 */
	private AbstractButton helpButton;
	private DPSectionTabManager tabManager;
	private AppsTreeSelectionField drillDownField;
	private SelectionField dmsDrillDownField;
	/**
	 * Holds the parser configuration panel; getParserPanel can return null, which every caller
	 * here checks.
	 */
	private final ParserConfigurationTab panelHolder;
	private final PropertyChangeListener parserContextListener;
	private final PropertyChangeListener drillDownListener;
	private final DPSectionModel.CommitAbortListener commitAbortListener;

	public LNProgramSuSaParserDPSection() {
		this.nameField = new PanelDataField(this.context, Name.TYPE);
		this.originLabel = LNLabel.createMessageLabel(SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getNameWithID());
		this.drillDownCaption = LNLabel.createCaption(UIText.DE("Drill-down auf Buchungssatzebene:"));
		this.scanCaption = LNLabel.createCaption(UIText.DE("Anzeige eingescannter Belege:"));
		this.drillDownHelpButton = LNButton.createToolbarButton(Text.NIL, Symbol.HELP_16, UIText.DE("Hilfe anzeigen"));
		this.dmsHelpButton = LNButton.createToolbarButton(Text.NIL, Symbol.HELP_16, UIText.DE("Hilfe anzeigen"));
		this.panelHolder = new ParserConfigurationTab();
		this.parserContextListener = event -> {
			// Filters by name even though the listener is registered only for this key, so it
			// stays correct if it is ever attached to more keys.
			if (event.getPropertyName().equals("parserContext")) {
				this.refreshParserContext();
			}

		};
		this.drillDownListener = event -> {
			this.updateVisibility();
		};
		this.commitAbortListener = new DPSectionModel.CommitAbortListener() {
			public void handle(byte mode) {
				ParserConfigPanel panel = LNProgramSuSaParserDPSection.this.panelHolder.getParserPanel();
				// Mode 3 validates the panel and records the result, storing the panel's context
				// only when validation passed, so an invalid edit never replaces the stored
				// context; with no panel the context counts as valid. Mode 1 reloads the panel
				// from the model's stored context, tagged as DATABASE. Any other mode does
				// nothing.
				if (mode == 3) {
					if (panel != null) {
						boolean validateProperties = panel.validateProperties();
						LNProgramSuSaParserDPSection.this.model.set("parserContextValid", validateProperties);
						if (validateProperties) {
							LNProgramSuSaParserDPSection.this.model.set("parserContext", panel.getSuSaParserAssignmentTableContext());
						}
					} else {
						LNProgramSuSaParserDPSection.this.model.set("parserContextValid", true);
					}
				} else if (mode == 1 && panel != null) {
					panel.setSuSaParserAssignmentTableContext((SuSaParserAssignmentTableContext) LNProgramSuSaParserDPSection.this.model.get("parserContext"), SuSaParserAssignmentTableContextSource.DATABASE);
				}

			}

			// Returning false suppresses the please-wait message for this listener.
			public boolean isShowPleaseWaitMessage() {
				return false;
			}
		};
	}

	public Class getDPSectionModelClass() {
		return SuSaParserDPSectionModel.class;
	}

	/**
	 * Needs initDPSection to have run first, because tabManager is null before buildLayout.
	 */
	public void setUsableComponents(boolean enabled) {
		this.formPanel.setUsable(enabled);
		this.tabManager.setUsable(enabled);
	}

	public void initDPSection() {
		super.initDPSection();
		DPSectionModel dpSectionModel = this.getDPSectionModel();
		// The translating model maps the section model's "drillDown" value (an AppContainer) to
		// the IdentifiableView the picker works with: AppContainer::new wraps a picked view and
		// getBlueprint unwraps a stored one. Only programs of the ACCOUNTING_AREA_DRILL_DOWN
		// deployment class are offered.
		this.drillDownField = new AppsTreeSelectionField(new TranslatingPanelSelectionModel<IdentifiableView, AppContainer>(this.getDPSectionModel(), "drillDown", AppContainer::new, AppContainer::getBlueprint), new AppDeploymentClass[]{AppDeploymentClass.ACCOUNTING_AREA_DRILL_DOWN});
		// Same mapping for the "dmsDrilldown" key; note its lowercase "d", which the listeners and
		// help button below must repeat exactly.
		this.dmsDrillDownField = new AppsTreeSelectionField(new TranslatingPanelSelectionModel<IdentifiableView, AppContainer>(this.getDPSectionModel(), "dmsDrilldown", AppContainer::new, AppContainer::getBlueprint), new AppDeploymentClass[]{AppDeploymentClass.DMS_DRILL_DOWN});
		this.typeLabel.setModelAndKey(dpSectionModel, "key_type", "oid");
		// Must exist before buildLayout, which places it in column 2 of the origin row.
		this.helpButton = (new ShowHelpTopicUserAction(this.context, SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getHelpID(), false)).createToolbarButton();
		this.drillDownHelpButton.addActionListener((e) -> {
			// With no program selected the click does nothing; otherwise help opens for the
			// selected program's blueprint.
			if ((AppContainer) this.getDPSectionModel().get("drillDown") != null) {
				ShowIDEProgramHelpUtil.showHelpForIDEProgram(this.getDetailPanelContext(), ((AppContainer) this.getDPSectionModel().get("drillDown")).getBlueprint());
			}

		});
		this.dmsHelpButton.addActionListener((e) -> {
			AppContainer container = (AppContainer) this.getDPSectionModel().get("dmsDrilldown");
			if (container != null) {
				ShowIDEProgramHelpUtil.showHelpForIDEProgram(this.getDetailPanelContext(), container.getBlueprint());
			}

		});
		// buildLayout creates tabManager, so it must come before tabManager.initDPSection.
		// showParser may receive null when loadParserBuilder has already shown an error.
		this.buildLayout();
		this.tabManager.initDPSection(this);
		this.panelHolder.showParser(SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO, this.loadParserBuilder());
		this.nameField.setModelAndKey(dpSectionModel, "name");
	}

	public void activate() {
		super.activate();
		this.drillDownField.activate();
		this.dmsDrillDownField.activate();
		// Listeners are added only while active and removed in deactivate, so a hidden section
		// does not react to model changes.
		this.model.addCommitAbortListener(this.commitAbortListener);
		this.tabManager.activate();
		this.model.getPropertyChangeFacade().addPropertyChangeListener("drillDown", this.drillDownListener);
		this.model.getPropertyChangeFacade().addPropertyChangeListener("dmsDrilldown", this.drillDownListener);
		this.model.getPropertyChangeFacade().addPropertyChangeListener("parserContext", this.parserContextListener);
		// Pushes the current model state once, because the listeners only fire on later changes.
		this.refreshParserContext();
		this.updateVisibility();
	}

	/**
	 * Removes the same listener instances that activate added; they are final fields, so the
	 * objects match.
	 */
	public void deactivate() {
		super.deactivate();
		this.drillDownField.deactivate();
		this.dmsDrillDownField.deactivate();
		this.tabManager.deactivate();
		this.model.getPropertyChangeFacade().removePropertyChangeListener("drillDown", this.drillDownListener);
		this.model.getPropertyChangeFacade().removePropertyChangeListener("dmsDrilldown", this.drillDownListener);
		this.model.getPropertyChangeFacade().removePropertyChangeListener("parserContext", this.parserContextListener);
		this.model.removeCommitAbortListener(this.commitAbortListener);
	}

	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("SuSaParserDPSection");
	}

	/**
	 * Grid of five rows: column 0 holds captions, column 1 values, column 2 help buttons; type and
	 * name span columns 1 and 2.
	 */
	private void buildLayout() {
		this.formPanel.enableToggling("SuSaParserDPSection.generalPanel");
		this.formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		this.formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
		this.formPanel.add(1, 0, 2, 1, this.typeLabel, FormAlignment.HORIZONTAL_FILL);
		this.formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Herkunft der Daten:")), FormAlignment.LABEL_WEST);
		this.formPanel.add(1, 1, this.originLabel);
		this.formPanel.add(2, 1, this.helpButton);
		this.formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		this.formPanel.add(1, 2, 2, 1, this.nameField, FormAlignment.HORIZONTAL_FILL);
		this.formPanel.setColToCrunchIfNecessary(this.nameField, 0);
		this.formPanel.add(0, 3, this.drillDownCaption, FormAlignment.LABEL_WEST);
		this.formPanel.add(1, 3, this.drillDownField);
		this.formPanel.add(2, 3, this.drillDownHelpButton);
		this.formPanel.add(0, 4, this.scanCaption, FormAlignment.LABEL_WEST);
		this.formPanel.add(1, 4, this.dmsDrillDownField);
		this.formPanel.add(2, 4, this.dmsHelpButton);
		this.formPanel.addColToFillIfSpaceAvailable(2);
		// The parser panel holder comes first, followed by a usages tab and a description tab
		// bound to the "descriptionMediaDocument" and "name" keys.
		this.tabManager = new DPSectionTabManager(this.panelHolder, new DPSectionTab[]{new UsagesTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
		this.tabManager.initUI();
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(this.formPanel);
		layout.addRow(this.tabManager.getUIComponent(), VerticalFormFlowLayout.BOTH_FILL);
	}

	/**
	 * Both pickers show only with a power-import license, and each help button also needs a
	 * selected program. Example: licensed, "drillDown" null, "dmsDrilldown" set, so both pickers
	 * and only the DMS help button are visible.
	 */
	private void updateVisibility() {
		boolean powerImport = getAccessBridge().getLicense().isPowerImport();
		this.drillDownField.setVisible(powerImport);
		this.drillDownHelpButton.setVisible(powerImport && this.getDPSectionModel().get("drillDown") != null);
		this.dmsDrillDownField.setVisible(powerImport);
		this.dmsHelpButton.setVisible(powerImport && this.getDPSectionModel().get("dmsDrilldown") != null);
	}

	/**
	 * Asks ParserService for a builder by the meta info's Java class name. Reflection failures are
	 * logged as fatal and shown in an error dialog with the exception class and message. A missing
	 * class gets its own message naming the class. Both failure paths return null.
	 */
	private ParserBuilder loadParserBuilder() {
		try {
			return ParserService.get().createParserBuilder(SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getJavaClassName());
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			Logger.fatal(e);
			LNExceptionDialogCreator.newDialog(this.context).withTitle(UIText.DE("Fehler beim Laden des ParsersBuilders")).withMessage(UITextBlock.textDE("Fehler beim Laden des Parsers: %1 -> %2").param("%1", Text.safeValueOf(e.getClass().getName())).param("%2", LNException.getMessageDataFrom(e)).build()).withThrowable(e).show();
			return null;
		} catch (ClassNotFoundException e) {
			Logger.fatal(e);
			LNExceptionDialogCreator.newDialog(this.context).withTitle(UIText.DE("Fehler beim Laden des ParsersBuilders")).withMessage(UIText.textDE("Parser-Klasse '%1' nicht gefunden!").param("%1", Name.safeValueOf(SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getJavaClassName())).build()).withThrowable(e).show();
			return null;
		}
	}

	private void refreshParserContext() {
		// Deferred to the Swing event thread; the model is read when the task runs, so it uses the
		// latest value rather than the one at call time.
		SwingUtilities.invokeLater(() -> {
			SuSaParserAssignmentTableContext context = (SuSaParserAssignmentTableContext) this.model.get("parserContext");
			ParserConfigPanel panel = this.panelHolder.getParserPanel();
			if (panel != null) {
				panel.setSuSaParserAssignmentTableContext(context, SuSaParserAssignmentTableContextSource.DATABASE);
			}
		});
	}

	private static SarahAccessBridge getAccessBridge() {
		// Fetches the singleton bridge inside a privileged block so the license check runs with
		// this code's own permissions.
		return (SarahAccessBridge) AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}

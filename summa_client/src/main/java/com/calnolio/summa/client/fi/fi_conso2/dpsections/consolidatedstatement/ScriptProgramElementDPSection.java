/*
 * Shows the detail section of a script program element: its type, a link to its blueprint with an
 * outdated marker, its name, the execute hyperlink, and a dashboard tab with the app
 * configuration. The execute hyperlink is usable only when the base rules allow it and the
 * dashboard reports AppState.INITIALIZED; a listener on "appState" re-evaluates this while the
 * section is active. Listeners on "appState" and "outdated" are added in completeActivate and
 * removed in completeDeactivate, so the two calls must pair. The dashboard calls
 * findConfigurationRunnable to locate the configuration theater node, which also enables or
 * disables the help title component.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.GUIRunnable;
import com.calnolio.common.ide.nodes.mainclasses.HelpConfiguration;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.common.ide.nodes.mainclasses.ScriptMainClass;
import com.calnolio.common.ide.nodes.ui.elements.IDETheaterNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.program.AbstractTaskableNodeDPSection;
import com.calnolio.summa.client.program.DashboardTab;
import com.calnolio.summa.client.program.PanelStateControllerEditModeButtonHandler;
import com.calnolio.summa.client.program.ShowAppNodeHelpTitlePanelComponent;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UUID;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.ArrayUtil;

import calnolio.api.dashboard.data.DashboardDataKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScriptProgramElementDPSection extends AbstractTaskableNodeDPSection {
	/**
	 * Used for handling the activation of reading mode, intented as a reaction to the button press;
	 */
	private final PanelStateControllerEditModeButtonHandler editModeButtonHandler = new PanelStateControllerEditModeButtonHandler(false);

	/** dashboard tab showing the configuration of the app */
	private final DashboardTab dashboardTab = new DashboardTab(
			this::findConfigurationRunnable,
			editModeButtonHandler,
			() -> UUID.NIL,
			false,
			m -> (AppsServlet.AppState) m.getValue("appState")
	);

	/** inner formPanel */
	private final InnerFormPanel innerPanel = new InnerFormPanel();

	/** formLayout */
	private final FormLayout formLayout = FormLayout.createEmbeddedDefault(innerPanel);

	/** blueprint link */
	private final LocalizedHyperlink localizedLink = new LocalizedHyperlink();

	/** outdated label */
	private final LNLabel outdatedLabel = LNLabel.createText(UIText.DE("(veraltet)"));

	/** help title component (created lazily in #getHelpTitleComponent()) */
	private ShowAppNodeHelpTitlePanelComponent helpTitleComponent = null;

	/** listens to changes of the app state so we can update usability */
	private PropertyChangeListener appStateListener = evt -> getExecuteHyperlink().setUsable(shouldSetUsable(getExecuteHyperlink(), isUsable()));
	/**
	 * Both listeners are kept as fields so that completeDeactivate can remove the same instances
	 * that completeActivate added.
	 */
	private PropertyChangeListener outdatedListener = evt -> updateBlueprintDisplay();

	public ScriptProgramElementDPSection() {
		super(UIText.DE("Ausführen"));
	}

	public Class<? extends DPSectionModel> getDPSectionModelClass() {
		return ScriptProgramElementDPSectionModel.class;
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Konfiguration");
	}

	@Override
	@NotNull
	public Data getTooltip() {
		return getTitle();
	}

	public boolean refreshPerDPSectionModelOnly() {
		return true;
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		// Adds the help component after the base title components; the first call creates it.
		return (DetailPanelTitleComponent[]) ArrayUtil.addToArray(super.getTitleComponents(), getHelpTitleComponent(),
				new DetailPanelTitleComponent[0]);
	}

	@Override
	public boolean shouldSetUsable(Usable component, boolean isOpenInitialMode) {
		// The blueprint link is matched by identity, and its usability depends only on the initial
		// mode, bypassing the base rules.
		if (component == localizedLink) {
			// the blueprint link is only usable outside the initial mode
			return !isOpenInitialMode;
		}

		boolean usable = super.shouldSetUsable(component, isOpenInitialMode);

		if (component.equals(getExecuteHyperlink())){
			// only initialized apps can be executed
			return usable && dashboardTab.getAppState() == AppsServlet.AppState.INITIALIZED;
		}

		return usable;
	}

	@Override
	protected void completeInitDPSection() {
		editModeButtonHandler.init(context, dashboardTab);

		// This blueprint listener is registered once for the section's lifetime, unlike the
		// per-activation listeners on "appState" and "outdated".
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("blueprint", evt -> updateBlueprintDisplay());
		updateBlueprintDisplay();

		buildComponents();
	}

	@Override
	protected void completeActivate() {
		model.getPropertyChangeFacade().addPropertyChangeListener("appState", appStateListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("outdated", outdatedListener);
		// Fires once right after registering, so the outdated marker shows the current value
		// immediately.
		model.firePropertyChange("outdated");
	}

	@Override
	protected void completeDeactivate() {
		DPSectionTabManager dpsctm = getDpSectionTabManager();
		if(dpsctm != null) {
			// Resets to the first tab, the dashboard, so the next activation starts there.
			dpsctm.setSelectedTab(0);
		}
		model.getPropertyChangeFacade().removePropertyChangeListener("appState", appStateListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("outdated", outdatedListener);
	}

	@Override
	protected boolean doShouldSetExecutionHyperlinkUsable(boolean isNotOpenInitialMode) {
		// Allows execution only when isNotOpenInitialMode is false and the configuration is valid.
		return !isNotOpenInitialMode && isValidConfiguration();
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		return new DPSectionTabManager(dashboardTab,
				new DPSectionTab[]{
						new MessagesTab(),
						new AssistantNodeCreatedElementsDPSectionTab(),
						new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
	}

	@Override
	protected void executeAction() {
		AppContainer appContainer = (AppContainer) getDPSectionModel().get("appContainer");
		NameData name = (NameData) getDPSectionModel().get("name");
		// Resolves the view for the explorer node currently selected in the context before opening
		// the execution dialog.
		IdentifiableView currentExplorerNode = DefaultDPSectionModel.getCurrentExplorerNode((IdentifiableView) context.getCurrentExplorerNode());
		AssistantExecutionDialogCreator.showDialogForView(context, name, appContainer, currentExplorerNode, getStateCommunicator());
	}

	@Nullable
	private IDERunnable findConfigurationRunnable(IDEProgram idep) {
		// The cast requires the program's main class to be a ScriptMainClass.
		ScriptMainClass smc = (ScriptMainClass) idep.findMainClass();
		DashboardDataKey dk = smc.getConfigurationTheaterNodeKey();
		// Without a configuration key no node is looked up, and the method returns null.
		IDETheaterNode n = dk == null ? null : (IDETheaterNode) idep.getProjectNode().getNodeResolver().findNode(idep.getProjectNode(), dk);

		// Help is enabled whenever the help type is anything other than NONE.
		getHelpTitleComponent().setEnabled(smc.getHelpConfiguration().getHelpType() != HelpConfiguration.HelpType.NONE);

		return n == null ? null : new GUIRunnable(idep.getProjectNode(), n);
	}

	private void buildComponents() {
		localizedLink.addActionListener(e -> openBlueprint());

		addTypComponent();
		addBlueprintRow();
		addNameComponent();
		addExecutionComponents();
	}

	private void addBlueprintRow() {
		updateBlueprintDisplay();

		// Puts the link in column 0 and the outdated label in column 1 of the inner panel, so the
		// marker sits to the right of the link.
		formLayout.add(0, 0, localizedLink);
		formLayout.add(1, 0, outdatedLabel);

		addComponents(UIText.DE("Bauplan:"), innerPanel, FormAlignment.HORIZONTAL_FILL);
	}

	private ShowAppNodeHelpTitlePanelComponent getHelpTitleComponent() {
		if (helpTitleComponent == null) {
			helpTitleComponent = new ShowAppNodeHelpTitlePanelComponent(context);
		}

		return helpTitleComponent;
	}

	private void updateBlueprintDisplay() {
		IdentifiableView blueprint = (IdentifiableView) model.getValue("blueprint");
		// The unboxing cast requires the model to hold a non-null "outdated" value.
		boolean outdated = (boolean) model.getValue("outdated");

		localizedLink.setText(blueprint.getNameData());
		outdatedLabel.setVisible(outdated);
	}

	private void openBlueprint() {
		IdentifiableView blueprint = (IdentifiableView) model.getValue("blueprint");
		// Builds an internal URL from the blueprint's object ID and navigates to the navigation
		// point loaded for it.
		NavigationPoint navPoint = SarahAccessBridge.getInstance().loadNavigationPoint(context, InternalURL.create(blueprint.getObjectID()).toString());

		context.navigateTo(navPoint);
	}

	private static class LocalizedHyperlink extends LNHyperlink {
		/** localizes the label text with the current data format context */
		protected void localizeLabelTextInSwing() {
			// Renders the stored text with the current data format context, so the link label
			// follows the active locale settings.
			super.setTextOfJLabel(DisplayDataFormatContextManager.toDisplayString(getTextAsData(), BaseLocaleManager.getDataFormatContext()));
		}
	}
}

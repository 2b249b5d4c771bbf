/*
 * Presents automatic counter booking rules as a detail-panel section with two tabs: the main tab
 * for saldo with periodic update and a second for delta values. Each tab wraps a
 * CounterBookingRulesDetailSection bound to the model key that matches its value type. The section
 * passes its lifecycle and usability calls on to a tab manager. initDPSection creates a fresh
 * manager, initializes it and lays out its component, so the tabs are built with the model present
 * at that time.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.misc.CounterBookingChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CounterBookingRulesFolderDPSection extends NonScrollingDPSection implements Usable.Callback  {

	/**
	 * Replaced in initDPSection; the manager made in the constructor uses the model from
	 * construction time, which may not be set yet.
	 */
	private DPSectionTabManager tabManager;

	public CounterBookingRulesFolderDPSection() {
		tabManager = createTabManager();
	}

	public void initDPSection() {
		// Recreates the tabs so that they are built with the current model and context.
		tabManager = createTabManager();
		tabManager.initDPSection(this);
		layoutTabs();
	}

	public void deactivate() {
		tabManager.deactivate();
	}

	public void activate() {
		tabManager.activate();
	}

	public boolean shouldSetUsable(Usable component, boolean usable) {
		// No component is filtered at this level; each tab applies its own rule.
		return usable;
	}

	public Data getTitle() {
		return UIText.DE("Automatische Umbuchung");
	}

	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("CounterBookingRulesDPSection");
	}

	public Data getTooltip() {
		return getTitle();
	}

	public void setUsableComponents(boolean usable) {
		tabManager.setUsable(usable);
	}

	public Class getDPSectionModelClass() {
		return CounterBookingRulesFolderDPSectionModel.class;
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] { new CounterBookingChangeEventDetailPanelTitleComponent(context,
				(ClarkAppFrameViewConfig) context.getAppFrameViewConfig(), false) };
	}

	/**
	 * The first tab is passed separately from the array of further tabs, and each tab receives the
	 * enclosing section's model.
	 */
	private DPSectionTabManager createTabManager() {
		return new DPSectionTabManager(
				new CounterBookingRulesTab((DPSectionModel) model, UIText.DE("Saldo mit Periodenübertrag"),
						CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE),
				new DPSectionTab[] {
						new CounterBookingRulesTab((DPSectionModel) model, UIText.DE("Verkehrszahl"),
								CounterBookingContainerValueType.DELTA)
				}
		);
	}

	private void layoutTabs() {
		tabManager.initUI();
		// The manager's UI must exist before its component is added to this section's layout.
		VerticalFormFlowLayout bookingLayout = VerticalFormFlowLayout.createForDetailPanel(this);

		bookingLayout.addRow(tabManager.getUIComponent());
	}

	/**
	 * Must not be static, so it can use the model from the enclosing instance.
	 */
	final class CounterBookingRulesTab extends DPSectionTab {

		private CounterBookingRulesDetailSection detailSection;
		private final CounterBookingContainerValueType valueType;

		public CounterBookingRulesTab(@Nullable DPSectionModel model, @NotNull Data title,
				CounterBookingContainerValueType valueType) {
			super(title, true);
			this.valueType = valueType;
			// valueType is assigned first because sectionKey reads it; the tab passes itself as
			// both the parent panel and the usability callback.
			detailSection = new CounterBookingRulesDetailSection(model, CounterBookingRulesFolderDPSection.this.context,
					sectionKey(), valueType, this, this
			);
		}

		public HelpID getHelpID() {
			return HelpID.create("CounterBookingRulesDPSection");
		}

		public Data getTooltip() {
			return getTitle();
		}

		public Class getDPSectionModelClass() {
			return CounterBookingRulesFolderDPSectionModel.class;
		}

		public DetailPanelTitleComponent[] getTitleComponents() {
			return new DetailPanelTitleComponent[] { new CounterBookingChangeEventDetailPanelTitleComponent(
					CounterBookingRulesFolderDPSection.this.context,
					(ClarkAppFrameViewConfig) CounterBookingRulesFolderDPSection.this.context.getAppFrameViewConfig(),
					false) };
		}

		@Override
		public boolean shouldSetUsable(Usable component, boolean usable) {
			// Delegates so that the remove link stays disabled when there are fewer than two tabs.
			return detailSection.shouldSetUsable(component, usable);
		}

		protected void initDPSection(DPSection section) {
			rebuildSection();
		}

		protected void activate() {
			// Refreshes model and context from the enclosing section before activating, since the
			// values captured at construction may be outdated or null.
			detailSection.setModel(CounterBookingRulesFolderDPSection.this.model);
			detailSection.setContext(CounterBookingRulesFolderDPSection.this.context);
			detailSection.activate();
		}

		protected void deactivate() {
			detailSection.deactivate();
		}

		protected void initUI() {
			// Places the detail section's form and content panels into this tab.
			detailSection.buildLayout();
		}

		private String sectionKey() {
			// Saldo with periodic update maps to its own container key; any other value type,
			// including null, maps to DeltaContainer.
			return valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ?
					"SaldoWithPeriodicUpdateContainer" : "DeltaContainer";
		}

		private void rebuildSection() {
			detailSection.rebuildUI();
		}
	}
}

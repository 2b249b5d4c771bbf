/*
 * Shows the editor for the current transformation container's configuration type, using three
 * delegate form panels, each wrapped in its own scroll pane. The delegates get the section model
 * in initDPSection and build their widgets in initUI, before their panes are laid out.
 * setCurrentContainer hands the container's configuration to the matching delegate and shows only
 * that delegate's pane.
 */
package com.calnolio.summa.client.etl.fsa.transformation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.FinancialWarehouseTransformationContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class ETLTransformationConfigurationDPSectionTab extends DPSectionTab
{
	private final AdjustBookingLineDelegate adjustBookingLineDelegate;
	private final CounterBookingLineDelegate counterBookingLineDelegate;
	private final AdjustPostingDelegate adjustPostingDelegate;

	private final LNScrollPane adjustBookingLinePane;
	private final LNScrollPane counterBookingLinePane;
	private final LNScrollPane adjustPostingPane;

	private FinancialWarehouseTransformationContainer currentContainer;

	/**
	 * Creates a new ETLTransformationConfigurationDPSectionTab.
	 */
	public ETLTransformationConfigurationDPSectionTab()
	{
		super((Data) UIText.DE("Konfiguration"));
		// The delegates must exist before the panes are built, because each pane wraps its
		// delegate as the inner form panel.
		adjustBookingLineDelegate = new AdjustBookingLineDelegate();
		counterBookingLineDelegate = new CounterBookingLineDelegate();
		adjustPostingDelegate = new AdjustPostingDelegate();

		adjustBookingLinePane = LNScrollPane.createForInnerFormPanel(adjustBookingLineDelegate);
		counterBookingLinePane = LNScrollPane.createForInnerFormPanel(counterBookingLineDelegate);
		adjustPostingPane = LNScrollPane.createForInnerFormPanel(adjustPostingDelegate);
	}

	/**
	 * An equal container is ignored, so choosing the same container again neither pushes its
	 * configuration to the delegate again nor changes which pane is visible.
	 */
	public void setCurrentContainer(FinancialWarehouseTransformationContainer container)
	{
		if (!Util.equals(container, currentContainer))
		{
			currentContainer = container;
			updateVisibleConfiguration();
		}
	}

	@Override
	protected void initDPSection(DPSection dpSection)
	{
		final DPSectionModel model = dpSection.getDPSectionModel();
		adjustBookingLineDelegate.initDPSection(model);
		counterBookingLineDelegate.initDPSection(model);
		adjustPostingDelegate.initDPSection(model);
	}

	@Override
	protected void activate()
	{
		// nothing to do
	}

	@Override
	protected void deactivate()
	{
		// nothing to do
	}

	@Override
	protected void initUI()
	{
		adjustBookingLineDelegate.initUI();
		counterBookingLineDelegate.initUI();
		adjustPostingDelegate.initUI();

		final FormLayout contentLayout = getContentPanelLayout();
		// All three panes share cell (0,0) and overlap, so which one appears depends only on the
		// setVisible calls in updateVisibleConfiguration.
		contentLayout.add(0, 0, adjustBookingLinePane, FormLayout.BOTH_FILL);
		contentLayout.add(0, 0, counterBookingLinePane, FormLayout.BOTH_FILL);
		contentLayout.add(0, 0, adjustPostingPane, FormLayout.BOTH_FILL);

		// Row 0 and column 0 take up any free space, so the visible pane fills the whole tab.
		contentLayout.addRowToFillIfSpaceAvailable(0);
		contentLayout.addColumnToFillIfSpaceAvailable(0);
	}

	private void updateVisibleConfiguration()
	{
		// Each cast assumes the configuration matches the reported type, e.g. an ADJUST_POSTING
		// container must hold an AdjustPostingTransformationConfiguration, or a ClassCastException
		// is thrown.
		switch (currentContainer.getTransformationConfigType())
		{
		case ADJUST_BOOKINGLINE:
			adjustBookingLineDelegate
					.setTransformationConfiguration((AdjustBookingLineTransformationConfiguration) currentContainer
							.getTransformationConfiguration());
			adjustBookingLinePane.setVisible(true);
			counterBookingLinePane.setVisible(false);
			adjustPostingPane.setVisible(false);
			break;

		case COUNTER_BOOKINGLINE:
			counterBookingLineDelegate
					.setTransformationConfiguration((CounterBookingLineTransformationConfiguration) currentContainer
							.getTransformationConfiguration());
			adjustBookingLinePane.setVisible(false);
			counterBookingLinePane.setVisible(true);
			adjustPostingPane.setVisible(false);
			break;

		case ADJUST_POSTING:
			adjustPostingDelegate
					.setTransformationConfiguration((AdjustPostingTransformationConfiguration) currentContainer
							.getTransformationConfiguration());
			adjustBookingLinePane.setVisible(false);
			counterBookingLinePane.setVisible(false);
			adjustPostingPane.setVisible(true);
			break;

		// For any other type, no delegate is updated and the panes keep their previous visibility.
		default:
			break;
		}
	}
}

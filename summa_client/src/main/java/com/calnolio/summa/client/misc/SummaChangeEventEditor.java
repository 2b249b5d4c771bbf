/*
 * Change event editor that adds invert-rates buttons to the inherited content and keeps one shared
 * cell handler in step with the view config's "invertRates" property. activate registers this
 * editor as listener and reloads the flag, deactivate unregisters it, and propertyChange updates
 * the handler and refreshes the table viewer. setContext initializes the buttons from the view
 * config and labels the two currencies.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventEditor;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.InvertRatesButtons;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

public class SummaChangeEventEditor extends ChangeEventEditor implements PropertyChangeListener
{
	private final ClarkAppFrameViewConfig viewConfig;
	
	/**
	 * Created here but hidden in the constructor until shown elsewhere.
	 */
	private final InvertRatesButtons invertRatesButtons = new InvertRatesButtons();
	
	/**
	 * The handler is given the buttons at construction.
	 */
	private final SummaChangeEventSimpleTableReportCellHandler summaCellHandler = new SummaChangeEventSimpleTableReportCellHandler(invertRatesButtons);
	
	
	public SummaChangeEventEditor(TreeDataNode changeEventTreeDataNode,
			ClarkAppFrameViewConfig viewConfig, boolean showContextColumn)
	{
		super(changeEventTreeDataNode, showContextColumn);
		
		this.invertRatesButtons.setVisible(false);
		
		// one cell handler for all tables, so that the inverted state of the currencies is the same everywhere
		super.setSimpleTableReportCellHandler(summaCellHandler);
		
		this.viewConfig = viewConfig;
	}
	
	@Override
	public void setUsable(boolean usable)
	{
		invertRatesButtons.setUsable(true);
	}
	
	@Override
	public void setContext(UIContext context)
	{
		super.setContext(context);
		// The buttons are initialized from the view config only once the context is set, after the
		// inherited setup.
		invertRatesButtons.init(viewConfig);
		invertRatesButtons.setCurrencyNames(UIText.DE("Transaktionswährung"), UIText.DE("Anzeigewährung"));
		getTableReportViewer().refresh();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// only notified for the "invertRates" property
		// update our active table report cell handler
		summaCellHandler.setInvertRates((Boolean)evt.getNewValue());
		getTableReportViewer().refresh();
	}
	
	@Override
	public void activate()
	{
		super.activate();
		// The listener is registered only while active and removed again in deactivate, so an
		// inactive editor gets no updates.
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("invertRates", this);
		invertRatesButtons.activate();
		getTableReportViewer().requestFocus();
		
		// sync with model entities
		summaCellHandler.setInvertRates(viewConfig.isInvertRates());
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("invertRates", this);
		invertRatesButtons.deactivate();
	}
	
	@Override
	protected void initContent()
	{
		// The buttons row is added to the vertical layout before the inherited rows are created.
		getVerticalPanelLayout().addRow(invertRatesButtons, VerticalFormFlowLayout.BOTH_FILL);
		super.initContent();
	}
}

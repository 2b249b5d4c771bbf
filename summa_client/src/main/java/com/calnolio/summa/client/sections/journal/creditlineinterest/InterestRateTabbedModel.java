/*
 * Backs the tabbed pane of interest rates that change over time. Each tab covers a month range,
 * and its rates are stored in the InterestRateConfigurationContainer held under
 * "monthRangeConfiguration", keyed by the range's last month. Insert and remove edits change only
 * that container and then fire the month-range key. The listener registered in the constructor
 * reacts by clearing and rebuilding the panels from the container in refreshPanels, so range
 * boundaries come from the stored end months.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.timedependenttabbedpane.AbstractTimeDependentTabbedPaneModel;
import com.calnolio.summa.client.widgets.timedependenttabbedpane.TimeDependentPanel;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class InterestRateTabbedModel extends AbstractTimeDependentTabbedPaneModel {

	private final DPSectionModel sectionModel;
	private final String monthRangeKey;
	private final UIContext uiContext;
	private final PropertyChangeListener changeListener;

	InterestRateTabbedModel(DPSectionModel sectionModel, String monthRangeKey, UIContext uiContext) {
		// The listener is created before the fields are set, but it only runs when the key fires,
		// by which time every field is assigned.
		changeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				refreshPanels();
			}
		};
		this.sectionModel = sectionModel;
		this.uiContext = uiContext;
		this.monthRangeKey = monthRangeKey;
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(this.monthRangeKey, changeListener);
		// Builds the panels at once, so the section model must already hold "timeLevel" and
		// "monthRangeConfiguration" when this model is constructed.
		refreshPanels();
	}

	@Override
	public MonthRange getTotalMonthRange(boolean useInputRange) {
		// The useInputRange flag is not consulted; the range comes from the section's selected
		// time level, looked up by its object ID.
		TimeLevelTreeDataNode dpTimeLevelTreeDataNode = (TimeLevelTreeDataNode) sectionModel.get("timeLevel");
		return DimensionAccess.getInstance().getTimeLevel(dpTimeLevelTreeDataNode.getObjectID())
				.getTimeLevelMonthRange();
	}

	@Override
	public void insertMonthRange(MonthRange newSplit, MonthRange splitAt) {
		// Example: one range Jan–Dec stored under Dec, and Apr–Jun is inserted, splitting Jan–Dec.
		// Dec's rates are copied to Jun, then the loop below copies them to Mar. Stored entries
		// Mar, Jun and Dec then refresh into Jan–Mar, Apr–Jun and Jul–Dec.
		InterestRateConfigurationContainer config = getInterestConfiguration();
		// the new range starts with the rates of the range it was split from
		for (Map.Entry entry : (Set<Map.Entry>) (Set) config.getInterestRateContainer(splitAt.getLastMonth())
				.getAllInterestRates().entrySet())
			config.putInterestRateConfiguration(newSplit.getLastMonth(), (Long) entry.getKey(),
					(Double) entry.getValue());

		// adjust the existing ranges that are covered or cut by the new range
		for (MonthRange range : getTimeDependentPanelMap().keySet()) {
			// A range swallowed by the new one loses its entry. If it ends on the same month as
			// the new range, the entry is kept, because that month was just written above.
			if (newSplit.contains(range) && newSplit.getLastMonth().after(range.getLastMonth()))
				config.removeInterestRatesConfigurationFor(range.getLastMonth());
			else if (range.contains(newSplit)) {
				// A new range that starts exactly where the containing range starts needs no extra
				// entry: its end month was written above, and the remainder keeps the old end
				// month.
				if (newSplit.getFirstMonth().after(range.getFirstMonth())
						&& newSplit.getLastMonth().before(range.getLastMonth())) {
					// The month before the new range becomes the end of the front remainder and
					// keeps the containing range's rates.
					Month toClone = newSplit.getFirstMonth().createMonth(-1);
					for (Map.Entry entry : (Set<Map.Entry>) (Set) config.getInterestRateContainer(range.getLastMonth())
							.getAllInterestRates().entrySet())
						config.putInterestRateConfiguration(toClone, (Long) entry.getKey(), (Double) entry.getValue());

				} else if (newSplit.getFirstMonth().after(range.getFirstMonth())
						&& newSplit.getLastMonth().equals(range.getLastMonth())) {
					// When the new range runs to the containing range's end, that shared end entry
					// was already overwritten by the first loop, so only the front part needs the
					// old rates.
					Month toClone = newSplit.getFirstMonth().createMonth(-1);
					for (Map.Entry entry : (Set<Map.Entry>) (Set) config.getInterestRateContainer(range.getLastMonth())
							.getAllInterestRates().entrySet())
						config.putInterestRateConfiguration(toClone, (Long) entry.getKey(), (Double) entry.getValue());

				}
			} else if (range.contains(newSplit.getFirstMonth())) {
				// The new range begins inside this range and reaches past it. Example: range
				// Jan–Mar and new Feb–May: Jan gets Mar's rates, the Mar entry is dropped, and May
				// holds the new rates.
				Month toClone = newSplit.getFirstMonth().createMonth(-1);
				for (Map.Entry entry : (Set<Map.Entry>) (Set) config.getInterestRateContainer(range.getLastMonth())
						.getAllInterestRates().entrySet())
					config.putInterestRateConfiguration(toClone, (Long) entry.getKey(), (Double) entry.getValue());
				if (newSplit.getLastMonth().after(range.getLastMonth()))
					config.removeInterestRatesConfigurationFor(range.getLastMonth());
			}
		}

		// Firing the key runs the constructor's listener, which rebuilds every panel from the
		// edited container.
		sectionModel.firePropertyChange(monthRangeKey);
	}

	@Override
	public void removeMonthRange(MonthRange range) {
		InterestRateConfigurationContainer config = getInterestConfiguration();
		// Removing an end month lets the following range extend backwards, because refreshPanels
		// starts each range one month after the previous stored end.
		config.removeInterestRatesConfigurationFor(range.getLastMonth());
		// refreshPanels ends the last tab at the last stored end month. When the final range goes,
		// moveMonth is called with the end month of the range before it (index size-2) and the
		// removed end month.
		if (isLastRange(range)) {
			Month startMonth = getMonthRangeAtIndex(getTimeDependentPanelMap().size() - 2).getLastMonth();
			Month endMonth = range.getLastMonth();
			config.moveMonth(startMonth, endMonth);
		}
		sectionModel.firePropertyChange(monthRangeKey);
	}

	@Override
	protected TimeDependentPanel createNewTimeDependentPanelFor(MonthRange newRange, MonthRange oldRange) {
		// Copies the old range's rates to the new range's end month. From refreshPanels, old and
		// new are the same range, so each rate is rewritten onto its own month.
		Month monthToShow = newRange.getLastMonth();
		InterestRateConfigurationContainer config = getInterestConfiguration();
		for (Map.Entry entry : (Set<Map.Entry>) (Set) config.getInterestRateContainer(oldRange.getLastMonth())
				.getAllInterestRates().entrySet())
			config.putInterestRateConfiguration(monthToShow, (Long) entry.getKey(), (Double) entry.getValue());

		return new InterestRatePanel(sectionModel, uiContext, monthToShow);
	}

	private void refreshPanels() {
		// Example: total range Jan–Dec with stored end months Mar, Jun, Dec gives Jan–Mar, Apr–Jun
		// and Jul–Dec. Only the first range starts at the total range's start; the containers are
		// taken in list order. An empty list yields no panels, but the change is still fired.
		clearPanels();
		InterestRateConfigurationContainer config = getInterestConfiguration();
		List<InterestRateContainer> interestRateConfiguration = config.getAllInterestRateContainers();
		for (int index = 0; index < interestRateConfiguration.size(); index++) {
			MonthRange rangeToShow;
			InterestRateContainer container = interestRateConfiguration.get(index);
			if (index == 0) {
				MonthRange completeTimeRange = getTotalMonthRange(false);
				rangeToShow = PeriodFactory.createMonthRange(completeTimeRange.getFirstMonth(),
						container.getEndMonth());
			} else {
				Month startOfMonthRange = interestRateConfiguration.get(index - 1)
						.getEndMonth().createMonth(1);
				rangeToShow = PeriodFactory.createMonthRange(startOfMonthRange, container.getEndMonth());
			}
			TimeDependentPanel panel = createNewTimeDependentPanelFor(rangeToShow, rangeToShow);
			getTimeDependentPanelMap().put(rangeToShow, panel);
		}

		fireTimeDependentPanelMapChanged();
	}

	private boolean isLastRange(MonthRange range) {
		// Compares against the range at the highest index of the panel map.
		return range.equals(getMonthRangeAtIndex(getTimeDependentPanelMap().size() - 1));
	}

	private InterestRateConfigurationContainer getInterestConfiguration() {
		// This key is hardcoded here, independent of the monthRangeKey passed to the constructor.
		return (InterestRateConfigurationContainer) sectionModel.get("monthRangeConfiguration");
	}
}

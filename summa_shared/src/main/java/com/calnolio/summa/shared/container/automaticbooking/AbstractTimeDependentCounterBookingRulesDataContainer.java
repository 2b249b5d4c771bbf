/*
 * Keeps a counter booking rule as a set of parts, each valid for a month range, and moves these
 * parts to and from a panel data map and a report. fillPanelDataMap puts copies of the parts into
 * the map under the value type's parset key, and updateBy later replaces the parts with copies
 * taken from that same key. The inner report generator uses the order from getSortedPartList for
 * its row keys, its titles and its text output.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTimeDependentCounterBookingRulesDataContainer<T extends AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer> extends AbstractCounterBookingRulesDataContainer {

	public static abstract class TimeDependentPartContainer<T extends TimeDependentPartContainer> implements Serializable {

		//<editor-fold defaultstate="collapsed" desc="data">
		private MonthRange monthRange;
		//</editor-fold>   

		protected TimeDependentPartContainer(MonthRange monthRange) {
			this.monthRange = monthRange;
		}

		@NotNull
		public abstract UITextBlock getDetailString();

		public abstract void fillPanelDataMap(Map<String, Object> dataMap);

		public abstract void updateBy(Map<String, Object> dataMap);

		protected abstract T doCreateCopy();

		@SuppressWarnings("unchecked")
		public T createCopy() {
			T copy = doCreateCopy();
			// The copy gets a month range rebuilt from this part's first and last month, which
			// replaces whatever doCreateCopy set, so subclass copies need not handle the range.
			copy.setMonthRange(PeriodFactory.createMonthRange(this.monthRange.getFirstMonth(), this.monthRange.getLastMonth()));
			return copy;
		}

		public final MonthRange getMonthRange() {
			return monthRange;
		}

		public void setMonthRange(MonthRange monthRange) {
			this.monthRange = monthRange;
		}

		@NotNull
		public final Data getTitle(TimeLevelTreeDataNode timeLevelTreeDataNode) {
			// Picks the title by comparing this range with the time level's range. With a level of
			// January to December: January to December gives Gesamter Zeitraum, January to March
			// gives bis plus March, April to December gives ab plus April, May to May gives May
			// alone, and May to August gives May bis August.
			if (Util.equals(monthRange.getFirstMonth(), timeLevelTreeDataNode.getTimeLevelMonthRange().getFirstMonth()) &&
					Util.equals(monthRange.getLastMonth(), timeLevelTreeDataNode.getTimeLevelMonthRange().getLastMonth())) {
				return UIText.DE("Gesamter Zeitraum");
			} else if (Util.equals(monthRange.getFirstMonth(), timeLevelTreeDataNode.getTimeLevelMonthRange().getFirstMonth())) {
				return UIText.textGlobal("%1 %2").param("%1", UIText.DE("bis")).param("%2", monthRange.getLastMonth().getNameData()).build();
			} else if (Util.equals(monthRange.getLastMonth(), timeLevelTreeDataNode.getTimeLevelMonthRange().getLastMonth())) {
				return UIText.textGlobal("%1 %2").param("%1", UIText.DE("ab")).param("%2", monthRange.getFirstMonth().getNameData()).build();
			} else if (Util.equals(monthRange.getFirstMonth(), monthRange.getLastMonth())) {
				return monthRange.getFirstMonth().getNameData();
			} else {
				return UIText.textGlobal("%1 %2 %3").
						param("%1", monthRange.getFirstMonth().getNameData()).
						param("%2", UIText.DE("bis")).
						param("%3", monthRange.getLastMonth().getNameData()).build();
			}
		}

		/**
		 * A null view adds nothing, not even the separator. Otherwise the name is cut by
		 * getIdentifiableViewName and is followed by a comma unless last is set.
		 */
		protected final void appendIdentifiableView(UITextBlockGlobalBuilder utb, IdentifiableView identifiableView, boolean last) {
			if (identifiableView != null) {
				utb.append(AbstractCounterBookingRulesDataContainer.getIdentifiableViewName(identifiableView));
				if (!last) {
					utb.append(", ");
				}
			}
		}
	}

	public static Comparator<AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer> monthRangeTimeDependentPartContainerComparator = new Comparator<AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer>() {

		@Override
		public int compare(AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer classPlaceDataContainer, AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer classPlaceDataContainer1) {
			// The same instance compares equal, a null part sorts before any non-null one, and
			// every other pair is ordered by its month ranges.
			if (classPlaceDataContainer == classPlaceDataContainer1) {
				return 0;
			}
			if (classPlaceDataContainer == null) {
				return -1;
			}
			if (classPlaceDataContainer1 == null) {
				return 1;
			}

			return compareMonthRanges(classPlaceDataContainer.getMonthRange(), classPlaceDataContainer1.getMonthRange());
		}
	};

	protected static int compareMonthRanges(MonthRange monthRangeA, MonthRange monthRangeB) {
		// Ranges with the same first and last month compare as 0. Otherwise the result depends
		// only on the first months: -1 when A's first month is before B's, and 1 in every other
		// case.
		if (Util.equals(monthRangeA.getFirstMonth(), monthRangeB.getFirstMonth()) &&
				Util.equals(monthRangeA.getLastMonth(), monthRangeB.getLastMonth())) {
			return 0;
		}
		return monthRangeA.getFirstMonth().before(monthRangeB.getFirstMonth()) ? -1 : 1;
	}

	//<editor-fold defaultstate="collapsed" desc="data">
	private final Set<T> parts = new HashSet<T>();
	//</editor-fold> 

	protected AbstractTimeDependentCounterBookingRulesDataContainer(CounterBookingContainerType type, CounterBookingContainerValueType valueType) {
		this(type, null, valueType);
	}

	protected AbstractTimeDependentCounterBookingRulesDataContainer(CounterBookingContainerType type, TimeLevelTreeDataNode timeLevelNode, CounterBookingContainerValueType valueType) {
		super(type, valueType);
		// Without a time level node the container starts empty; with one, it starts with a single
		// empty part that covers the level's whole month range. createEmptyPart runs here, before
		// the subclass's own fields are initialised.
		if (timeLevelNode != null) {
			final T emptyPart = createEmptyPart(timeLevelNode.getTimeLevelMonthRange());
			addPart(emptyPart);
		}
	}

	public AbstractTimeDependentCounterBookingRulesDataContainer(AbstractTimeDependentCounterBookingRulesDataContainer<T> copyObject) {
		super(copyObject.getType(), copyObject.getCounterBookingValueType());
		// Each part is copied through createCopy, so the new container shares no part objects with
		// copyObject.
		for (T part : copyObject.parts) {
			this.parts.add((T) part.createCopy());
		}
	}

	@Override
	public final void updateBy(Map<String, Object> dataMap, CounterBookingContainerValueType valueType) {
		// The old parts are dropped before the map is read. The set under the parset key must be
		// present, because a null value makes the loop throw after the parts are already cleared.
		parts.clear();
		Set<T> dataParts = (Set<T>) dataMap.get(valueType.getParsetKey());
		for (T part : dataParts) {
			// Parts are copied, so later changes to the map's set do not reach this container.
			parts.add((T) part.createCopy());
		}
	}

	@Override
	public final void fillPanelDataMap(Map<String, Object> dataMap, CounterBookingContainerValueType valueType) {
		Set<T> dataCopy = new HashSet<T>(parts.size());
		for (T part : parts) {
			dataCopy.add((T) part.createCopy());
		}
		// The map receives copies, so edits made there change this container only through
		// updateBy.
		dataMap.put(valueType.getParsetKey(), dataCopy);
	}

	public abstract T createEmptyPart(MonthRange monthRange);

	public final void clear() {
		parts.clear();
	}

	public List<T> getSortedPartList() {
		List<T> sortedParts = new ArrayList<T>(parts);
		Collections.sort(sortedParts, monthRangeTimeDependentPartContainerComparator);
		return sortedParts;
	}

	public Iterator<T> getPartIterator() {
		// The iterator runs over the live set, so removing through it removes parts from this
		// container.
		return parts.iterator();
	}

	public final void addPart(T part) {
		parts.add(part);
	}

	protected abstract class TimeDependentCounterBookingRulesReportGenerator extends ReportGenerator {

		//<editor-fold defaultstate="collapsed" desc="data">
		private final TimeLevelTreeDataNode timeLevelNode;
		//</editor-fold>   

		protected TimeDependentCounterBookingRulesReportGenerator(TimeLevelTreeDataNode timeLevelNode) {
			this.timeLevelNode = timeLevelNode;
		}

		@Override
		public String[] getRowKeys() {
			List<String> list = new ArrayList<String>();
			List<T> parts = getSortedPartList();
			for (T part : parts) {
				list.add(part.getMonthRange().getName());
			}
			return list.toArray(new String[list.size()]);
		}

		protected MediaPart[] getType(String rowKey) {
			try {
				// The container type is shown only in the first sorted row; every other row gets
				// empty text.
				if (rowKey.equals(getSortedPartList().get(0).getMonthRange().getName())) {
					return new MediaPart[]{new TextContent(AbstractTimeDependentCounterBookingRulesDataContainer.this.getType().toString())};
				} else {
					return new MediaPart[]{new TextContent("")};
				}
			} catch (IllegalStateException e) {
				throw passThrough(e);
			}
		}

		protected MediaPart[] getMonthRange(String rowKey) {
			final T partContainer = getPartContainerByRowKey(rowKey);
			return new MediaPart[]{new TextContent(partContainer.getTitle(timeLevelNode))};
		}

		protected T getPartContainerByRowKey(String rowKey) {
			// Searches the parts one by one by month range name and throws IllegalStateException
			// when no name matches.
			for (T part : parts) {
				try {
					if (Util.equals(part.getMonthRange().getName(), rowKey)) {
						return part;
					}
				} catch (IllegalStateException e) {
					throw passThrough(e);
				}
			}
			throw new IllegalStateException("snh: no part found for " + rowKey);
		}

		@NotNull
		@Override
		public UIUnicodeData createTextOutput() {
			UITextBlockGlobalBuilder utb = UITextBlockGlobalBuilder.create();
			List<T> parts = getSortedPartList();
			for (int i = 0; i < parts.size(); i++) {
				final T part = parts.get(i);
				try {
					utb.append(part.getTitle(timeLevelNode)).append(": ").append(part.getDetailString());
					// A line break goes between entries but not after the last one, so each part
					// gives one line made of its title, a colon and its detail.
					if (i < parts.size() - 1) {
						utb.appendLine();
					}
				} catch (IllegalStateException e) {
					throw passThrough(e);
				}
			}
			return utb.toUITextBlock();
		}

		private static IllegalStateException passThrough(IllegalStateException e) {
			return e;
		}

	}
}

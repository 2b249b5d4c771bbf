/*
 * Builds the list of report columns and the matching tree of column headers for a web report. Row
 * handlers added with addRow form a chain of nodes, and collect closes the chain with a terminal
 * node driven by the view config. Each row node iterates its handler's elements and writes each
 * element into one shared ColumnContext. It then recurses into the next node, so for every
 * combination of row elements the terminal node emits one leaf column per visible column config.
 * After the walk, collect wraps the columns, the headers and the master and compare dimensions
 * into a WebReportContentProvider.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnSeparator;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnType;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.financialviewconfig.AbsDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

final public class ColumnGenerator {
	
	/**
	 * Minimum count of value column configs, hidden ones included, at which collect asks the
	 * dimension configuration for compare dimensions.
	 */
	public static final int MIN_AMOUNT_VALUE_COLUMNS_FOR_COMPARE = 2;
	
	@NotNull
	private final DisplayMode displayMode;
	/**
	 * Head of the node chain, null until the first addRow or collect; row nodes follow in addRow
	 * order and the view config node is always last.
	 */
	private ColumnRowNode rowChain;
	
	private ColumnGenerator(@NotNull DisplayMode displayMode) {
		this.displayMode = displayMode;
	}
	
	@NotNull
	public static ColumnGenerator of(@NotNull FinancialPositionModel model, @NotNull DisplayMode displayMode) {
		ColumnGenerator generator = new ColumnGenerator(displayMode);
		// Statistic models get a fixed two-level chain, transaction groups of the configured
		// category and then transaction types, in place of the rows the display mode would
		// configure.
		if(model instanceof StatisticModel) {
			// Special handling for statistics
			long categoryID = ((StatisticModel)model).getPersistentAssignmentStateConfig().getTransactionCategoryOID();
			generator.addRow(new TransactionGroupColumnRowHandler(categoryID))
				.addRow(new TransactionTypeColumnRowHandler());
		} else {
			displayMode.configureColumnGenerator(generator);
		}
		
		return generator;
	}
	
	@NotNull
	public ColumnGenerator addRow(@NotNull ColumnRowHandler<?> rowHandler) {
		if(rowChain == null) {
			rowChain = new RowHandlerNode<>(rowHandler);
		} else {
			rowChain.addNext(new RowHandlerNode<>(rowHandler));
		}
		
		return this;
	}
	
	@NotNull
	public WebReportContentProvider collect(@NotNull FinancialViewConfig viewConfig, @NotNull ViewMode viewMode, @NotNull DimensionConfiguration dimensionConfiguration) {
		if(rowChain == null) {
			rowChain = new ViewConfigColumnNode(viewConfig, displayMode, viewMode, dimensionConfiguration);
		} else {
			rowChain.addNext(new ViewConfigColumnNode(viewConfig, displayMode, viewMode, dimensionConfiguration));
		}
		
		List<WebReportColumn> columns = new ArrayList<>();
		List<ColumnHeader> headerRow = new ArrayList<>();
		// A single ColumnContext is passed through the whole walk, and every row node overwrites
		// its dimension in it before descending.
		rowChain.appendColumn(columns, headerRow, new ColumnContext(viewConfig, dimensionConfiguration));
		
		// Every leaf header must pair with exactly one column; this check runs only when
		// assertions are enabled.
		assert columns.size() == countLeaves(headerRow) 
			: "The number of column header leaves must be the same as the number of columns. Check the algorithm";
		
		Dimensions compareDimensions = null;
		long valueColumnConfigs = viewConfig.getColumnConfigs().stream()
				.filter(config -> config instanceof ValueFinancialViewColumnConfig).count();
		if (valueColumnConfigs >= MIN_AMOUNT_VALUE_COLUMNS_FOR_COMPARE) {
			compareDimensions = dimensionConfiguration.createCompareDimensions();
		}
		
		return new WebReportContentProvider(columns, headerRow, dimensionConfiguration.createMasterDimensions(), compareDimensions);
	}
	
	private interface ColumnRowNode {
		void appendColumn(@NotNull List<WebReportColumn> cells, @NotNull List<ColumnHeader> prevHeaders, @NotNull ColumnContext context);
		void addNext(@NotNull ColumnRowNode next);
	}
	
	/**
	 * Row node that adds one header level: for each element of its handler it builds the subtree
	 * below that element and merges or wraps the result into headers.
	 */
	private static final class RowHandlerNode<T> implements ColumnRowNode {
		
		private final ColumnRowHandler<T> rowHandler;
		private ColumnRowNode nextNode;
		
		public RowHandlerNode(ColumnRowHandler<T> rowHandler) {
			this.rowHandler = rowHandler;
		}

		@Override
		public void appendColumn(@NotNull List<WebReportColumn> cells, @NotNull List<ColumnHeader> headers, @NotNull ColumnContext context) {
			// A row node without a successor adds nothing; after collect every row node has one.
			if(nextNode == null)
				return;
			
			Iterator<T> it = rowHandler.getElements(context);
			boolean first = true;
			while(it.hasNext()) {
				T elem = it.next();
				// The element must be in the context before recursing so that deeper handlers and
				// the value column builders see it; the context keeps the last element afterwards.
				rowHandler.updateContext(context, elem);
				
				List<ColumnHeader> childHeaders = new ArrayList<>();
				nextNode.appendColumn(cells, childHeaders, context);
				
				// When the subtree yields exactly one header, no group level is added and this
				// handler only merges into it; e.g. a view with one visible column under three
				// elements gives three plain headers rather than three groups with one child each.
				if(childHeaders.size() == 1) {
					// No need to expand the header any further
					ColumnHeader childHeader = childHeaders.get(0);
					rowHandler.mergeColumnHeaders(context, childHeader, elem);
					// rowExpanded is true when the handler yields more than one element: with
					// three elements all three calls get true, with a single element the call gets
					// false.
					rowHandler.configureColumnHeaderDrillDown(childHeader, context, !first || it.hasNext());
					headers.add(childHeader);
				} else {
					ColumnHeader header = new ColumnHeader();
					header.name = rowHandler.getColumnName(context, elem);
					header.showInCharts = false;
					header.children = childHeaders;
					rowHandler.configureColumnHeaderDrillDown(header, context, !first || it.hasNext());
					headers.add(header);
				}
				first = false;
				
			}
		}

		@Override
		public void addNext(@NotNull ColumnRowNode next) { 
			if(nextNode == null) {
				nextNode = next;
			} else {
				nextNode.addNext(next);
			}
		}
	}
	
	private static final class ViewConfigColumnNode implements ColumnRowNode {
		/**
		 * One builder per value column config, created once here and reconfigured from the context
		 * for every column built.
		 */
		private final Map<ValueFinancialViewColumnConfig, ValueColumnBuilder> valueBuilders = new HashMap<>();
		private final FinancialViewConfig config;
		private final DisplayMode displayMode;
		/**
		 * Computed once from all value builders and used by columnName to choose between index
		 * numbers and dimension names.
		 */
		private final SummaKeys.Constants.DiffDimensions diffDimensions;
		private final AbstractFinancialViewColumnConfig lastVisibleConfig;
		/**
		 * Counts every config, hidden and difference configs included, so a single visible value
		 * column still counts as multiple if hidden ones exist.
		 */
		private final boolean multipleConfigs;

		public ViewConfigColumnNode(@NotNull FinancialViewConfig viewConfig, @NotNull DisplayMode displayMode, @NotNull ViewMode viewMode, @NotNull DimensionConfiguration dimensionConfiguration) {
			this.config = viewConfig;
			this.displayMode = displayMode;
			multipleConfigs = viewConfig.getColumnConfigs().size() > 1;
			AbstractFinancialViewColumnConfig lastVis = null;

			for(AbstractFinancialViewColumnConfig columnConf : viewConfig.getColumnConfigs()) {
				if(columnConf.isColumnVisible()){
					lastVis = columnConf;
				}
				if(columnConf instanceof ValueFinancialViewColumnConfig) {
					ValueFinancialViewColumnConfig valueConf = (ValueFinancialViewColumnConfig)columnConf;
					valueBuilders.put(valueConf, new ValueColumnBuilder(valueConf, viewMode, dimensionConfiguration));
				}
			}
			this.lastVisibleConfig = lastVis;
			diffDimensions = commonDiffDimensions(valueBuilders.values());
		}

		@Override
		public void appendColumn(@NotNull List<WebReportColumn> cells, @NotNull List<ColumnHeader> headers, @NotNull ColumnContext context) {
			// Per-call cache, so a value config used by its own column and by difference columns
			// is built only once for the current context and they share one ValueColumn; configs
			// referenced only by a difference column are built even when hidden.
			Map<ValueFinancialViewColumnConfig, ValueColumn> valueColumns = new HashMap<>();
			Function<ValueFinancialViewColumnConfig, ValueColumn> mapFunction = (c) -> buildValueColumn(c, context);
			Function<ValueFinancialViewColumnConfig, ValueColumn> valueColumnOrCreate = 
					(c -> valueColumns.computeIfAbsent(c, mapFunction));
				
			// Only visible value columns advance i, so for visible configs value, value, absolute
			// difference, value the value columns are numbered 1, 2 and 3.
			int i = 1;
			long visibleColumns = this.config.getColumnConfigs().stream().filter(AbstractFinancialViewColumnConfig::isColumnVisible).count();
			for(AbstractFinancialViewColumnConfig columnConf : this.config.getColumnConfigs()) {
				if(!columnConf.isColumnVisible())
					continue;
				if(columnConf instanceof ValueFinancialViewColumnConfig) {
					ValueFinancialViewColumnConfig valueConfig = (ValueFinancialViewColumnConfig)columnConf;
					ValueColumn valueColumn = valueColumnOrCreate.apply(valueConfig);
					String columnName = columnName(valueConfig, i++, visibleColumns);
					// A value column gets the full separator only when it is the last visible
					// config and the view has more than one config; difference columns get it
					// whenever they are last.
					headers.add(createHeader(columnName, false, ColumnType.number, true, 
							multipleConfigs && lastVisibleConfig == columnConf));
					cells.add(valueColumn);
				}
				else if(columnConf instanceof AbsDiffFinancialViewColumnConfig) {
					AbsDiffFinancialViewColumnConfig diffConfig = (AbsDiffFinancialViewColumnConfig)columnConf;
					ValueColumn refColumn = valueColumnOrCreate.apply(diffConfig.getRefValueColumnConfig());
					ValueColumn compColumn = valueColumnOrCreate.apply(diffConfig.getCompValueColumnConfig());
					String headerName = headlineFor(columnConf, UIText.DE("Diff abs."));
					cells.add(new AbsoluteDifferenceColumn(refColumn, compColumn));
					headers.add(createHeader(headerName, true, ColumnType.number, false, 
							lastVisibleConfig == columnConf));
				}
				else if(columnConf instanceof PerDiffFinancialViewColumnConfig) {
					PerDiffFinancialViewColumnConfig diffConfig = (PerDiffFinancialViewColumnConfig)columnConf;
					ValueColumn refColumn = valueColumnOrCreate.apply(diffConfig.getRefValueColumnConfig());
					ValueColumn compColumn = valueColumnOrCreate.apply(diffConfig.getCompValueColumnConfig());
					String headerName = headlineFor(columnConf, UIText.DE("Diff %"));
					cells.add(new PercentageDifferenceColumn(refColumn, compColumn, diffConfig));
					headers.add(createHeader(headerName, true, ColumnType.percentage, false, 
							lastVisibleConfig == columnConf));
				}
			}
		}
		
		@NotNull
		private ValueColumn buildValueColumn(@NotNull ValueFinancialViewColumnConfig viewConfig, @NotNull ColumnContext context) {
			ValueColumnBuilder builder = valueBuilders.get(viewConfig);
			// Loads the current row elements from the context into the shared builder before
			// building, which is why each pass produces a different column.
			context.applyToColumnBuilder(builder);
			
			return builder.build();
		}

		@Override
		public void addNext(@NotNull ColumnRowNode next) { 
			throw new IllegalStateException("ViewConfigColumnRowGenerator can't have further ColumnRowGenerators");
		}
		
		@NotNull
		private ColumnHeader createHeader(@NotNull String headline, boolean isDiffColumn, @NotNull ColumnType type, 
				boolean showInChart, boolean lastColum) {
			// Dimensions and display mode start empty; a row handler's drill-down hook may set
			// them when this header is passed up unchanged.
			ColumnHeader header = new ColumnHeader();
			header.is_difference = isDiffColumn;
			header.type = type;
			header.showInCharts = showInChart;
			header.name = headline;
			header.separator = lastColum ? ColumnSeparator.full : ColumnSeparator.none;
			header.dimensions = null;
			header.displayMode = null;
			
			return header;
		}
		
		@NotNull
		private String headlineFor(@NotNull AbstractFinancialViewColumnConfig columnConf, @NotNull UIText defName) {
			// A manual headline overrides the localised default name.
			return columnConf.isManualHeadlineEnabled() 
					? columnConf.getManualHeadline() : DisplayDataFormatContextManager.toDisplayString((Data) defName);
		}

		@NotNull
		private String columnName(@NotNull ValueFinancialViewColumnConfig columnConf, int index, long visibleConfigs) {
			if(columnConf.isManualHeadlineEnabled())
				return columnConf.getManualHeadline();
			if(diffDimensions == SummaKeys.Constants.DiffDimensions.MULTI_DIFF)
				return String.valueOf(index);
			if(diffDimensions == SummaKeys.Constants.DiffDimensions.NO_DIFF && visibleConfigs > 1)
				return String.valueOf(index);
			
			ValueColumnBuilder builder = valueBuilders.get(columnConf);
			return dimensionName(diffDimensions == SummaKeys.Constants.DiffDimensions.NO_DIFF 
					? displayMode.getViewDimension() : diffDimensions, builder, index);
		}
		
		@NotNull
		private static String dimensionName(@NotNull SummaKeys.Constants.DiffDimensions dimension, @NotNull ValueColumnBuilder builder, int index) {
			switch(dimension) {
			case Consolidatables: return WebReportUtil.getName(builder.getOrganizationElement());
			case Currencies: return WebReportUtil.getName(builder.getDisplayCurrency());
			case LegalEntityPartner: return WebReportUtil.getName(builder.getPartner());
			case TimeLevels: return WebReportUtil.getName(builder.getTimeLevel());
			case ValuationLevels: return WebReportUtil.getName(builder.getValuationLevel());
			case Periods: return builder.getPeriod().getShortName();
			default: return String.valueOf(index);
			}
		}
		
		@NotNull
		private static SummaKeys.Constants.DiffDimensions commonDiffDimensions(@NotNull Collection<ValueColumnBuilder> valueColumnBuilders) {
			if(valueColumnBuilders.size() <= 1)
				return SummaKeys.Constants.DiffDimensions.NO_DIFF;
			
			Iterator<ValueColumnBuilder> it = valueColumnBuilders.iterator();
			ValueColumnBuilder reference = it.next();
			Set<SummaKeys.Constants.DiffDimensions> differentDimensions = new HashSet<>();

			while(it.hasNext()) {
				ValueColumnBuilder other = it.next();
				differentDimensions.addAll(reference.getDifferingDimensions(other));
			}
			
			if(differentDimensions.size() == 1)
				return differentDimensions.iterator().next();
			
			return SummaKeys.Constants.DiffDimensions.MULTI_DIFF;
		}
	}

	/**
	 * Walks the header tree breadth-first and counts headers with null or empty children as
	 * leaves; e.g. two groups of three leaves each give 6.
	 */
	private static int countLeaves(@NotNull List<ColumnHeader> headerRow) {
		Deque<ColumnHeader> headerStack = new LinkedList<>(headerRow);
		int leaves = 0;
		while(!headerStack.isEmpty()) {
			ColumnHeader header = headerStack.removeFirst();
			if(header.children == null || header.children.isEmpty()) {
				leaves++;
				continue;
			}

			headerStack.addAll(header.children);
		}

		return leaves;
	}
}

/*
 * Holds the fixed set of list columns as enum constants. Each constant carries a label, the filter
 * types it suits, an alignment, whether it is summed and a function reading its value from an
 * entry. ListColumn wraps one constant and answers what a table report asks of a column: key,
 * header, cell type, format, value, link and total. forFilter picks the names of the constants
 * that fit a filter, and fromIdentifiers turns such names back into columns. Because the names are
 * the identifiers, renaming a constant makes its old name unknown, and fromIdentifiers then drops
 * it.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.AbstractDevContainer;
import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.DevFeatureContainer;
import com.calnolio.adam.shared.develop.DevOrderContainer;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.adam.shared.feature.FeatureContainer;
import com.calnolio.adam.shared.feature.SpecContainer;
import com.calnolio.adam.shared.feature.TicketContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The columns the backlog and feature lists of the development section can show, which of them
 * fit which kind of entries, and how a column reads its value from an entry.
 */
final class ColumnCatalog {

	/**
	 * Every filter type, so a column with this set fits any filter.
	 */
	private static final Set<FilterType> ALL = EnumSet.allOf(FilterType.class);
	/**
	 * The development entry types.
	 */
	private static final Set<FilterType> DEV = EnumSet.of(FilterType.DEV_FEATURES, FilterType.DEV_ORDERS, FilterType.RFCS,
			FilterType.VIDEOS, FilterType.TRAININGS);
	/**
	 * The same as DEV without DEV_FEATURES.
	 */
	private static final Set<FilterType> DEV_ORDER_LIKE = EnumSet.of(FilterType.DEV_ORDERS, FilterType.RFCS, FilterType.VIDEOS,
			FilterType.TRAININGS);

	/** The key of the column shown with check boxes (see the report's cell handler). */
	static final String CHECK_BOX_KEY = "checkBoxKey";

	/**
	 * Only static members and nested types; no instances.
	 */
	private ColumnCatalog() {
	}

	/** The columns; an identifier is the constant's name, the text shown its label. */
	enum ColumnId {
		NAME("Bezeichnung", ALL, SimpleTableReport.ALIGN_LEFT, false, ColumnCatalog::name),
		/**
		 * The object ID, shown right-aligned for every kind of entry.
		 */
		OBJECT_ID("ID", ALL, SimpleTableReport.ALIGN_RIGHT, false, entry -> entry.getObjectID()),
		RELEASE("Release", ALL, SimpleTableReport.ALIGN_LEFT, false, ColumnCatalog::release),
		STATE("Status", ALL, SimpleTableReport.ALIGN_LEFT, false, ColumnCatalog::state),
		/**
		 * Null for entries that are not AbstractDevContainer and for those without an owner; the
		 * owner check keeps getNameData from being called on null.
		 */
		OWNER("Verantwortlich", DEV, SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof AbstractDevContainer && ((AbstractDevContainer) entry).getOwner() != null
						? ((AbstractDevContainer) entry).getOwner().getNameData() : null),
		/**
		 * Neither feature lists (DEV_FEATURES, FEATURES) show this column.
		 */
		FEATURE("Feature", EnumSet.of(FilterType.DEV_ORDERS, FilterType.RFCS, FilterType.VIDEOS, FilterType.TRAININGS, FilterType.SPECS,
				FilterType.TICKETS), SimpleTableReport.ALIGN_LEFT, false, ColumnCatalog::feature),
		/**
		 * Read from tickets or development orders; null for other entries.
		 */
		SPRINT("Sprint", EnumSet.of(FilterType.DEV_ORDERS, FilterType.RFCS, FilterType.VIDEOS, FilterType.TRAININGS, FilterType.TICKETS),
				SimpleTableReport.ALIGN_LEFT, false, entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getSprint()
						: entry instanceof DevOrderContainer ? ((DevOrderContainer) entry).getSprint() : null),
		ORDER_TYPE("Art", DEV_ORDER_LIKE, SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof DevOrderContainer ? ((DevOrderContainer) entry).getDevOrderType() : null),
		JIRA_ISSUE("JIRA-Vorgang", DEV_ORDER_LIKE, SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof DevOrderContainer ? ((DevOrderContainer) entry).getJIRAIssue() : null),
		/**
		 * A boolean, centred; its column key is CHECK_BOX_KEY instead of its name (see
		 * getColumnKey).
		 */
		CUSTOMER_REQUEST("Kundenwunsch", EnumSet.of(FilterType.DEV_FEATURES), SimpleTableReport.ALIGN_CENTER, false,
				entry -> entry instanceof DevFeatureContainer ? ((DevFeatureContainer) entry).isCustomerRequest() : null),
		RELEVANCE("Relevanz", EnumSet.of(FilterType.DEV_FEATURES), SimpleTableReport.ALIGN_RIGHT, false,
				entry -> entry instanceof DevFeatureContainer ? ((DevFeatureContainer) entry).getRelevance() : null),
		/**
		 * GROOMING_TIME, PRODUCING_TIME, PLAN_TIME and ACTUAL_TIME are the only summed columns.
		 */
		GROOMING_TIME("Grooming-Zeit", EnumSet.of(FilterType.DEV_FEATURES), SimpleTableReport.ALIGN_RIGHT, true,
				entry -> entry instanceof DevFeatureContainer ? ((DevFeatureContainer) entry).getGroomingTime() : null),
		PRODUCING_TIME("Produktionszeit", EnumSet.of(FilterType.DEV_FEATURES), SimpleTableReport.ALIGN_RIGHT, true,
				entry -> entry instanceof DevFeatureContainer ? ((DevFeatureContainer) entry).getProducingTime() : null),
		TICKET_NUMBER("Nummer", EnumSet.of(FilterType.TICKETS), SimpleTableReport.ALIGN_RIGHT, false,
				entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getTicketNumber() : null),
		CATEGORY("Kategorie", EnumSet.of(FilterType.TICKETS), SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getCategory() : null),
		TEAM("Team", EnumSet.of(FilterType.TICKETS), SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getTeam() : null),
		CAPTAIN("Captain", EnumSet.of(FilterType.FEATURES, FilterType.TICKETS), SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getCaptain()
						: entry instanceof FeatureContainer ? ((FeatureContainer) entry).getCaptain() : null),
		/**
		 * Tags are joined into one text, for example "a, b"; null or empty tag lists give null.
		 */
		TAGS("Tags", EnumSet.of(FilterType.FEATURES, FilterType.TICKETS), SimpleTableReport.ALIGN_LEFT, false,
				entry -> entry instanceof TicketContainer ? join(((TicketContainer) entry).getTags())
						: entry instanceof FeatureContainer ? join(((FeatureContainer) entry).getTags()) : null),
		PLAN_TIME("Planzeit", EnumSet.of(FilterType.TICKETS), SimpleTableReport.ALIGN_RIGHT, true,
				entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getPlanTime() : null),
		ACTUAL_TIME("Istzeit", EnumSet.of(FilterType.TICKETS), SimpleTableReport.ALIGN_RIGHT, true,
				entry -> entry instanceof TicketContainer ? ((TicketContainer) entry).getActualTime() : null);

		@NotNull
		private final String label;
		@NotNull
		private final Set<FilterType> filters;
		/**
		 * One of SimpleTableReport's alignment constants; getCellFormat maps it to a cell format.
		 */
		private final byte alignment;
		private final boolean summable;
		@NotNull
		private final Function<BackLogEntryContainer, Object> reader;

		ColumnId(@NotNull String label, @NotNull Set<FilterType> filters, byte alignment, boolean summable,
				@NotNull Function<BackLogEntryContainer, Object> reader) {
			this.label = label;
			this.filters = filters;
			this.alignment = alignment;
			this.summable = summable;
			this.reader = reader;
		}

		/**
		 * A null filter means no filter, so every column fits.
		 */
		boolean fits(@Nullable FilterType filter) {
			return filter == null || filters.contains(filter);
		}

		@Override
		public String toString() {
			return DisplayDataFormatContextManager.toDisplayString(UIText.DE(label));
		}
	}

	/** One column of a list: its header, how it is aligned and summed and what it shows for an entry. */
	static final class ListColumn {

		@NotNull
		private final ColumnId id;

		ListColumn(@NotNull ColumnId id) {
			this.id = id;
		}

		@NotNull
		ColumnId getColumnId() {
			return id;
		}

		@NotNull
		String getColumnKey() {
			// The constant's name, for example "TICKET_NUMBER", except for the customer request
			// column.
			return id == ColumnId.CUSTOMER_REQUEST ? CHECK_BOX_KEY : id.name();
		}

		@NotNull
		Data getColumnLabel() {
			// A new UIText for each call, built from the column's German label.
			return UIText.DE(id.label);
		}

		byte getAlignment() {
			return id.alignment;
		}

		boolean getSumEnabled() {
			return id.summable;
		}

		@NotNull
		LNTableCellType getCellType() {
			// Keyed like the column, so the customer request cells share CHECK_BOX_KEY as their
			// type.
			return new LNTableCellType(getColumnKey());
		}

		@NotNull
		LNCellFormat getCellFormat() {
			// A clone of the factory format for right or centre alignment; anything else gets the
			// left format.
			return id.alignment == SimpleTableReport.ALIGN_RIGHT ? LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat()
					: id.alignment == SimpleTableReport.ALIGN_CENTER ? LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat()
					: LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		}

		/** The value the entry shows in this column; null if the column doesn't apply to the entry. */
		@Nullable
		Object getValue(@NotNull BackLogEntryContainer entry, int row) {
			Object value = id.reader.apply(entry);
			// Strings are wrapped in Text.
			if (value instanceof String) {
				return Text.safeValueOf((String) value);
			}
			// Enums that are not Data are shown by their toString, wrapped in Text; Data enums,
			// numbers, booleans and other values pass through unchanged.
			if (value instanceof Enum && !(value instanceof Data)) {
				return Text.safeValueOf(value.toString());
			}
			return value;
		}

		/** The lists are read only: nothing can be changed through a column. */
		boolean setValue(@NotNull BackLogEntryContainer entry, @Nullable Object value) {
			return false;
		}

		/** The link to the entry for its name column; null for the other columns. */
		@Nullable
		String getReference(@NotNull BackLogEntryContainer entry) {
			// Only NAME gets a link, and only for an object ID above 0; an entry with ID 0 gets
			// none.
			return id == ColumnId.NAME && entry.getObjectID() > 0 ? InternalURL.create(entry.getObjectID()).toString() : null;
		}

		boolean useHyperlinkStyle() {
			return id == ColumnId.NAME;
		}

		/** The total of the column over the entries if it is summed; null otherwise. */
		@Nullable
		Object getSumRowValue(@NotNull List<? extends BackLogEntryContainer> entries) {
			if (!id.summable) {
				return null;
			}
			// Summed as double, skipping nulls and non-numbers. For example, plan times 2, 3.5 and
			// null give 5.5, and an empty list gives 0.0.
			double sum = 0;
			for (BackLogEntryContainer entry : entries) {
				Object value = id.reader.apply(entry);
				if (value instanceof Number) {
					sum += ((Number) value).doubleValue();
				}
			}
			return sum;
		}
	}

	/** The identifiers of all columns that fit the entries of the filter, in catalog order (a new list). */
	@NotNull
	static List<String> forFilter(@Nullable FilterType filter, boolean backLog) {
		// A new list on each call, in enum order.
		List<String> ids = new ArrayList<>();
		for (ColumnId id : ColumnId.values()) {
			// the features list (not the backlog) shows development orders
			if (id.fits(backLog ? filter : FilterType.DEV_ORDERS)) {
				ids.add(id.name());
			}
		}
		return ids;
	}

	/** The columns shown when none were chosen: all that fit the filter. */
	@NotNull
	static List<String> defaultColumnIdentifiers(@Nullable FilterType filter, boolean backLog) {
		// Exactly the list forFilter builds.
		return forFilter(filter, backLog);
	}

	/** The columns of the identifiers, in their order; unknown identifiers are left out. */
	@NotNull
	static List<ListColumn> fromIdentifiers(@NotNull List<?> identifiers) {
		List<ListColumn> columns = new ArrayList<>();
		for (Object identifier : identifiers) {
			// Null identifiers are skipped.
			if (identifier == null) {
				continue;
			}
			// valueOf matches the exact, case-sensitive constant name of the identifier's toString
			// and throws IllegalArgumentException for any other; such identifiers are skipped.
			// Duplicates are kept, so two "NAME" give two columns.
			try {
				columns.add(new ListColumn(ColumnId.valueOf(identifier.toString())));
			} catch (IllegalArgumentException e) {
				// a column no longer in the catalog
			}
		}
		return columns;
	}

	/** Same as {@link #fromIdentifiers(List)}. */
	@NotNull
	static List<ListColumn> selectColumns(@NotNull List<?> identifiers) {
		return fromIdentifiers(identifiers);
	}

	@Nullable
	private static Object name(@NotNull BackLogEntryContainer entry) {
		return entry.getName();
	}

	@Nullable
	private static Object release(@NotNull BackLogEntryContainer entry) {
		// Checked in this order; the first matching type wins, and any other entry gives null.
		if (entry instanceof AbstractDevContainer) {
			return ((AbstractDevContainer) entry).getRelease();
		}
		if (entry instanceof FeatureContainer) {
			return ((FeatureContainer) entry).getRelease();
		}
		if (entry instanceof TicketContainer) {
			return ((TicketContainer) entry).getRelease();
		}
		if (entry instanceof SpecContainer) {
			return ((SpecContainer) entry).getRelease();
		}
		return null;
	}

	@Nullable
	private static Object state(@NotNull BackLogEntryContainer entry) {
		// As with release, the first matching type decides; entries of none of the four types give
		// null.
		if (entry instanceof FeatureContainer) {
			return ((FeatureContainer) entry).getState();
		}
		if (entry instanceof TicketContainer) {
			return ((TicketContainer) entry).getState();
		}
		if (entry instanceof DevOrderContainer) {
			return ((DevOrderContainer) entry).getState();
		}
		if (entry instanceof DevFeatureContainer) {
			return ((DevFeatureContainer) entry).getState();
		}
		return null;
	}

	@Nullable
	private static Object feature(@NotNull BackLogEntryContainer entry) {
		// Tickets and specs give the name of their linked feature, or null without one;
		// development orders give their own feature name.
		if (entry instanceof TicketContainer) {
			IdentifiableView feature = ((TicketContainer) entry).getFeature();
			return feature == null ? null : feature.getNameData();
		}
		if (entry instanceof SpecContainer) {
			IdentifiableView feature = ((SpecContainer) entry).getFeature();
			return feature == null ? null : feature.getNameData();
		}
		if (entry instanceof DevOrderContainer) {
			return ((DevOrderContainer) entry).getFeatureName();
		}
		return null;
	}

	@Nullable
	private static String join(@Nullable List<String> values) {
		// Null and empty lists both give null, so the cell stays empty; ["a", "b"] gives "a, b".
		return values == null || values.isEmpty() ? null : String.join(", ", values);
	}
}

package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.AdamKeys;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.TranslationViewConfig;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The columns of the translation table and their state, kept in the translation view config: the
 * original text and the number of its occurrences, then for every shown language its translation
 * and (if chosen) when and by whom it was last changed. It also answers the column label menu:
 * which languages and which language columns are shown, and by which column the table is sorted.
 */
public class ColumnSettings {

	/** Column types, as the format model sizes the columns. */
	static final byte TYPE_WIDE = 0;
	static final byte TYPE_NARROW = 1;
	static final byte TYPE_MEDIUM = 2;
	static final byte TYPE_LARGE = 3;

	private static final int ORIGINAL_TEXT_COLUMN = 0;
	private static final int OCCURRENCE_COLUMN = 1;
	private static final int FIXED_COLUMNS = 2;

	@NotNull
	private final ClarkAppFrameViewConfig viewConfig;
	private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
	private final LNCellFormat untranslatedRowFormat;

	public ColumnSettings(@NotNull ClarkAppFrameViewConfig viewConfig) {
		this.viewConfig = viewConfig;
		untranslatedRowFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		untranslatedRowFormat.setForeground(new Color(0xB0, 0x00, 0x00));
	}

	/** Told whenever the columns (or their order) change. */
	public void addChangeListener(@NotNull Runnable listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(@NotNull Runnable listener) {
		changeListeners.remove(listener);
	}

	@NotNull
	private TranslationViewConfig config() {
		return viewConfig.getTranslationViewConfig();
	}

	private void changed(@NotNull TranslationViewConfig config) {
		viewConfig.setTranslationViewConfig(config);
		for (Runnable listener : changeListeners) {
			listener.run();
		}
	}

	/** The keys of the shown languages, in the order of the translatable languages. */
	@NotNull
	private List<String> languageKeys() {
		List<String> visible = config().getVisibleLanguageKeys();
		List<String> keys = new ArrayList<>();
		for (UILocale locale : TranslationUtil.getAllTranslatableUILocales()) {
			if (visible == null || visible.contains(locale.getKey())) {
				keys.add(locale.getKey());
			}
		}
		return keys;
	}

	/** The language columns shown per language ({@link AdamKeys.Translation} relative column indexes), ascending. */
	@NotNull
	private List<Integer> languageColumns() {
		List<Integer> visible = config().getVisibleLanguageSpecificColumns();
		List<Integer> columns = new ArrayList<>();
		for (Integer known : AdamKeys.Translation.KNOWN_RELATIVE_COLUMN_INDEXES) {
			if (visible == null || visible.contains(known)) {
				columns.add(known);
			}
		}
		return columns;
	}

	public int getColumnCount() {
		return FIXED_COLUMNS + languageKeys().size() * languageColumns().size();
	}

	/** The language of a language column; null for the fixed columns. */
	@Nullable
	private String languageOf(int column) {
		int perLanguage = languageColumns().size();
		if (column < FIXED_COLUMNS || perLanguage == 0) {
			return null;
		}
		List<String> keys = languageKeys();
		int index = (column - FIXED_COLUMNS) / perLanguage;
		return index < keys.size() ? keys.get(index) : null;
	}

	/** The relative column index (text or last change) of a language column; -1 for the fixed columns. */
	private int relativeOf(int column) {
		List<Integer> columns = languageColumns();
		if (column < FIXED_COLUMNS || columns.isEmpty()) {
			return -1;
		}
		return columns.get((column - FIXED_COLUMNS) % columns.size());
	}

	public byte getColumnType(int column) {
		if (column == ORIGINAL_TEXT_COLUMN) {
			return TYPE_WIDE;
		}
		if (column == OCCURRENCE_COLUMN) {
			return TYPE_NARROW;
		}
		return relativeOf(column) == AdamKeys.Translation.RELATIVE_COLUMN_INDEX_TEXT ? TYPE_LARGE : TYPE_MEDIUM;
	}

	/** Two label rows, counted back from the lowest (-1): the language above its columns (-2), then the kind of column. */
	public int getColumnLabelRowCount() {
		return 2;
	}

	@Nullable
	public Object getColumnLabel(int row, int column) {
		if (column == ORIGINAL_TEXT_COLUMN) {
			return row == -2 ? UIText.DE("Originaltext") : Text.NIL;
		}
		if (column == OCCURRENCE_COLUMN) {
			return row == -2 ? UIText.DE("Vorkommen") : Text.NIL;
		}
		if (row == -2) {
			String key = languageOf(column);
			return key == null ? Text.NIL : Text.safeValueOf(TranslationUtil.getNameInTranslationSection(TranslationUtil.getTranslatableUILocale(key)));
		}
		return relativeOf(column) == AdamKeys.Translation.RELATIVE_COLUMN_INDEX_TEXT ? UIText.DE("Übersetzung") : UIText.DE("Letzte Änderung");
	}

	/** A language label spans the columns of its language; every other label one column. */
	public int getColumnLabelSpanning(int row, int column) {
		if (row == -2 && column >= FIXED_COLUMNS) {
			int perLanguage = languageColumns().size();
			return (column - FIXED_COLUMNS) % perLanguage == 0 ? perLanguage : 0;
		}
		return 1;
	}

	/** The value shown in the cell of the string's row. */
	@Nullable
	public Object getDataItem(@NotNull SourceCodeStringContainer container, int column) {
		return getCellValue(container, column);
	}

	@Nullable
	public Object getCellValue(@NotNull SourceCodeStringContainer container, int column) {
		if (column == ORIGINAL_TEXT_COLUMN) {
			return Text.safeValueOf(container.getOriginalText());
		}
		if (column == OCCURRENCE_COLUMN) {
			return container.getOccurrenceCount();
		}
		String key = languageOf(column);
		if (key == null) {
			return null;
		}
		TranslationContainer translation = container.getTranslationContainer(key);
		if (translation == null) {
			return Text.NIL;
		}
		if (relativeOf(column) == AdamKeys.Translation.RELATIVE_COLUMN_INDEX_TEXT) {
			return Text.safeValueOf(translation.getTranslatedText());
		}
		String user = translation.getLastChangeUser();
		String when = DisplayDataFormatContextManager.toDisplayString(translation.getLastChangeUTC().toLocalDateTime());
		return Text.safeValueOf(user == null || user.isEmpty() ? when : when + " (" + user + ")");
	}

	@NotNull
	public LNCellFormat getCellFormat(int column) {
		return column == OCCURRENCE_COLUMN ? LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT : LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}

	/** Strings that still need a translation are shown in red. */
	@Nullable
	public LNCellFormat getRowFormat(@Nullable Object row, boolean selected) {
		return row instanceof SourceCodeStringContainer && ((SourceCodeStringContainer) row).isTranslationNecessary() && !selected
				? untranslatedRowFormat : null;
	}

	@NotNull
	public LNCellFormat getColumnLabelFormat() {
		return LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER;
	}

	/** Orders the strings by the sort column of the view config (as text, ignoring case), reversed if chosen. */
	@NotNull
	public Comparator<Object> getSortSettings() {
		return (a, b) -> {
			if (!(a instanceof SourceCodeStringContainer) || !(b instanceof SourceCodeStringContainer)) {
				return 0;
			}
			TranslationViewConfig config = config();
			int column = Math.min(Math.max(config.getSortColumn(), 0), getColumnCount() - 1);
			int result;
			if (column == OCCURRENCE_COLUMN) {
				result = Integer.compare(((SourceCodeStringContainer) a).getOccurrenceCount(), ((SourceCodeStringContainer) b).getOccurrenceCount());
			} else {
				result = String.CASE_INSENSITIVE_ORDER.compare(text(getCellValue((SourceCodeStringContainer) a, column)),
						text(getCellValue((SourceCodeStringContainer) b, column)));
			}
			return config.isSortRevertOrder() ? -result : result;
		};
	}

	@NotNull
	private static String text(@Nullable Object value) {
		return value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) value) : value == null ? "" : value.toString();
	}

	/** A click on a column label: sorts by that column, or reverses the order if it is the sort column already. */
	public void handleColumnAction(int column) {
		TranslationViewConfig config = config();
		if (config.getSortColumn() == column) {
			config.setRevertOrder(!config.isSortRevertOrder());
		} else {
			config.setSortColumn(column);
			config.setRevertOrder(false);
		}
		changed(config);
	}

	/** Shows or hides the language column of the relative index for all languages (at least one stays). */
	public void handleByteAction(byte relativeColumnIndex) {
		TranslationViewConfig config = config();
		List<Integer> columns = new ArrayList<>(languageColumns());
		Integer index = (int) relativeColumnIndex;
		if (columns.contains(index)) {
			if (columns.size() > 1) {
				columns.remove(index);
			}
		} else {
			columns.add(index);
		}
		config.setVisibleLanguageSpecificColumns(columns);
		changed(config);
	}

	/** Shows or hides the language (at least one stays shown). */
	public void selectLocale(@NotNull String localeKey) {
		TranslationViewConfig config = config();
		List<String> keys = new ArrayList<>(languageKeys());
		if (keys.contains(localeKey)) {
			if (keys.size() > 1) {
				keys.remove(localeKey);
			}
		} else {
			keys.add(localeKey);
		}
		config.setVisibleLanguageKeys(keys);
		changed(config);
	}

	/** The menu of a column label: sort by it, show/hide language columns and languages. */
	@NotNull
	public List<UserAction> createColumnActions(@NotNull UIContext context, int column) {
		List<UserAction> actions = new ArrayList<>();
		actions.add(new TranslationTableInteractionController.ColumnMenuAction(context, UIText.DE("Nach dieser Spalte sortieren"), column,
				(byte) -1, false, this));
		List<Integer> shownColumns = languageColumns();
		for (Integer relative : AdamKeys.Translation.KNOWN_RELATIVE_COLUMN_INDEXES) {
			Data name = relative == AdamKeys.Translation.RELATIVE_COLUMN_INDEX_TEXT ? UIText.DE("Übersetzung") : UIText.DE("Letzte Änderung");
			Data text = UIText.textDE(shownColumns.contains(relative) ? "Spalte '%1' ausblenden" : "Spalte '%1' einblenden").param("%1", name).build();
			actions.add(new TranslationTableInteractionController.ColumnMenuAction(context, text, column, relative.byteValue(), true, this));
		}
		for (UILocale locale : TranslationUtil.getAllTranslatableUILocales()) {
			actions.add(new TranslationTableInteractionController.LocaleSelectionAction(context, locale, this));
		}
		return actions;
	}

	/**
	 * Takes pasted values over: values pasted into translation columns become the translations of
	 * their strings (if the user may translate that language); other cells are ignored.
	 */
	public void setDataItems(@NotNull TranslationExplorerViewModel model, @NotNull TreeDataItem[] items, @Nullable UIContext context) {
		Map<SourceCodeStringContainer, Map<String, String>> changes = new LinkedHashMap<>();
		for (TreeDataItem item : items) {
			if (!(item.getNode() instanceof SourceCodeStringContainer) || relativeOf(item.getColumn()) != AdamKeys.Translation.RELATIVE_COLUMN_INDEX_TEXT) {
				continue;
			}
			String key = languageOf(item.getColumn());
			if (key == null || !com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.createLanguageTranslationPermission(key))) {
				continue;
			}
			changes.computeIfAbsent((SourceCodeStringContainer) item.getNode(), c -> new LinkedHashMap<>()).put(key, text(item.getValue()));
		}
		try {
			for (Map.Entry<SourceCodeStringContainer, Map<String, String>> change : changes.entrySet()) {
				ServletAccess.get(SourceCodeStringServlet.class).updateText(change.getKey().getOriginalText(),
						new ArrayList<>(change.getValue().keySet()), new ArrayList<>(change.getValue().values()));
			}
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
		if (!changes.isEmpty()) {
			model.rebuildStructure();
		}
	}
}

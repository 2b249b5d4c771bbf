/*
 * Imports and exports exchange-rate tables, meaning currency conversions and the folders that hold
 * them, as rows in the ExchangeRateTable category. On import, doCreateElement resolves a parent
 * folder and then builds either a conversion from the source and target currency columns or a
 * named folder. placeChild then puts the new element at the requested index. moveElement reparents
 * an element after cycle, permission and type checks, and applyRates writes rates onto the element
 * the handler currently holds. On export, addSpecificColumnsForOutput declares the columns,
 * createOutputElement places each element in the tree, and ExchangeRateColumnWriter writes the
 * currency ids plus one block per time level and month when rate columns are requested. All
 * instance methods work on the element returned by the base handler's getElement().
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.lisa.datawrapper.data.DataTypes.VARCHAR_UNLIMITED;
import static com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn.AVERAGE_EXCHANGE_RATE;
import static com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn.CLOSING_EXCHANGE_RATE;
import static com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn.DATA_LEVEL_ID;
import static com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn.DATA_LEVEL_ID_ATTRIBUTE;
import static com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn.PERIOD;
import static com.calnolio.summa.servlet.model.structureio.columnhandler.ExchangeRateTableColumnHandler.ExchangeRateColumn.YTD_EXCHANGE_RATE;

/**
 * Element handler for the category ExchangeRateTable, i.e. currency conversions and their folders.
 */
public class ExchangeRateTableElementHandler extends ElementHandler<DefaultIdentifiable> {
	/**
	 * Matched against the row's category context and returned by getCategory; categoryName holds
	 * the same text and is used in messages and as the element type passed to the output
	 * containers.
	 */
	private static final String categoryLabel = "ExchangeRateTable";

	static final String categoryName = "ExchangeRateTable";
	/**
	 * For each currency there are two columns. The _Attribute column's value is resolved through
	 * rowContext.getAttribute and passed as the external system id, while the ID column's value is
	 * passed as the id attribute of the currency lookup.
	 */
	static final String targetCurrencyIdColumn = "TargetCurrencyID";
	static final String targetCurrencyAttributeColumn = "TargetCurrencyID_Attribute";
	static final String sourceCurrencyIdColumn = "SourceCurrencyID";
	static final String sourceCurrencyAttributeColumn = "SourceCurrencyID_Attribute";

	public ExchangeRateTableElementHandler(Set<String> additionalColumnsForOutput) {
		super(additionalColumnsForOutput);
	}

	@Override
	protected boolean structureColumnMatchesType(@NotNull String categoryContext, @NotNull String type) {
		// Only these four currency columns count as structure columns, and only under this
		// category. For example, context "ExchangeRateTable" with type "TargetCurrencyID" gives
		// true, while the same type under any other context gives false.
		return categoryContext.equals(categoryLabel) && (type.equals(sourceCurrencyIdColumn) || type.equals(sourceCurrencyAttributeColumn) || type.equals(targetCurrencyIdColumn) || type.equals(targetCurrencyAttributeColumn));
	}

	@Override
	public String getCategory() {
		return categoryLabel;
	}

	/**
	 * The current element is cast to CurrencyConversion, so this must only be called when
	 * isCurrencyConversion() is true. YTD rates are accepted only for the actual time level: a
	 * non-null ytd with any other level throws before any rate is written, while a null ytd passes
	 * for every level.
	 */
	void applyRates(TimeLevel timeLevel, Double endRate, Double avgRate, Double ytd, Month firstMonthOfClosePeriodInYear)
			throws LNActionException {
		try {
			if (ytd != null && !(timeLevel instanceof ActualTimeLevel)) {
				throw LNActionException.createInternalError(
						UIText.textDE("Die YTD-Kurse existieren nur f\u00fcr die Ist-Datenebene. "
								+ "Anstelle dessen wurde die Datenebene '%1' verwendet!")
								.param("%1", timeLevel.getName()).build());
			}

			((CurrencyConversion) getElement()).setRatesForTimeLevelAndRecalculate(timeLevel, endRate, avgRate, ytd,
					firstMonthOfClosePeriodInYear);
		} catch (LNActionException e) {
			throw passException(e);
		}
	}


	/**
	 * Tells whether the cast in applyRates will hold: true for a conversion, false for a
	 * conversion folder.
	 */
	boolean isCurrencyConversion() {
		return getElement() instanceof CurrencyConversion;
	}

	@Override
	protected DefaultIdentifiable checkAccessibility(Identifiable identifiable, boolean checkEditable) throws LNActionException {
		try {
			// Accepts exactly the two types that getAllIdentifiables yields. Anything else fails
			// with an error naming its runtime class.
			if (!(
					identifiable instanceof CurrencyConversionFolder ||
							identifiable instanceof CurrencyConversion
			)) {
				throw LNActionException.createInternalError(
						UIText.textDE("Das Objekt vom Typ mit '%1' ist f\u00fcr die Kategorie '" + categoryName + "' nicht zugelassen!")
								.param("%1", Text.valueOf(identifiable.getClass().toString())).build());
			}
			return (DefaultIdentifiable) identifiable;
		} catch (LNActionException e) {
			throw passException(e);
		}
	}

	@Override
	protected AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.CURRENCY;
	}

	@Override
	public long getWorkspaceOID() {
		return 1302;
	}

	@Override
	@NotNull
	public UIName getWorkspaceName() {
		return UIName.DE("W\u00e4hrungsumrechnung");
	}

	@Override
	protected boolean supportsAttributables() {
		return true;
	}

	@Override
	protected void fillDeepIdentifiableList(List<DefaultIdentifiable> identifiables,
											DefaultIdentifiable element) {
		// Builds a depth-first pre-order list in which each element precedes its children. For
		// example, a folder F holding folder G with conversion C yields F, G, C, and a conversion
		// adds only itself.
		identifiables.add(element);
		if (element instanceof CurrencyConversionFolder) {
			// The double cast reinterprets the folder's child list as FolderElements; each child
			// is then cast to DefaultIdentifiable for the recursion.
			List<FolderElement> children = (List<FolderElement>) (List) ((CurrencyConversionFolder) element).getChildren();
			for (FolderElement child : children)
				fillDeepIdentifiableList(identifiables, (DefaultIdentifiable) child);
		}
	}

	@Override
	protected ElementType getElementType() {
		// Compared by identity: only the facade's conversion root is reported as an unchangeable
		// root, and every other folder or conversion is NON_ROOT.
		if (getElement() == SummaRoot.current().getCurrencyFacade().getCurrencyConversionRoot()) {
			return ElementType.ROOT_NON_CHANGEABLE;
		} else {
			return ElementType.NON_ROOT;
		}
	}

	@Override
	protected Iterator<? extends Attributable> getAllIdentifiables() {
		return new IteratorUtil.FilterIterator<Attributable>(SummaRoot.current().getCurrencyFacade().getAllAttributables()) {
			@Override
			public boolean accept(Attributable attributable) {
				// Narrows the facade's attributables to the same two types that checkAccessibility
				// allows.
				return (attributable instanceof CurrencyConversionFolder ||
						attributable instanceof CurrencyConversion);
			}
		};
	}

	@Override
	protected DefaultIdentifiable doCreateElement(String category, @NotNull Name name,
												  String externalSystemID, String idAttribute, int childIndex,
												  @NotNull StructureColumnHandler columnHandler,
												  @NotNull RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		DefaultIdentifiable parent = null;
		// A parent is looked up, with a write-permission check, only when a parent id attribute is
		// given. If none is given or the lookup yields null, the conversion root is used instead.
		if (idAttribute != null)
			parent = findIdentifiable(externalSystemID, idAttribute, ObjectHandler.PermissionCheckType.WRITE,
					rowContext.getAttributableCache());

		// The name is checked for both categories, although only createFolder uses it.
		checkNameNotEmpty((NameData) name);

		if (parent == null)
			parent = (DefaultIdentifiable) SummaRoot.current().getCurrencyFacade().getCurrencyConversionRoot();

		try {
			// Only a folder can be a parent; a conversion named as parent is rejected before
			// anything is created.
			if (!(parent instanceof CurrencyConversionFolder)) {
				throw LNActionException.createInternalError(
						UIText.textDE("Das Element '%1' ist nicht als Parent geeignet!")
								.param("%1", parent.getName()).build());
			}
		} catch (LNActionException e) {
			throw passException(e);
		}

		try {
			// "ExchangeRateTable" creates a conversion from the currency columns and "Folder"
			// creates a folder from the name. Any other category ends in the error below.
			if (Util.equals(category, categoryName))
				return (DefaultIdentifiable) createConversion((CurrencyConversionFolder) parent, childIndex, columnHandler, rowContext);
		} catch (LNActionException e) {
			throw passException(e);
		}
		if (Util.equals(category, "Folder"))
			return (DefaultIdentifiable) createFolder(name, (CurrencyConversionFolder) parent, childIndex);
		throw LNActionException.createInternalError(
				UIText.textDE(
						"F\u00fcr die Kategorie '" + categoryName + "' wurde " +
								"der unbekannte Typ '%1' f\u00fcr die Neuanlage angegeben!")
						.param("%1", Text.safeValueOf(category)).build());
	}

	@Override
	protected void moveElement(String externalSystemId, String idAttribute, int childIndex,
							   @NotNull RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		// The old parent is read before any change, so the checks below run only when the parent
		// actually changes. A move within the same folder skips them and only reorders through
		// placeChild.
		Folder oldParent = ((FolderElement) getElement()).getParent();

		DefaultIdentifiable newParent;
		// "[ROOT]" selects the conversion root; any other value must resolve with write permission
		// or the search throws. idAttribute must not be null here.
		if (idAttribute.equals("[ROOT]")) {
			newParent = (DefaultIdentifiable) SummaRoot.current().getCurrencyFacade().getCurrencyConversionRoot();
		} else {
			newParent = searchIdentifiableThrowException(externalSystemId, idAttribute,
					ObjectHandler.PermissionCheckType.WRITE, rowContext.getAttributableCache());
		}

		try {
			if (!Util.equals(oldParent, newParent)) {
				// Runs before the permission and type checks and before setParent, so a rejected
				// move leaves the tree unchanged.
				checkNotAncestor((FolderElement) getElement(), (FolderElement) newParent);
				if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES)) {
					throw LNActionException.createInternalError(
							UIText.DE("Sie haben nicht die Berechtigung Wechselkurse oder Ordner zu verschieben!"));
				}
				if (!(newParent instanceof CurrencyConversionFolder)) {
					throw LNActionException.createInternalError(
							UIText.textDE("Das Element '%1' ist nicht als Parent f\u00fcr das Element '%2' geeignet!")
									.param("%1", newParent.getName())
									.param("%2", getElement().getName()).build());
				}
				((FolderElement) getElement()).setParent((Folder) newParent);
			}
		} catch (LNActionException e) {
			throw passException(e);
		}

		// The index is applied after reparenting, so it refers to the new parent's children.
		placeChild((CurrencyConversionFolder) newParent, (FolderElement) getElement(), childIndex);
	}

	@Override
	public LicenseModule getLicenseModule(Identifiable identifiable) {
		return LicenseModule.FI_BASIS;
	}

	@Override
	protected Permission getModifyPermission() {
		return SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES;
	}

	@Override
	protected Permission getReadPermission(DefaultIdentifiable identifiable) {
		return SummaPermissions.CurrencyPermissions.SHOW_CURRENCY;
	}

	@Override
	protected void setRowFormatID(int rowFormatID) throws LNActionException {
		// Row formats are not supported for this category, so every call throws.
		throw LNActionException.createInternalError(
				UIText.textDE("F\u00fcr das Element '%1' " +
						"kann die RowFormatID nicht gesetzt werden!").param("%1", getElement().getName()).build());
	}

	@Override
	protected void setSymbol(Symbol symbol) throws LNActionException {
		// Icons are not supported for this category either; every call throws.
		throw LNActionException.createInternalError(
				UIText.textDE("F\u00fcr das Element '%1' " +
						"kann das Icon nicht gesetzt werden!").param("%1", getElement().getName()).build());
	}

	@Override
	protected void addSpecificColumnsForOutput(Map<String, DataType> columnsMap) {
		// The four currency columns are always declared as unlimited text, and every rate column
		// is added only when hasExchangeRateColumns() is true.
		columnsMap.put(sourceCurrencyIdColumn, VARCHAR_UNLIMITED);
		columnsMap.put(sourceCurrencyAttributeColumn, VARCHAR_UNLIMITED);
		columnsMap.put(targetCurrencyIdColumn, VARCHAR_UNLIMITED);
		columnsMap.put(targetCurrencyAttributeColumn, VARCHAR_UNLIMITED);

		if (hasExchangeRateColumns()) {
			for (ExchangeRateColumn exchangeRateColumn : ExchangeRateColumn.values()) {
				columnsMap.put(exchangeRateColumn.getName(), exchangeRateColumn.getDataType());
			}
		}
	}

	boolean hasExchangeRateColumns() {
		// Rate columns are requested either by name ("ExchangeRates") or by the wildcard "*".
		return additionalColumnsForOutput.contains("ExchangeRates") || additionalColumnsForOutput.contains("*");
	}

	@Override
	@NotNull
	protected OutputElementContainer createOutputElement(@NotNull DefaultIdentifiable currencyEntry) {
		// An element without a parent is written as a root. Otherwise folders pass "Folder" where
		// conversions pass categoryName, and both are positioned among their parent's children.
		Folder parent = ((FolderElement) currencyEntry).getParent();
		if (parent == null)
			return OutputElementContainer.createForRootElement(currencyEntry, categoryName, "Folder");
		if (currencyEntry instanceof CurrencyConversionFolder)
			return OutputElementContainer.create(currencyEntry, parent, parent.getChildren(),
					"Folder", categoryName, null, null);
		else
			return OutputElementContainer.create(currencyEntry, parent, parent.getChildren(), categoryName, categoryName, null, null);
	}

	@Override
	protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable identifiable) {
		// Only conversions have column values to write; folders get the shared empty writer.
		if (identifiable instanceof CurrencyConversion) {
			return Collections.<ElementColumnWriter<?>>singletonList(new ExchangeRateColumnWriter((CurrencyConversion) identifiable, hasExchangeRateColumns()));
		} else {
			return Collections.<ElementColumnWriter<?>>singletonList(ElementColumnWriter.EMPTY_WRITER);
		}
	}

	private static void checkNotAncestor(FolderElement checked, FolderElement possibleAncestor) throws LNActionException {
		try {
			// Walks up from the proposed parent until getParent returns null. For example, moving
			// folder A into its child B visits B and then A, finds A and throws, which prevents a
			// cycle.
			while (possibleAncestor != null) {
				if (Util.equals(checked, possibleAncestor)) {
					throw LNActionException.createInternalError(
							UIText.textDE("Das Element '%1' kann nicht als sein eigener Vorg\u00e4nger fungieren!")
									.param("%1", checked.getName()).build());
				}
				possibleAncestor = possibleAncestor.getParent();
			}
		} catch (LNActionException e) {
			throw passException(e);
		}
	}

	private static CurrencyConversion createConversion(CurrencyConversionFolder newParent, int childIndex,
													   StructureColumnHandler columnHandler,
													   RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		// The search is filtered to TransactionCurrency, and the result must also be a
		// user-defined transaction currency. Otherwise the error reports the ID column's value as
		// not found.
		String sourceCurrencyExternalSystemId = rowContext.getAttribute(columnHandler.getStringValueFor(sourceCurrencyAttributeColumn, rowContext));
		String sourceCurrencyIdAttribute = columnHandler.getStringValueFor(sourceCurrencyIdColumn, rowContext);
		Identifiable transactionCurrency = new CurrencyElementHandler(Collections.<String>emptySet())
				.searchIdentifiableThrowException(
						sourceCurrencyExternalSystemId,
						sourceCurrencyIdAttribute,
						ObjectHandler.PermissionCheckType.READ,
						rowContext.getAttributableCache(),
						identifiable -> identifiable instanceof TransactionCurrency);
		try {
			if (!((transactionCurrency instanceof TransactionCurrency) &&
					((TransactionCurrency) transactionCurrency).isUserDefinedTransactionCurrency())) {
				throw LNActionException.createInternalError(
						UIText.textDE("Die Quellw\u00e4hrung '%1' konnte nicht gefunden werden!")
								.param("%1", Text.safeValueOf(sourceCurrencyIdAttribute)).build());
			}
		} catch (LNActionException e) {
			throw passException(e);
		}


		// The target is looked up in the same way but must be a DisplayCurrency; no user-defined
		// condition applies.
		String targetCurrencyExternalSystemId = rowContext.getAttribute(columnHandler.getStringValueFor(targetCurrencyAttributeColumn, rowContext));
		String targetCurrencyIdAttribute = columnHandler.getStringValueFor(targetCurrencyIdColumn, rowContext);
		Identifiable displayCurrency = new CurrencyElementHandler(Collections.<String>emptySet())
				.searchIdentifiableThrowException(
						targetCurrencyExternalSystemId,
						targetCurrencyIdAttribute,
						ObjectHandler.PermissionCheckType.READ,
						rowContext.getAttributableCache(),
						identifiable -> identifiable instanceof DisplayCurrency);
		try {
			if (!(displayCurrency instanceof DisplayCurrency)) {
				throw LNActionException.createInternalError(
						UIText.textDE("Die Zielw\u00e4hrung '%1' konnte nicht gefunden werden!")
								.param("%1", Text.safeValueOf(targetCurrencyIdAttribute)).build());
			}
		} catch (LNActionException e) {
			throw passException(e);
		}

		// The facade creates the conversion under newParent, and placeChild then moves it to the
		// requested index.
		CurrencyConversion conversion = SummaRoot.current().getCurrencyFacade().
				createCurrencyConversion((TransactionCurrency) transactionCurrency,
						(DisplayCurrency) displayCurrency,
						newParent);
		placeChild(newParent, conversion, childIndex);
		return conversion;
	}

	private static CurrencyConversionFolder createFolder(Name name, CurrencyConversionFolder newParent, int childIndex) {
		// The row's name is wrapped as NameAndAttributes before the facade creates the folder
		// under newParent.
		CurrencyConversionFolder child = SummaRoot.current().getCurrencyFacade().createCurrencyConversionFolder(
				newParent, (NameData) NameAndAttributes.valueOf(name));
		placeChild(newParent, child, childIndex);
		return child;
	}

	private static void placeChild(CurrencyConversionFolder parent, FolderElement element, int childIndex) {
		// calcInsertChildIndex converts the row's child index into a position among the parent's
		// current children. A result of -1 leaves the element where the facade put it.
		int absoluteElementIndex = calcInsertChildIndex(element, childIndex, parent.getChildren());
		if (absoluteElementIndex != -1)
			parent.moveChildToIndex(element, absoluteElementIndex);
	}

	/**
	 * Returns the given exception unchanged; callers throw the result.
	 */
	private static LNActionException passException(LNActionException e) {
		return e;
	}

	/**
	 * Pairs one time level with one month of its range, giving one output block per pair.
	 */
	private static class TimeLevelMonth {
		private final TimeLevel timeLevel;
		private final Month month;

		private TimeLevelMonth(TimeLevel timeLevel, Month month) {
			this.timeLevel = timeLevel;
			this.month = month;
		}

		public TimeLevel getTimeLevel() {
			return timeLevel;
		}

		public Month getMonth() {
			return month;
		}
	}

	private static class ExchangeRateColumnWriter extends ElementColumnWriter<CurrencyConversion> {
		/**
		 * Makes hasNextColumnBlock true before the first block, so every conversion produces at
		 * least one block even when no time-level months are queued.
		 */
		boolean firstBlock = true;
		private final Iterator<TimeLevelMonth> rowIterator;

		ExchangeRateColumnWriter(CurrencyConversion currencyConversion, boolean columnHasExchangeRateColumns) {
			super(currencyConversion);
			// With rate columns requested, every month of every time level is queued up front. For
			// example, two levels of twelve months each give 24 blocks, and without rate columns
			// exactly one block with no rate values is produced.
			if (columnHasExchangeRateColumns) {
				List<TimeLevelMonth> timeLevelMonths = new ArrayList<>();
				// The iterator is raw, so each entry is cast to TimeLevel.
				Iterator it = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
				while (it.hasNext()) {
					TimeLevel timeLevel = (TimeLevel) it.next();
					for (Month month : timeLevel.getMonthRange())
						timeLevelMonths.add(new TimeLevelMonth(timeLevel, month));
				}
				this.rowIterator = timeLevelMonths.iterator();
			} else {
				this.rowIterator = IteratorUtil.getEmptyIterator();
			}
		}

		@Override
		protected boolean hasNextColumnBlock() {
			return rowIterator.hasNext() || firstBlock;
		}

		@Override
		protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException {
			// Calling past the last block is a misuse and fails instead of writing an empty block.
			if (!hasNextColumnBlock()) {
				throw new NoSuchElementException("snh: iterator has no elements.");
			}

			try {
				if (firstBlock) {
					firstBlock = false;
				}

				// In the single block of a writer with nothing queued, this is false and no rate
				// column is set.
				if (rowIterator.hasNext()) {
					TimeLevelMonth time = rowIterator.next();

					if (time.getTimeLevel() != null) {
						// The data level is written as its object id, with the matching attribute
						// column set to null.
						handler.setValue(DATA_LEVEL_ID_ATTRIBUTE.getName(),
								(String) null);
						handler.setValue(DATA_LEVEL_ID.getName(),
								Long.toString(time.getTimeLevel().getObjectID()));
						if (time.getMonth() != null) {
							handler.setValue(PERIOD.getName(),
									ColumnValueParser.formatMonth(time.getMonth()));
							// Rates are read from the conversion for this level and month and
							// written as Double.toString text.
							handler.setValue(CLOSING_EXCHANGE_RATE.getName(),
									Double.toString(getElement().getEndRate(time.getTimeLevel(), time.getMonth())));
							handler.setValue(AVERAGE_EXCHANGE_RATE.getName(),
									Double.toString(getElement().getAverageRate(time.getTimeLevel(), time.getMonth())));

							// Mirrors the rule in applyRates: only the actual time level has a YTD
							// rate, so other levels set no YTD value in their block.
							if (time.getTimeLevel() instanceof ActualTimeLevel) {
								handler.setValue(YTD_EXCHANGE_RATE.getName(),
										Double.toString(getElement().getYearToDateRate(time.getMonth())));
							}
						}
					}
				}
			} catch (RowOutputHandler.OutputRowFilteredException e) {
				throw (RowOutputHandler.OutputRowFilteredException) passException(e);
			}
		}

		@Override
		protected void fillStaticValuesOnce(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException {
			// Both currencies are written as plain object ids, with their attribute columns set to
			// null.
			handler.setValue(sourceCurrencyAttributeColumn, (String) null);
			handler.setValue(sourceCurrencyIdColumn, Long.toString(getElement().getTransactionCurrency().getObjectID()));
			handler.setValue(targetCurrencyAttributeColumn, (String) null);
			handler.setValue(targetCurrencyIdColumn, Long.toString(getElement().getDisplayCurrency().getObjectID()));
		}

		@Override
		protected void clearColumnValues(RowOutputHandler handler) {
			// Clears the four currency columns and every rate column, whether or not rate columns
			// were declared for output.
			for (String columnName : new String[]{
					sourceCurrencyIdColumn,
					sourceCurrencyAttributeColumn,
					targetCurrencyIdColumn,
					targetCurrencyAttributeColumn}) {
				handler.clearValue(columnName);
			}
			for (ExchangeRateColumn exchangeRateColumn : ExchangeRateColumn.values()) {
				handler.clearValue(exchangeRateColumn.getName());
			}
		}

		/**
		 * Returns the given exception unchanged; processNextColumnBlock casts the result back to
		 * the filtered-row exception it caught.
		 */
		private static Exception passException(Exception e) {
			return e;
		}

	}
}

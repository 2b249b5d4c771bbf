/*
 * Fills an Excel report template by resolving placeholder keys and account values for the cell
 * contents held by the parent handler. Each placeholder is resolved through its constraint in the
 * supplied placeholder map, and the caller's value map supplies the kinds the user chooses. build
 * first checks that every placeholder resolves. It then has each cell content replace itself with
 * this builder passed as its handler, and feeds value cells into the row/column handler manager.
 * Errors are gathered and thrown together as one ExcelException.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.excel.columnrowhandler.ColumnRowHandlerManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.reporting.items.AbstractExcelReportingFillCommand;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCellContent;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueFunction;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint.ChoosablePeriod;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint.FixedIdentifiableView;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint.FixedPeriod;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint.Special;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.plaf.jre.service.excel.poi.POIWorkbook;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

@SuppressWarnings("unchecked")
public class ExcelReportingBuilder extends AbstractParserHandler {
	/**
	 * User-supplied values keyed by placeholder key: an IdentifiableView for Special constraints
	 * and a Period for ChoosablePeriod ones; the other constraint kinds don't read this map.
	 */
	private Map placeholderValues;

	/**
	 * Source of the constraints that getValue(ExcelReportingPlaceholderKey) looks up; it is a
	 * different map from the fresh, empty one handed to the parent constructor.
	 */
	private ExcelReportingPlaceholderMap placeholderMap2;
	private EdgarPermissionChecker permissionChecker = new EdgarPermissionChecker();
	/**
	 * Read once at construction from the current SummaRoot's time level model, and used to split
	 * each requested period into actual and planning parts.
	 */
	private ActualTimeLevel actualTimeLevel;

	public ExcelReportingBuilder(ExcelReportingPlaceholderMap placeholderMap,
			final Map placeholderValues) {
		super(new ExcelReportingPlaceholderMap());

		this.placeholderMap2 = placeholderMap;
		this.placeholderValues = placeholderValues;
		this.actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
	}

	/**
	 * Resolves a placeholder by the type of its constraint. Fixed views and the chosen Special
	 * view become loaded Identifiables, and fixed and chosen periods are converted through the
	 * constraint's periodicity. Any other constraint type, including a missing constraint
	 * (instanceof fails on null), ends in ClassCastException.
	 */
	@Override
	public Object getValue(ExcelReportingPlaceholderKey key) {
		ExcelReportingPlaceholderConstraint constraint = placeholderMap2.getConstraint(key);

		if (constraint instanceof FixedIdentifiableView) {
			FixedIdentifiableView fixedIV = (FixedIdentifiableView) constraint;
			return getIdentifiableById(fixedIV.getIdentifiableView().getObjectID());

		} else if (constraint instanceof FixedPeriod) {
			FixedPeriod fixedPeriod = (FixedPeriod) constraint;
			return convertFixedPeriod(fixedPeriod);

		} else if (constraint instanceof Special) {
			return toIdentifiable(placeholderValues.get(key));
		} else if (constraint instanceof ChoosablePeriod) {
			ChoosablePeriod choosablePeriod = (ChoosablePeriod) constraint;

			Period actualChoosenTime = (Period)placeholderValues.get(key);
			return convertChoosablePeriod(choosablePeriod, actualChoosenTime);
		} else {
			throw new ClassCastException();
		}
	}

	/**
	 * Looks up an account value for the base period split into actual and planning parts at the
	 * builder's actual time level. When no split exists, or the value is undefined or unlimited, a
	 * zero with no decimals is returned instead of null, so the cell still receives a number.
	 */
	@Override
	public FormattedNumber getValue(AccountValueKey key, TimeLevel baseLevel, Period basePeriod,
			byte planningType) {
		// Passed to processValue only; its contents are not read afterwards here.
		AccountValueKey.ParameterHolder pholder = new AccountValueKey.ParameterHolder();
		Period[] calculatedPeriods = AccountValueAccessBridge.calculateActualAndPlanningPart(baseLevel,
				this.actualTimeLevel, basePeriod);
		if (calculatedPeriods != null) {
			ValueElement ve = AccountValueAccessBridge.processValue(key, calculatedPeriods, planningType,
					pholder);
			if (!ve.isUndefined() && !ve.isUnlimited()) {
				// value type 3 denotes a percentage value
				if (ve.getValueType() == 3) {
					return new UnitNumber(ve.getValue(), ve.getDecimalDigits(), true, "%");
				}
				return new FormattedNumber(ve.getValue(), ve.getDecimalDigits(), true);
			}
		}
		return new FormattedNumber(0L, 0, true); 
	}

	/**
	 * Every placeholder must resolve before any cell is touched. Cell failures are then collected
	 * rather than thrown, so every cell is attempted and all problems are reported at once.
	 */
	public void build(ColumnRowHandlerManager columnRowHandlerManager) throws ExcelException {
		List errors = new ArrayList();

		// Check that every placeholder has a value
		Iterator iter = super.getPlaceholderMap().getPlaceholders().iterator();
		while (iter.hasNext()) {
			ExcelReportingPlaceholderKey key = (ExcelReportingPlaceholderKey) iter.next();

			// A placeholder with an unmatched constraint type throws ClassCastException here
			// instead of being added to the error list.
			if (getValue(key) == null) {
				errors.add(new ExcelException(UIText.textDE(
						"Für die Variable '%1' ist kein Wert angegeben!").param("%1",
						Text.safeValueOf(key.toString())).build()));
			}
		}

		// throw exception if any errors were collected
		errors.addAll(getExceptions());
		// Stops before any cell is replaced if placeholder errors or the parent's own exceptions
		// exist.
		reportErrors(errors);

		ExcelReportingCellContent[] allContents = getAllCellContents();
		for (int i = 0; i < allContents.length; i++) {
			ExcelCell cell;

			try {
				ExcelReportingCellContent content = allContents[i];
				// Passes this builder as the handler the content uses to resolve its replacement.
				content.replace(this);

				if (content instanceof ExcelReportingValueFunction) {
					cell = content.getCell();
					// Only value functions hand their numeric result to the manager, which the
					// row/column deletion step below works on.
					columnRowHandlerManager.addValue(cell, cell.getDoubleValue());
				}
			} catch (ExcelException e) {
				errors.add(e);
			}

		}

		// Runs even when some cells failed, and before the collected errors are thrown.
		columnRowHandlerManager.deleteRowsAndOrColumnsIfNecessary();

		// throw exception if any errors were collected
		reportErrors(errors);
	}

	/**
	 * Applies each fill command to the workbook in COMPARATOR order and reports whether there were
	 * any. With none, the workbook is left unchanged and false is returned.
	 */
	public boolean modifySheetSizes(ExcelWorkbook workbook,
			ColumnRowHandlerManager columnRowHandlerManager) throws ExcelException {

		List cellContents = collectFillCommands();
		if (cellContents.size() <= 0) {
			return false;
		}

		// For Excel 2007 workbooks backed by POI, cell formulas are replaced before any fill
		// command modifies a sheet.
		if (workbook.getWorkbookExcelVersion() == ExcelVersion.EXCEL_2007
				&& workbook instanceof POIWorkbook) {
			((POIWorkbook) workbook).replaceCellFormulasForExcel2007();
		}

		Iterator iter = cellContents.iterator();

		while (iter.hasNext()) {
			AbstractExcelReportingFillCommand fillCommand = (AbstractExcelReportingFillCommand) iter.next();
			fillCommand.modifySheet(this, columnRowHandlerManager);
		}

		return true;
	}

	/**
	 * Turns a denied permission into an ExcelException tied to the given cell, so the failure
	 * carries that cell's location.
	 */
	@Override
	public void checkPermission(Identifiable identifiable, ExcelCell cell) throws ExcelException {
		try {
			permissionChecker.checkPermission(identifiable);
		} catch (EdgarPermissionChecker.NoPermissionException e) {
			throw ExcelUtil.buildException(cell, e);
		}
	}

	private Identifiable getIdentifiableById(long id) {
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(id);
	}

	private Identifiable toIdentifiable(Object obj) {
		return getIdentifiableById(((IdentifiableView) obj).getObjectID());
	}

	private Period convertFixedPeriod(FixedPeriod key) {
		return key.getPeriodicity().convertPeriod(key.getMonthRange());
	}
	
	private Period convertChoosablePeriod(ChoosablePeriod key, Period actualChoosen) {
		return key.getPeriodicity().convertPeriod(actualChoosen);
	}

	
	/**
	 * Throws a single exception combining all messages under one heading; an empty list does
	 * nothing.
	 */
	private void reportErrors(List errors) throws ExcelException {
		if (!errors.isEmpty()) {
			throw new ExcelException(JREExcelUtil.getMessage(
					UIText.DE("Beim Erzeugen des Berichtes sind folgende Fehler aufgetreten:"), errors));
		}
	}

	/**
	 * Keeps only the fill commands among all cell contents and sorts them, so modifySheetSizes
	 * applies them in a fixed order.
	 */
	private List collectFillCommands() {
		ExcelReportingCellContent[] allContents = getAllCellContents();
		List cellContents = new ArrayList();

		for (int i = 0; i < allContents.length; i++) {
			ExcelReportingCellContent content = allContents[i];
			if (content instanceof AbstractExcelReportingFillCommand) {
				cellContents.add((AbstractExcelReportingFillCommand) content);
			}
		}
		Collections.sort(cellContents, AbstractExcelReportingFillCommand.COMPARATOR);

		return cellContents;
	}

}

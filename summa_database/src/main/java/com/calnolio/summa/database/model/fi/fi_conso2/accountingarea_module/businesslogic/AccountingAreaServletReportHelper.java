package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TranslatableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The overview tables of the accounting areas (the consolidatable companies) and their business
 * units. Names link to the elements.
 */
public final class AccountingAreaServletReportHelper {

	private AccountingAreaServletReportHelper() {
	}

	/**
	 * The business units of the accounting area with the given object ID, in the order of its tree.
	 */
	@NotNull
	public static SimpleTableReport createBusinessUnitSimpleTableReport(long accountingAreaOID) {
		AccountingArea area = IdentifiableManager.current().getIdentifiableThrowRuntimeException(accountingAreaOID);
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Kostenstelle"));
		for (Iterator<BusinessUnit> it = area.getBusinessUnitIterator(); it.hasNext(); ) {
			addNameCell(report.addRow(), it.next());
		}
		report.setHeadLine(UIText.textDE("Der Buchungskreis '%1' enth\u00e4lt folgende Kostenstellen:")
				.param("%1", area.getNameData()).build());
		return report;
	}

	/**
	 * The accounting areas with their kind and number of business units.
	 *
	 * @param withConsolidationAccountingAreas whether the accounting areas for consolidation
	 *                                         bookings are listed too
	 */
	@NotNull
	public static SimpleTableReport createConsolidatableReport(boolean withConsolidationAccountingAreas) {
		AccountingAreaFacade facade = SummaRoot.current().getAccountingAreaFacade();
		Iterator<AccountingArea> areas = withConsolidationAccountingAreas
				? facade.getAccountingAreasAndConsolidationAccountingAreas()
				: facade.getAccountingAreasWithoutConsolidationAreas();

		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Buchungskreis"));
		report.addLeftColumn(UIText.DE("Art"));
		report.addRightColumn(UIText.DE("Kostenstellen"));
		while (areas.hasNext()) {
			AccountingArea area = areas.next();
			SimpleTableReport.Row row = report.addRow();
			addNameCell(row, area);
			AccountingAreaElementMetaData type = getType(area);
			if (type == null) {
				row.addValue(null);
			} else {
				row.addValue(type.getLabelName(), type.getLabelSymbol(), null);
			}
			row.addValue(Integer.valueOf(IteratorUtil.getIterationCount(area.getBusinessUnitIterator())));
		}
		report.setHeadLine(UIText.DE("Folgende Buchungskreise sind in der Datenbank angelegt:"));
		return report;
	}

	/**
	 * The kinds of elements of the accounting areas (folders aside), each with the number of its
	 * elements in the model.
	 */
	@NotNull
	public static SimpleTableReport createConsolidatableCategoryReport() {
		Map<AccountingAreaElementMetaData, Integer> counts = new EnumMap<>(AccountingAreaElementMetaData.class);
		AccountingAreaFacade facade = SummaRoot.current().getAccountingAreaFacade();
		for (Iterator<AccountingAreaElement> it = IteratorUtil.getTreeIterator(facade); it.hasNext(); ) {
			AccountingAreaElementMetaData type = getType(it.next());
			if (type != null) {
				counts.merge(type, 1, Integer::sum);
			}
		}

		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Element"));
		report.addRightColumn(UIText.DE("Anzahl"));
		for (AccountingAreaElementMetaData type : AccountingAreaElementMetaData.values()) {
			if (type == AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER) {
				continue;
			}
			SimpleTableReport.Row row = report.addRow();
			row.addValue(type.getLabelName(), type.getLabelSymbol(), null);
			row.addValue(counts.getOrDefault(type, 0));
		}
		report.setHeadLine(UIText.DE("Die Buchungskreise enthalten folgende Elemente:"));
		return report;
	}

	/** The name of the element, with its symbol, linking to the element. */
	public static void addNameCell(@NotNull SimpleTableReport.Row row, @NotNull Identifiable element) {
		IdentifiableView view = element.createIdentifiableView();
		Symbol symbol = view.getSymbol();
		row.addValue(new TranslatableView<Data>(view), symbol,
				InternalURL.create(element.getObjectID()).toString());
	}

	/** The kind of the element by its class; null for a class no kind names. */
	@Nullable
	private static AccountingAreaElementMetaData getType(@NotNull AccountingAreaElement element) {
		String className = element.getClass().getName();
		for (AccountingAreaElementMetaData type : AccountingAreaElementMetaData.values()) {
			if (type.getDelegateClassName().equals(className)) {
				return type;
			}
		}
		return null;
	}
}

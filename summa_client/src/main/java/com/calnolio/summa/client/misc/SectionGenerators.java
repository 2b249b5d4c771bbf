package com.calnolio.summa.client.misc;

import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.sarah.shared.misc.MultidimensionalTreeSectionClass;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.sections.counterbooking.CounterBookingRulesSection;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.salestax.SalesTaxSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers shared by the section generators: the checks that the current user can see what a
 * section needs before it is built.
 */
public final class SectionGenerators {

	/** Checks that data a section needs exists and is visible to the current user. */
	public static class PermissionChecker {

		public enum PermissionsToCheck {
			HAS_ACTIVATED_TIME_LEVEL, ORGANISATION_ELEMENT_EXISTS, VALUATION_LEVEL_EXISTS, HAS_GROUP_PERMISSION
		}

		private final Set<PermissionsToCheck> checks = EnumSet.noneOf(PermissionsToCheck.class);

		public PermissionChecker(@NotNull PermissionsToCheck... checks) {
			for (PermissionsToCheck check : checks) {
				this.checks.add(check);
			}
		}

		/** The first check that fails, or null when all pass. */
		@Nullable
		public PermissionsToCheck findFailedCheck() {
			DimensionAccess access = DimensionAccess.getInstance();
			for (PermissionsToCheck check : checks) {
				boolean passed;
				switch (check) {
					case HAS_ACTIVATED_TIME_LEVEL:
						passed = !access.getTimeLevelList(false).isEmpty();
						break;
					case ORGANISATION_ELEMENT_EXISTS:
						// the root folder a new model gets counts: the first elements are created below it
						passed = access.getFilteredOrganisationElementDataModel().getRoot() != null;
						break;
					case VALUATION_LEVEL_EXISTS:
						passed = access.getValuationLevelTreeDataModel().getRoot().getChildCount() > 0;
						break;
					default:
						passed = !access.getConsolidationAreaDataModel().findAllGroups().isEmpty();
				}
				if (!passed) {
					return check;
				}
			}
			return null;
		}
	}

	/**
	 * The print header of a financial section: the shown consolidatable, time level, valuation
	 * level, currencies and period, and (if asked) the unit of the values.
	 */
	public static class FinancialSectionHeaderCreator implements Explorer.HeaderCreator {

		private final ClarkAppFrameViewConfig viewConfig;
		private final boolean showUnit;
		private final FinancialViewConfigContext context;

		public FinancialSectionHeaderCreator(@NotNull ClarkAppFrameViewConfig viewConfig, boolean showUnit,
				@NotNull FinancialViewConfigContext context) {
			this.viewConfig = viewConfig;
			this.showUnit = showUnit;
			this.context = context;
		}

		@NotNull
		@Override
		public HeaderFooter createHeader() {
			List<String> parts = new ArrayList<>();
			Object consolidatable = context.getOrganisationElement() != null ? context.getOrganisationElement()
					: viewConfig.getFirstEnabledConsolidatable();
			addPart(parts, consolidatable);
			addPart(parts, context.getTimeLevel());
			addPart(parts, context.getValuationLevel());
			addPart(parts, context.getTransactionCurrency());
			addPart(parts, context.getDisplayCurrency());
			try {
				addPart(parts, context.getTotalPeriod().getShortName());
			} catch (IllegalArgumentException e) {
				// no value column, so no period to show
			}
			String text = String.join(", ", parts);
			if (showUnit && context.getUnitUIText() != null) {
				text = text + " (" + DisplayDataFormatContextManager.toDisplayString(context.getUnitUIText()) + ")";
			}
			StringHeaderFooterPart part = new StringHeaderFooterPart(Text.valueOf(text));
			part.setFont(LookAndFeel.FONT_PRINT_HEADER);
			HeaderFooter header = new HeaderFooter(true);
			header.setCenterComponent(part);
			return header;
		}

		private static void addPart(List<String> parts, @Nullable Object part) {
			if (part != null && !part.toString().isEmpty()) {
				parts.add(part.toString());
			}
		}
	}

	/** Builds the sales tax section, which needs a readable time level and financial area. */
	public static class SalesTaxSectionGenerator implements SectionGenerator {

		@Override
		public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {
			checkImplicitSectionAccessPermissions(sectionClass.getName(), TreeDimension.TIME_LEVEL, TreeDimension.FINANCIAL_AREA);
			Data name = sectionClass.getName();
			NameData<?> nameData = name instanceof NameData ? (NameData<?>) name
					: Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString(name));
			return new SalesTaxSection(config, sectionClass.getKey(), nameData, sectionClass.getSymbol());
		}
	}

	/** Builds the counter booking rules section, which shows the journal's rules by time level and financial area. */
	public static class CounterBookingRulesSectionGenerator implements SectionGenerator {

		@Override
		public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {
			checkImplicitSectionAccessPermissions(sectionClass.getName(),
					new PermissionChecker(PermissionChecker.PermissionsToCheck.HAS_ACTIVATED_TIME_LEVEL), TreeDimension.TIME_LEVEL,
					TreeDimension.FINANCIAL_AREA);
			CounterBookingRulesSection section = new CounterBookingRulesSection(config, sectionClass.getKey(), sectionClass.getName(),
					sectionClass.getSymbol(), ((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID());
			section.journalChanged();
			return section;
		}
	}

	/**
	 * Builds the section of a multidimensional tree: the explorer over the inner tree of the dimension elements
	 * chosen in its header. Throws, listing what is missing, when the user can't see one of the tree's dimensions.
	 */
	public static class MultidimensionalTreeSectionGenerator implements SectionGenerator {

		@Override
		public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {
			StringBuilder missing = new StringBuilder();
			for (TreeDimension dimension : ((MultidimensionalTreeSectionClass) sectionClass).getDimensions()) {
				TreeDimensionUtil util = TreeDimensionUtils.get(dimension);
				if (!util.isAccessible()) {
					missing.append('\n').append(DisplayDataFormatContextManager.toDisplayString(util.getInaccessibleMessage()));
				}
			}
			if (missing.length() > 0) {
				throw new InsufficientSectionAccessException(
						DisplayDataFormatContextManager.toDisplayString(UIText.DE("Ihnen fehlen die Berechtigungen zum:")) + missing);
			}
			return new MultiDimensionalExplorerDetailSection(config, (MultidimensionalTreeSectionClass) sectionClass);
		}
	}

	private SectionGenerators() {
	}

	/**
	 * Throws when the current user can't read any element of one of the given dimensions, which
	 * the section shows its data by.
	 */
	public static void checkImplicitSectionAccessPermissions(@Nullable Object sectionName, @NotNull TreeDimension... dimensions)
			throws InsufficientSectionAccessException {
		checkImplicitSectionAccessPermissions(sectionName, new PermissionChecker(), dimensions);
	}

	/** As above, and throws when one of the checker's checks fails. */
	public static void checkImplicitSectionAccessPermissions(@Nullable Object sectionName, @NotNull PermissionChecker checker,
			@NotNull TreeDimension... dimensions) throws InsufficientSectionAccessException {
		DimensionAccess access = DimensionAccess.getInstance();
		for (TreeDimension dimension : dimensions) {
			boolean readable;
			switch (dimension) {
				case TIME_LEVEL:
					readable = !access.getTimeLevelList(true).isEmpty();
					break;
				case ACCOUNTING_AREA:
					readable = access.getAccountingAreaDataModel().existAccountingAreas(true, false);
					break;
				case GROUP:
					readable = !access.getConsolidationAreaDataModel().findAllGroups().isEmpty();
					break;
				default:
					readable = access.getAccountingAreaDataModel().existAccountingAreas(true, true)
							|| access.getConsolidationAreaDataModel().existConsolidationAreas();
			}
			if (!readable) {
				throw new InsufficientSectionAccessException(
						"No read permission for any element of the dimension " + dimension + " needed by the section " + sectionName);
			}
		}
		PermissionChecker.PermissionsToCheck failed = checker.findFailedCheck();
		if (failed != null) {
			throw new InsufficientSectionAccessException("The section " + sectionName + " needs " + failed);
		}
	}
}

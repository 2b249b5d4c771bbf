package com.calnolio.summa.client.misc;

import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.util.EnumSet;
import java.util.Set;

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
						passed = access.getFilteredOrganisationElementDataModel().getRoot().getChildCount() > 0;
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

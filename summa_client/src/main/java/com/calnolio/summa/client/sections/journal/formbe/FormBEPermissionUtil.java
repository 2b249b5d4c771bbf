package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Picks the profit centers a form may use by default: the first ones of the financial area the
 * current user may book on.
 */
public final class FormBEPermissionUtil {

	public static final String PROFIT_CENTER = "profitCenter";

	/**
	 * Gives the value to store for a form parameter: the value set, except that an unset profit
	 * center becomes the first permitted profit center of the form's financial area.
	 */
	public static class PermittedValueFunction implements BiFunction<String, FormValueContext, Object> {
		@Nullable
		private final Object value;

		public PermittedValueFunction(@Nullable Object value) {
			this.value = value;
		}

		@Nullable
		public Object getValue() {
			return value;
		}

		@Override
		@Nullable
		public Object apply(String param, @Nullable FormValueContext context) {
			if (value == null && context != null && PROFIT_CENTER.equals(param)) {
				return findPermittedProfitCenter(context.getFinancialAreaTreeDataNode());
			}
			return value;
		}
	}

	private FormBEPermissionUtil() {
	}

	/** The first profit center of the area the current user may read and book on, or null. */
	@Nullable
	public static IdentifiableView findPermittedProfitCenter(@Nullable FinancialAreaTreeDataNode financialArea) {
		return DimensionAccess.getInstance().getFirstReadPermittedProfitCenter(financialArea);
	}

	/** The reference to the first permitted profit center of the area, or null. */
	@Nullable
	public static OrganisationElementTreeDataNode findSourceProfitCenterReference(@Nullable FinancialAreaTreeDataNode financialArea) {
		return DimensionAccess.getInstance().getFirstReadPermittedProfitCenterReference(financialArea);
	}
}

/*
 * Describes a reference to a profit-center target inside an area tree of T_AREA elements, with
 * child-parent support over OrganisationElement. It can revalidate its residual structure for one
 * account id.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import org.jetbrains.annotations.NotNull;

public interface FinancialAreaReference<T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends ProfitCenter>
        extends ProfitCenterReference<T_AREA, T_TARGET>, ChildParentSupportHolder<OrganisationElement> {

    void revalidateResidualStructure(@NotNull String accountId);

    @Override
    default boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder holder) {
        // Unlike FinancialArea, this also requires full value caching. Because of
        // short-circuiting, the saldo switch handler is not consulted at all when caching is off.
        return isFullValueCachingActivated() && (holder instanceof FinancialPosition) &&
                (LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition((FinancialPosition)holder));
    }

}

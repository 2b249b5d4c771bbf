package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * The organisation group of the Conso2 component is an organisation element that can be created within an organisation folder.
 * An organisation group consists of an unit group name and a currency. Its name and currency will be inherited to all children within that element.
 * Moreover, almost unit elements can be referenced and are represented within the component's organisation tree.
 * For example: An consolidation unit element represents an accounting area within the component's tree. Using a group as a container in-between
 * makes it possible to distinguish results in different dimensions.
 *
 */
public interface OrganisationGroup extends OrganisationElement, OrganisationElementValueProvider,
        FinancialConsolidatable, LegalEntityPartnerHolder, ValueCachingActivatable {

    /**
     * Retrieves all financial areas that are related to this organisation group either *contained in* if this
     * {@link OrganisationGroup} or in a {@link ConsolidationAccountingAreaValuationLevel} with an reaching down valuation
     * level or as a {@link ConsolidationAccountingAreaReference}.
     *
     * @return Iterator over all relatred financial areas.
     */
    @NotNull
    Iterator<FinancialArea> getAllRelatedFinancialAreas();

    /**
     * Unlike the iterator getter above, this has no nullability annotation, so the contract does
     * not rule out a null model.
     */
    FinancialPositionModel getFinancialPositionModel();

    /**
     * Redeclared from ValueCachingActivatable without a default body, so every implementation must
     * supply it.
     */
    @Override
    void activateValueCaching();

    /**
     * Checks whether it is an RetainedEarning position which is a saldo switch position and if consolidation saldo switch
     * is activated within this organisation group (if consolidation saldo switch != {@link com.calnolio.summa.shared.DBTag#GROUPNONE})
     *
     * @param valueHolder possibly a RetainedEarnings {@link FinancialPosition}
     * @return true for an RetainedEarning position, which is a saldo switch position within a organisation group and if
     * consolidation saldo switch is activated within this organisation group, i.e. the remote retained earning account can
     * be found in the group. Otherwise false.
     */
    @Override
    default boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) {
        // The instanceof test must stay first because it guards both casts, and a null valueHolder
        // fails it, so null yields false. Because of &&, the group-level activation check only
        // runs for saldo switch positions.
        return valueHolder instanceof FinancialPosition
                && LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition((FinancialPosition) valueHolder)
                && LedgerSaldoSwitchHandler.getInstance().isConsolidationSaldoSwitchActivatedFor(this, (FinancialPosition) valueHolder);
    }


}

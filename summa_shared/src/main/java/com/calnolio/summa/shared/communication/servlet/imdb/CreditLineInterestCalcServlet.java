/*
 * Declares a servlet contract with one read that reports a
 * CreditLineInterestBEDataProvider.AffectionState for a list of node views within an accounting
 * period.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBEDataProvider;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@Servlet( 543 )
public interface CreditLineInterestCalcServlet extends PackagedResponseServlet {


	/**
	 * The node list is marked nullable, while the period oid is a primitive long that cannot be
	 * null. The returned state carries no nullability annotation.
	 */
	@Read @MethodKey(544)
	public CreditLineInterestBEDataProvider.AffectionState readAffectionState(
            @Nullable List<IdentifiableView> aNodeViewList, long aAccountingPeriodOid )
        throws ServerAccessException;
}

/*
 * Remote read contract that lists the programs of one financial warehouse as identifiable views.
 * Its single method is marked @Read and reports failures as ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(1883)
public interface FinancialWarehouseServlet extends PackagedResponseServlet {

	@Read
	@MethodKey(1838)
	@NotNull
	List<? extends IdentifiableView> readProgramsAsIdentifiableViewList(long financialWarehouseOid)
			throws ServerAccessException;

}

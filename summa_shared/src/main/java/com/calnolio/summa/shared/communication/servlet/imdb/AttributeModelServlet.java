/*
 * Declares a single remote create operation that takes an OEM object's OID; it returns nothing and
 * reports failure only through ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

@Servlet(783)
public interface AttributeModelServlet extends PackagedResponseServlet {

	@Create
	@MethodKey(785)
	void createOEMAttribute(long oemOID) throws ServerAccessException;


}

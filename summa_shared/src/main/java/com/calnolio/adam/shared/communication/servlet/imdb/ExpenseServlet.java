/*
 * Declares one @Create call under @Servlet(1541) that passes a customer root node ID and a Name,
 * returning nothing.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.text.Name;

@Servlet(1541)
public interface ExpenseServlet extends PackagedResponseServlet {

    /**
     * name has no nullability annotation, unlike most Name parameters in the neighbouring
     * servlets.
     */
    @Create
    @MethodKey(1542)
    void createExpenseCategory(long customerRootNodeID, Name name) throws ServerAccessException;
}

/*
 * Returns the programs of one stored execution configuration as identifiable views. The object ID
 * is resolved through the current identifiable manager, cast to an execution configuration, and
 * asked for its programs. A lookup that finds no object is rethrown to the caller as a server
 * access exception.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialWarehouseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FinancialWarehouseServletImpl extends AbstractIMDBServlet implements FinancialWarehouseServlet {

    @NotNull
    @Override
    public List<? extends IdentifiableView> readProgramsAsIdentifiableViewList(long objectID) throws ServerAccessException {
        try {
            // The object behind the ID must be an execution configuration for the cast to succeed.
            ExecutionConfiguration executionConfiguration = (ExecutionConfiguration) IdentifiableManager.current().getIdentifiable(objectID);
            return executionConfiguration.getProgramsAsIdentifiableViewList();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }
}

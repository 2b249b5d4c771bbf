/*
 * Remote contract with one writing call that repairs organisation elements and returns a table
 * report of the outcome.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import org.jetbrains.annotations.NotNull;

@Servlet(630)
public interface OrganisationElementRepairServlet extends PackagedResponseServlet {

    @ExecuteWriting
    @MethodKey(631)
    @NotNull
    SimpleTableReport executeWritingRepair(boolean isSimulate, PresentationType translationType) throws ServerAccessException;
}

/*
 * Remote contract with a single call that analyzes model files and returns the findings as a table
 * report.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import org.jetbrains.annotations.NotNull;

@Servlet(647)
public interface ModelFileAnalyzerServlet extends PackagedResponseServlet {

    @ExecuteReading
    @MethodKey(648)
    @NotNull
    SimpleTableReport executeReadingAnalyzeModelFiles() throws ServerAccessException;
}

/*
 * Declares report calls under @Servlet(650). One renders a StandardReportContainer for a given
 * ExcelVersion to a non-null String. One creates a report from a template node and uploads it from
 * a file path. The last builds a report from placeholder definitions and values and returns a
 * String for download.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.util.Map;

import ln.modeling.node.NodeID;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

@Servlet(650)
public interface ExcelReportServlet extends PackagedResponseServlet {
    @Read
    @MethodKey(147)
    @NotNull
    String readReport(@NotNull StandardReportContainer container, @NotNull ExcelVersion excelVersion) throws ServerAccessException;

    /**
     * templateOID is a NodeID, unlike the long oid beside it. The call returns nothing, so success
     * shows only as the absence of ServerAccessException.
     */
    @Create
    @MethodKey(148)
    void createAndUploadExcelReport(String filePath, long oid, NodeID templateOID) throws ServerAccessException;

    /**
     * excelReportValues maps each ExcelReportingPlaceholderKey to an untyped Object, so this
     * signature does not check the value type for any key.
     */
    @Read
    @MethodKey(1882)
    String readCreateAndDownloadReport(long id, ExcelReportingPlaceholderMap excelReportingPlaceholderMap,
            Map<ExcelReportingPlaceholderKey, Object> excelReportValues) throws ServerAccessException;
}

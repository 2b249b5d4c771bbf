/*
 * Runs the export as a report. It reads the month range from the request parameters, writes the
 * export into a zip in a temporary file, and publishes that file as a download whose generated
 * name goes into the result. The report node's stored config supplies the time level, organisation
 * elements, workspaces and valuation levels. WriteReport wraps these into containers and hands
 * them to LNTDReportBuilder, and the built element is written as the single zip entry LNTD.xml. A
 * DBExportException from file creation or publishing becomes an ExceptionReportResultContainer
 * instead of propagating.
 */
package com.calnolio.summa.database.model.report.lntdExport;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.WByteTunnel;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.io.temporary.TempFile;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.database.report.ExportAdditionalParams;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.sarah.server.model.export.ExportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.LNTDExportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.OrganisationElementContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.ValuationLevelContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.WorkspaceElementContainer;
import com.calnolio.summa.shared.container.report.lntd.LNTDReportResultContainer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.xml.LNXMLStreamException;
import ln.xml.LNXMLStreamWriter;

public class LNTDReportFileCreater extends ExportBuilder {
    public LNTDReportFileCreater(long reportNodeOID, ReportExecutor reportExecutor) {
        super(reportNodeOID, reportExecutor);
    }

    @Override
    public ReportResultContainer generate(ProcessLogger processLogger,
            ReportAdditionalParams reportAdditionalParams) throws UserAbortedException {
        // Both casts assume ExportAdditionalParams wrapping LNTDExportAdditionalParams; any other
        // type raises ClassCastException rather than producing an exception result.
        ExportAdditionalParams additionalParams = (ExportAdditionalParams) reportAdditionalParams;
        MonthRange monthRange = ((LNTDExportAdditionalParams) additionalParams.getAdditionalParams()).getMonthRange();

        String name;
        try {
            File reportFile = generateZipFile(monthRange);
            name = publishDownload(reportFile);
        } catch (DBExportException e) {
            return new ExceptionReportResultContainer(e);
        }
        return new LNTDReportResultContainer(name);
    }

    private String publishDownload(File downloadFile) throws DBExportException {
        // The generated name, not the temp file's name, is what the caller gets back; the file's
        // own name is passed along to createDownload as well.
        String downloadName = "download_" + System.currentTimeMillis();
        reportExecutor.createDownload(downloadName, downloadFile, downloadFile.getName() , true);
        return downloadName;
    }

    private File generateZipFile(MonthRange monthRange) throws DBExportException {
        try {
            final TempFile tempFile = DefaultTempDirManager.getInstance().createTempFile();
            // The JDK File is derived from the temp file's path before writing, so the same file
            // can be returned after writeReport has closed its streams.
            File file = new File(JdkFileBridge.toJdkPath(tempFile.getFilePath()).toUri());

            writeReport(monthRange, tempFile);

            return file;
        } catch (LNXMLStreamException | IOException e) {
            Logger.fatal(e);
            throw new DBExportException(e);
        }
    }

    private void writeReport(MonthRange monthRange, TempFile tempFile) throws IOException, LNXMLStreamException {
        // Try-with-resources closes the zip stream before the tunnel, so the zip's closing data is
        // still written into an open tunnel.
        try (final WByteTunnel tunnel = tempFile.createWritableByteTunnel();
             final ZipOutputStream out = new ZipOutputStream(JdkIoBridge.asJdkOutputStream(tunnel))) {
            // The entry is opened before any XML is written, so everything the stream writer emits
            // lands inside LNTD.xml.
            out.putNextEntry(new ZipEntry("LNTD.xml"));
            final LNXMLStreamWriter streamWriter = new LNXMLStreamWriter(out);
            final ReportNode reportNode =
                    (ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(reportNodeOID);
            // Assumes the report node's config is an LNTDExportConfig; only the month range comes
            // from the request instead of this config.
            final LNTDExportConfig config = ((LNTDExportConfig) reportNode.getConfig());

            final TimeLevel timeLevel = config.getTimeLevel();
            final List<OrganisationElementContainer> organisationElements = IteratorUtil
                    .buildStream(config.getOrganisationElements()).map(OrganisationElementContainer::new)
                    .collect(Collectors.toList());
            // Each workspace is cast to FinancialPositionModel and given its type key. A model
            // generateTypeKey does not recognise throws IllegalArgumentException, which is not
            // caught here and aborts the export.
            final List<WorkspaceElementContainer> workspaceElements = IteratorUtil.buildStream(config.getWorkspaceElements())
                    .map(workspaceContainer -> new WorkspaceElementContainer(
                    (FinancialPositionModel) workspaceContainer.getWorkspace(),
                    LNTDFinancialModelUtil.generateTypeKey((FinancialPositionModel) workspaceContainer.getWorkspace()),
                    workspaceContainer.getElements()
            )).collect(Collectors.toList());
            final List<ValuationLevelContainer> valuationLevels = IteratorUtil.buildStream(config.getValuationLevels())
                    .map(ValuationLevelContainer::new).collect(Collectors.toList());

            // Build runs the permission checks before any element content is written; a denial
            // throws out of this block, and the streams are still closed.
            streamWriter.startDocument(LNTDReportBuilder.create(timeLevel, monthRange)
                    .addConsolidationUnitContainer(organisationElements)
                    .addWorkspaceElementContainer(workspaceElements)
                    .addValidationLevelContainer(valuationLevels)
                    .setStatusListener(reportExecutor)
                    .setReceiverID(Long.toString(reportNodeOID))
                    .build());

            streamWriter.endDocument().close();
        }
    }
}

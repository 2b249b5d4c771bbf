/*
 * Reads dashboard files into a Dashboard object model for the script-process parsing inherited
 * from ScriptETLProcessParser. Both the stream-handler factory and loadScript use
 * DashboardXMLStreamHandler. loadScript loads the temporary file through a DOMImportExportHandler,
 * with or without the license check depending on licenseChecking.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.dashboard.xml.DashboardXMLStreamHandler;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser;

import java.io.File;
import java.io.IOException;

/**
 * Dashboard file parser.
 */
public class DashboardParser
    extends ScriptETLProcessParser {

  /**
   * {@inheritDoc}
   */
  @Override
  protected DOMXMLStreamHandler createXMLStreamHandler() {
    return new DashboardXMLStreamHandler();
  }

  @Override
  protected Script loadScript(File scriptTempFile, boolean licenseChecking) throws IOException, LicenseException {
    // A new import/export handler and stream handler are created for each load, so separate loads
    // share no parser state.
    DOMImportExportHandler domImportExportHandler = DOMImportExportHandler.createHandlerForDOMExecution();
    DOMXMLStreamHandler xmlStreamHandler = new DashboardXMLStreamHandler();
    Dashboard script;
    try {
      // The loaded root is cast to Dashboard, so a file whose root is some other type raises a
      // ClassCastException here.
      script = licenseChecking
          ? (Dashboard) domImportExportHandler.load(scriptTempFile, xmlStreamHandler)
          : (Dashboard) domImportExportHandler.loadWithoutLicenseChecking(scriptTempFile, xmlStreamHandler);
    } catch (IOException ex) {
      throw toIOException(ex);
    }
    return script;
  }

  private static IOException toIOException(IOException ex) {
    return ex;
  }

}

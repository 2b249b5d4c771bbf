/*
 * Holds a dashboard's script configuration and keeps its preferences store of saved variable
 * values in line with the dashboard script. Each update path first loads the dashboard from the
 * script file through a handler built from LNDashSectionConfig. It then clears the store, or
 * prunes values that variables no longer keep, before refilling it. If loading fails, a fatal
 * entry is logged and the dashboard-dependent step is skipped.
 */
package com.calnolio.summa.database.model.dashboard;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.dashboard.widgets.LNDashSectionConfig;
import com.calnolio.common.dom.dashboard.xml.DashboardXMLStreamHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.AbstractValueElement;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.dom.DOMPreferencesStore;
import com.calnolio.summa.database.model.script.AbstractScriptNodeConfig;
import com.calnolio.summa.database.model.script.ScriptUtil;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;

public class DashboardNodeConfig extends AbstractScriptNodeConfig {

    private static int counter = 0;

    public DashboardNodeConfig(long excelTemplatesOwnerOID) {
        super(excelTemplatesOwnerOID, "dashboard");
    }

    public DashboardNodeConfig(LNElement xml, long excelTemplatesOwnerOID) {
        super(xml, excelTemplatesOwnerOID);
    }

    /**
     * Replaces all stored preferences with the given parameters. Each parameter is converted
     * through ScriptUtil and filed as per-user or for-all-users according to its variable's flags.
     */
    public void updateBy(List<DOMParameter> parameters) {
        Dashboard dashboard = null;
        DOMImportExportHandler handler = DOMImportExportHandler.createHandlerForDOMExecution();
        try {
            dashboard = (Dashboard) handler
                    .loadWithoutLicenseChecking(readScriptFile(),
                            createDOMSectionConfig().createDOMXMLStreamHandler(),
                            getModelFile().getModelFileName());
        } catch (IOException e) {
            Logger.fatal(Text.safeValueOf("snh: could not load dashboard for oid:" + getOwnerOID()));
        }

        // After a failed load the store is neither cleared nor refilled, so earlier values remain.
        if (dashboard != null) {

            DOMPreferencesStore preferencesStore = getPreferencesStore();
            // The store is cleared before the loop, so any parameter missing from the list or
            // skipped below ends up with no stored value.
            preferencesStore.clear();

            for (DOMParameter parameter : parameters) {
                ScriptElement scriptElement = dashboard.getVariable(parameter.getVariableID());

                // A parameter is skipped if its variable ID is unknown to the dashboard, is not a
                // value element, or does not load and save values.
                if ((scriptElement == null) ||
                        (!(scriptElement instanceof AbstractValueElement)) ||
                        (!((AbstractValueElement) scriptElement).isLoadAndSaveValues())) {
                    continue;
                }

                // A new handler, which re-reads the script file, is created for every accepted
                // parameter.
                ScriptVariableHandler scriptVariableHandler = ScriptVariableHandler.createScriptVariableHandler(
                        getOwnerOID(), readScriptFile(),
                        DashboardXMLStreamHandler::new);

                PersistentList<DOMUserDefinedParameter> convertedParameters =
                        ScriptUtil
                                .convertDataTypeAndDeleteEqualDeviantValues(
                                        Collections.singletonList(new DOMUserDefinedParameter(parameter)), Collections.emptyList(),
                                        scriptVariableHandler, true);

                // Variables whose values are saved per user go to the user-defined set; the others
                // go to the all-users set.
                if (((AbstractValueElement) scriptElement).isLoadAndSaveValuesPerUser()) {
                    preferencesStore.addUserDefinedParameter(convertedParameters);
                } else {
                    preferencesStore.addAllUserParameter(convertedParameters);
                }
            }
        }
    }

    @Override
    public String updateBy(ETLProcessContainer etlProcessContainer, boolean updateModelfile) {
        // The superclass update runs first, so the dashboard below is read from the script as it
        // stands after that update.
        String modelFileName = super.updateBy(etlProcessContainer, updateModelfile);

        Dashboard dashboard = null;
        DOMImportExportHandler handler = DOMImportExportHandler.createHandlerForDOMExecution();
        try {
            dashboard = (Dashboard) handler
                    .loadWithoutLicenseChecking(readScriptFile(),
                            createDOMSectionConfig().createDOMXMLStreamHandler(),
                            getModelFile().getModelFileName());
        } catch (IOException e) {
            Logger.fatal(Text.safeValueOf("snh: could not load dashboard for oid:" + getOwnerOID()));
        }

        if (dashboard != null) {
            // Lets the store drop each value element's saved value according to whether that
            // element still loads and saves values, per user or not.
            for (Iterator<ScriptElement> iterator = dashboard.getVariableIterator(); iterator.hasNext(); ) {
                ScriptElement scriptElement = iterator.next();
                if (scriptElement instanceof AbstractValueElement) {
                    AbstractValueElement element = (AbstractValueElement) scriptElement;
                    getPreferencesStore().deleteValueIfNecessary(element.getElementID(),
                            element.isLoadAndSaveValues(), element.isLoadAndSaveValuesPerUser());
                }
            }
        }

        // Runs even if the dashboard failed to load, so only the pruning above depends on a
        // successful load.
        getPreferencesStore().updateBy(etlProcessContainer, getOwnerOID(), getModelFile(), true);
        return modelFileName;
    }

    public void updateBy(DashboardNodeConfig other) {
        super.updateBy(other);
        // Clearing before copying leaves only the values that other's store brings over.
        getPreferencesStore().clear();
        getPreferencesStore().updateBy(other.getPreferencesStore());
    }

    @Override
    protected ScriptVariableHandler createScriptVariableHandler() {
        // Unlike the updateBy paths, which call readScriptFile, this reads the script through the
        // current SummaRoot's model file manager.
        return ScriptVariableHandler.createScriptVariableHandler(getOwnerOID(),
                SummaRoot.current().getModelFileManager().readModelFile(getModelFile()),
                DashboardXMLStreamHandler::new);
    }

    @Override
    protected DOMSectionConfig createDOMSectionConfig() {
        return new LNDashSectionConfig();
    }
}

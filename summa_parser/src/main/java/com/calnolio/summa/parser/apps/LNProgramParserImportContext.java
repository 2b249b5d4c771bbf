/*
 * Import context for an app-based import: it wraps the default import context and adds the
 * execution-instance UUID shared by the started apps. It round-trips through XML, storing the
 * default attributes plus one UUID attribute, and a missing attribute reads back as NIL.
 * createDataProvider builds a dashboard data provider whose system variables carry the program
 * name, this UUID, the module map and the data-import flag.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.common.ide.dashboard.ConfigurableDataProvider;
import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEMapDelegatingDataProvider;
import com.calnolio.common.ide.execution.DefaultCachedNodeResolver;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.summa.parser.util.AbstractSuSaParserImportContext;
import com.calnolio.summa.parser.util.DefaultImportContext;

import java.util.Map;

import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.VarChar;
import ln.base_locale.BaseLocaleManager;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class LNProgramParserImportContext extends AbstractSuSaParserImportContext {

    static final String EXECUTION_INSTANCE_UUID_KEY = "executionInstanceUUID";

    private final DefaultImportContext importContext;
    private final UUID executionInstanceUUID;

    public LNProgramParserImportContext(DefaultImportContext importContext, UUID executionInstanceUUID) {
        this.importContext = importContext;
        this.executionInstanceUUID = executionInstanceUUID;
    }

    public LNProgramParserImportContext(LNElement elm) {
        this.importContext = new DefaultImportContext(elm);
        // A missing attribute yields NIL, which makes the dialog create a fresh UUID on its next
        // request.
        this.executionInstanceUUID = XMLUtil.getUUIDOrNIL(elm, EXECUTION_INSTANCE_UUID_KEY);
    }

    @Override
    public void fillXMLElement(LNElement elm) {
        importContext.doFillXMLElement(elm);
        // Written after the default attributes, under the same key that the XML constructor reads.
        elm.setAttribute(EXECUTION_INSTANCE_UUID_KEY, executionInstanceUUID.encode());
    }

    public UUID getExecutionInstanceUUID() {
        return executionInstanceUUID;
    }

    public ConfigurableDataProvider createDataProvider(IDEProgram ideProgram, Map<Name, Int32> moduleMap) {
        // The script name is the program name formatted with the current data-format context and
        // then converted to VarChar.
        SummaClientSystemVariableInformation summaClientSystemVariableInformation = new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder()
                .setScriptName((VarChar) VarChar.TYPE.convert(ideProgram.getFileHeader().getProgramName().format(BaseLocaleManager.getDataFormatContext())))
                .setExecutionInstanceUUID(executionInstanceUUID)
                .setModuleMap(moduleMap)
                .setSetBoolTypes(new SystemVariableType[]{SystemVariableType.IS_DATA_IMPORT})
                .build();

        // Wraps the project-node dashboard provider, which resolves nodes through a new cached
        // resolver, in a map-delegating provider.
        return new IDEMapDelegatingDataProvider(new IDEDashboardDataProvider(ideProgram.getProjectNode(), new DefaultCachedNodeResolver(), summaClientSystemVariableInformation));
    }

    /**
     * Package-private so the controller can hand the default part back to the default controller.
     */
    DefaultImportContext getImportContext() {
        return importContext;
    }

}

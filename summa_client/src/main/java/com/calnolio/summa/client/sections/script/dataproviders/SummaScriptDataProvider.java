/*
 * Builds a script data provider whose system variables come from the client session. The caller
 * supplies the script name and object ID. The current user, license serial ID, legacy release
 * name, database model key and master URI path are read through the access bridge. Both
 * constructors share one builder, and the values are read once per constructor call.
 */
package com.calnolio.summa.client.sections.script.dataproviders;

import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.script.ScriptDataProvider;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class SummaScriptDataProvider extends ScriptDataProvider {
    public SummaScriptDataProvider(AbstractUIRootNode rootNode, String scriptName, long scriptOID) {
        // Without a master path, URIPath.NIL is stored for MASTER_URI_PATH rather than null.
        super(rootNode, buildSystemVariables(scriptName, scriptOID, URIPath.NIL));
    }

    public SummaScriptDataProvider(AbstractUIRootNode rootNode, String scriptName, long scriptOID, URIPath masterURIPath) {
        super(rootNode, buildSystemVariables(scriptName, scriptOID, masterURIPath));
    }

    /**
     * Must be static because it runs as an argument to super(). Each call queries the bridge
     * afresh and returns a new HashMap with seven entries.
     */
    private static Map<SystemVariableType, Object> buildSystemVariables(String scriptName, long scriptOID, URIPath masterURIPath) {

        SarahAccessBridge accessBridge = getAccessBridge();
        String serialID = accessBridge.getLicense().getSerialID().stringValue();
        String release = accessBridge.getSoftwareVersion().getLegacyTechnicalName();

        String databaseName = accessBridge.getModelKey().toString();

        String username = accessBridge.getUserName();

        Map<SystemVariableType, Object> systemVariables = new HashMap<>();

        systemVariables.put(SystemVariableType.SCRIPT_NAME, scriptName);
        systemVariables.put(SystemVariableType.USER, username);
        systemVariables.put(SystemVariableType.SERIAL_ID, serialID);
        systemVariables.put(SystemVariableType.RELEASE, release);
        systemVariables.put(SystemVariableType.DATABASE_NAME, databaseName);
        // The object ID is stored autoboxed as a Long.
        systemVariables.put(SystemVariableType.SCRIPT_OID, scriptOID);
        systemVariables.put(SystemVariableType.MASTER_URI_PATH, masterURIPath);

        return systemVariables;
    }

    private static SarahAccessBridge getAccessBridge() {
        // The bridge is obtained inside a privileged block, so the lookup runs with this class's
        // own access rights rather than its callers'.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}

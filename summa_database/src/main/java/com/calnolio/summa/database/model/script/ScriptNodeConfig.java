/*
 * Persistent script configuration owned by a ScriptNode, extending AbstractScriptNodeConfig with a
 * user parameter store. Its constructors pass the owner's object ID to the base so that parameter
 * conversion and the variable handler can be tied to that node. setPanelData and both updateBy
 * variants refill the preferences store, either from panel data, from an ETLProcessContainer or
 * from another config. The hooks at the end supply a script designer section config and a variable
 * handler for the owner's model file.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.dom.DOMPreferencesStore;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

@Persistent
public class ScriptNodeConfig extends AbstractScriptNodeConfig implements DefaultObjectGraphMember {

    private static int counter = 0;

    public ScriptNodeConfig(long ownerOID)
    {
        // Without an explicit project, the project name defaults to "script".
        this(ownerOID, "script");
    }

    public ScriptNodeConfig(long ownerOID, String project)
    {
        super(ownerOID, project);
    }

    /**
     * @param ownerOID OID of the related ScriptNode
     */
    public ScriptNodeConfig(LNElement lnElement, long ownerOID) {
        super(lnElement, ownerOID);
    }

    /**
     * @param ownerOID OID of the related ScriptNode
     */
    public ScriptNodeConfig(File scriptNodeAbsolutePath, List<DOMUserDefinedParameter> userParameters, String project, long ownerOID)
    {
        super(scriptNodeAbsolutePath, userParameters, project, ownerOID);
    }

    public Map<String, Object> getPanelData()
    {
        // ScriptNode builds the panel map itself and only asks the config to fill entries through
        // fillPanelData.
        throw new UnsupportedOperationException("snh: ScriptNodeConfig does not support getPanelData()!");
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        super.setPanelData(panelData);
        //update of parameterList in ScriptNode will be executed by the caller
        boolean parameterListChanged = (boolean) panelData.getOrDefault("parameterListChanged", true);
        if(parameterListChanged){
            @SuppressWarnings("unchecked")
            List<DOMParameter> newParameterList = (List<DOMParameter>) panelData.get("userDefinedParameterList");
            //clear user parameter list
            DOMPreferencesStore pStore = getPreferencesStore();
            // The store is cleared first, so the panel list fully replaces the old parameters
            // instead of merging with them.
            pStore.clear();
            // add new user parameter list
            for(DOMParameter parameter: newParameterList){
                pStore.addAllUserParameter(new DOMUserDefinedParameter(parameter));
            }
            // Parameters are read back after wrapping, converted against the script's model file
            // with no second list, and then written back after a second clear.
            List<DOMUserDefinedParameter> importParameterList = pStore.getParameterList();
            ModelFile scriptFile = getModelFile();
            importParameterList = ScriptUtil.
                    convertDataTypeAndDeleteEqualDeviantValues(importParameterList, Collections.emptyList(), getOwnerOID(), scriptFile, true);
            pStore.clear();
            pStore.addAllUserParameter(importParameterList);
        }
    }

    @Override
    public String updateBy(ETLProcessContainer scriptContainer, boolean updateName) {
        // Only a container used on a script node refreshes the store; any other container leaves
        // it empty before the base update runs.
        if(scriptContainer.isUsedOnScriptNode())
        {
            getPreferencesStore().updateBy(scriptContainer, getOwnerOID(), getModelFile(), false);
        }
        else{
            getPreferencesStore().clear();
        }
        return super.updateBy(scriptContainer, updateName);
    }

    public void updateBy(ScriptNodeConfig scriptNodeConfig)
    {
        // Base state is copied first; the store is then cleared and refilled so no old parameter
        // remains.
        super.updateBy(scriptNodeConfig);
        getPreferencesStore().clear();
        getPreferencesStore().updateBy(scriptNodeConfig.getPreferencesStore());
    }

    @Override
    public void doKill() {
        super.doKill();
    }

    @Override
    protected ScriptVariableHandler createScriptVariableHandler() {
        // The handler is looked up by owner OID and model file, so it follows the current script
        // file.
        return ScriptVariableHandler.getScriptVariableHandler(getOwnerOID(), getModelFile());
    }

    @Override
    protected DOMSectionConfig createDOMSectionConfig() {
        return new ScriptDesignerSectionConfig();
    }


    public ScriptNodeConfig(LogConstructorElement _ln_element)
    {
    super(_ln_element);
    }
    public ScriptNodeConfig(InstanceConstructorElement _ln_element)
    {
    super(_ln_element);
    }

}

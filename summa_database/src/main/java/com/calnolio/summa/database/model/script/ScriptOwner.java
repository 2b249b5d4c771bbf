/*
 * Contract for identifiables that own a script config: they accept updates from an
 * ETLProcessContainer and expose their parameters and config; checkScriptFile delegates to that
 * config.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.util.List;

public interface ScriptOwner extends Identifiable
{

    public void updateBy(ETLProcessContainer container, boolean updateName);

    default boolean checkScriptFile(ModelFile file)
    {
        return getScriptNodeConfig().checkScriptFile(file);
    }

    List<DOMParameter> getParameterList();

    AbstractScriptNodeConfig getScriptNodeConfig();

}

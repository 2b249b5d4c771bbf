/*
 * Declares what an object must provide to carry a name, collect ScriptNode instances, read back
 * its script parameter containers and be flagged as editable before execution.
 */
package com.calnolio.summa.database.etl.fsa.legacy;

import com.calnolio.summa.database.model.script.ScriptNode;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.util.List;

import ln.base_data.text.NameData;

/**
 * Interface for {@link ScriptNode} holders.
 */
public interface ScriptNodeHolder {
    String getNameAsString();

    NameData getNameData();

    void addScriptNode(ScriptNode scriptNode);

    List<ScriptParameterContainer> readScriptParameterList();

    void setWasEditableBeforeExecution();
}

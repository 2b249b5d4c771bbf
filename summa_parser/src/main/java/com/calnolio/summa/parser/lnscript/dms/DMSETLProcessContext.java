/*
 * Extends the ETL process context with one extra DMS code string, alongside the name, script and
 * variable data provider that go to the base context.
 */
package com.calnolio.summa.parser.lnscript.dms;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class DMSETLProcessContext extends ETLProcessContext {

    /**
     * DMSScriptETLProcess reads this code when it fills the LN_DMSCode script variable.
     */
    private final String dmsCode;

    public DMSETLProcessContext(@NotNull NameData dmsCodeData, ScriptContainer dmsCodeScript, String dmsCode, DOMVariableDataProvider dataProvider) {
        super(dmsCodeData, dmsCodeScript, dataProvider);
        this.dmsCode = dmsCode;
    }

    public String getDmsCode() {
        return dmsCode;
    }
}

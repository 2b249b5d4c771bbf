/*
 * Script engine for DMS scripts. It is built on a default execution context made from the given
 * properties map, and it passes false to the base engine.
 */
package com.calnolio.summa.parser.lnscript.dms;

import com.calnolio.common.dom.base.DefaultDOMExecutionContext;
import com.calnolio.common.dom.script.elements.ScriptEngine;

import java.util.Map;

public class DMSScriptEngine extends ScriptEngine {

    public DMSScriptEngine(Map<String, Object> executionProperties) {
        super(new DefaultDOMExecutionContext(executionProperties), false);
    }

}

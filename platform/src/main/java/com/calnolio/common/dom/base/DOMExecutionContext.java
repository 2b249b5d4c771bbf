package com.calnolio.common.dom.base;

/**
 * The context a change to a DOM node is made and propagated in. Implementations carry what the
 * running application provides (execution properties, the user interface).
 */
public interface DOMExecutionContext
{
}

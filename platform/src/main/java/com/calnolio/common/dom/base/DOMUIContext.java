package com.calnolio.common.dom.base;

/**
 * The execution context of an edit made through the user interface.
 */
public interface DOMUIContext extends DOMExecutionContext
{
}

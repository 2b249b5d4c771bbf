package com.calnolio.sarah.shared.autoexecute;

/**
 * The result of an automatically executed task.
 */
public interface AutoExecutableResult extends java.io.Serializable {
}

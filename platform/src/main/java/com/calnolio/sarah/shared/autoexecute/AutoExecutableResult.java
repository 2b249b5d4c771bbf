package com.calnolio.sarah.shared.autoexecute;

import java.io.Serializable;

/**
 * The result of an automatically executed task; it is handed on to the server (e.g. an import's document), so it is
 * serializable.
 */
public interface AutoExecutableResult extends Serializable {
}

package com.calnolio.sarah.shared.datamodel;

import java.io.Serializable;

/**
 * Data carried between client and server as one piece.
 */
public interface DataContainer extends Serializable {
}

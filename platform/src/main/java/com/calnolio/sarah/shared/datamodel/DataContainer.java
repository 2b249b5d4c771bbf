package com.calnolio.sarah.shared.datamodel;

import java.io.Serializable;

/**
 * Data carried between client and server as one piece.
 */
public interface DataContainer extends Serializable {

	/** The server class made from this container (its constructor takes the container); null where there is none. */
	default Class getServerClass() {
		return null;
	}
}

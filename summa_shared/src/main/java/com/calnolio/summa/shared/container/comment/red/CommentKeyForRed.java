/*
 * Marker interface for the red comment keys, making them Serializable.
 */
package com.calnolio.summa.shared.container.comment.red;

import java.io.Serializable;

public interface CommentKeyForRed extends Serializable {

}

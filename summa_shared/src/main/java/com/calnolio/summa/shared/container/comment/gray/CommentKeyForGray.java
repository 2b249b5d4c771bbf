/*
 * Marker interface for the gray comment keys, making them Serializable.
 */
package com.calnolio.summa.shared.container.comment.gray;

import java.io.Serializable;

public interface CommentKeyForGray extends Serializable {

}

/*
 * Joins the directory element type with the booking-permission structure checks and adds nothing
 * else.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;

public interface RQLPostingDirectoryNode extends RQLDirectoryElement, 
 PostingStructurePermissionDependant

{

}

/*
 * Wraps user-model elements for RQL hierarchy access. The static factory picks a wrapper by the
 * element's runtime type, and getIdentifiable returns the wrapped identifiable.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.user.database.model.AbstractUserFolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserElement;
import com.calnolio.user.database.model.UserGroup;

public interface RQLUserElement<T extends Identifiable> extends RQLHierarchyElement, UserStructureResource {

    static RQLUserElement createRQLUserElement(UserElement userElement) {

        // Checks run in order: user, then folder, then group. Any other UserElement, and null, for
        // which instanceof is false, falls through to return null.
        if ((Object) userElement instanceof User) {
            return new UserRQLWrapper((User) (Object) userElement);

        } else if (userElement instanceof AbstractUserFolder) {
            return new UserFolderRQLWrapper((AbstractUserFolder) userElement);

        } else if ((Object) userElement instanceof UserGroup) {
            return new UserGroupRQLWrapper((UserGroup) (Object) userElement);
        }

        return null;
    }

    T getIdentifiable();
}

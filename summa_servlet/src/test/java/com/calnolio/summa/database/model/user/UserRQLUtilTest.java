/*
 * Inside a logged-in test server and a write, builds a permission store that grants only the
 * scripts edit permission, with editor database access. It then asks UserRQLUtil for the detailed
 * types for the model's first scripts workspace. The iterator is drained into a list so that both
 * the count and the order are compared against exactly one expected type.
 */
package com.calnolio.summa.database.model.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.database.model.workspace.ScriptsWorkspaceElement;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

/** The detailed permission types a user's row of a workspace shows, in a started model. */
class UserRQLUtilTest {

	@Test
	void theScriptsWritePermissionIsDetailedAsEditingScripts(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> TestServer.write("tester", "detailed permissions", () -> {
			UserPermissionStore editor = new UserPermissionStore(List.of(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS), false,
					DatabaseAccessRole.EDITOR, UserAdministrationRole.NO_ACCESS, List.of());
			List<DetailedPermissionType> types = new ArrayList<>();
			// get(0) takes the first scripts workspace that the current model's workspace manager
			// holds, and fails if a new model has none.
			UserRQLUtil.getDetailedPermissionTypes(ModelRoot.current().getWorkspaceManager().getAllWorkspaces(ScriptsWorkspaceElement.class).get(0), editor)
					.forEachRemaining(types::add);
			assertEquals(List.of(DetailedPermissionType.CREATE_EDIT_OR_DELETE_SCRIPTS), types);
			// The write block must return a value; this one is not checked.
			return 0L;
		}));
	}
}

/*
 * Checks that RQL resources refuse structure changes to a user without the matching permission and
 * allow them to the tester. One test gives a second user only the profit-center permission and
 * expects the STRUCTURE_WRITE check on a business unit group to throw
 * ResourceNotAccessibleException. Three tests share moveUnder, which places a parent and an
 * element in the root of a workspace tree. The second user, holding only a tree permission on that
 * workspace, then tries to move the element by an RQL update; the move must be refused and change
 * nothing. The same move by the tester must succeed. smartAccounting supplies an accounting area
 * and a statement as parent for two of these tests.
 */
package com.calnolio.summa.servlet.communication.rql;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidatedStatementRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.folder._message._ExecutableSmartAccountingStatementFolderRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingStatementRQLCapable;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import calnolio.api.rest.Resource;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * The RQL resources check the structure write access a user has where they change the structure: a business unit group
 * by the permission for groups, and a Smart Accounting folder or statement, or a consolidated statement, moved by an
 * update only under a parent the user may change.
 */
class StructureWriteAccessTest {

	@Test
	void aBusinessUnitGroupsStructureIsWrittenOnlyWithThePermissionForGroups(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// The area is made with a euro booking model, and its ID is needed to create the group
			// inside it.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Fjord Handel"), TestServer.BookingModel.create().euro().getObjectID(), 1700L);
			ServletAccess.get(AccountingAreaServlet.class).createBusinessUnitGroup(area, new HashMap<>(Map.of("name", List.of("Gruppe Fjord Nord"))), false);
			// The group's ID is found again by its name in the accounting area data model.
			long group = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Gruppe Fjord Nord").getObjectID();
			TestServer.write("tester", "RQL access", () -> {
				// For the tester the group reports structure write access, so the later refusal
				// comes from the second user's permissions and not from the group.
				assertTrue(IdentifiableManager.current().<BusinessUnitGroupRQLCapable>getIdentifiable(group).hasStructureWriteAccess());
				return 0L;
			});
			// erika may change profit centers, not groups and business entities
			user("erika", SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS);
			// The second user is opened on the same base, so the next write block runs with only
			// the profit-center permission granted above.
			TestServer.open(base, "erika", "Lange-Reihe-7");
			TestServer.write("erika", "RQL access", () -> {
				// checkAccess with STRUCTURE_WRITE must throw for this user, while
				// hasStructureWriteAccess above was true for the tester.
				assertThrows(ResourceNotAccessibleException.class, () -> IdentifiableManager.current().<BusinessUnitGroupRQLCapable>getIdentifiable(group)
						.checkAccess(Resource.AccessType.STRUCTURE_WRITE));
				return 0L;
			});
		});
	}

	@Test
	void aSmartAccountingFolderIsMovedOnlyUnderAParentTheUserMayChange(@TempDir Path data) throws Throwable {
		// The folder is the element to move and a fresh statement is its parent; the update
		// request sends only the parent's path.
		smartAccounting(data, () -> new MultidimensionalTaskableFolderNode((NameData) Name.valueOf("Abschluss Nord")),
				(moved, parent) -> IdentifiableManager.current().<MultidimensionalTaskableFolderNode>getIdentifiable(moved)
				.update(new _ExecutableSmartAccountingStatementFolderRQLCapable.Update(new RequestReader(List.of(Map.of("parent", parent.getPath()))))));
	}

	@Test
	void aSmartAccountingStatementIsMovedOnlyUnderAParentTheUserMayChange(@TempDir Path data) throws Throwable {
		// Next to the parent path, the statement update sends periodFrom and periodTo covering
		// months 1 to 12 of the test year, the same span statement() gives the node.
		smartAccounting(data, () -> statement("EA 2026 Q1"),
				(moved, parent) -> IdentifiableManager.current().<SmartAccountingFinancialStatementNode>getIdentifiable(moved)
				.update(new _SmartAccountingStatementRQLCapable.Update(new RequestReader(List.of(Map.of("parent", parent.getPath(),
						"periodFrom", PostingPeriod.valueOf(TestServer.YEAR, 1), "periodTo", PostingPeriod.valueOf(TestServer.YEAR, 12)))))));
	}

	@Test
	void aConsolidatedStatementIsMovedOnlyUnderAParentTheUserMayChange(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// The group is created and then found by name; its ID keys the tree in the GROUP
			// dimension instead of an accounting area.
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			long group = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Nord").getObjectID();
			Month january = Month.create(TestServer.YEAR, 1);
			// january.createPeriod(11) closes the range eleven months later, and both statements,
			// parent and moved one, share this year range.
			MonthRange year = new MonthRange(january, january.createPeriod(11));
			moveUnder(base, ConsolidatedStatementRQLUtil::findConsolidatedStatementWorkspace, TreeDimension.GROUP, group,
					() -> new ConsolidatedFinancialStatementNode(Name.valueOf("KA 2026"), year, false),
					() -> new ConsolidatedFinancialStatementNode(Name.valueOf("KA 2026 Q1"), year, false),
					(moved, parent) -> IdentifiableManager.current().<ConsolidatedFinancialStatementNode>getIdentifiable(moved)
					.update(new _ConsolidatedStatementRQLCapable.Update(new RequestReader(List.of(Map.of("parent", parent.getPath()))))));
		});
	}

	/** An RQL update that moves the element under the parent. */
	private interface Move<P> {
		/**
		 * It declares throws Exception so the lambdas can call update methods that throw checked
		 * exceptions, which BiConsumer would not allow.
		 */
		void apply(long moved, P parent) throws Exception;
	}

	/** A statement of the year's months, as its RQL create makes it. */
	private static SmartAccountingFinancialStatementNode statement(String name) {
		// The range runs from January to january.createPeriod(11), the same span the consolidated
		// statements use.
		Month january = Month.create(TestServer.YEAR, 1);
		return new SmartAccountingFinancialStatementNode((NameData) Name.valueOf(name), new MonthRange(january, january.createPeriod(11)), false);
	}

	/** Makes an accounting area and moves the element in its Smart Accounting tree into a statement, as moveUnder says. */
	private static void smartAccounting(Path data, Callable<Node> element, Move<SmartAccountingFinancialStatementNode> move) throws Throwable {
		// Each call configures the server on the test's temporary folder and logs the tester in
		// before the area is made.
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), TestServer.BookingModel.create().euro().getObjectID(), 1700L);
			// The area's ID keys the tree in the ACCOUNTING_AREA dimension, and a statement named
			// EA 2026 serves as the parent.
			moveUnder(base, SmartAccountingStatementRQLUtil::findSmartAccountingWorkspace, TreeDimension.ACCOUNTING_AREA, area,
					() -> statement("EA 2026"), element, move);
		});
	}

	/**
	 * Makes the parent and the element in the root of the workspace's tree of the element of the dimension, on the actual
	 * level; erika, who may read the tree but not change it, has the element moved into the parent refused, and it stays
	 * in the root; the tester, who may change the tree, moves it.
	 */
	private static <P extends Node & RQLDirectoryElement> void moveUnder(String base, Callable<MultidimensionalTree> workspace, TreeDimension dimension,
			long element, Callable<P> parent, Callable<Node> moving, Move<P> move) throws Exception {
		// made holds, in order, the workspace's ID, the parent's ID and the moved element's ID;
		// each later write block loads the nodes again by these IDs through
		// IdentifiableManager.current().
		long[] made = new long[3];
		TestServer.write("tester", "the workspace behind the licence check", () -> {
			// The workspace's own ID is kept because the second user's tree permission below is
			// granted on it.
			made[0] = workspace.call().getObjectID();
			// Parent and element are added under the same key of actual time level and dimension
			// element, so they start as siblings in one root.
			Node root = workspace.call().getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL,
					SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID, dimension, element))).getRoot();
			Node madeParent = parent.call();
			root.addChild(madeParent);
			made[1] = madeParent.getObjectID();
			Node moved = moving.call();
			root.addChild(moved);
			made[2] = moved.getObjectID();
			return 0L;
		});
		// The permission is built from made[0] after the nodes exist; the second user gets no
		// other permission.
		user("erika", SarahPermissions.TreePermissions.create(made[0], false));
		TestServer.open(base, "erika", "Lange-Reihe-7");
		TestServer.write("erika", "RQL update behind the licence check", () -> {
			IdentifiableManager identifiables = IdentifiableManager.current();
			// The parent is loaded in this block and handed to move, whose update request sends
			// its path.
			P target = identifiables.getIdentifiable(made[1]);
			// The move must be refused with ResourceNotAccessibleException.
			assertThrows(ResourceNotAccessibleException.class, () -> move.apply(made[2], target));
			// After the refusal, the element's parent must still be the target's parent, the tree
			// root, so a move that was partly applied fails here.
			assertSame(target.getParent(), identifiables.<Node>getIdentifiable(made[2]).getParent());
			return 0L;
		});
		TestServer.write("tester", "RQL update behind the licence check", () -> {
			IdentifiableManager identifiables = IdentifiableManager.current();
			P target = identifiables.getIdentifiable(made[1]);
			// The same move by the tester must finish without an exception.
			move.apply(made[2], target);
			// assertSame compares identity: the element's parent must be exactly the target loaded
			// in this block.
			assertSame(target, identifiables.<Node>getIdentifiable(made[2]).getParent());
			return 0L;
		});
	}

	/** Makes the user, an editor of the database, in a group of her own holding the permissions. */
	private static void user(String name, Permission... permissions) throws Exception {
		// The user and a group named after them are created through UserServlet; updateUserGroup
		// then puts the user into the group and gives the group the permissions.
		UserServlet users = ServletAccess.get(UserServlet.class);
		UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
		builder.setUserName(Name.valueOf(name));
		builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
		// The role store pairs NO_ACCESS for user administration with the database EDITOR role;
		// the permissions passed in are what differs between callers.
		builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
		long user = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
		long group = users.createNewUserGroup(Name.valueOf("Gruppe " + name), UserTreeDataModel.USER_GROUP_FOLDER_OID);
		// Membership runs from UTC.FIRST to UTC.LAST, so it is in force whenever the checks run.
		// With no permissions passed, the group would hold none.
		users.updateUserGroup(group, Map.of(), Map.of(user, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))), Name.valueOf("Gruppe " + name),
				new PermissionStore(List.of(permissions), false));
	}
}

/*
 * Shows an OK/Cancel form of counts for planning levels, valuation-level groups, valuation levels,
 * workspaces with a depth, users and user groups, and on OK creates that many pseudo records on
 * the server. submit closes the dialog, then runs the six create steps in a fixed order as one
 * please-wait task; the first ServerAccessException stops the remaining steps and is shown to the
 * user. Users and user groups go under a parent folder that is found either by the number typed
 * next to a ticked check box or by searching the root's children for a German folder name.
 * Generated names end in a six-character random suffix drawn from one shared SecureRandom.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.uilangueandformatting.ApplicationConfigUILanguageAndFormattingHolder;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.summa.shared.TimeLevelCopyOption;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.awt.event.ActionEvent;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.string.WrongCharacterException;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public class GeneratePseudoData extends ClientUserAction
{
	/**
	 * Used as the action name, the dialog title and the title of the dialog for a wrong-character
	 * error.
	 */
	private static final Text title = Text.valueOf("Pseudo Daten generieren");

	/**
	 * One generator shared by every dialog instance through randomSuffix.
	 */
	private static final SecureRandom random = new SecureRandom();

	GeneratePseudoData(UIContext uiContext)
	{
		super(uiContext, title);
	}

	@Override
	protected void doExecute(ActionEvent e)
	{
		PseudoDataDialog.show(getUIContext());
	}

	/**
	 * Holds the widgets for one showing. submit and the create methods read the counts straight
	 * from these fields after the dialog has closed.
	 */
	private static class PseudoDataDialog
	{
		private final FormPanel panel;

		private final LNLabel planLevelsLabel = LNLabel.createText(Text.valueOf("Plan-Datenebenen: "));
		private final FormattedNumberField planLevelsField = new FormattedNumberField(0.0, 100.0);

		private final LNLabel valuationGroupsLabel = LNLabel.createText(Text.valueOf("Bewertungsebenengruppen: "));
		private final FormattedNumberField valuationGroupsField = new FormattedNumberField(0.0, 100.0);

		private final LNLabel valuationLevelsLabel = LNLabel.createText(Text.valueOf("Bewertungsebenen: "));
		private final FormattedNumberField valuationLevelsField = new FormattedNumberField(0.0, 100.0);

		private final LNLabel workspacesLabel = LNLabel.createText(Text.valueOf("Arbeitsbereiche: "));
		private final LNLabel depthLabel = LNLabel.createText(Text.valueOf("Tiefe: "));
		private final FormattedNumberField workspacesField = new FormattedNumberField(0.0, 10.0);
		/**
		 * Workspaces and depth are built with narrower argument pairs (0 to 10, and 0 to 2) than
		 * the other counts (0 to 100; users and groups 0 to 1000). The two OID fields get no
		 * arguments.
		 */
		private final FormattedNumberField depthField = new FormattedNumberField(0.0, 2.0);

		private final LNLabel usersLabel = LNLabel.createText(Text.valueOf("Benutzer: "));
		private final FormattedNumberField usersField = new FormattedNumberField(0.0, 1000.0);
		/**
		 * When ticked, the number in usersOidField selects the users' parent folder instead of the
		 * search by folder name.
		 */
		private final LNCheckBox addOidCheckBox = new LNCheckBox(Text.valueOf("zur Ordner OID hinzufügen: "));
		private final FormattedNumberField usersOidField = new FormattedNumberField();

		private final LNLabel userGroupsLabel = LNLabel.createText(Text.valueOf("Benutzerguppen: "));
		private final FormattedNumberField userGroupsField = new FormattedNumberField(0.0, 1000.0);
		private final LNCheckBox userGroupsOidCheckBox = new LNCheckBox(Text.valueOf("zur Ordner OID hinzufügen: "));
		private final FormattedNumberField userGroupsOidField = new FormattedNumberField();

		private final UIContext context;

		private static void show(@NotNull UIContext uiContext)
		{
			final PseudoDataDialog dialog = new PseudoDataDialog(uiContext);
			// The owner here is the context's XWindow, not the context itself.
			DialogBuilder.forOKCancel(uiContext)
					.owner(uiContext.getXWindow())
					.title(title)
					.content(dialog.panel)
					.onCommit(dialog::submit)
					.create()
					.show();
		}

		private PseudoDataDialog(@NotNull UIContext uiContext)
		{
			this.panel = new FormPanel(true);
			this.context = uiContext;

			buildLayout();
		}

		private void buildLayout()
		{
			// Every block starts with row++, so a block can be moved or added without renumbering
			// the rows after it.
			int row = 0;
			// Seeding the text with "0" makes an untouched field submit zero, so its create step
			// loops zero times or is skipped.
			planLevelsField.setText("0");
			panel.add(0, row, planLevelsLabel);
			panel.add(1, row, planLevelsField, FormAlignment.HORIZONTAL_FILL);

			row++;
			panel.add(0, row, valuationGroupsLabel);
			panel.add(1, row, valuationGroupsField, FormAlignment.HORIZONTAL_FILL);

			row++;
			panel.add(0, row, valuationLevelsLabel);
			panel.add(1, row, valuationLevelsField, FormAlignment.HORIZONTAL_FILL);

			row++;
			panel.add(0, row, workspacesLabel);
			workspacesField.setText("0");
			// The fields in column 1 of the four-column rows are added without HORIZONTAL_FILL; in
			// those rows only the field in column 3 fills the width.
			panel.add(1, row, workspacesField);

			panel.add(2, row, depthLabel);
			depthField.setText("0");
			panel.add(3, row, depthField, FormAlignment.HORIZONTAL_FILL);

			row++;
			panel.add(0, row, usersLabel);
			usersField.setText("0");
			panel.add(1, row, usersField);

			panel.add(2, row, addOidCheckBox);

			usersOidField.setText("0");
			panel.add(3, row, usersOidField, FormAlignment.HORIZONTAL_FILL);

			row++;
			panel.add(0, row, userGroupsLabel);
			userGroupsField.setText("0");
			panel.add(1, row, userGroupsField);

			panel.add(2, row, userGroupsOidCheckBox);
			userGroupsOidField.setText("0");
			panel.add(3, row, userGroupsOidField, FormAlignment.HORIZONTAL_FILL);
		}

		@SuppressWarnings("unused") // Required for lambda
		private void submit(@NotNull Runnable closeAction)
		{
			// The dialog closes before the task starts. The fields keep their values because the
			// create methods read them from this object.
			closeAction.run();

			PleaseWaitFactory.showIfNecessary(context, Text.valueOf("Pseudo Daten werden generiert..."), () -> //
			{
				try
				{
					// The order is fixed. If one step throws ServerAccessException, the later
					// steps never run, while records from earlier steps stay created.
					createPlanningLevels();
					createValuationLevelGroups();
					createValuationLevels();
					createWorkspaces();
					createUsers();
					createUserGroups();
				} catch (ServerAccessException e)
				{
					ServerAccessUIUtil.showErrorMessage(context, e);
				}
			}, null);
		}

		private void createPlanningLevels() throws ServerAccessException
		{
			final int count = planLevelsField.getFormattedNumber().intValue();
			// The server is called once per level, each call with its own parameter; the valuation
			// steps below instead send their whole count in a single request.
			for (int i = 0; i < count; ++i)
			{
				// Every planning level gets the same fixed month range and the same remaining
				// arguments; only the randomly suffixed name differs.
				final MonthRange range = PeriodFactory.createMonthRange(Month.create(2015, 2), Month.create(2015, 5));
				final CreateTimeLevelParameter parameter = //
						new CreateTimeLevelParameter(NameAndAttributes.valueOf(Name.valueOf("Plandatenebene " + randomSuffix())),//
								Collections.emptyMap(), range, TimeLevelCopyOption.NONE, -1L, false, 1_202L);

				final TimeLevelSyncServlet timeLevelSyncServlet = ServletAccess.get(TimeLevelSyncServlet.class);
				timeLevelSyncServlet.executeCreatePlanningTimeLevel(parameter);
			}
		}

		private void createValuationLevelGroups() throws ServerAccessException
		{
			final int count = valuationGroupsField.getFormattedNumber().intValue();
			// A count of zero or less makes no server call at all.
			if (count > 0)
			{
				final DevelopActionsServlet developActionsServlet = ServletAccess.get(DevelopActionsServlet.class);
				developActionsServlet.createPseudoValuationLevelGroups(count);
			}
		}

		private void createValuationLevels() throws ServerAccessException
		{
			final int count = valuationLevelsField.getFormattedNumber().intValue();
			if (count > 0)
			{
				final DevelopActionsServlet developActionsServlet = ServletAccess.get(DevelopActionsServlet.class);
				developActionsServlet.createPseudoValuationLevels(count);
			}
		}

		private void createWorkspaces() throws ServerAccessException
		{
			final int count = workspacesField.getFormattedNumber().intValue();
			final int depth = depthField.getFormattedNumber().intValue();

			// Both conditions must hold. For example, count 3 with depth 0 sends (3, 0), while
			// count 0 sends nothing whatever the depth.
			if (count > 0 && depth >= 0)
			{
				final DevelopActionsServlet developActionsServlet = ServletAccess.get(DevelopActionsServlet.class);
				developActionsServlet.createPseudoWorkspaces(count, depth);
			}
		}

		private void createUsers() throws ServerAccessException
		{
			final int count = usersField.getFormattedNumber().intValue();

			if (count > 0)
			{
				final boolean addOid = addOidCheckBox.isSelected();
				// The OID number is read whether or not the box is ticked, but it is used only in
				// the addOid branch.
				final int oidSuffix = usersOidField.getFormattedNumber().intValue();

				final UserTreeDataModel treeDataModel = DataModelAccess.get(UserDataModelGenerator.class);
				final long parentId;
				try
				{
					if (addOid)
					{
						final TreeDataNode root = treeDataModel.getRoot();
						// With the box ticked, the typed number is passed to the root's search,
						// and the object ID of the node it returns becomes the parent of every new
						// user.
						final TreeDataNode usersFolder = root.searchFirstRepresentantThrowIllegalStateException(oidSuffix);
						parentId = usersFolder.getObjectID();
					}
					else
					{
						final TreeDataNode root = treeDataModel.getRoot();
						// The first root child, in child order, whose name contains "Benutzer" but
						// not "Benutzergruppe" wins. "Benutzer" matches, "Benutzergruppen" does
						// not. If nothing matches, an IllegalStateException is thrown, which
						// neither this method nor submit catches.
						parentId = root.getChildren().stream()//
								.filter(n -> {
									final NameData nameData = n.getNameData();
									return nameData.toString().contains("Benutzer") && !nameData.toString().contains("Benutzergruppe");
								})//
								.map(IdentifiableView::getObjectID)//
								.findFirst()//
								.orElseThrow(() -> new IllegalStateException("Can't find root folder for users."));
					}

					for (int i = 0; i < count; ++i)
					{
						// Each user gets a fresh builder. All users share the same fixed encoded
						// password, German UI language and formatting, and the OBSERVER
						// user-administration and EDITOR database-access roles.
						final UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
						builder.setUserName(Name.valueOf("Benutzer " + randomSuffix()));
						builder.setPassword(PasswordCoder.encode("xxx"));
						builder.setUiLanguageAndFormattingContainer(new ApplicationConfigUILanguageAndFormattingHolder(UILocale.German));
						builder.setUserRoleStore(new RoleStore(UserAdministrationRole.OBSERVER, DatabaseAccessRole.EDITOR));
						// The servlet is fetched on every iteration, and each user is created by a
						// separate server call under the same parentId.
						final UserServlet servlet = ServletAccess.get(UserServlet.class);
						servlet.createUser(builder.build(), parentId);
					}
				} catch (WrongCharacterException e)
				{
					// A WrongCharacterException ends the user loop. Users already created stay,
					// the error appears in a dialog, and because nothing is rethrown,
					// createUserGroups still runs afterwards.
					LNExceptionDialogCreator.newDialog(context)//
							.withTitle(title)//
							.withMessage(e.getMessageData())//
							.withThrowable(e)//
							.show();
				}
			}
		}

		private void createUserGroups() throws ServerAccessException
		{
			final int count = userGroupsField.getFormattedNumber().intValue();

			if (count > 0)
			{
				final boolean addOid = userGroupsOidCheckBox.isSelected();
				final int oidSuffix = userGroupsOidField.getFormattedNumber().intValue();

				final UserTreeDataModel treeDataModel = DataModelAccess.get(UserDataModelGenerator.class);
				final long parentId;
				// Same parent lookup as for users, but there is no WrongCharacterException
				// handler, so only ServerAccessException is declared.
				if (addOid)
				{
					final TreeDataNode root = treeDataModel.getRoot();
					final TreeDataNode groupsFolder = root.searchFirstRepresentantThrowIllegalStateException(oidSuffix);
					parentId = groupsFolder.getObjectID();
				}
				else
				{
					final TreeDataNode root = treeDataModel.getRoot();
					// This filter matches any root child whose name contains "Benutzergruppen".
					// The first such child in child order becomes the parent.
					parentId = root.getChildren().stream()//
							.filter(n -> n.getNameData().toString().contains("Benutzergruppen"))//
							.map(IdentifiableView::getObjectID)//
							.findFirst()//
							.orElseThrow(() -> new IllegalStateException("Can't find root folder for user groups."));
				}

				for (int i = 0; i < count; ++i)
				{
					final UserServlet servlet = ServletAccess.get(UserServlet.class);
					// The name is "Benutzergruppe " plus the suffix, for example "Benutzergruppe
					// k3f9q0", cast to NameData for the servlet.
					servlet.createNewUserGroup((NameData) Name.valueOf("Benutzergruppe ").concat(randomSuffix()), parentId);
				}
			}
		}

		private String randomSuffix()
		{
			// 130 random bits form a non-negative BigInteger. In base 32 it has at most 26 digits
			// (130 / 5), using 0-9 and a-v. The first six are kept, so a value printed as
			// "k3f9q0r7..." gives "k3f9q0". substring needs at least six digits, which means a
			// value of at least 32^5.
			return new BigInteger(130, random).toString(32).substring(0, 6);
		}
	}
}

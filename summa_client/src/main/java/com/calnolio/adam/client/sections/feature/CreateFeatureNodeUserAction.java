/*
 * Creates a feature node beneath the current parent node through a form dialog and one server
 * call. doExecute opens FeatureNodeDialogContent through showDialog. The content's onCommit checks
 * the title, the release and the three user logins against a lowercase login map filled when the
 * dialog is built, and only then copies the inputs into its own fields. FeatureNodeDialogResult
 * takes a snapshot of those fields once the dialog returns. Unless the dialog was canceled,
 * doExecute passes the snapshot to AdamMiscServlet.createFeatureNode.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a feature node after asking for its title, release and responsible users
 */
public class CreateFeatureNodeUserAction extends AbstractCreateNodeUserAction {
	/**
	 * Immutable snapshot of the dialog's inputs, taken after show() returns, so doExecute reads
	 * plain fields instead of the widgets.
	 */
	private static final class FeatureNodeDialogResult extends DialogResult {
		private final Name name;
		private final long objectId;
		private final String stakeholder;
		private final String captain;
		private final String solArc;
		private final boolean qaRelevant;
		private final boolean docRelevant;

		private FeatureNodeDialogResult(boolean canceled, Name name, FeatureNodeDialogContent content) {
			super(canceled);
			this.name = name;
			SimpleCategoryMemberIdentifiableView release = content.getSelectedRelease();
			// A missing release maps to object ID 0. On a canceled dialog the three user strings
			// can still be null, because only a passing onCommit assigns them.
			objectId = release == null ? 0L : release.getObjectID();
			stakeholder = content.getStakeholder();
			captain = content.getCaptain();
			solArc = content.getSolArc();
			qaRelevant = content.isQaRelevant();
			docRelevant = content.isDocRelevant();
		}
	}

	/**
	 * Dialog form with release, stakeholder, captain and SolArc fields plus two flags. Its plain
	 * copies of these values stay null or false until a commit passes every check in onCommit.
	 */
	private static final class FeatureNodeDialogContent extends AbstractNewElementDialogContent {
		private SimpleCategorySelectionField releaseField;
		/**
		 * Keys are lowercased login names, filled by loadUsers and looked up by checkUserExists.
		 */
		private final Map<String, UserTreeDataNode> usersByLogin = new HashMap<>();
		private final PanelDataField stakeholderField = new PanelDataField(getUIContext(), Name.TYPE);
		private final PanelDataField captainField = new PanelDataField(getUIContext(), Name.TYPE);
		private final PanelDataField solArcField = new PanelDataField(getUIContext(), Name.TYPE);
		private final LNCheckBox qaRelevantBox = new LNCheckBox(UIName.GLOBAL("QA relevant"));
		private final LNCheckBox docRelevantBox = new LNCheckBox(UIName.GLOBAL("Doc relevant"));

		private String stakeholder;
		private String captain;
		private String solArc;
		private boolean qaRelevant;
		private boolean docRelevant;
		private final IdentifiableView parentView;

		private static FeatureNodeDialogResult showDialog(@NotNull UIContext context, @NotNull Data createName, @NotNull IdentifiableView parentView) {
			FeatureNodeDialogContent content = new FeatureNodeDialogContent(context, createName, parentView);
			XDialog dialog = createBuilder(context, content).create();
			dialog.show();
			// The result is built after show() returns and reads the values onCommit stored. It is
			// built for a canceled dialog too, and the caller tells the cases apart with
			// wasDialogCanceled.
			return new FeatureNodeDialogResult(dialog.isCanceled(), content.getNewElementName(), content);
		}

		private FeatureNodeDialogContent(UIContext context, Data createName, IdentifiableView parentNode) {
			super(context, createName, Symbol.NIL, () -> null);
			this.parentView = parentNode;
			// The user map is filled here, so every commit check runs against the users present
			// when the dialog opened.
			loadUsers();
			buildForm();
		}

		@NotNull
		@Override
		protected UIText getNameLabel() {
			return UIText.DE("Titel:");
		}

		@Override
		protected void onCommit(Runnable runnable) {
			// Checks run in a fixed order and stop at the first failure with one error message.
			// Returning without calling super.onCommit leaves the runnable unrun.
			if (getNewElementName().isNIL()) {
				LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
						UIText.DE("Bitte geben Sie einen Titel ein!"));
				return;
			} else if (getSelectedRelease() == null) {
				LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
						UIText.DE("Bitte wählen Sie ein Release/Facelift!"));
				return;
			} else if (stakeholderField.getData().isNIL()) {
				LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
					UIText.GLOBAL("Bitte geben Sie einen Stakeholder ein!"));
				return;
			} else if (captainField.getData().isNIL()) {
				LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
					UIText.GLOBAL("Bitte geben Sie einen Captain ein!"));
				return;
			} else if (solArcField.getData().isNIL()) {
				LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
					UIText.GLOBAL("Bitte geben Sie einen SolArc ein!"));
				return;
			}
			// Each login is checked right after it is read, so a failing captain leaves
			// stakeholder already set. A later successful commit overwrites all three.
			stakeholder = stakeholderField.getData().toString();
			if (!checkUserExists(stakeholder)) {
				return;
			}
			captain = captainField.getData().toString();
			if (!checkUserExists(captain)) {
				return;
			}
			solArc = solArcField.getData().toString();
			if (!checkUserExists(solArc)) {
				return;
			}

			// The checkbox states are copied only after every check has passed.
			qaRelevant = qaRelevantBox.isSelected();
			docRelevant = docRelevantBox.isSelected();

			super.onCommit(runnable);
		}

		private SimpleCategoryMemberIdentifiableView getSelectedRelease() {
			// The cast relies on the release field holding SimpleCategoryMemberIdentifiableView
			// items. A null result is rejected in onCommit.
			return (SimpleCategoryMemberIdentifiableView) releaseField.getSelectedItem();
		}

		private void buildForm() {
			// The field must exist and be activated before findPreselectedReleaseIndex, which
			// reads its item count and model.
			releaseField = SimpleCategorySelectionField.createForDialog(SimpleCategories.RELEASE, getUIContext(), false);
			releaseField.activate();

			int preselectIndex = findPreselectedReleaseIndex();
			// When the parent lies at or under a release, that release is selected and the field
			// is made unusable, so the user cannot pick another.
			if (preselectIndex >= 0) {
				releaseField.setSelectedIndex(preselectIndex);
				releaseField.setUsable(false);
			}

			// Captain and SolArc default to the current user's login. Stakeholder starts empty and
			// must be typed in.
			String username = getAccessBridge().getUser().getLoginName();
			captainField.setData(Name.valueOf(username));
			solArcField.setData(Name.valueOf(username));

			qaRelevantBox.setSelected(true);
			docRelevantBox.setSelected(true);

			addLabelWithComponentRow(UIText.DE("Release/Facelift:"), releaseField, FormAlignment.WEST, false);
			UIText stakeholderLabel = UIText.GLOBAL("Stakeholder:");
			addLabelWithComponentRow(stakeholderLabel, stakeholderField, FormAlignment.WEST, false);
			UIText captainLabel = UIText.GLOBAL("Cpt:");
			addLabelWithComponentRow(captainLabel, captainField, FormAlignment.WEST, false);
			UIText solArcLabel = UIText.GLOBAL("SolArc:");
			addLabelWithComponentRow(solArcLabel, solArcField, FormAlignment.WEST, false);
			// The two checkboxes share one row: docRelevantBox is appended to the row that
			// qaRelevantBox starts.
			addComponentRow(1, 1, qaRelevantBox, FormAlignment.WEST, false);
			addComponentToCurrentRow(docRelevantBox, FormAlignment.WEST, true);
		}

		private String getStakeholder() {
			return stakeholder;
		}

		private String getCaptain() {
			return captain;
		}

		private String getSolArc() {
			return solArc;
		}

		private boolean isQaRelevant() {
			return qaRelevant;
		}

		private boolean isDocRelevant() {
			return docRelevant;
		}

		private boolean checkUserExists(String user) {
			// Matching ignores case because both the typed name and the map keys are lowercased;
			// for example, "Admin" finds the login "admin".
			if (usersByLogin.get(user.toLowerCase()) == null) {
				LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
						UIText.textDE("Der Benutzer '%1' wurde nicht gefunden!")
								.param("%1", Text.safeValueOf(user))
								.build());
				return false;
			}
			return true;
		}

		/**
		 * Returns the release field's index for the global name of the parent node or of its
		 * nearest ancestor. Returns -1 if the parent is not a TreeDataNode or no name on the path
		 * to the root matches. Example: with items [R1, R2] and a parent named F whose own parent
		 * is named R2, the loop misses on F, then finds R2 and returns 1.
		 */
		private int findPreselectedReleaseIndex() {
			// Find out, if we need to preselect something in the release field:
			// the parent node or the nearest ancestor whose name matches a release is preselected
			if (parentView instanceof TreeDataNode) {
				TreeDataNode parent = (TreeDataNode) parentView;
				// get all release names
				List<?> tmpl = IntStream.range(0, releaseField.getItemCount())
						.mapToObj(i -> ((SimpleCategoryMemberIdentifiableView)releaseField.getModel().getElementAt(i)).getNameData().getGlobalName())
						.collect(Collectors.toList());
				// walk up the tree until we either pass the root or hit a release name
				while (parent != null) {
					int index = tmpl.indexOf(parent.getNameData().getGlobalName());
					if (index >= 0) {
						return index;
					}
					parent = parent.getParent();
				}
			}
			return -1;
		}

		private void loadUsers() {
			usersByLogin.clear();
			// The iterator yields untyped elements, and each is cast to UserTreeDataNode. A later
			// login that lowercases to the same key replaces the earlier one.
			IteratorUtil.FilterIterator it = DataModelAccess.<UserTreeDataModel>get(UserDataModelGenerator.class).getAllUsersIterator(true);
			while (it.hasNext()) {
				UserTreeDataNode node = (UserTreeDataNode) it.next();
				usersByLogin.put(node.getLoginName().toLowerCase(), node);
			}
		}

		private SarahAccessBridge getAccessBridge() {
			// Fetches the access bridge inside doPrivileged, so the lookup runs with this class's
			// own permissions. buildForm uses the bridge to read the current login.
			return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)
					SarahAccessBridge::getInstance);
		}
	}

	/**
	 * @param context
	 *            the {@link UIContext} of this {@link CreateFeatureNodeUserAction}
     * @param config the configuration that describes how to create the action
	 */
	public CreateFeatureNodeUserAction(UIContext context, NodeCreationConfig config) {
		super(context, config);
	}

	@Override
	protected void doExecute(ActionEvent actionEvent) {
		FeatureNodeDialogResult result = FeatureNodeDialogContent
				.showDialog(getUIContext(), getCreateName(), getParentNode());
		// A canceled dialog sends nothing to the server.
		if (!result.wasDialogCanceled()) {
			try {
				AdamMiscServlet servlet = ServletAccess.get(AdamMiscServlet.class);
				// Sends the parent's object ID, the title, the selected release's object ID, the
				// three logins and both flags in one call. A ServerAccessException is shown to the
				// user instead of propagating.
				servlet.createFeatureNode(getParentNode().getObjectID(), result.name, result.objectId, result.stakeholder,
						result.captain, result.solArc, result.qaRelevant, result.docRelevant);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
		}
	}
}

/*
 * Collects the settings for a new engage form (talk type, employee, HR flag, leader, optional
 * department head and predecessor form) in a dialog, then sends them to the server through
 * AdamMiscServlet.createCalnoLioEngageForm. The constructor creates every selection field with
 * nothing selected and registers two listeners. A change of employee or of talk type rebuilds the
 * predecessor list from the shared engage form data model, keeping only that employee's forms of
 * the permitted talk types, sorted by name. The talk type listener also enables the predecessor
 * field only for CATCHUP and ONRAMP and clears it otherwise. onCommit checks the input in a fixed
 * order, stops at the first failure with an error message, and closes the dialog only after the
 * server call succeeds.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.shared.communication.datamodel.CalnoLioEngageFormDataModelGenerator;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog content used to create a new engage form.
 */
class NewEngageFormDialogContent extends AbstractNewElementDialogContent {

	/**
	 * Orders views by display name with the collator of the current UI locale, so predecessor
	 * names sort by locale rules rather than by raw character codes.
	 */
	private final static Comparator<IdentifiableView> NAME_COMPARATOR = (
				IdentifiableView o1, 
				IdentifiableView o2) -> 
		UILocaleManager.getTranslationService().getCollator().compare(o1.getName(), o2.getName());

	private final UserSelectionField employeeField = new UserSelectionField();
	
	private final UserSelectionField leaderField = new UserSelectionField();

	private final UserSelectionField departmentHeadField = new UserSelectionField();

	private final ListSelectionField talkTypeField;
	
	private final ListSelectionField predecessorField;
	
	private final LNCheckBox hrEmployeeCheckBox = new LNCheckBox();
	
	/**
	 * Source of predecessor candidates; each view is matched on its "lnEngageEmployee" and
	 * "lnEngageTalkType" user objects.
	 */
	private final ListDataModel<IdentifiableView> engageFormDataModel = DataModelAccess.get(CalnoLioEngageFormDataModelGenerator.class);
	
	/**
	 * Its object ID is sent as the source of the new form, so it must be non-null by the time the
	 * dialog is committed.
	 */
	private final IdentifiableView sourceView;
	
	/**
	 * Create and show dialog
	 */
	static void show(UIContext uiContext,	
						@NotNull Data text, 
						@NotNull Symbol elementType,
						IdentifiableView sourceView) {
		
		// The content is fully built, fields and listeners included, before the inherited builder
		// wraps it in a dialog and shows it.
		NewEngageFormDialogContent dialogContent = new NewEngageFormDialogContent(uiContext, text, elementType, sourceView);

		createBuilder(uiContext, dialogContent)
			.create()
			.show();
	}

	private NewEngageFormDialogContent(UIContext uiContext, 
			@NotNull Data text, 
			@NotNull Symbol elementType,
			IdentifiableView sourceView) {
		
		super(uiContext, text, elementType, null, () -> null);

		// Employee and leader use the USER config, while the department head uses USER_OR_NULL,
		// matching onCommit, where only the department head may stay empty.
		employeeField.initSelectionField(UserSelectionFieldConfig.USER, null);
		leaderField.initSelectionField(UserSelectionFieldConfig.USER, null);
		departmentHeadField.initSelectionField(UserSelectionFieldConfig.USER_OR_NULL, null);
		
		// select null to force user selection
		
		employeeField.activate();
		employeeField.setSelectedItem(null);
		
		leaderField.activate();
		leaderField.setSelectedItem(null);
		
		departmentHeadField.activate();
		departmentHeadField.setSelectedItem(null);
		
		// The talk type field offers every enum constant and starts at null, so onCommit's null
		// check forces an explicit choice.
		talkTypeField = new ListSelectionField(CalnoLioEngageTalkType.values());
		talkTypeField.setNullAllowed(true);
		talkTypeField.getOriginalModel().setSelectedItem(null);
		
		// Starts empty; only updatePredecessorItems fills it, and both listeners receive this same
		// model instance.
		DefaultLNComboBoxModel predecessorModel = new DefaultLNComboBoxModel(Collections.emptyList());
		
		predecessorField = new ListSelectionField(predecessorModel);
		predecessorField.setNullAllowed(true);
		predecessorField.getOriginalModel().setSelectedItem(null);
		
		employeeField.getOriginalModel().getPropertyChangeFacade().addPropertyChangeListener(
				"selectionChanged", 
				(PropertyChangeEvent evt) -> updatePredecessorItems(predecessorModel));
		
		this.sourceView = sourceView;
		
		// Disabled at first because no talk type is selected yet; only the talk type listener
		// turns it on.
		predecessorField.setUsable(false);
		talkTypeField.getLNComboBoxModel().getPropertyChangeFacade().addPropertyChangeListener(
				"selectionChanged", (PropertyChangeEvent evt) -> {
					CalnoLioEngageTalkType selection = (CalnoLioEngageTalkType) talkTypeField.getSelectedItem();
					// Example: choosing SETUP disables the field and clears any chosen
					// predecessor, while choosing CATCHUP or ONRAMP enables it.
					predecessorField.setUsable(selection == CalnoLioEngageTalkType.CATCHUP || selection == CalnoLioEngageTalkType.ONRAMP);
					if (selection != CalnoLioEngageTalkType.CATCHUP && selection != CalnoLioEngageTalkType.ONRAMP) {
						predecessorField.getLNComboBoxModel().setSelectedItem(null);
					}
					// The list is rebuilt on every talk type change, because the permitted
					// predecessor types depend on the talk type.
					updatePredecessorItems(predecessorModel);
				});
		

		// Rows are added last, after every field they reference has been created.
		addFormRows();
	}

	@Override
	protected void onCommit(Runnable closeRunnable) {
		
		// Checks run in a fixed order: name, required fields, the CATCHUP predecessor, distinct
		// persons, predecessor employee, department head.
		if (!super.validName()) 
			return;
		
		if (employeeField.getSelectedItem() == null
			|| leaderField.getSelectedItem() == null
			|| talkTypeField.getSelectedItem() == null) {
			
			LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(), 
				UIText.DE("Bitte führen Sie eine vollständige Konfiguration durch!"));
			return;
		}

		// Only CATCHUP requires a predecessor; for ONRAMP the predecessor field is enabled but may
		// stay empty.
		if (talkTypeField.getSelectedItem() == CalnoLioEngageTalkType.CATCHUP
				&& predecessorField.getSelectedItem() == null) {
			
			LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(), 
					UIText.DE("Bitte führen Sie eine vollständige Konfiguration durch!"));
			return;
		}
		
		IdentifiableView employee = employeeField.getSelection();
		IdentifiableView leader = leaderField.getSelection();
		
		if(Util.equals(leader, employee)) {
			LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(), 
					UIText.DE("Mitarbeiter und Führungskraft müssen verschiedene Personen sein!"));
			return;
		}
		
		// Rejects a predecessor whose stored "lnEngageEmployee" differs from the employee selected
		// now.
		if(predecessorField.getSelectedItem() != null
				&& !Util.equals(((IdentifiableView)predecessorField.getSelectedItem()).getUserObject("lnEngageEmployee"), employee)) {
			LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(), 
					UIText.DE("Der Mitarbeiter und der Mitarbeiter des Vorgängerformulars müssen übereinstimmen!"));
			return;
		}

        // Stays null when no department head is chosen, and the server then receives null for it.
        Long departmentHead = null;
        if (departmentHeadField.getSelectedItem() != null) {
            IdentifiableView departmentHeadView = departmentHeadField.getSelection();
            // Each department head check returns before departmentHead is set, so a rejected
            // choice never reaches the server.
            if (Util.equals(departmentHeadView, employee)) {
                LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(),
                        UIText.DE("Mitarbeiter und Abteilungsleiter müssen verschiedene Personen sein!"));
                return;
            }

            if (Util.equals(departmentHeadView, leader)) {
                LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(),
                        UIText.DE("Führungskraft und Abteilungsleiter müssen verschiedene Personen sein!"));
                return;
            }

            departmentHead = departmentHeadView.getObjectID();
        }

		TreeDataNode predecessor = (TreeDataNode)predecessorField.getSelectedItem();
		
		try {
			AdamMiscServlet servlet = ServletAccess.get(AdamMiscServlet.class);
			// The predecessor ID is null when none is selected; the HR flag comes straight from
			// the checkbox.
			servlet.createCalnoLioEngageForm(
					this.getNewElementName(),
					(CalnoLioEngageTalkType) talkTypeField.getSelectedItem(),
					sourceView.getObjectID(),
					employee.getObjectID(), 
					leader.getObjectID(), 
					departmentHead,
					(predecessor != null ? predecessor.getObjectID() : null),
					hrEmployeeCheckBox.isSelected());
		}
		catch (ServerAccessException ex) {
			// On a server error the message is shown and the dialog stays open, so the user can
			// correct the input and commit again.
			ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			return;
		}
        // Reached only after every check and the server call have passed.
        closeRunnable.run();
    }

	private void addFormRows() {
		
		addLabelWithComponentRow(
				UIText.DE("Gesprächsart:"),
				talkTypeField,
				FormAlignment.HORIZONTAL_FILL, 
				true);
		
		// The employee row is added with false and is followed by two addComponentToCurrentRow
		// calls, which put the HR caption and checkbox on the same row as the employee field.
		addLabelWithComponentRow(
				UIText.DE("Mitarbeiter:"),
				employeeField,
				FormAlignment.HORIZONTAL_FILL, 
				false);
		
		addComponentToCurrentRow(
				LNLabel.createCaption(UIText.DE("HR-Mitarbeiter:")),
				FormAlignment.LABEL_WEST,
				false);

		addComponentToCurrentRow(
				hrEmployeeCheckBox, 
				FormAlignment.WEST,
				true);
		
		addLabelWithComponentRow(
				UIText.DE("Führungskraft:"),
				leaderField,
				FormAlignment.HORIZONTAL_FILL, 
				true);

		addLabelWithComponentRow(
				UIText.DE("Abteilungsleiter:"),
				departmentHeadField,
				FormAlignment.HORIZONTAL_FILL,
				true);
		
		addLabelWithComponentRow(
				UIText.DE("Vorgänger-Formular:"),
				predecessorField,
				FormAlignment.HORIZONTAL_FILL, 
				true);
	}

	/**
	 * Example: for employee A and talk type CATCHUP, the list holds A's CATCHUP and SETUP forms
	 * sorted by name; for ONRAMP it holds only A's ONRAMP forms.
	 */
	private void updatePredecessorItems(DefaultLNComboBoxModel predecessorModel) {
		
		// Update list of valid predecessors when employee or talk type selection has changed.
		
		IdentifiableView employee = employeeField.getSelection();
		
		CalnoLioEngageTalkType talkType = (CalnoLioEngageTalkType)talkTypeField.getSelectedItem();
		
		// With no employee selected there is nothing to filter by, so the list is emptied.
		if(employee == null) {
			predecessorModel.setItemList(Collections.emptyList());
		}
		else {			
			
			// Only show predecessors that are allowed for the talk type.
			
			Set<CalnoLioEngageTalkType> allowedPredecessors;
			if (talkType == CalnoLioEngageTalkType.ONRAMP) {
				allowedPredecessors = Set.of(CalnoLioEngageTalkType.ONRAMP);
			}
			else {
				// Every talk type other than ONRAMP, null included, allows CATCHUP and SETUP
				// predecessors.
				allowedPredecessors = Set.of(CalnoLioEngageTalkType.CATCHUP, CalnoLioEngageTalkType.SETUP);
			}
			
			List<IdentifiableView> predecessors = engageFormDataModel.getList().stream()
				.filter(view -> employee.equals(view.getUserObject("lnEngageEmployee")))
				.filter(view -> allowedPredecessors.contains(view.getUserObject("lnEngageTalkType")))
				.sorted(NAME_COMPARATOR)
				.collect(Collectors.toList());
			
			predecessorModel.setItemList(predecessors);
			// The selection is cleared after each rebuild, so a predecessor picked under an
			// earlier employee or talk type cannot stay selected.
			predecessorModel.setSelectedItem(null);
		}
	}
}

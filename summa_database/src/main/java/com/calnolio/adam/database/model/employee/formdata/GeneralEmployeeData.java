/*
 * Holds four team-list sections of an employee form (goals, training goals, achievements and
 * failures) as one persistent object, and forwards XML export, panel filling and panel updates to
 * each section in that fixed order. An instance is built fresh from an owner ID, read from an XML
 * element whose child names match the field names, or built by the persistence layer through the
 * log and instance constructors. The _ln_ methods expose the four fields to the persistence layer
 * by index 0 to 3. updateByPreviousFormData carries agreements and documents over from an earlier
 * form into the current one.
 */
package com.calnolio.adam.database.model.employee.formdata;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

public class GeneralEmployeeData extends DefaultPersistentObject implements XMLAndPanelData, DefaultObjectGraphMember {

	private AgreementEmployeeTeamL goals;
	private AgreementEmployeeTeamL trainingGoals;
	private EmployeeTeamL achievements;
	private EmployeeTeamL failures;

	// Indices of the persistent fields, relative to this class
	private static int GOALS_FIELD = 0;
	private static int TRAINING_GOALS_FIELD = 1;
	private static int ACHIEVEMENTS_FIELD = 2;
	private static int FAILURES_FIELD = 3;
	private static int FIELD_COUNT = 4;
	
	/**
	 * Creates empty sections, each tagged with its section name and the owner ID passed in.
	 */
	public GeneralEmployeeData(long ownerObjectID) {
		goals = new AgreementEmployeeTeamL("goals", ownerObjectID);
		trainingGoals = new AgreementEmployeeTeamL("trainingGoals", ownerObjectID);
		achievements = new EmployeeTeamL("achievements", ownerObjectID);
		failures = new EmployeeTeamL("failures", ownerObjectID);
	}
	
	/**
	 * Reads each section from the child element with its field name, which are the same names
	 * getXMLElement writes, so an exported element reads back into the same sections.
	 */
	public GeneralEmployeeData(LNElement element, long ownerObjectID) {
		goals = new AgreementEmployeeTeamL(element.getChild("goals"), ownerObjectID);
		trainingGoals = new AgreementEmployeeTeamL(element.getChild("trainingGoals"), ownerObjectID);
		achievements = new EmployeeTeamL(element.getChild("achievements"), ownerObjectID);
		failures = new EmployeeTeamL(element.getChild("failures"), ownerObjectID);
	}
	
	/**
	 * Hands the element to the superclass and initialises none of the four fields here.
	 */
	public GeneralEmployeeData(LogConstructorElement element) {
		super(element);
	}
	
	public GeneralEmployeeData(InstanceConstructorElement element) {
		super(element);
	}
	
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		
		element.addChild(goals.getXMLElement("goals"));
		element.addChild(trainingGoals.getXMLElement("trainingGoals"));
		element.addChild(achievements.getXMLElement("achievements"));
		element.addChild(failures.getXMLElement("failures"));
		
		return element;
	}
	
	@Override
	public void fillPanelData(Map<String, Object> panelData) {
		goals.fillPanelData(panelData);
		trainingGoals.fillPanelData(panelData);
		achievements.fillPanelData(panelData);
		failures.fillPanelData(panelData);
	}

	@Override
	public void updateByPanelData(Map<String, Object> panelData) {
		goals.updateByPanelData(panelData);
		trainingGoals.updateByPanelData(panelData);
		achievements.updateByPanelData(panelData);
		failures.updateByPanelData(panelData);
	}
	
	/**
	 * The goal lists take their agreements from the development form's development and training
	 * parts, while the achievement and failure lists copy documents from the earlier data. Both
	 * arguments are dereferenced, so neither may be null.
	 */
	public void updateByPreviousFormData(Development developmentForm, GeneralEmployeeData previousGeneralData) {
		goals.updateAgreement(developmentForm.getDevelopment().getAgreement());
		trainingGoals.updateAgreement(developmentForm.getTraining().getAgreement());
		
		achievements.copyDocumentsFrom(previousGeneralData.achievements);
		failures.copyDocumentsFrom(previousGeneralData.failures);
	}

	/**
	 * Maps a field index to its Java field: 0 goals, 1 trainingGoals, 2 achievements, 3 failures.
	 * Any other index throws.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return goals;
			case 1:
				return trainingGoals;
			case 2:
				return achievements;
			case 3:
				return failures;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				goals = (AgreementEmployeeTeamL) value;
				return;
			case 1:
				trainingGoals = (AgreementEmployeeTeamL) value;
				return;
			case 2:
				achievements = (EmployeeTeamL) value;
				return;
			case 3:
				failures = (EmployeeTeamL) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Must match the number of cases in the index switches, which is four.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 4;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "goals";
			case 1:
				return "trainingGoals";
			case 2:
				return "achievements";
			case 3:
				return "failures";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Uses the index with no offset because this class's persistent fields start at index 0.
	 */
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

}

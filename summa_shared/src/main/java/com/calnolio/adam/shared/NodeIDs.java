/*
 * Defines the node type identifiers used by this module as shared constants. Each one comes from
 * NodeID.valueOf with this namespace string and a number that no other constant here uses. PERSON,
 * COMPANY and LICENSABLE_DOM_FILE_NODE are not new IDs; they reuse the constants of the workspace
 * NodeIDs class in another package. The numbers 2, 4 and 46 are not paired with this namespace
 * here.
 */
package com.calnolio.adam.shared;

import ln.modeling.node.NodeID;

public final class NodeIDs
{
	/**
	 * The private constructor stops the class from being instantiated; every member is static.
	 */
	private NodeIDs() {}

  /**
   * Every local NodeID below is built from this string, so changing it changes all of them at
   * once.
   */
  public static final String ADAM_NAMESPACE = "adam";

	//-------------------
	//-- static fields --
	//-------------------

	// Newsletter
	public static final NodeID NEWSLETTER = NodeID.valueOf(ADAM_NAMESPACE, 1);

	// SERIAL LETTER
	public static final NodeID PERSON = com.calnolio.sarah.shared.workspace.NodeIDs.PERSON;
	public static final NodeID SERIAL_LETTER = NodeID.valueOf(ADAM_NAMESPACE, 3);
	/**
	 * Like PERSON, this refers to the workspace class's constant rather than a value in this
	 * namespace, so it is whatever that class defines.
	 */
	public static final NodeID COMPANY = com.calnolio.sarah.shared.workspace.NodeIDs.COMPANY;

	//PROJECT TIMEREPORT EXPENSE_REPORT
	public static final NodeID PROJECT = NodeID.valueOf(ADAM_NAMESPACE, 5);
	public static final NodeID TIMEREPORT = NodeID.valueOf(ADAM_NAMESPACE, 6);
	public static final NodeID EXPENSE_REPORT = NodeID.valueOf(ADAM_NAMESPACE, 7);
	/**
	 * Project, time report, expense report and project query take the consecutive numbers 5 to 8.
	 */
	public static final NodeID PROJECT_QUERY = NodeID.valueOf(ADAM_NAMESPACE, 8);

	// Kalender
	public static final NodeID CALENDAR = NodeID.valueOf(ADAM_NAMESPACE, 9);

	//Help
	public static final NodeID HELP_TOPIC = NodeID.valueOf(ADAM_NAMESPACE, 10);
	/**
	 * HELP_TOPIC (10) and HELP_TOPIC_ROOT (11) are separate IDs; nothing in this class ties a root
	 * to its topics.
	 */
	public static final NodeID HELP_TOPIC_ROOT = NodeID.valueOf(ADAM_NAMESPACE, 11);
	public static final NodeID HELP_PROJECT = NodeID.valueOf(ADAM_NAMESPACE, 12);

  // development
  public static final NodeID DEV_BACK_LOG_NODE = NodeID.valueOf(ADAM_NAMESPACE, 13);
  public static final NodeID DEVELOP_FEATURE = NodeID.valueOf(ADAM_NAMESPACE, 14);
  public static final NodeID FEATURE_FILTER = NodeID.valueOf(ADAM_NAMESPACE, 15);
  /**
   * DEV_FEATURE (16) is a different ID from DEVELOP_FEATURE (14) and FEATURE_NODE (41). Matching
   * on the wrong one still compiles but targets another node type.
   */
  public static final NodeID DEV_FEATURE = NodeID.valueOf(ADAM_NAMESPACE, 16);
  public static final NodeID DEV_ORDER = NodeID.valueOf(ADAM_NAMESPACE, 17);
  public static final NodeID SD_TEAM = NodeID.valueOf(ADAM_NAMESPACE, 18);
  public static final NodeID ASSIGNMENT = NodeID.valueOf(ADAM_NAMESPACE, 19);
  public static final NodeID DEV_FEATURE_FOLDER = NodeID.valueOf(ADAM_NAMESPACE, 20);

	//Employee
	public static final NodeID EMPLOYEE_POSITION = NodeID.valueOf(ADAM_NAMESPACE, 21);
	public static final NodeID EMPLOYEE_FORM_ENTRY_CATEGORY = NodeID.valueOf(ADAM_NAMESPACE, 22);
	public static final NodeID EMPLOYEE_FORM_ENTRY = NodeID.valueOf(ADAM_NAMESPACE, 23);
	public static final NodeID EMPLOYEE_FORM = NodeID.valueOf(ADAM_NAMESPACE, 24);
	public static final NodeID ROOT_EMPLOYEE_FORM = NodeID.valueOf(ADAM_NAMESPACE, 25);
	public static final NodeID ANONYMOUS_RATING_FORM = NodeID.valueOf(ADAM_NAMESPACE, 26);

	// release feature
	public static final NodeID RFC_NODE = NodeID.valueOf(ADAM_NAMESPACE, 27);
	/**
	 * The release-feature, video and training groups follow one pattern: base node, revision,
	 * revision translation, then folder, on four consecutive numbers. Release takes 27 to 30,
	 * video 32 to 35 and training 36 to 39, with REVISION_CHAPTER (31) between the first two
	 * groups.
	 */
	public static final NodeID RFC_REVISION_NODE = NodeID.valueOf(ADAM_NAMESPACE, 28);
	public static final NodeID RFC_REVISION_TRANSLATION_NODE = NodeID.valueOf(ADAM_NAMESPACE, 29);
	public static final NodeID RFC_NODE_FOLDER = NodeID.valueOf(ADAM_NAMESPACE, 30);
	public static final NodeID REVISION_CHAPTER = NodeID.valueOf(ADAM_NAMESPACE, 31);
	public static final NodeID VIDEO_NODE = NodeID.valueOf(ADAM_NAMESPACE, 32);
	public static final NodeID VIDEO_REVISION_NODE = NodeID.valueOf(ADAM_NAMESPACE, 33);
	public static final NodeID VIDEO_REVISION_TRANSLATION_NODE = NodeID.valueOf(ADAM_NAMESPACE, 34);
	public static final NodeID VIDEO_NODE_FOLDER = NodeID.valueOf(ADAM_NAMESPACE, 35);

	// training
	public static final NodeID TRAINING_NODE = NodeID.valueOf(ADAM_NAMESPACE, 36);
	public static final NodeID TRAINING_REVISION_NODE = NodeID.valueOf(ADAM_NAMESPACE, 37);
	public static final NodeID TRAINING_REVISION_TRANSLATION_NODE = NodeID.valueOf(ADAM_NAMESPACE, 38);
	public static final NodeID TRAINING_NODE_FOLDER = NodeID.valueOf(ADAM_NAMESPACE, 39);
	public static final NodeID VOTING = NodeID.valueOf(ADAM_NAMESPACE, 40);

	// customer feature
	public static final NodeID FEATURE_NODE = NodeID.valueOf(ADAM_NAMESPACE, 41);
	public static final NodeID SPEC_NODE = NodeID.valueOf(ADAM_NAMESPACE, 42);
	public static final NodeID SPEC_REVISION_NODE= NodeID.valueOf(ADAM_NAMESPACE, 43);
	public static final NodeID TICKET_NODE = NodeID.valueOf(ADAM_NAMESPACE, 44);
	public static final NodeID FEATURE_FOLDER_NODE = NodeID.valueOf(ADAM_NAMESPACE, 45);

  /**
   * Another alias to the workspace constants; it is declared where number 46 would fall, and 46 is
   * not used in this namespace.
   */
  public static final NodeID LICENSABLE_DOM_FILE_NODE = com.calnolio.sarah.shared.workspace.NodeIDs.LICENSABLE_DOM_FILE_NODE;
  
  public static final NodeID CALNOLIO_ENGAGE_NODE = NodeID.valueOf(ADAM_NAMESPACE, 47);
  /**
   * The highest number used in this namespace is 48, so a new constant should take a number that
   * no line here already pairs with ADAM_NAMESPACE.
   */
  public static final NodeID EXTERNAL_EXPENSES_PROJECT_NODE = NodeID.valueOf(ADAM_NAMESPACE, 48);
}

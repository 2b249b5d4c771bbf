package com.calnolio.lisa.application.viewconfig;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The last bounds of dialogs, by kind of dialog, so a dialog opens where the user left it.
 */
public class DialogBoundsConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		FlyingDetailPanel,
		FlyingNewBusinessEvent,
		FlyingAssignmentTable,
		DOMInformationDialog,
		DomInformationDialogWithoutDocumentationTab,
		HelpTopicNodeCheckHelpIDsAction,
		HelpTopicNodeObserveContentChangesReportAction,
		HelpTopicNodeShowMissingTranslationsDialog,
		HelpTopicNodeToDosReportAction,
		HelpTopicNodesInProgressReportAction
	}

	private final Map<Type, Rectangle> bounds = new EnumMap<>(Type.class);

	/** The stored bounds; null when the dialog was not shown yet. */
	public Rectangle getBounds(Type type) {
		Rectangle rectangle = bounds.get(type);
		return rectangle == null ? null : new Rectangle(rectangle);
	}

	public void setBounds(Type type, Rectangle rectangle) {
		if (rectangle == null) {
			bounds.remove(type);
		} else {
			bounds.put(type, new Rectangle(rectangle));
		}
	}
}

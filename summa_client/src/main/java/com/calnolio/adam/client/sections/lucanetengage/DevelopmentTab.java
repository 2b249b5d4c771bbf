/*
 * Builds the Development tab of an engage form section: an explanatory text panel above a headed
 * table of development measures, placed in the scrollable panel that FormSectionTab provides.
 * initDPSection must run before initUI, because it creates the explanations component and the
 * measure table that initUI places, and the superclass sets the content layout only during
 * initDPSection. The explanatory text depends on the form's "lnEngageTalkType" value: ONRAMP forms
 * get a short OnRamp text, and any other value, including null, gets the development plan text
 * with guiding questions. Each activation rebuilds that text and pushes it into the shared
 * document source, so a changed talk type appears the next time the tab is activated.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.client.sections.employee.panels.ExplanationsComponent;
import com.calnolio.adam.client.sections.lucanetengage.propertyeditor.DevelopmentEditorModel;
import com.calnolio.adam.client.sections.lucanetengage.propertyeditor.PropertyEditorTable;
import com.calnolio.adam.shared.lucanetengage.DevelopmentMeasure;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * The development tab of an engage form section.
 */
@SuppressWarnings("serial")
class DevelopmentTab extends FormSectionTab {


	/**
	 * Editable table of DevelopmentMeasure entries bound to the model property
	 * "lnEngageDevelopmentMeasures"; it stays null until initDPSection has run.
	 */
	private PropertyEditorTable<DevelopmentMeasure> developmentMeasureTable;

	private ExplanationsComponent explanationsComponent;
	
	/**
	 * Kept as a field so that activate can swap in a fresh document; the explanations component
	 * reads from this same source instance.
	 */
	private SimpleMediaDocumentSource documentSource;

	/**
	 * The tab title is a global UI text passed to the superclass.
	 */
	DevelopmentTab() {
		super(UIText.GLOBAL("Development"));
	}
	
	@Override
	protected void initDPSection(DPSection section){
		// The super call must come first: it sets the inherited model and context, which the table
		// construction below passes on, and it creates the content layout used later by initUI.
		super.initDPSection(section);

		// Create media document for the explanations component.
		
		this.documentSource = new SimpleMediaDocumentSource(createMediaDocument());
		this.explanationsComponent = new ExplanationsComponent(section.getDetailPanelContext(), documentSource);
		
		// The DevelopmentEditorModel passed here decides how the measures of the named property
		// are edited in the table.
		this.developmentMeasureTable = new PropertyEditorTable<DevelopmentMeasure>(context, model, "lnEngageDevelopmentMeasures", new DevelopmentEditorModel());
	} 
	
	/**
	 * The child components are activated in the same order in which deactivate shuts them down,
	 * and the document is rebuilt only after both are active.
	 */
	protected void activate() {
		this.explanationsComponent.activate();
		this.developmentMeasureTable.activate();
		
		// Update media document, e.g. when the talk type changes.
		
		this.documentSource.setMediaDocument(createMediaDocument());
	}
	
	protected void deactivate() {
		this.explanationsComponent.deactivate();
		this.developmentMeasureTable.deactivate();
	}
	
	protected void initUI() {
		FormLayout formLayout = getContentLayout();
		// Row 0 holds the explanations, filling both directions; row 1 holds the headline and row
		// 2 the table, which fills only horizontally.
		formLayout.add(0, 0, this.explanationsComponent,   FormAlignment.BOTH_FILL);

		formLayout.add(0, 1, LNLabel.createInnerHeadline(UIText.DE("Individueller Entwicklungsplan")));
		formLayout.add(0, 2, this.developmentMeasureTable, FormAlignment.HORIZONTAL_FILL);
		
		// Lets column 0 take any extra width, so the explanations and the table stretch with the
		// scroll panel.
		formLayout.addColumnToFillIfSpaceAvailable(0);
	}
	
	/**
	 * Create media document for the explanations component. Document content depends on 
	 * the form's talk type.
	 */
	private MediaDocument createMediaDocument() {
		// The identity comparison works because enum constants are singletons; a missing or null
		// talk type, or any other type, takes the development branch.
		if (this.model.getValue("lnEngageTalkType") == CalnoLioEngageTalkType.ONRAMP) {
			return createOnRampDocument();
		}
		else {
			return createDevelopmentDocument();
		}
	}

	/**
	 * Create media document for a development form.
	 */
	private MediaDocument createDevelopmentDocument() {
		MediaDocument document = new MediaDocument();
		
		// The paragraphs of the development document are plain TranslatableTextContent built from
		// UIText.DE texts.
		document.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE(
			"Im Entwicklungsplan legt Ihr erreichbare Ziele in Bezug auf die Bereiche Karriere, " +
			"Lernen und praktische Erfahrungen fest. Das Feedback-Gespräch sowie der Austausch Eurer Erwartungen muss vor " +
			"Erstellung des Entwicklungsplans erfolgen. Ziel ist es, hilfreiche Maßnahmen zur Erreichung der definierten " +
			"individuellen Ziele zu vereinbaren." 
		))));
		
		InfoBlock infoBlock = new InfoBlock((byte) 1);
		infoBlock.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE(
			"Im Lauf des Development-Gesprächs werden Ideen für den Mitarbeiterentwicklungsplan gesammelt. " +
			"Dem Mitarbeiter obliegt im Anschluss an das Set-up-Gespräch die Aufgabe, seinen individuellen Entwicklungsplan " +
			"zu erstellen. Der Teamleiter überprüft diesen und hält Rücksprache mit dem Mitarbeiter. Der Entwicklungsplan " +
			"wird im Zuge der Catch-up-Gespräche besprochen und ggf. angepasst."
		))));
		// The info block is added only after its nested paragraph is filled, so it sits between
		// the first and the third paragraph.
		document.addBlock(infoBlock);
		
		document.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE(
				"Die festgelegten Maßnahmen sollen Dich in Deiner Weiterentwicklung bei Northwind unterstützen und müssen auf " +
				"die Unternehmensstrategie und Deine definierten Ziele ausgerichtet sein." 
		))));
		
		document.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE(
				"Folgende Fragen können dabei als Hilfestellung dienen:" 
		))));
		
		// The five guiding questions are added in order and appended as the last block, after the
		// paragraph that introduces them.
		ListBlock list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(UIText.DE("Was sind meine Kernkompetenzen oder Stärken?")));
		list.addBullet(new ListBulletBlock(UIText.DE("Welche Fähigkeiten/Stärken möchte ich entwickeln?")));
		list.addBullet(new ListBulletBlock(UIText.DE("Welche kurz- und langfristigen Ziele möchte ich erreichen?")));
		list.addBullet(new ListBulletBlock(UIText.DE("Was brauche ich, um meine Ziele zu erreichen (z. B. neue Aufgaben, neues Projekt, Coaching)?")));
		list.addBullet(new ListBulletBlock(UIText.DE("Wie kann mein Teamleiter mich unterstützen?")));
		document.addBlock(list);

		return document;
	}
	
	/**
	 * Create media document for an OnRamp form.
	 */
	private MediaDocument createOnRampDocument() {
		MediaDocument document = new MediaDocument();
		
		// These paragraphs go through EngageIntroSection.fillParagraph, and their texts contain
		// c_strong tags, unlike the plain TranslatableTextContent paragraphs of the development
		// document.
		document.addBlock(EngageIntroSection.fillParagraph(new ParagraphBlock(), UIText.DE(
			"In dieser Phase besprecht Ihr gemeinsame Maßnahmen, die die Einarbeitung des Mitarbeiters erleichtern und " +
			"ihn bei der Erreichung der definierten Objectives unterstützen. Maßnahmen können beispielsweise das Shadowing " +
			"bei einem Kollegen oder die Teilnahme an unterstützenden, internen Schulungen sein. Der Mitarbeiter " +
			"verschriftlicht die Maßnahmen im Anschluss an das Northwind.<c_strong>OnRamp</c_strong>-Gespräch."
		)));
		
		InfoBlock infoBlock = new InfoBlock((byte) 1);
		infoBlock.addBlock(EngageIntroSection.fillParagraph(new ParagraphBlock(), UIText.DE(
			"Im Zuge der darauffolgenden Northwind.<c_strong>OnRamp</c_strong>-Gespräche werden die Maßnahmen überprüft "
			+ "und ggf. angepasst."
		)));
		// The OnRamp document holds only two blocks: the intro paragraph and this info block.
		document.addBlock(infoBlock);
		
		return document;
	}
}

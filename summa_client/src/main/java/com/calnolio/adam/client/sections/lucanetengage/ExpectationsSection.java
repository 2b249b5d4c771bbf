/*
 * Builds a detail-panel tab for the expectations phase of a talk. The tab holds a German
 * explanation text that depends on the talk type, a read-only vision table, an editable
 * expectations table and, unless the type is OnRamp, a note on objectives. initDPSection creates
 * every component and must run before initUI, activate and deactivate, which would otherwise
 * dereference null fields. The talk type is read from the inherited model under the key
 * lnEngageTalkType. getExpectationDocument picks the OnRamp or standard text from it, and activate
 * repeats that choice through the shared documentSource. All text content is assembled in code
 * from paragraph, list, info and table blocks.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.client.sections.employee.panels.ExplanationsComponent;
import com.calnolio.adam.client.sections.lucanetengage.propertyeditor.ExpectationEditorModel;
import com.calnolio.adam.client.sections.lucanetengage.propertyeditor.PropertyEditorTable;
import com.calnolio.adam.shared.lucanetengage.ExpectationContainer;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Tab shown under the global Expectations caption. The content layout, context and model it uses
 * are inherited rather than declared here.
 */
class ExpectationsSection extends FormSectionTab {
	/**
	 * Shows the talk-type-dependent explanation, fed through documentSource so its content can be
	 * replaced later.
	 */
	private ExplanationsComponent expectationExplanation;
	/**
	 * Shows the fixed objectives note from buildGoalsDocument. It is only placed in the layout for
	 * talk types other than ONRAMP.
	 */
	private ExplanationsComponent objectivesExplanation;
	/**
	 * Editor for ExpectationContainer rows, bound to the model property lnEngageExpectations.
	 */
	private PropertyEditorTable<ExpectationContainer> expectationTable;
	/**
	 * Read-only view of the vision table. Unlike the other three components, this class never
	 * activates or deactivates it.
	 */
	private EmbeddedHTMLEditor expectationsHelpEditor;
	/**
	 * Kept as a field so activate can swap in a fresh document without rebuilding
	 * expectationExplanation.
	 */
	private SimpleMediaDocumentSource documentSource;
	
	ExpectationsSection() {
		super(UIText.GLOBAL("Expectations"));
	}
	
	@Override
	protected void initDPSection(DPSection dPSection) {
		super.initDPSection(dPSection);
		// The starting document reflects the talk type at initialisation; activate replaces it
		// again before the component is first used.
		documentSource = new SimpleMediaDocumentSource(getExpectationDocument());
		expectationExplanation = new ExplanationsComponent(dPSection.getDetailPanelContext(), documentSource);
		// Gets its own source rather than documentSource, so swapping the expectation text never
		// touches the vision table.
		expectationsHelpEditor = new EmbeddedHTMLEditor(dPSection.getDetailPanelContext(), new SimpleMediaDocumentSource(buildVisionTableDocument()), new ReadOnlyHTMLEditorConfig());
		// The property key must match the one the model stores the expectations under, or the
		// table edits a different value.
		expectationTable = new PropertyEditorTable<>(context, model, "lnEngageExpectations", new ExpectationEditorModel());
		// Receives a MediaDocument directly rather than a source. Its content does not depend on
		// the talk type, and nothing in this class replaces it.
		objectivesExplanation = new ExplanationsComponent(dPSection.getDetailPanelContext(), buildGoalsDocument());
	}
	
	protected void activate() {
		// Rebuilds the text on every activation, so a talk type changed after initDPSection is
		// picked up. The document is set before the component is activated.
		documentSource.setMediaDocument(getExpectationDocument());
		expectationExplanation.activate();
		expectationTable.activate();
		objectivesExplanation.activate();
	}

	protected void deactivate() {
		// Deactivates the same three components that activate starts; the help editor is left
		// alone in both.
		expectationExplanation.deactivate();
		expectationTable.deactivate();
		objectivesExplanation.deactivate();
	}

	protected void initUI() {
		FormLayout layout = getContentLayout();
		
		// Compound border: a one-unit dark grey matte edge on a single side, outside an empty
		// inset of 20 on a single side. It sets the vision table apart from its neighbours.
		expectationsHelpEditor
				.setBorder(BorderFactory.getDefaultBorderFactory()
					.createCompoundBorder(BorderFactory.getDefaultBorderFactory()
							.createMatteBorder(1, 0, 0, 0, LookAndFeel.COLOR_BORDER_DARK_GREY),
						BorderFactory.getDefaultBorderFactory().createEmptyBorder(0, 0, 20, 0)));
		
		// Rows 0 to 2 are filled unconditionally, in the order explanation, vision table,
		// expectations table, each stretched horizontally.
		layout.add(0, 0, expectationExplanation, FormAlignment.HORIZONTAL_FILL);
		layout.add(0, 1, expectationsHelpEditor, FormAlignment.HORIZONTAL_FILL);
		layout.add(0, 2, expectationTable, FormAlignment.HORIZONTAL_FILL);
		// Evaluated once while the UI is built, so the row-3 objectives note does not follow later
		// talk-type changes the way the explanation text does. A null talk type also counts as not
		// ONRAMP and shows the note.
		if(model.getValue("lnEngageTalkType") != CalnoLioEngageTalkType.ONRAMP)
			layout.add(0, 3, objectivesExplanation, FormAlignment.HORIZONTAL_FILL);
		// Column 0 is the only column used, so it takes any spare width.
		layout.addColumnToFillIfSpaceAvailable(0);
	}
	
	/**
	 * get expectation content for current talk type
	 */
	private MediaDocument getExpectationDocument() {
		// Only ONRAMP selects the onboarding text. Any other value, including null, falls through
		// to the standard document.
		if(model.getValue("lnEngageTalkType") == CalnoLioEngageTalkType.ONRAMP)
			return buildOnRampDocument();
		else
			return buildStandardDocument();
	}
	
	private MediaDocument buildStandardDocument() {
		
		// Layout: an intro paragraph, a two-bullet list, then an info block with the goal table
		// and notes.
		MediaDocument document = new MediaDocument();

		// Texts that contain c_strong markup go through EngageTextUtil.fillParagraph. Plain texts
		// are wrapped directly in TranslatableTextContent or ListBulletBlock.
		EngageTextUtil.fillParagraph(document.newParagraph(), UIText.DE("Im Rahmen der Expectations-Phase von Examplecorp.<c_strong>Engage</c_strong> besprechen Teamleiter und Mitarbeiter ihre Erwartungen (Expectations) und vereinbaren auf der Grundlage der Mission, Vision, und Unternehmensstrategie die individuellen Ziele (Objectives) für den Mitarbeiter. Das Set-up-Gespräch zu Jahresbeginn bietet die Möglichkeit, die Ziele für das anstehende Geschäftsjahr zu planen. Im Rahmen der Catch-ups werden die Ziele auf ihre Relevanz und Gültigkeit überprüft und bei Bedarf angepasst."));
		
		// One bullet for expectations and one for objectives. Each is a paragraph built by
		// fillParagraph because both texts carry c_strong markup.
		ListBlock list = new ListBlock(false);
		ParagraphBlock paragraph = EngageTextUtil.fillParagraph(new ParagraphBlock(), UIText.DE("<c_strong>Expectations</c_strong>: Der Teamleiter kommuniziert ausgehend von der Unternehmens- und Teamstrategie seine Erwartungen an den Mitarbeiter. Erwartungen (Expectations) sind strategische, groß gedachte, qualitative Zielvorstellungen von dem, was erreicht werden soll."));
		list.addBullet(new ListBulletBlock(paragraph));
		// The paragraph variable is reused: the first bullet already holds its own ParagraphBlock,
		// so reassigning it here does not affect that bullet.
		paragraph = EngageTextUtil.fillParagraph(new ParagraphBlock(),UIText.DE("<c_strong>Objectives</c_strong>: Der Mitarbeiter definiert ausgehend von den Erwartungen standardmäßig drei individuelle Ziele. Durch die Beantwortung der Fragen \"Was?, Weshalb? und Wann?\" sollen die Ziele so konkret wie möglich dargelegt werden."));
		list.addBullet(new ListBulletBlock(paragraph));
		document.addBlock(list);

		// The info block takes the rest of the content, in this order: a lead-in paragraph, the
		// standard goal table and four plain notes.
		InfoBlock info = new InfoBlock((byte) 1);
		
		info.addBlock(EngageTextUtil.fillParagraph(new ParagraphBlock(), UIText.DE("Im Anschluss an das Set-up-Gespräch definiert der Mitarbeiter standardmäßig drei Ziele (Objectives), die von den besprochenen Erwartungen abgeleitet werden. Der Mitarbeiter legt dabei für jedes Ziel Folgendes fest:")));
		// The lead-in paragraph above ends by introducing the table, so the table must follow it
		// directly.
		info.addBlock(buildStandardGoalTable());

		// These four bullets take UIText directly and contain no markup, so they skip
		// fillParagraph.
		ListBlock listInfo = new ListBlock(false);
		listInfo.addBullet(new ListBulletBlock(UIText.DE("Sollten im Einzelfall mehr oder weniger als drei Ziele sinnvoll sein, ist das natürlich auch möglich.")));
		listInfo.addBullet(new ListBulletBlock(UIText.DE("Dem Teamleiter obliegt die Aufgabe, die Ziele zu überprüfen und ggf. anzupassen.")));
		listInfo.addBullet(new ListBulletBlock(UIText.DE("In jedem Catch-up-Gespräch eines Jahres werden die Erwartungen und Ziele auf ihre Revelanz überprüft. Bei Bedarf werden Ziele angepasst oder neue Ziele formuliert.")));
		listInfo.addBullet(new ListBulletBlock(UIText.DE("Zu beachten ist Folgendes: Das Ziel muss neben dem alltäglichen Arbeitsaufkommen verfolgt werden. Es kann in Verbindung zum täglichen Arbeitsaufkommen stehen, soll dem Mitarbeiter aber die Möglichkeit bieten, sich weiterzuentwickeln und über sich hinauszuwachsen.")));
		info.addBlock(listInfo);
		
		document.addBlock(info);
				
		return document;
	}
	
	private MediaDocument buildOnRampDocument() {

		// Three paragraphs precede the info block. The first contains markup and goes through
		// fillParagraph; the other two are plain translatable text in paragraphs created by
		// document.newParagraph.
		MediaDocument document = new MediaDocument();


		document.addBlock(EngageTextUtil.fillParagraph(new ParagraphBlock(), UIText.DE("In der Expectations-Phase formulieren TeamLead und Mitarbeiter ihre Erwartungen aneinander. Auf Basis dessen werden die <c_strong>nächsten Schritte</c_strong> für den Mitarbeiter festgelegt und die <c_strong>Einarbeitung des Mitarbeiters</c_strong> geplant.")));

		document.newParagraph().addContent(
				new TranslatableTextContent(UIText.DE("Es werden Ziele vereinbart, die dazu beitragen sollen, den Mitarbeiter mit den Prozessen, Betriebsabläufen und Stellenaufgaben vertraut zu machen und die Motivation, Performance sowie die Social Skills des Mitarbeiters am Ende der Probezeit einschätzen zu können.")));
		document.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Ziele könnten z. B. die Einarbeitung in unser Marketing-Automation-Tool oder das Bestehen der Consulting-Prüfung sein.")));
		
		// Info block order: three bullets, a lead-in paragraph, the OnRamp goal table, then three
		// closing bullets.
		InfoBlock info = new InfoBlock((byte) 1);
		
		ListBlock listInfo1 = new ListBlock(false);
		// This is the only bullet here with markup, so only it is built from a filled paragraph;
		// the next two pass their UIText directly.
		listInfo1.addBullet(new ListBulletBlock(EngageTextUtil.fillParagraph(new ParagraphBlock(), UIText.DE("Die Ziele können sich auf den gesamten Zeitraum der Probezeit beziehen und in den darauffolgenden Examplecorp.<c_strong>OnRamp</c_strong>-Gesprächen auf Aktualität und Relevanz überprüft werden."))));
		listInfo1.addBullet(new ListBulletBlock(UIText.DE("Während der Probezeit können die Ziele sich optional aus der Unternehmens- und Teamstrategie ableiten, der Fokus sollte allerdings primär auf die Einarbeitung des Mitarbeiters gelegt werden.")));
		listInfo1.addBullet(new ListBulletBlock(UIText.DE("Die Ausformulierung der im Gespräch besprochenen Ziele erfolgt im Anschluss an das Gespräch durch den Mitarbeiter.")));
		info.addBlock(listInfo1);

		// Lead-in with markup, placed directly above the table it introduces.
		info.addBlock(EngageTextUtil.fillParagraph(new ParagraphBlock(), UIText.DE("Der Mitarbeiter legt dabei für <c_strong>jedes Ziel</c_strong> Folgendes fest: ")));
		info.addBlock(buildOnRampGoalTable());
		
		ListBlock listInfo2 = new ListBlock(false);
		// The first two notes match the standard document's wording. The third refers to later
		// OnRamp talks instead of catch-ups.
		listInfo2.addBullet(new ListBulletBlock(UIText.DE("Sollten im Einzelfall mehr oder weniger als drei Ziele sinnvoll sein, ist das natürlich auch möglich.")));
		listInfo2.addBullet(new ListBulletBlock(UIText.DE("Dem Teamleiter obliegt die Aufgabe, die Ziele zu überprüfen und ggf. anzupassen.")));
		listInfo2.addBullet(new ListBulletBlock(UIText.DE("In jedem darauffolgenden OnRamp-Gespräch werden die Erwartungen und Ziele überprüft. Bei Bedarf werden Ziele angepasst oder neue Ziele formuliert.")));
		info.addBlock(listInfo2);
				
		document.addBlock(info);

		return document;
	}

	/**
	 * Vision table
	 */
	private MediaDocument buildVisionTableDocument() {
		
		MediaDocument doc = new MediaDocument();
		
		// Three-column table: a header spanning all columns, a row with Product in the middle
		// column, and a row naming three dimensions.
		TableBlock visionTableBlock = new TableBlock((byte) 0);
		visionTableBlock.setCellPadding((byte)2);
		
		// Used for the Product row: light-blue background with white bold text.
		SimpleAttributeSet cellStyleDark = new SimpleAttributeSet();
		cellStyleDark.addAttribute(StyleConstants.Background, LookAndFeel.COLOR_ENGAGE_LIGHT_BLUE);
		cellStyleDark.addAttribute(StyleConstants.Foreground, LookAndFeel.COLOR_BACKGROUND_WHITE);
		cellStyleDark.addAttribute(StyleConstants.Bold, true);
		
		// Used for the three-dimension row: purple background with the same white bold text.
		SimpleAttributeSet cellStyleLight = new SimpleAttributeSet();
		cellStyleLight.addAttribute(StyleConstants.Background, LookAndFeel.COLOR_ENGAGE_PURPLE);
		cellStyleLight.addAttribute(StyleConstants.Foreground, LookAndFeel.COLOR_BACKGROUND_WHITE);
		cellStyleLight.addAttribute(StyleConstants.Bold, true);
		
		TableDataBlock cellHeader;
		TableDataBlock cell1;
		TableDataBlock cell2;
		TableDataBlock cell3;
		
		TableRowBlock row = new TableRowBlock();
		// The header cell is built with the default constructor, so it gets neither style. It uses
		// alignment value 1 and spans all three columns so the vision sentence runs across the
		// full table width.
		cellHeader = new TableDataBlock();
		cellHeader.setHorizontalAlignment((byte) 1);
		cellHeader.setHorizontalSpan(3);
		cellHeader.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE("Unsere Vision: \"Provide the best solution to make the lives of financial professionals easier.\""))));
		
		row.addTableDataBlock(cellHeader);
		
		TableRowBlock row2 = new TableRowBlock();
		// The row takes three cells of span 1, matching the header's span of 3.
		cell1 = new TableDataBlock(cellStyleLight, false);
		cell2 = new TableDataBlock(cellStyleLight, false);
		cell3 = new TableDataBlock(cellStyleLight, false);
		cell1.setHorizontalSpan(1);
		cell2.setHorizontalSpan(1);
		cell3.setHorizontalSpan(1);
		cell1.addBlock(new ParagraphBlock(new TextContent("Employees")));
		cell2.addBlock(new ParagraphBlock(new TextContent("Customers")));
		cell3.addBlock(new ParagraphBlock(new TextContent("Market")));
		
		row2.addTableDataBlock(cell1);
		row2.addTableDataBlock(cell2);
		row2.addTableDataBlock(cell3);
		
		// Sets alignment value 2 on every cell of this row by index. The Product row below sets it
		// only on its middle cell.
		for (int i = 0; i < row2.getChildCount(); i++) {
			row2.getTableDataBlock(i).setHorizontalAlignment((byte) 2);
		}
		
		TableRowBlock row3 = new TableRowBlock();
		cell1 = new TableDataBlock(cellStyleDark, false);
		cell2 = new TableDataBlock(cellStyleDark, false);
		cell3 = new TableDataBlock(cellStyleDark, false);
		
		// The outer cells hold Text.NIL so the row still has three styled cells and Product stays
		// in the middle column.
		cell1.addBlock(new ParagraphBlock(new TextContent(Text.NIL)));
		cell2.addBlock(new ParagraphBlock(new TextContent("Product")));
		cell3.addBlock(new ParagraphBlock(new TextContent(Text.NIL)));
		
		cell1.setHorizontalSpan(1);
		cell2.setHorizontalSpan(1);
		cell3.setHorizontalSpan(1);
		
		cell2.setHorizontalAlignment((byte) 2);
		
		row3.addTableDataBlock(cell1);
		row3.addTableDataBlock(cell2);
		row3.addTableDataBlock(cell3);
		
		// Rows are added as header, Product row, dimension row. The Product row therefore comes
		// before the dimension row in the table, even though it is built after it.
		visionTableBlock.addTableRow(row);
		visionTableBlock.addTableRow(row3);
		visionTableBlock.addTableRow(row2);
		
		doc.addBlock(visionTableBlock);
		
		return doc;
	}
	
	private MediaDocument buildGoalsDocument(){
		MediaDocument doc = new MediaDocument();

		// A single info block with one plain paragraph about recording up to three existing
		// individual goals.
		InfoBlock infoBlock = new InfoBlock((byte) 1);
		ParagraphBlock paragraph = new ParagraphBlock(new TranslatableTextContent(UIText.DE("Sollte der Mitarbeiter bereits individuelle Mitarbeiterziele (z. B. Objectives and Key Results) oder individuelle Performance-Ziele im Rahmen seiner Jahreszielvereinbarung haben, dann können hier die drei wichtigsten Ziele hinterlegt werden.")));
		infoBlock.addBlock(paragraph);
		
		doc.addBlock(infoBlock);
		
		return doc;
	}
	
	/**
	 * Goals table for the talk types other than OnRamp
	 */
	private TableBlock buildStandardGoalTable() {
		
		// Header row plus five rows of three cells each: label, description, example. The last
		// row, the strategic dimension, appears only in this table.
		TableBlock tableBlock = new TableBlock((byte) 3);
				
		TableRowBlock rowHeader = new TableRowBlock();
		// Each row is attached to the table first and filled afterwards; the same order is used
		// for every row below.
		tableBlock.addTableRow(rowHeader);
		
		rowHeader.addTableDataBlock(createHeaderCell(UIText.DE("Angabe")));
		rowHeader.addTableDataBlock(createHeaderCell(UIText.DE("Beschreibung")));
		rowHeader.addTableDataBlock(createHeaderCell(UIText.DE("Beispiel")));
		
		TableRowBlock row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Expectation")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Zugrundeliegende Erwartung oder Benennung des betreffenden Teamziels")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("We ensure that our people and organizational processes, as well as structures, are designed and executed to best support high employee engagement as the fundamental condition for achieving our strategic Examplecorp company goals (Teamziel)")));
		
		// The row variable is reused for each subsequent row, so every TableRowBlock must be added
		// to the table before the variable is reassigned.
		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Was?")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("In einer Kurzbeschreibung soll dargelegt werden, was das Ziel beinhaltet. Im Fall quantifizierbarer Ziele werden die entsprechenden Kennzahlen an dieser Stelle festgelegt.")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Den Leadership Day 2020 organisieren und durchführen. Ziel ist, eine Zufriedenheitsquote von 75% zu erreichen. (individuelles Ziel)")));
		
		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Weshalb?")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Mit dieser Frage wird das Ziel bzw. der Zweck des individuellen Ziels im Detail dargelegt, um den Fortschritt bei der Zielerreichung und den Erfolg des Ziels nachvollziehen zu können. Die Ergebnisorientierung des Ziels und die Verbindung zu den Abteilungs- und Teamstrategien muss deutlich erkennbar sein.")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Als Teil des Leadership Development Programs findet zum zweiten Mal in diesem Jahr unser Fühungskräftetag statt. An diesem Tag sollen den Führungskräften neue Impulse und ergänzendes Wissen vermittelt und ein Austausch zu Führungsthemen ermöglicht werden. Themen, die sich im Examplecorp-Führungsalltag für Teamleiter als relevant herausgestellt haben, werden hier von internen und externen Speakern in verschiedenen Workshops, Keynotes oder Diskussionsrunden vorgestellt bzw. trainiert. Als Projektleiterin besteht meine Aufgabe darin, den Tag erfolgreich zu organisieren und durchzuführen.")));

		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Wann?")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Jedes Ziel muss mit einer Deadline versehen sein. Durch die Angabe eines Fälligkeitsdatums wird den Aufgaben eine entsprechende Bedeutung beigemessen.")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("28.10.2020")));

		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		// Its example names one of the three dimensions shown in the vision table.
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Strategische Dimension")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Zuordnung zu einer von der Examplecorp-Mission abgeleiteten Strategiedimension")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Employees")));
		
		
		return tableBlock;
	}
	
	/**
	 * Same three-column layout and wording pattern as buildStandardGoalTable, with onboarding
	 * examples. It has only four rows after the header, with no strategic dimension row.
	 */
	private TableBlock buildOnRampGoalTable() {
		
		TableBlock tableBlock = new TableBlock((byte) 3);
				
		TableRowBlock rowHeader = new TableRowBlock();
		tableBlock.addTableRow(rowHeader);
		
		rowHeader.addTableDataBlock(createHeaderCell(UIText.DE("Angabe")));
		rowHeader.addTableDataBlock(createHeaderCell(UIText.DE("Beschreibung")));
		rowHeader.addTableDataBlock(createHeaderCell(UIText.DE("Beispiel")));
		
		TableRowBlock row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		// The description marks the team goal as optional, unlike the standard table.
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Expectation")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Zugrundeliegende Erwartung oder optional Benennung des betreffenden Teamziels.")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Einarbeitung ins Tagesgeschäft.")));
		
		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Was?")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("In einer Kurzbeschreibung soll dargelegt werden, was das Ziel beinhaltet. Im Fall quantifizierbarer Ziele werden die entsprechenden Kennzahlen an dieser Stelle festgelegt.")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Kennenlernen des gesamten Recruiting-Prozesses innerhalb der ersten 3 Monate.")));
		
		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Weshalb?")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Mit dieser Frage wird das Ziel bzw. der Zweck des individuellen Ziels im Detail dargelegt, um den Fortschritt bei der Zielerreichung und den Erfolg des Ziels nachvollziehen zu können. Die Ergebnisorientierung des Ziels und die Verbindung zu den Abteilungs- und Teamstrategien muss deutlich erkennbar sein.")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Als Talent Aquisition Manager ist es einer der Kernaufgaben, den gesamten Recruiting-Prozess kennenzulernen. Dieser startet mit der Absprache mit Teamleiter und endet mit den Übernahme des Onboardings des Mitarbeiters bei Examplecorp.")));

		row = new TableRowBlock();
		tableBlock.addTableRow(row);
		
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Wann?")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("Jedes Ziel muss mit einer Deadline versehen sein. Durch die Angabe eines Fälligkeitsdatums wird den Aufgaben eine entsprechende Bedeutung beigemessen. ")));
		row.addTableDataBlock(new TableDataBlock(UIText.DE("31.12.2020")));
		
		return tableBlock;
	}
	
	/**
	 * Builds a header cell: the caption as TextContent with character style c_strong, the header
	 * flag set, and alignment value 2. Both goal tables use it for their three header cells, so
	 * they render the same way.
	 */
	private TableDataBlock createHeaderCell(UIText caption) {
		
		TextContent content = new TextContent(caption);
		// The style ID is set on the content rather than passed as inline markup, so the caption
		// needs no fillParagraph step.
		content.setCharacterStyleID("c_strong");
		TableDataBlock cell = new TableDataBlock(new ParagraphBlock(content));
		cell.setHeader(true);
		cell.setHorizontalAlignment((byte) 2);
		
		return cell;

	}
}

/*
 * Shows a read-only introduction tab that renders one of two fixed German rich-text documents,
 * chosen by the talk type stored in the model. Once the detail-panel section is initialised, it
 * builds a document source and a read-only embedded HTML editor over it. Each activation re-reads
 * the talk type, sets the tab title to match, and swaps a freshly built document into the same
 * source. Both documents are assembled from headline paragraphs, bullet lists with nested
 * sublists, and a closing info block holding one hyperlink. Texts containing inline markup go
 * through fillParagraph, and plain texts are added directly.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Package-private tab. Its shown state is the editor and its document source, both created in
 * initDPSection and reused on every activation.
 */
class EngageIntroSection extends FormSectionTab {

	/**
	 * Created once in initDPSection and placed into the layout by initUI, so initUI relies on
	 * initDPSection having run first.
	 */
	private EmbeddedHTMLEditor editor;
	/**
	 * The single source the editor displays. activate replaces its document instead of creating a
	 * new editor.
	 */
	private SimpleMediaDocumentSource documentSource;

	/**
	 * Starts with the non-OnRamp title, because the talk type is not read until activate.
	 */
	EngageIntroSection() {
		super(UIText.DE("Einführung in Brightfield.Engage"));
	}

	// The introduction is informational only and never editable.
	@Override
	public void setUsable(boolean usable) {
		// Ignores the argument, so a caller that enables the section still gets a non-usable one.
		super.setUsable(false);
	}

	@Override
	protected void initDPSection(DPSection section) {
		super.initDPSection(section);

		// Builds an initial document from whatever talk type the model holds at init time, so the
		// editor never starts empty. activate rebuilds it anyway.
		documentSource = new SimpleMediaDocumentSource(currentDocument());
		// The default handler is what lets the link in the closing info block react when clicked.
		// The tokenized paragraphs carry no other links.
		documentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
		// The read-only config matches setUsable always forcing false, so the content cannot be
		// edited from either side.
		editor = new EmbeddedHTMLEditor(section.getDetailPanelContext(), documentSource, new ReadOnlyHTMLEditorConfig());
	}

	protected void activate() {
		// Compared by identity against the enum constant. A null or any other talk type, such as
		// the default case, falls through to the Engage title.
		if (model.getValue("lnEngageTalkType") == CalnoLioEngageTalkType.ONRAMP) {
			setTitle(UIText.DE("Einführung in Brightfield.OnRamp"));
		} else {
			setTitle(UIText.DE("Einführung in Brightfield.Engage"));
		}
		// Rebuilds the whole document on each activation so a talk type changed since the last
		// visit shows the matching text. It uses the same branch as the title, so the two cannot
		// disagree.
		documentSource.setMediaDocument(currentDocument());
	}

	/**
	 * Nothing is held between activations that needs releasing. The next activate rebuilds the
	 * document.
	 */
	protected void deactivate() {

	}

	protected void initUI() {
		// Single cell at 0,0 filling both directions, so the editor takes the whole tab area.
		getContentLayout().add(0, 0, editor, FormAlignment.BOTH_FILL);
	}

	/**
	 * Reads the same model key as activate. Only ONRAMP selects the OnRamp text, and every other
	 * value, including null, gets the Engage text.
	 */
	private MediaDocument currentDocument() {
		if (model.getValue("lnEngageTalkType") == CalnoLioEngageTalkType.ONRAMP) {
			return onRampDocument();
		} else {
			return engageDocument();
		}
	}

	/**
	 * Builds the document top to bottom. Block order here is display order: headline, greeting,
	 * then four headline-plus-list sections and the info block.
	 */
	private MediaDocument engageDocument() {
		final MediaDocument doc = new MediaDocument();
		// The style name marks this paragraph as a headline. Headlines carry no inline markup, so
		// plain translatable content is enough.
		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Einführung in Brightfield.Engage")));


		doc.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Lieber Mitarbeiter, liebe Mitarbeiterin,")));
		// Goes through fillParagraph because the text contains strong markup. A plain
		// TranslatableTextContent would show the tags literally.
		fillParagraph(doc.newParagraph(), UIText.DE("willkommen bei Brightfield.<c_strong>Engage</c_strong>! Nachfolgend haben wir Dir die wichtigsten FAQ zum Brightfield.<c_strong>Engage</c_strong> zusammengefasst:"));

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Auf einen Blick - Woraus besteht Brightfield.Engage?")));

		// A fresh ListBlock is created for each section, so bullets end up under their own
		// headline.
		ListBlock list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Brightfield.<c_strong>Engage</c_strong> besteht aus drei Phasen - Feedback, Expectations und Development."))));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Brightfield.<c_strong>Engage</c_strong>-Gespräche sollten mindestens einmal im Quartal stattfinden."))));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Ein Brightfield.<c_strong>Engage</c_strong>-Gespräch dauert in der Regel 45 bis 60 Minuten."))));
		// This bullet gets a nested sublist. The sublist is attached with addBlock before the
		// bullet is added to the outer list, which puts its items under this bullet.
		ListBulletBlock bullet = new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Brightfield.<c_strong>Engage</c_strong> besteht aus einem Set-up-Gespräch und drei anschließenden Catch-up-Gesprächen:")));
		ListBlock sublist = new ListBlock(false);
		// Sublist items without markup use the UIText constructor directly, without fillParagraph.
		sublist.addBullet(new ListBulletBlock(UIText.DE("Das Set-up erfolgt zu Beginn des Jahres und dient als Grundlage für die Catch-ups des jeweiligen Jahres.")));
		sublist.addBullet(new ListBulletBlock(
				UIText.DE("Im Catch-up sollen die Erwartungen, Ziele sowie der Entwicklungsplan des Mitarbeiters auf Fortschritt und ihre Relevanz überprüft und ggf. im Verlauf des Jahres angepasst werden.")));
		bullet.addBlock(sublist);
		list.addBullet(bullet);
		doc.addBlock(list);


		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Welche Vorbereitung erfordert das Brightfield.Engage Gespräch?")));
		// Reassigned after the previous list was added, so the earlier section keeps only its own
		// bullets.
		list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Eine schriftliche Vorbereitung im Vorfeld des Brightfield.<c_strong>Engage</c_strong> Gesprächs ist nicht verpflichtend."))));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Bitte bereite Dich dennoch auf Dein Brightfield.<c_strong>Engage</c_strong> Gespräch vor, indem Du auf die vergangenen Monate, das Feedback und die Erwartungen zurückblickst. Ein paar Notizen könnten hier durchaus hilfreich sein."))));
		doc.addBlock(list);

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Wie gestaltet sich das Brightfield.Engage Gespräch?")));
		list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(UIText.DE("Der Fokus des Gespräches sollte darauf liegen, sich gegenseitig Feedback zu geben.")));
		list.addBullet(new ListBulletBlock(UIText.DE("Die Dokumentation der Ziele und Entwicklungsmaßnahmen erfolgt im Anschluss durch den Mitarbeiter.")));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Sollten Gehaltsverhandlungen stattfinden, erfasst der Teamleiter diese über ein separates Dokument, das er PeopleOrgDev im Anschluss an die Brightfield.<c_strong>Engage</c_strong>-Gespräche zur Verfügung stellt."))));
		doc.addBlock(list);

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Welche Schritte erfolgen im Anschluss an das Brightfield.Engage Gespräch?")));
		list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(UIText.DE("Die Dokumentation des Feedback-Gesprächs ist optional.")));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Dem Mitarbeiter obliegt nun die Verantwortung, auf Basis der besprochenen Erwartungen, standardmäßig drei konkrete, individuelle Jahresziele zu definieren und im Bereich <c_strong>Expectations</c_strong> schriftlich festzuhalten."))));
		// Reuses the bullet and sublist variables with new objects. The earlier nested bullet
		// stays inside the first list.
		bullet = new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Darüber hinaus muss der Mitarbeiter anschließend, ausgehend von den definierten Zielen, einen Entwicklungsplan im Abschnitt <c_strong>Development</c_strong> festlegen:")));
		sublist = new ListBlock(false);
		sublist.addBullet(new ListBulletBlock(UIText.DE("Der Entwicklungsplan kann zum Beispiel die Übernahme eines neuen Projekts, die Übertragung eines neuen Verantwortungsbereiches oder Mentoring sein. Optional kann hier auch eine hilfreiche Weiterbildung definiert werden.")));
		bullet.addBlock(sublist);
		list.addBullet(bullet);
		list.addBullet(new ListBulletBlock(
				UIText.DE("Die Dokumentation der Ziele und des Entwicklungsplans sollte zunächst durch den Mitarbeiter erfolgen und anschließend zur Rücksprache und Genehmigung an den Teamleiter geschickt werden.")));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Wenn sowohl Mitarbeiter als auch Teamleiter mit dem Brightfield.<c_strong>Engage</c_strong>-Formular einverstanden sind, wird dieses durch die Unterschrift beider Parteien abgeschlossen."))));
		doc.addBlock(list);

		// Closing info block for the guide link.
		final InfoBlock infoBlock = new InfoBlock((byte) 1);
		UIText linkLabel = UIText.DE("Leitfaden in Confluence");
		String linkTarget = "https://wiki.example/x/coiVAQ";
		// The label is substituted for %1 inside the hyperlink markers, so the visible link text
		// equals linkLabel.
		UIText bookmarkText = UIText.textDE("Weitere Informationen findest Du in unserem detaillierten <hyperlink>%1</hyperlink>.").param("%1", linkLabel).build();
		// The tokenizer receives the hyperlink content alongside the marked-up text. Its label is
		// the same linkLabel placed between the markers, and it carries the link target.
		PhraseTokenizer t = new PhraseTokenizer(bookmarkText, new HyperlinkContent[]{new HyperlinkContent(linkLabel, linkTarget)});
		infoBlock.addBlock(t.createParagraphBlock());

		doc.addBlock(infoBlock);

		return doc;
	}

	/**
	 * Same skeleton as engageDocument, with OnRamp texts, a nested list of three talks in the
	 * first section, and a different link target. Structural changes usually need making in both
	 * builders.
	 */
	private MediaDocument onRampDocument() {
		final MediaDocument doc = new MediaDocument();
		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Einführung in Brightfield.OnRamp")));


		doc.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Lieber Mitarbeiter, liebe Mitarbeiterin,")));
		fillParagraph(doc.newParagraph(), UIText.DE("willkommen bei Brightfield.<c_strong>OnRamp</c_strong>! Nachfolgend haben wir Dir die wichtigsten FAQ zum Brightfield.<c_strong>OnRamp</c_strong> zusammengefasst:"));

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Auf einen Blick - Woraus besteht Brightfield.OnRamp?")));

		// The nested sublist sits between two top-level bullets, so the outer bullet is added
		// before the final duration bullet.
		ListBlock list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Brightfield.<c_strong>OnRamp</c_strong>-Gespräche finden während Deiner Probezeit statt und verfolgen das Ziel, Dich als Mitarbeiter in Deiner Einarbeitung und Deinem Einstieg bei Brightfield zu unterstützen."))));
		ListBulletBlock bullet = new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Brightfield.<c_strong>OnRamp</c_strong> besteht aus drei Gesprächen:")));
		ListBlock sublist = new ListBlock(false);
		// Each sublist item has strong markup, so unlike the plain sublist items in engageDocument
		// they go through fillParagraph.
		sublist.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Brightfield.<c_strong>OnRamp</c_strong> 1: Das Gespräch findet zu Beginn der Probezeit, also spätestens in der zweiten Arbeitswoche statt. Ziel dieses Onboarding-Gesprächs ist, dass Du und Deine Führungskraft Eure Erwartungen aneinander und die Stelle besprecht sowie offene Fragen klären könnt."))));
		sublist.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Brightfield.<c_strong>OnRamp</c_strong> 2: Das Gespräch findet drei Monate nach Beginn des Arbeitsverhältnisses, d. h. zur „Halbzeit“ der Probezeit statt. Dieses Gespräch verfolgt das Ziel, eine Zwischenbilanz zu ziehen und Deine Entwicklung entlang des Zeitplans zu besprechen, der zu Beginn definiert wurde."))));
		sublist.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Brightfield.<c_strong>OnRamp</c_strong> 3: Dieses Gespräch dient dazu, Dir Deinen weiteren Weg bei Brightfield aufzuzeigen und Dir mitzuteilen, ob Du Deine Probezeit bestanden hast. Dein Teamleiter und Du lasst die vergangenen Wochen Revue passieren."))));
		bullet.addBlock(sublist);
		list.addBullet(bullet);

		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Ein Brightfield.<c_strong>OnRamp</c_strong>-Gespräch ist in drei Phasen - Feedback, Expectations und Development gegliedert und dauert in der Regel 45 bis 60 Minuten."))));
		doc.addBlock(list);

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Welche Vorbereitung erfordert das Brightfield.OnRamp-Gespräch?")));
		// New list per section, as in engageDocument.
		list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Eine schriftliche Vorbereitung im Vorfeld des Brightfield.<c_strong>OnRamp</c_strong>-Gesprächs ist nicht verpflichtend."))));
		list.addBullet(new ListBulletBlock(UIText.DE("Selbstverständlich kannst Du Dir jedoch im Vorfeld persönliche Notizen machen.")));
		doc.addBlock(list);

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Wie gestaltet sich das Brightfield.OnRamp Gespräch?")));
		list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(UIText.DE("Der Fokus des Gespräches sollte darauf liegen, sich gegenseitig Feedback zu geben und Deine Entwicklung zu besprechen.")));
		list.addBullet(new ListBulletBlock(UIText.DE("Die Dokumentation der Objectives und Entwicklungsmaßnahmen erfolgt im Anschluss durch Dich.")));
		doc.addBlock(list);

		doc.newParagraph("p_headline_paragraph").addContent(new TranslatableTextContent(UIText.DE("Welche Schritte erfolgen im Anschluss an das Brightfield.OnRamp Gespräch?")));
		list = new ListBlock(false);
		list.addBullet(new ListBulletBlock(UIText.DE("Die Dokumentation des Feedback-Gesprächs ist optional.")));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(),
				UIText.DE("Die Objectives werden im Anschluss an das Gespräch schriftlich von Dir im Formular festgehalten. Die Ziele können sich auf den gesamten Zeitraum der Probezeit beziehen und in den darauffolgenden Brightfield.<c_strong>OnRamp</c_strong>-Gesprächen auf Aktualität und Relevanz überprüft werden."))));
		list.addBullet(new ListBulletBlock(UIText.DE("Darüber hinaus legst Du aufbauend auf die besprochenen Erwartungen, schriftlich im Development-Bereich Maßnahmen fest, die Deine Einarbeitung erleichtern und Dich bei der Erreichung Deiner definierten Objectives unterstützen.")));
		list.addBullet(new ListBulletBlock(UIText.DE("Die Dokumentation der Objectives und der Einarbeitungsmaßnahmen sollte zunächst durch Dich erfolgen und anschließend zur Rücksprache und Genehmigung an Deinen Teamleiter geschickt werden.")));
		list.addBullet(new ListBulletBlock(fillParagraph(new ParagraphBlock(), UIText.DE("Wenn Dein Teamleiter und Du mit dem Brightfield.<c_strong>OnRamp</c_strong>-Formular einverstanden sind, wird dieses durch Eure Unterschrift abgeschlossen."))));
		doc.addBlock(list);

		// Same info-block construction as in engageDocument, with only the link target differing.
		final InfoBlock infoBlock = new InfoBlock((byte) 1);
		UIText linkLabel = UIText.DE("Leitfaden in Confluence");
		String linkTarget = "https://wiki.example/x/mxjxAQ";
		UIText bookmarkText = UIText.textDE("Weitere Informationen findest Du in unserem detaillierten <hyperlink>%1</hyperlink>.").param("%1", linkLabel).build();
		// Passes the label as the hyperlink content so the linkLabel text between the markers
		// resolves to the link target.
		PhraseTokenizer t = new PhraseTokenizer(bookmarkText, new HyperlinkContent[]{new HyperlinkContent(linkLabel, linkTarget)});
		infoBlock.addBlock(t.createParagraphBlock());

		doc.addBlock(infoBlock);

		return doc;
	}

	// Renders the markup of the given text (e.g. <c_strong>) into the paragraph and returns it.
	static ParagraphBlock fillParagraph(ParagraphBlock paragraphBlock, UIText text) {
		// Converts the UIText to its display string through the locale formatting context, passing
		// it through the Data type as the toDisplayString parameter, before the markup is parsed.
		String displayText = DisplayDataFormatContextManager.toDisplayString((Data) text);
		// No hyperlink contents are passed, so callers use this only for texts whose markup is
		// styling such as strong.
		paragraphBlock.fill(new PhraseTokenizer(displayText, null));
		// Returns the same block it filled, which lets callers build and fill a paragraph inline
		// inside a ListBulletBlock constructor or ignore the result when the paragraph came from
		// doc.newParagraph.
		return paragraphBlock;
	}
}

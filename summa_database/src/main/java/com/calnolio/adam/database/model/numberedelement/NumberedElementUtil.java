/*
 * Static helpers turn any numbered element into four forms: a filled backlog container, a single
 * filter value, a list of search fields and a print document. They read the element through the
 * NumberedElement interface, taking extra data where it also implements TargetGroupable or
 * Referenceable. Private helpers map nulls to empty values: a missing list becomes a new empty
 * list, and a missing user or category becomes a null name. Lists handed out are copied into new
 * ArrayLists.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.rfc.PersistentInformativeReference;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.numberedelement.CategoryMember;
import com.calnolio.adam.shared.numberedelement.NumberedElementBackLogEntryContainer;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Date;
import ln.imdb.search.LNField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the numbered elements (RFCs, trainings, videos, specs and their revisions and
 * translations) share: their backlog container, filter values, search fields and print document.
 */
public final class NumberedElementUtil {

	/**
	 * Only static members; no instance is made.
	 */
	private NumberedElementUtil() {
	}

	/** Fills the container with the element's data and returns it. */
	public static NumberedElementBackLogEntryContainer fillContainer(@NotNull NumberedElementBackLogEntryContainer container,
			@NotNull NumberedElement<?> element) {
		// Read once, before the chain, and used after it for the replace view.
		NumberedElement<?> replace = element.getReplace();
		// Each setter returns the container, so one statement fills every value. A null date
		// becomes Date.NIL, and an element that is not TargetGroupable gets an empty target group.
		container.setType(element.getDisplayTextOfType())
				.setState(element.getState())
				.setRootElementNumber(element.getRootElementNumber())
				.setRevisionNumber(element.getRevisionNumber())
				.setTitle(element.getTitle())
				.setCategory(categoryName(element.getCategory()))
				.setLanguage(element.getLanguage() != null ? element.getLanguage().getLanguageTag() : null)
				.setStateSupplement(element.getStateSupplement())
				.setDate(element.getDate() != null ? element.getDate() : Date.NIL)
				.setRemark(element.getRemark())
				.setTags(copy(element.getTags()))
				.setAuthor(userName(element.getAuthor()))
				.setAuditor(copy(element.getAuditor()))
				.setDecisionMaker(copy(element.getDecisionMaker()))
				.setCoAuthors(element.getCoAuthors() == null ? new ArrayList<>()
						: element.getCoAuthors().stream().map(NumberedElementUtil::userName).collect(Collectors.toList()))
				.setAudience(copy(element.getAudience()))
				.setTargetGroup(element instanceof TargetGroupable ? copy(((TargetGroupable) element).getTargetGroup()) : new ArrayList<>())
				.setNormativeReferences(normativeReferences(element))
				.setInformativeReferences(informativeReferences(element));
		// setReplace is called only when the element replaces another.
		if (replace != null) {
			container.setReplace(replace.createIdentifiableView());
		}
		return container;
	}

	/** The element's value for the filter variable; null for variables numbered elements don't have. */
	@Nullable
	public static Object getFilterValue(@NotNull NumberedElement<?> element, @NotNull FilterVariable variable) {
		// Numbers come back boxed as Integer, and state and supplement as their toString text.
		// People come back as names and list variables as new copies, e.g. RFC_CO_AUTHORS with two
		// co-authors gives their two names in order.
		switch (variable) {
			case RFC_TYPE:
				// The type is turned into its display string.
				return DisplayDataFormatContextManager.toDisplayString(element.getDisplayTextOfType());
			case RFC_STATE:
				return element.getState() != null ? element.getState().toString() : null;
			case RFC_CATEGORY:
				return categoryName(element.getCategory());
			case RFC_RFC_NUMBER:
				return element.getRootElementNumber();
			case RFC_TITLE:
				return element.getTitle();
			case RFC_STATE_SUPPLEMENT:
				return element.getStateSupplement() != null ? element.getStateSupplement().toString() : null;
			case RFC_REPLACE:
				return element.getReplace() != null ? element.getReplace().getElementURI() : null;
			case RFC_DATE:
				return element.getDate();
			case RFC_REMARK:
				return element.getRemark();
			case RFC_TAGS:
				return copy(element.getTags());
			case RFC_AUTHOR:
				return userName(element.getAuthor());
			case RFC_AUDITOR:
				return copy(element.getAuditor());
			case RFC_DECISION_MAKER:
				return copy(element.getDecisionMaker());
			case RFC_CO_AUTHORS:
				return element.getCoAuthors() == null ? new ArrayList<>()
						: element.getCoAuthors().stream().map(NumberedElementUtil::userName).collect(Collectors.toList());
			case RFC_TARGETGROUP:
				return element instanceof TargetGroupable ? copy(((TargetGroupable) element).getTargetGroup()) : new ArrayList<>();
			case RFC_NORMATIVE_REFERENCES:
				return normativeReferences(element);
			case RFC_INFORMATIVE_REFERENCES:
				return informativeReferences(element);
			case RFC_AUDIENCE:
				return copy(element.getAudience());
			case RFC_REVISION_NUMBER:
				return element.getRevisionNumber();
			case RFC_LANGUAGE:
				return element.getLanguage() != null ? element.getLanguage().getLanguageTag() : null;
			default:
				return null;
		}
	}

	/** Adds the element's searchable fields: its name (as a node's), URI, title, remark, tags and content text. */
	public static void doFillIndexable(@NotNull NumberedElement<?> element, @NotNull List<LNField> fields) {
		// Text fields are added only when non-empty. uri and each tag are keywords and number is
		// numeric, so a repeated tag gives one field per occurrence.
		addText(fields, "name", element.getName().toString());
		fields.add(new LNField("uri", element.getElementURI(), LNField.Type.KEYWORD));
		fields.add(new LNField("number", String.valueOf(element.getRootElementNumber()), LNField.Type.NUMBER));
		addText(fields, "title", element.getTitle());
		addText(fields, "remark", element.getRemark());
		if (element.getTags() != null) {
			for (String tag : element.getTags()) {
				fields.add(new LNField("tag", tag, LNField.Type.KEYWORD));
			}
		}
		// Content text is added only when content exists and is not empty.
		PersistentMediaDocument content = element.getContent();
		if (content != null && !content.isEmpty()) {
			addText(fields, "content", content.createMediaDocument().getText());
		}
	}

	/**
	 * The print document: a head with URI, title, state and date, then the content. The language
	 * tag picks the language of the head's labels (German or else English).
	 */
	@NotNull
	public static MediaDocument getMediaDocumentForPrint(@NotNull NumberedElement<?> element, @Nullable String languageTag)
			throws NavigationException {
		// A null tag counts as German. E.g. "de-AT" and "DE" give German labels, "en-US" gives
		// English.
		boolean german = languageTag == null || languageTag.toLowerCase(Locale.ROOT).startsWith("de");
		MediaDocument doc = new MediaDocument();
		// The head line joins URI and title with a space; a null title leaves a trailing space.
		doc.addBlock(new ParagraphBlock(new TextContent(element.getElementURI() + " " + nonNull(element.getTitle()), "h1")));
		// State, date and author lines are always added, with an empty value when missing; the
		// remark line only when it is non-empty.
		addLine(doc, german ? "Status" : "State", element.getState() != null ? element.getState().toString() : "");
		addLine(doc, german ? "Datum" : "Date",
				element.getDate() != null ? DisplayDataFormatContextManager.toDisplayString(element.getDate()) : "");
		addLine(doc, german ? "Autor" : "Author", nonNull(userName(element.getAuthor())));
		if (element.getRemark() != null && !element.getRemark().isEmpty()) {
			addLine(doc, german ? "Anmerkung" : "Remark", element.getRemark());
		}
		// The content's blocks follow the head, in their order.
		for (MediaBlock block : PersistentMediaDocument.toMediaDocument(element.getContent()).getBlockChildren()) {
			doc.addBlock(block);
		}
		return doc;
	}

	private static void addLine(MediaDocument doc, String label, String value) {
		// E.g. "Autor: " when the element has no author.
		doc.addBlock(new ParagraphBlock(new TextContent(label + ": " + value)));
	}

	private static void addText(List<LNField> fields, String name, @Nullable String value) {
		// Null and empty values both add no field.
		if (value != null && !value.isEmpty()) {
			fields.add(new LNField(name, value, LNField.Type.TEXT));
		}
	}

	private static String nonNull(@Nullable String s) {
		return s == null ? "" : s;
	}

	@Nullable
	private static String categoryName(@Nullable CategoryMember category) {
		return category != null ? category.getName().stringValue() : null;
	}

	@Nullable
	private static String userName(@Nullable User user) {
		return user != null ? user.getNameAsString() : null;
	}

	private static List<String> copy(@Nullable List<String> list) {
		// Always a new list, never null.
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	private static List<String> normativeReferences(NumberedElement<?> element) {
		// Elements that are not Referenceable have no references.
		if (!(element instanceof Referenceable)) {
			return new ArrayList<>();
		}
		List<?> refs = ((Referenceable<?>) element).getNormativeReferences();
		// Each reference is cast to NormativeReference and mapped to its URI, so two references
		// give two URIs in order.
		return refs == null ? new ArrayList<>()
				: refs.stream().map(r -> ((NormativeReference) r).getElementURI()).collect(Collectors.toList());
	}

	private static List<String> informativeReferences(NumberedElement<?> element) {
		if (!(element instanceof Referenceable)) {
			return new ArrayList<>();
		}
		// Each informative reference maps to its text, or to its link when the text is null.
		return ((Referenceable<?>) element).getInformativeReferences()
				.map(r -> r.getText() != null ? r.getText() : r.getLink())
				.collect(Collectors.toList());
	}
}

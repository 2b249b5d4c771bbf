/*
 * Assembles a report document from three sources: the configuration picks the columns and whether
 * a headline row and a description appear, the appearance creates the styled table block, and the
 * data says whether to build, which columns are visible and what each row key's cells hold.
 * createMediaDocument adds the description first, then the single table.
 */
package com.calnolio.lisa.doc.html.dynamicreport;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a media document holding a report table: optionally a description, then a table with
 * a headline row of the visible columns' titles and a row per row key.
 */
@SuppressWarnings("rawtypes")
public final class DynamicMediaDocumentReportFactory {

	private final DynamicMediaDocumentReportTableAppearance appearance;
	private final DynamicMediaDocumentReportConfiguration configuration;

	public DynamicMediaDocumentReportFactory(@NotNull DynamicMediaDocumentReportTableAppearance appearance,
			@NotNull DynamicMediaDocumentReportConfiguration configuration) {
		this.appearance = appearance;
		this.configuration = configuration;
	}

	/** The report; an empty document if the data says it cannot be built. */
	@NotNull
	public MediaDocument createMediaDocument(@NotNull DynamicMediaDocumentReportData data) {
		MediaDocument document = new MediaDocument();
		// Nothing at all is added, not even the description.
		if (!data.isReportBuildable()) {
			return document;
		}
		if (configuration.showReportTableDescription()) {
			MediaPart description = data.getReportDescription();
			if (description != null) {
				addPart(document, description);
			}
		}
		// Visibility is settled once, so the headline and every row share the same columns and
		// their cells stay aligned.
		List<DynamicMediaDocumentReportColumn> columns = new ArrayList<>();
		for (DynamicMediaDocumentReportColumn column : configuration.getColumns()) {
			if (data.isColumnVisible(column)) {
				columns.add(column);
			}
		}
		TableBlock table = appearance.createTableBlock();
		if (configuration.showHeadlineRow()) {
			TableRowBlock headline = new TableRowBlock();
			for (DynamicMediaDocumentReportColumn column : columns) {
				// A header cell that holds the column title as one paragraph and is aligned like
				// the column's data cells.
				TableDataBlock cell = new TableDataBlock(true, new ParagraphBlock(new TextContent(column.getTitle())));
				cell.setHorizontalAlignment(column.getHorizontalAlignment());
				cell.setVerticalAlignment(column.getVerticalAlignment());
				headline.addTableDataBlock(cell);
			}
			table.addTableRow(headline);
		}
		String[] rowKeys = data.getRowKeys();
		// rowIndex is passed along with the key; it counts from 0 over the data rows only and
		// leaves out the headline.
		for (int rowIndex = 0; rowIndex < rowKeys.length; rowIndex++) {
			TableRowBlock row = new TableRowBlock();
			for (DynamicMediaDocumentReportColumn column : columns) {
				TableDataBlock cell = new TableDataBlock();
				cell.setHorizontalAlignment(column.getHorizontalAlignment());
				cell.setVerticalAlignment(column.getVerticalAlignment());
				// Collects consecutive inline contents, and a block part ends it: parts [text,
				// link, table, text] give paragraph(text, link), table, paragraph(text).
				ParagraphBlock paragraph = null;
				MediaPart[] parts = data.getCellContent(column, rowKeys[rowIndex], rowIndex);
				// A null array counts as empty and leaves the cell without blocks; parts that are
				// neither block nor content are dropped.
				for (MediaPart part : parts == null ? new MediaPart[0] : parts) {
					if (part instanceof MediaBlock) {
						paragraph = null;
						cell.addBlock((MediaBlock) part);
					} else if (part instanceof MediaContent) {
						if (paragraph == null) {
							paragraph = new ParagraphBlock();
							cell.addBlock(paragraph);
						}
						paragraph.addContent((MediaContent) part);
					}
				}
				row.addTableDataBlock(cell);
			}
			table.addTableRow(row);
		}
		document.addBlock(table);
		return document;
	}

	private static void addPart(MediaDocument document, MediaPart part) {
		// A description given as inline content is wrapped in its own paragraph.
		if (part instanceof MediaBlock) {
			document.addBlock((MediaBlock) part);
		} else if (part instanceof MediaContent) {
			document.addBlock(new ParagraphBlock((MediaContent) part));
		}
	}
}

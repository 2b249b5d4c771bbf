package com.calnolio.lisa.doc.pdf;

import com.calnolio.lisa.io.temporary.TempFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies PDF pages put around a created PDF document: a cover sheet, a copyright sheet and an
 * end sheet. Each getter fills the given file with the sheet and returns it, or returns null
 * where that sheet is not used.
 */
public interface AdditionalPdfPageProvider {

	boolean isUseCoverSheet();

	boolean isUseCopyrightSheet();

	boolean isUseEndSheet();

	@Nullable
	TempFile getCoverSheetFile(@NotNull TempFile coverSheetFile);

	@Nullable
	TempFile getCopyrightSheetFile(@NotNull TempFile copyrightSheetFile);

	@Nullable
	TempFile getEndSheetFile(@NotNull TempFile endSheetFile);
}

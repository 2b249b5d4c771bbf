package com.calnolio.lisa.util.translation;

import java.nio.file.Path;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the module a source file belongs to by the standard layout: the module is the folder
 * that holds the "src" folder, e.g. "summa_client" for "summa_client/src/main/java/...".
 */
public final class CalnoLioDefaultModuleNameExtractor implements Function<Path, String> {

	public static final CalnoLioDefaultModuleNameExtractor INSTANCE = new CalnoLioDefaultModuleNameExtractor();

	private CalnoLioDefaultModuleNameExtractor() {
	}

	/** The module name, or null if the path lies in no "src" folder of a module. */
	@Override
	@Nullable
	public String apply(@NotNull Path sourceFile) {
		Path normalized = sourceFile.normalize();
		for (int i = normalized.getNameCount() - 1; i > 0; i--) {
			if (normalized.getName(i).toString().equals("src")) {
				return normalized.getName(i - 1).toString();
			}
		}
		return null;
	}
}

package com.calnolio.base.scotty;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a materializer works: which reference handler hears of the objects it makes.
 */
public final class MaterializerSettings {

	@Nullable
	private final Supplier<? extends AbstractMaterializerReferenceHandler> referenceHandlerSupplier;

	private MaterializerSettings(@Nullable Supplier<? extends AbstractMaterializerReferenceHandler> referenceHandlerSupplier) {
		this.referenceHandlerSupplier = referenceHandlerSupplier;
	}

	/** The settings without a reference handler. */
	@NotNull
	public static MaterializerSettings of() {
		return new MaterializerSettings(null);
	}

	/** These settings with the supplier of the handler asked for at the start of each materialization. */
	@NotNull
	public MaterializerSettings referenceHandlerSupplier(@NotNull Supplier<? extends AbstractMaterializerReferenceHandler> supplier) {
		return new MaterializerSettings(supplier);
	}

	@Nullable
	Supplier<? extends AbstractMaterializerReferenceHandler> getReferenceHandlerSupplier() {
		return referenceHandlerSupplier;
	}
}

package com.calnolio.lisa.util.compiler;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The source of one class to compile.
 */
public final class CompilationUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;
	private final String sourceCode;

	public CompilationUnit(@NotNull String className, @NotNull String sourceCode) {
		this.className = className;
		this.sourceCode = sourceCode;
	}

	/** The fully qualified class name. */
	@NotNull
	public String getClassName() {
		return className;
	}

	@NotNull
	public String getSourceCode() {
		return sourceCode;
	}
}

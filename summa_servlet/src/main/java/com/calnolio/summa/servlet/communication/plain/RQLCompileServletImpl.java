package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.lisa.util.compiler.CompilationResult;
import com.calnolio.lisa.util.compiler.CompilationUnit;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.plain.RQLCompileServlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles the RQL classes against the classes of the running server (its class path), so that they
 * are checked against the model API the server offers. The class files are kept in memory only and
 * dropped; the answer is whether the compilation succeeded and the compiler's messages.
 */
public class RQLCompileServletImpl extends AbstractPlainServlet implements RQLCompileServlet {

	@NotNull
	@Override
	public CompilationResult executeCompileRQLClasses(@NotNull List<CompilationUnit> compilationUnits) throws ServerAccessException {
		if (compilationUnits.isEmpty()) {
			// javac refuses to run without sources; nothing to compile compiles without fault
			return new CompilationResult(true, List.of());
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			throw new ServerAccessException(UIText.DE("Der Server läuft ohne Java-Compiler (kein JDK) und kann keine RQL-Klassen übersetzen."));
		}
		List<JavaFileObject> sources = new ArrayList<>();
		for (CompilationUnit unit : compilationUnits) {
			sources.add(new SourceObject(unit));
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		// no annotation processing: nothing found on the class path runs while the classes are compiled
		List<String> options = List.of("-proc:none", "-classpath", System.getProperty("java.class.path"));
		boolean successful;
		try (StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, Locale.GERMAN, StandardCharsets.UTF_8);
			 JavaFileManager inMemory = new DiscardingFileManager(standard)) {
			successful = compiler.getTask(null, inMemory, diagnostics, options, null, sources).call();
		} catch (java.io.IOException | RuntimeException e) {
			throw new ServerAccessException(e);
		}
		List<String> messages = new ArrayList<>();
		for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
			String source = diagnostic.getSource() instanceof SourceObject ? ((SourceObject) diagnostic.getSource()).className : "";
			messages.add(source + (diagnostic.getLineNumber() > 0 ? ":" + diagnostic.getLineNumber() : "") + ": "
					+ diagnostic.getKind() + ": " + diagnostic.getMessage(Locale.GERMAN));
		}
		return new CompilationResult(successful, messages);
	}

	private static final class SourceObject extends SimpleJavaFileObject {

		private final String className;
		private final String sourceCode;

		SourceObject(@NotNull CompilationUnit unit) {
			super(URI.create("string:///" + unit.getClassName().replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
			this.className = unit.getClassName();
			this.sourceCode = unit.getSourceCode();
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return sourceCode;
		}
	}

	/** Reads through the standard manager; the class files it is asked to write go to memory and are dropped. */
	private static final class DiscardingFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

		DiscardingFileManager(@NotNull StandardJavaFileManager standard) {
			super(standard);
		}

		@Override
		public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
			return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
				@Override
				public OutputStream openOutputStream() {
					return new ByteArrayOutputStream();
				}
			};
		}
	}
}

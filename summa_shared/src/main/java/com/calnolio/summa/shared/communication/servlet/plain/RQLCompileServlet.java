/*
 * Remote interface under servlet key 396 with one execute call, method key 331. It takes a
 * non-null list of RQL compilation units and returns a non-null CompilationResult, so callers need
 * no null check on the result but must still handle ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.plain;

import com.calnolio.lisa.util.compiler.CompilationResult;
import com.calnolio.lisa.util.compiler.CompilationUnit;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * Compiles RQL compilation units.
 *
 */
@Servlet(396)
public interface RQLCompileServlet extends PackagedResponseServlet {

	@MethodKey(331)
	@Execute
	@NotNull CompilationResult executeCompileRQLClasses(
			@NotNull List<CompilationUnit> compilationUnits) throws ServerAccessException;

}

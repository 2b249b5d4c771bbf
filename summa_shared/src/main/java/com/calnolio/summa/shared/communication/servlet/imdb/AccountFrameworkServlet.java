/*
 * Declares the remote contract for account frameworks: creating one under a parent with a type and
 * name, listing the frameworks below a parent, importing one from a path and file name, and
 * producing an XML file for an existing framework. Each method carries one operation category
 * annotation and a method key, and each may throw ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet interface for account frameworks.
 * 
 */
@Servlet(626)
public interface AccountFrameworkServlet extends PackagedResponseServlet {

	@Create
	@MethodKey(value = 1697)
	public void createAccountFramework(long parentOID, long typeOID, Name name) throws ServerAccessException;

	@Read
	@MethodKey(value = 627)
	public @NotNull List<TreeDataNode> readAccountFrameworkList( long parentOID ) throws ServerAccessException;
	
	/**
	 * Unlike createAccountFramework, the import takes its source location as two separate strings,
	 * path and filename, alongside the same parent, type and name arguments.
	 */
	@ExecuteWriting
	@MethodKey(value = 628)
	public void executeWritingImportAccountFramework(String path, String filename, long parentOID, long typeOID, Name nameForFramework)
		throws ServerAccessException;
	
	@ExecuteReading
	@MethodKey(value = 1820)
	String executeReadingCreateXMLFile( long accountFrameworkOID ) throws ServerAccessException;

}

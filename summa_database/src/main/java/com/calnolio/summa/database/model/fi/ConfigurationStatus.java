/*
 * Exposes the two configuration states, OK and WARNING, as REST resources under one shared parent
 * collection. Each constant holds a short path segment and a display name.
 * ConfigurationStatusResource resolves a segment back to its constant, and its read handler writes
 * one row per constant, OK first. The collection itself hangs off the root of the current
 * transaction's database.
 */
package com.calnolio.summa.database.model.fi;

import com.calnolio.summa.database.model.fi._message._ConfigurationStatus;
import com.calnolio.summa.database.model.fi._message._ConfigurationStatusConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Enum used to signal the configuration status: OK (no issues) or WARNING (issues exist).
 *
 *
 */
public enum ConfigurationStatus implements Resource
{
	OK ("P", (Name) Name.TYPE.convert(VarChar.valueOf("OK"))),
	WARNING ("O", (Name) Name.TYPE.convert(VarChar.valueOf("WARNING")));
	
	/**
	 * The single shared parent, which each constant returns from getParentResource.
	 */
	public static final ConfigurationStatusResource CONFIGURATION_STATUS_RESOURCE = new ConfigurationStatusResource();
	
	private final URIPathSegment pathSegment;
	
	private final Name name;
	
	private ConfigurationStatus(String pathSegment, Name name)
	{
		this.pathSegment = URIPathSegment.valueOf(pathSegment);
		this.name = name;
	}
	
	@Override
	public URIPathSegment getPathSegment()
	{
		return pathSegment;
	}
	
	@Override
	public Resource getParentResource()
	{
		return CONFIGURATION_STATUS_RESOURCE;
	}
	
	@Read
	public void read(_ConfigurationStatusConstant.Read read) throws ResourceException
	{
		read.setName(name);
		read.fillRowData();
	}
	
	@Override
	public Name getName()
	{
		return name;
	}
	
	public static final class ConfigurationStatusResource implements Resource
	{
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("UOP");
		
		@Override
		public URIPathSegment getPathSegment()
		{
			return pathSegment;
		}
		
		@Override
		public Resource getParentResource()
		{
			return (Resource) Transaction.current().getIMDB().getRoot();
		}
		
		@Child
		public ConfigurationStatus getChild(URIPathSegment id)
		{
			// Only the exact segments "P" and "O" map to a constant; any other segment, including
			// one in a different case, yields null.
			switch (id.stringValue())
			{
				case "P":
					return OK;
				case "O":
					return WARNING;
				default:
					return null;
			}
		}
		
		@Read
		public void read(_ConfigurationStatus.Read read) throws ResourceException
		{
			// Writes OK and then WARNING, each with its own write call, so the listing has two
			// rows in declaration order.
			read.setConfigurationStatus(OK);
			read.write();
			read.setConfigurationStatus(WARNING);
			read.write();
		}
	}
}

/*
 * Models the two message types, HINT and WARNING, as REST resources grouped under one parent
 * collection with the segment "TOP". Each constant carries a fixed path segment and name.
 * MessageTypeResource maps a segment to its constant on lookup and lists both constants when read.
 * The structure matches ConfigurationStatus, but with its own parent segment and read types.
 */
package com.calnolio.summa.database.model.fi;

import com.calnolio.summa.database.model.fi._message._MessageType;
import com.calnolio.summa.database.model.fi._message._MessageTypeConstant;

import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Enum used to signal the message type: HINT or WARNING.
 *
 *
 */
public enum MessageType implements Resource
{
	HINT ("P", (Name) Name.TYPE.convert(VarChar.valueOf("HINT"))),
	WARNING ("O", (Name) Name.TYPE.convert(VarChar.valueOf("WARNING")));

	public static final MessageTypeResource MESSAGE_TYPE_RESOURCE = new MessageTypeResource();

	private final URIPathSegment pathSegment;

	private final Name name;

	/**
	 * Runs once per constant when the enum is initialised; the segment is wrapped here, so
	 * getPathSegment returns the same stored object each time.
	 */
	private MessageType(String pathSegment, Name name)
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
		return MESSAGE_TYPE_RESOURCE;
	}

	@Read
	public void read(_MessageTypeConstant.Read read) throws ResourceException
	{
		read.setName(name);
		read.fillRowData();
	}

	@Override
	public Name getName()
	{
		return name;
	}

	public static final class MessageTypeResource implements Resource
	{
		private final URIPathSegment pathSegment = URIPathSegment.valueOf("TOP");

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
		public MessageType getChild(URIPathSegment id)
		{
			// Lookup matches "P" to HINT and "O" to WARNING exactly; an unknown segment returns
			// null instead of throwing.
			switch (id.stringValue())
			{
				case "P":
					return HINT;
				case "O":
					return WARNING;
				default:
					return null;
			}
		}

		@Read
		public void read(_MessageType.Read read) throws ResourceException
		{
			read.setMessageType(HINT);
			read.write();
			read.setMessageType(WARNING);
			read.write();
		}
	}
}

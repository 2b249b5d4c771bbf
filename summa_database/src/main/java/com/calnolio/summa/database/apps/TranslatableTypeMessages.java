/*
 * Persistent store of TranslatableString messages grouped by MessageType. Each message is beamed
 * to bytes when added and rebuilt when read through getMessages. toElement and fromElement write
 * and read an XML form where each message appears as its Binary's encoded text.
 * getConfigurationState ranks WARNING above HINT above OK. The _ln_ methods expose the single
 * persisted field, messages, at index 0 to the in-memory database.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.shared.fi.StateOwner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.other.Binary;
import ln.base_encode.DecodingException;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * messages associated with their {@link MessageType}.
 */
@Persistent
public final class TranslatableTypeMessages extends DefaultPersistentObject implements DefaultObjectGraphMember
{

	/**
	 * Maps each type to its beamed messages. A key is created on first add. After addMessages with
	 * no elements, or fromElement with no MessageText children, a key can map to an empty list.
	 */
	@NotNull
	private PersistentHashMap<MessageType, PersistentArrayList<Binary>> messages;

	TranslatableTypeMessages()
	{
		this.messages = new PersistentHashMap<>();
	}

	void addMessage(@NotNull MessageType type, @NotNull TranslatableString message)
	{
		// Creates the list on first use; later messages of the same type are appended in call
		// order.
		PersistentArrayList<Binary> texts = messages.get(type);
		if (texts == null)
		{
			texts = new PersistentArrayList<>();
			messages.put(type, texts);
		}
		// Stores the beamed bytes, not the object; getMessages reverses this with
		// Scotty.materialize.
		texts.add(Binary.valueOf(Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, message)));
	}

	void addMessages(@NotNull MessageType key, @NotNull ObjectIterable<TranslatableString> messages)
	{
		PersistentArrayList<Binary> texts = this.messages.get(key);
		if (texts == null)
		{
			texts = new PersistentArrayList<>();
			this.messages.put(key, texts);
		}
		// Uses the same beam settings as addMessage and appends the whole batch at once. An empty
		// iterable still leaves an empty list under the key.
		texts.addAll(messages.map(text -> Binary.valueOf(Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, text))).collect(Collectors.toList()));
	}

	void clear()
	{
		messages.clear();
	}

	boolean isEmpty()
	{
		// True only when no type key exists. A key holding an empty list makes this false even
		// though no message is stored.
		return messages.isEmpty();
	}

	/**
	 * returns the messages of this message collection.
	 * <p>
	 * for your convenience: calling any method on the returned collection will not modify this message collection.
	 */
	@NotNull
	Map<MessageType, List<TranslatableString>> getMessages()
	{
		// translate 'beamed' PersistentHashMap filled with Binary to HashMap filled with TranslatableString
		Map<MessageType, List<TranslatableString>> map = new HashMap<>();
		// Builds a fresh HashMap and fresh lists on every call, so every stored message is
		// materialized again each time.
		for (Map.Entry<MessageType, PersistentArrayList<Binary>> entry : messages.entrySet())
		{
			List<TranslatableString> list = entry.getValue().stream().map(binary -> {
				try
				{
					return Scotty.materialize(binary.getBytes(), TranslatableString.class);
				}
				catch (IOException e)
				{
					// The stream lambda cannot throw the checked IOException, so it is wrapped.
					// One unreadable entry fails the whole call.
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.toList());
			map.put(entry.getKey(), list);
		}
		return map;
	}

	@NotNull
	LNElement toElement(@NotNull String elementName)
	{
		// The root element takes the given name. Each map key gets one child carrying the type
		// name, and each message becomes a grandchild with a text attribute, in the map's
		// iteration order.
		LNElement rc = new LNElement(elementName);
		for (Map.Entry<MessageType, PersistentArrayList<Binary>> entry : messages.entrySet())
		{
			LNElement typeElement = new LNElement("TranslatableTypeMessage");
			typeElement.setAttribute("type", XMLUtil.toString(entry.getKey().name()));
			for (Binary text : entry.getValue())
			{
				LNElement messageElement = new LNElement("MessageText");
				// Writes the Binary's own encoded string, which fromElement reads back with
				// Binary.TYPE.decode.
				messageElement.setAttribute("text", XMLUtil.toString(text.encode()));
				typeElement.addChild(messageElement);
			}
			rc.addChild(typeElement);
		}
		return rc;
	}

	void fromElement(@NotNull LNElement element)
	{
		// Adds to the existing content without clearing it first. A type already present is
		// replaced by put, not merged.
		for (LNElement typeElement : element.getChildren("TranslatableTypeMessage"))
		{
			// MessageType.valueOf throws IllegalArgumentException for a name that is not a
			// constant.
			MessageType type = MessageType.valueOf(XMLUtil.getString(typeElement, "type"));
			PersistentArrayList<Binary> messages = typeElement.getChildren("MessageText")
																												.stream()
																												.map(messageElement -> {
																													try
																													{
																														return Binary.TYPE
																																														.decode(XMLUtil
																																																						.getString(messageElement, "text"));
																													}
																													catch (DecodingException e)
																													{
																														// A text that does not decode aborts the read. Types
																														// put earlier in the loop stay in the map.
																														throw new IllegalStateException(e);
																													}
																												})
																												.collect(Collectors.toCollection(PersistentArrayList::new));
			this.messages.put(type, messages);
		}
	}

	StateOwner.ConfigurationState getConfigurationState()
	{
		// WARNING is checked first. For example, one HINT plus one WARNING gives WARNING, a lone
		// HINT gives HINT, and an empty store gives OK.
		if (hasMessages(MessageType.WARNING))
		{
			return StateOwner.ConfigurationState.WARNING;
		}
		else if (hasMessages(MessageType.HINT))
		{
			return StateOwner.ConfigurationState.HINT;
		}
		else
		{
			return StateOwner.ConfigurationState.OK;
		}
	}

	private boolean hasMessages(MessageType messageType)
	{
		List<Binary> texts = messages.get(messageType);
		// Treats a missing key and an empty list the same way.
		return texts != null && !texts.isEmpty();
	}

	private static int FIRST_MEMBER = 0;
	private static int MEMBER_COUNT = 1;

// @formatter:off
	private Object readField(int pMemberId, Transaction pTransaction) {
		return _ln_getChangeManager(pTransaction).getFieldValue(this, pMemberId, pTransaction);
	}
	private void writeField(Object pValue, int pMemberId, Transaction pTransaction) {
		_ln_getChangeManager(pTransaction).setFieldValue(this, pMemberId, pValue, pTransaction);
	}
	private Object readSwapField(int pSwapMemberId, Transaction pTransaction) {
		// Swap slots are numbered after the superclass's fields by adding
		// super._ln_getFieldCount().
		return pTransaction.readSwapData(this, pSwapMemberId + super._ln_getFieldCount()); }
	private void writeSwapField(Object pSwapMemberValue, int pSwapMemberId, Transaction pTransaction) {
		pTransaction.writeSwapData(this, pSwapMemberId + super._ln_getFieldCount(), (Data)pSwapMemberValue); }

	/**
	 * Constructors the database uses to rebuild the object from a log element or an instance
	 * element; both pass it straight to the superclass.
	 */
	public TranslatableTypeMessages(LogConstructorElement pLogConsE) { super(pLogConsE); }
	public TranslatableTypeMessages(InstanceConstructorElement pICE) { super(pICE); }
	
	/**
	 * Index 0 is the only field, in line with _ln_getFieldCount returning 1; any other index
	 * throws.
	 */
	public void _ln_setFieldValue(int pMemberId, Object pValue) {
	{	switch (pMemberId) {
			case 0:
			   // Unchecked cast; the value must be the map stored under index 0.
			   messages = (PersistentHashMap<MessageType, PersistentArrayList<Binary>>) pValue;
				break;
			default:
			throw new IllegalStateException("wrong index: " + pMemberId);
		}
	}
}

public Object _ln_getFieldValue(int pMemberId) {
	{	switch (pMemberId) {
			case 0:
				return messages;
			default:
			throw new IllegalStateException("wrong index: " + pMemberId);
		}
	}
}
@Override
public int _ln_getFieldCount() { return 1; }

public String _ln_getFieldName(int pMemberId) {
	{	switch (pMemberId) {
			case 0:
				// Index 0 maps to the field name messages.
				return "messages";
			default:
				throw new IllegalStateException("wrong index: " + pMemberId);
		}
	}
}
public boolean _ln_isSwappedField(int pMemberId) {
	{	switch (pMemberId) {
			case 0:
				// The messages field is held in regular field storage, not in swap data.
				return false;
			default:
				throw new IllegalStateException("wrong index: " + pMemberId);
		}
	}
}
// @formatter:on
}

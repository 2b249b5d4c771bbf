/*
 * Persistent store of plain Text messages grouped by MessageType, kept in a single map field.
 * Texts are stored as given. getMessages returns a read-only view instead of a copy. The XML form
 * keeps one element per type with the string value of each text. getConfigurationState and the
 * _ln_ field access for the database follow the same rules as in TranslatableTypeMessages.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.text.Text;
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
public final class TypeMessages extends DefaultPersistentObject implements DefaultObjectGraphMember
{

	/**
	 * Type-to-texts map. Keys appear on first add and may hold empty lists.
	 */
	@NotNull
	private PersistentHashMap<MessageType, PersistentArrayList<Text>> messages;

	TypeMessages()
	{
		this.messages = new PersistentHashMap<>();
	}

	void addMessage(@NotNull MessageType type, @NotNull Text message)
	{
		PersistentArrayList<Text> texts = messages.get(type);
		// Creates the list lazily; texts of one type keep insertion order.
		if (texts == null)
		{
			texts = new PersistentArrayList<>();
			messages.put(type, texts);
		}
		texts.add(message);
	}

	void addMessages(@NotNull MessageType key, @NotNull List<Text> texts)
	{
		PersistentArrayList<Text> messages = this.messages.get(key);
		if (messages == null)
		{
			messages = new PersistentArrayList<>();
			this.messages.put(key, messages);
		}
		// Appends the whole list. An empty list still registers the key, so isEmpty then returns
		// false.
		messages.addAll(texts);
	}

	void clear()
	{
		messages.clear();
	}

	boolean isEmpty()
	{
		// Counts type keys, not texts.
		return messages.isEmpty();
	}

	/**
	 * returns the messages of this message collection.
	 * <p>
	 * the returned map is an unmodifiable view of this message collection.
	 */
	@NotNull
	Map<MessageType, List<Text>> getMessages()
	{
		// safe cast because the returned map cannot be modified
		@SuppressWarnings("unchecked")
		Map<MessageType, List<Text>> generifiedMap = (Map<MessageType, List<Text>>) (Map<?, ?>) Collections.unmodifiableMap(messages);
		// Returns a view, not a copy, so texts added to this object later show up in a map
		// obtained earlier.
		return generifiedMap;
	}

	@NotNull
	LNElement toElement(@NotNull String elementName)
	{
		LNElement rc = new LNElement(elementName);
		for (Map.Entry<MessageType, PersistentArrayList<Text>> entry : messages.entrySet())
		{
			LNElement typeElement = new LNElement("TypeMessage");
			typeElement.setAttribute("type", XMLUtil.toString(entry.getKey().name()));
			for (Text text : entry.getValue())
			{
				LNElement messageElement = new LNElement("MessageText");
				// Writes the plain string; fromElement rebuilds it with Text.valueOf.
				messageElement.setAttribute("text", XMLUtil.toString(text.stringValue()));
				typeElement.addChild(messageElement);
			}
			rc.addChild(typeElement);
		}
		return rc;
	}

	void fromElement(@NotNull LNElement element)
	{
		// Does not clear first. A type that is already present is overwritten by put, while other
		// types are kept.
		for (LNElement typeElement : element.getChildren("TypeMessage"))
		{
			// An unknown type name makes MessageType.valueOf throw, which stops the loop after
			// earlier types were put.
			MessageType type = MessageType.valueOf(XMLUtil.getString(typeElement, "type"));
			PersistentArrayList<Text> messages = typeElement.getChildren("MessageText")
					.stream()
					.map(messageElement -> Text.valueOf(XMLUtil.getString(messageElement, "text")))
					.collect(Collectors.toCollection(PersistentArrayList::new));
			this.messages.put(type, messages);
		}
	}

	StateOwner.ConfigurationState getConfigurationState()
	{
		// Priority is WARNING, then HINT, then OK. For example, only HINT texts give HINT.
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
		List<Text> texts = messages.get(messageType);
		// A missing key and an empty list both count as no messages.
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
		// Swap slots follow the superclass's fields by offset super._ln_getFieldCount().
		return pTransaction.readSwapData(this, pSwapMemberId + super._ln_getFieldCount()); }
	private void writeSwapField(Object pSwapMemberValue, int pSwapMemberId, Transaction pTransaction) {
		pTransaction.writeSwapData(this, pSwapMemberId + super._ln_getFieldCount(), (Data)pSwapMemberValue); }

	/**
	 * Database rebuild constructors; both pass the element to the superclass.
	 */
	public TypeMessages(LogConstructorElement pLogConsE) { super(pLogConsE); }
	public TypeMessages(InstanceConstructorElement pICE) { super(pICE); }
	
	/**
	 * Only index 0 is valid, in line with _ln_getFieldCount of 1; other indexes throw.
	 */
	public void _ln_setFieldValue(int pMemberId, Object pValue) {
	{	switch (pMemberId) {
			case 0:
			   messages = (PersistentHashMap<MessageType, PersistentArrayList<Text>>) pValue;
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
				return "messages";
			default:
				throw new IllegalStateException("wrong index: " + pMemberId);
		}
	}
}
public boolean _ln_isSwappedField(int pMemberId) {
	{	switch (pMemberId) {
			case 0:
				// messages is not a swapped field.
				return false;
			default:
				throw new IllegalStateException("wrong index: " + pMemberId);
		}
	}
}
// @formatter:on
}

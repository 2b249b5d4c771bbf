/*
 * Holds the serializable values passed around when a newsletter is sent. A caller creates a Send
 * and adds one Receiver per addressee; each Receiver carries a person, an email address, a
 * salutation, a format byte and two flags. The outcome comes back as a SendResult, which holds the
 * receiver count and an optional error. State separately records whether the newsletter went out,
 * who sent it, when, from which address and to how many receivers. The only type that changes
 * after construction is Send, through addReceiver.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class NewsletterContainer implements Serializable
{
	/**
	 * Every field is set once in the constructor and there are no setters, so a Receiver keeps the
	 * values it was built with.
	 */
	public static class Receiver implements Serializable
	{
		private IdentifiableView person;
		private String email;
		private String letterSalut;
		private byte emailFormatType;
		private boolean allreadySent;
		private boolean allreadyReceived;

		public Receiver(IdentifiableView person, String email, String letterSalut, byte emailFormatType, boolean allreadySent, boolean allreadyReceived)
		{
			super();
			this.person = person;
			this.email = email;
			this.letterSalut = letterSalut;
			this.emailFormatType = emailFormatType;
			this.allreadySent = allreadySent;
			this.allreadyReceived = allreadyReceived;
		}

		public IdentifiableView getPerson()
		{
			return person;
		}

		public String getEmail()
		{
			// A missing address comes back as an empty string rather than null, so callers can
			// call string methods on it directly. The other getters return their fields unchanged.
			if (this.email == null)
			{
				return "";
			}
			return email;
		}

		public String getLetterSalut()
		{
			return letterSalut;
		}

		public byte getEmailFormatType()
		{
			return emailFormatType;
		}

		public boolean isAllreadySent()
		{
			return allreadySent;
		}
		
		public boolean isAllreadyReceived()
		{
			return allreadyReceived;
		}

	}

	public static class State implements Serializable
	{
		private boolean newsletterSent;
		private String sendingUser;
		private UTC sendingDateAndTimeUTC;
		private String sendingEmail;
		private int receiverCount;

		public State(boolean newsletterSent, String sendingUser, @NotNull UTC sendingDateAndTimeUTC, String sendingEmail, int receiverCount)
		{
			super();
			this.newsletterSent = newsletterSent;
			this.sendingUser = sendingUser;
			this.sendingDateAndTimeUTC = sendingDateAndTimeUTC;
			this.sendingEmail = sendingEmail;
			this.receiverCount = receiverCount;
		}

		public boolean isNewsletterSent()
		{
			return newsletterSent;
		}

		public String getSendingUser()
		{
			return sendingUser;
		}

		@NotNull
		public UTC getSendingDateAndTimeUTC()
		{
			return sendingDateAndTimeUTC;
		}

		public String getSendingEmail()
		{
			return sendingEmail;
		}

		public int getReceiverCount()
		{
			return receiverCount;
		}
	}

	public static class Send implements Serializable
	{
		/**
		 * Declared as a raw List, but addReceiver is its only writer, so it holds only Receiver
		 * objects. That is what lets the unchecked cast in getReceiverList work when elements are
		 * read.
		 */
		private List receiverList; //<Receiver>
		private boolean sent;

		public Send(boolean sent)
		{
			this.sent = sent;
			// Starts empty, so a Send with no addReceiver calls reports an empty list, not null.
			this.receiverList = new ArrayList();
		}

		public void addReceiver(Receiver receiver)
		{
			this.receiverList.add(receiver);
		}

		@SuppressWarnings("unchecked")
		public List<Receiver> getReceiverList()
		{
			// Returns the same list that addReceiver fills, not a copy.
			return (List<Receiver>) receiverList;
		}

		public boolean isSent()
		{
			return sent;
		}
	}

	public static class SendResult implements Serializable
	{
		private int receiverCount;
		/**
		 * The one-argument constructor keeps this Text.NIL default, so a result built from a count
		 * alone passes isOK.
		 */
		@NotNull
		private Data errorString = Text.NIL;

		public SendResult(int receiverCount)
		{
			super();
			this.receiverCount = receiverCount;
		}

		public SendResult(int receiverCount, @NotNull Data errorString)
		{
			super();
			this.receiverCount = receiverCount;
			this.errorString = errorString;
		}

		public int getReceiverCount()
		{
			return receiverCount;
		}

		@NotNull
		public Data getErrorString()
		{
			return errorString;
		}

		public boolean isOK()
		{
			// True only while the error value reports isNIL; any non-NIL Data passed to the
			// two-argument constructor makes this false.
			return errorString.isNIL();
		}
	}
}

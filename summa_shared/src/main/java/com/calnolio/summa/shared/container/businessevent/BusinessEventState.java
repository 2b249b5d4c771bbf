/*
 * Validity state of a business event, one of Valid, Expired or Configuration_Error, which
 * compareTo orders in that sequence. Valid and expired states are shared singletons. An error
 * state is created on each call as a MessageBusinessEventState that carries a message, and callers
 * can tell it apart through isMessageState.
 */
package com.calnolio.summa.shared.container.businessevent;

import java.io.Serializable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public class BusinessEventState
		implements Serializable, Comparable<BusinessEventState> {

	public enum Type {
		Valid,
		Expired,
		Configuration_Error
	}

	public static MessageBusinessEventState createErrorState( @NotNull Data message ) {
		return new MessageBusinessEventState( Type.Configuration_Error, message );
	}

	/**
	 * Shared instances returned by the create methods, so createValidState returns the same object
	 * on every call.
	 */
	private static final BusinessEventState validState   = new BusinessEventState( Type.Valid );
	private static final BusinessEventState expiredState = new BusinessEventState( Type.Expired );

	public static BusinessEventState createValidState() {
		return validState;
	}

	public static BusinessEventState createExpiredState() {
		return expiredState;
	}

	private final Type type;

	private BusinessEventState( Type type ) {
		super();
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public boolean isMessageState() {
		return false;
	}

	/**
	 * Valid sorts before everything and Expired sorts before Configuration_Error; equal types give
	 * 0. For example, Expired compared with Valid falls to the last branch and returns 1. Messages
	 * are ignored, so two error states with different messages compare as 0.
	 */
	@Override
	public int compareTo( BusinessEventState state ) {
		if( type == state.getType() ) {
			return 0;
		}
		else if( type == BusinessEventState.Type.Valid ||
				 ( type == BusinessEventState.Type.Expired && state.getType() == Type.Configuration_Error ) ) {
			return -1;
		}
		else {
			return 1;
		}
	}

	/**Since the only field of this class is of enum type, we can safely implement {@link Object#equals(Object)} and
	 * {@link Object#hashCode()} here.*/
	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		BusinessEventState that = (BusinessEventState) o;

		// Messages are not compared, so two error states are equal even when their messages
		// differ.
		return type == that.type;
	}

	@Override
	public int hashCode() {
		return (type != null ? type.hashCode() : 0);
	}


	public static final class MessageBusinessEventState
			extends BusinessEventState {
		private final Data message;

		private MessageBusinessEventState( Type type, @NotNull Data message ) {
			super( type );
			this.message = message;
		}

		public @NotNull Data getMessage() {
			return message;
		}

		@Override
		public final boolean isMessageState() {
			return true;
		}
	}
}

/*
 * Holds one voting option's name, description and vote count, plus whether it has been voted for.
 * The public setters return false and leave the field unchanged when the new value equals the old
 * one, and true when they store a change. The count can be set only through the constructor.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;

import ln.base_util.Util;

public class VotingOptionContainer implements Serializable {

	private String optionName;
	private String optionDescription;
	private int optionCount;
	private boolean voted;

	public VotingOptionContainer(String optionName, String optionDescription, int optionCount) {
		setVotingOptionName(optionName);
		setVotingOptionDescription(optionDescription);
		setOptionCount(optionCount);
	}

	public boolean setVotingOptionDescription(String optionDescription) {
		if (Util.equals(this.optionDescription, optionDescription))
			return false;
		this.optionDescription = optionDescription;
		return true;
	}

	public boolean setVotingOptionName(String optionName) {
		if (Util.equals(this.optionName, optionName))
			return false;
		this.optionName = optionName;
		return true;
	}

	private void setOptionCount(int optionCount) {
		this.optionCount = optionCount;
	}

	public String getVotingOptionName() {
		return optionName;
	}

	public String getVotingOptionDescription() {
		return optionDescription;
	}

	public int getVotingOptionCount() {
		return optionCount;
	}

	public boolean isVoted() {
		return voted;
	}

	public boolean setVoted(boolean voted) {
		// Returns whether the flag actually changed, so callers can skip updates when nothing did.
		if (this.voted == voted)
			return false;
		this.voted = voted;
		return true;
	}

}

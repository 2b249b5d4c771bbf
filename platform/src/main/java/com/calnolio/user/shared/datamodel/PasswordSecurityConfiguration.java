package com.calnolio.user.shared.datamodel;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rules passwords must follow and how login data is handled. The setters of the rules that
 * decide whether a password is valid report whether the value changed.
 */
public class PasswordSecurityConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The character categories a password can draw from. */
	public static final List<String> CHARACTER_CATEGORIES = List.of("Großbuchstaben (A-Z)", "Kleinbuchstaben (a-z)", "Ziffern (0-9)",
			"Sonderzeichen");

	private int minimumSize = 8;
	private final List<String> characterCategories = new ArrayList<>(CHARACTER_CATEGORIES);
	private boolean useAllCharacterCategories;
	private int numberOfCharacterCategoriesToUse = 3;
	private boolean namePartsNotAllowed = true;
	private boolean changePasswordPeriodically;
	@NotNull
	private PeriodicityType periodicityBase = PeriodicityType.MONTHS;
	private int interval = 3;
	private boolean passwordReuseNotAllowed;
	private int numberOfOldPasswordsToSave = 5;
	private boolean sendLoginDataAsEMail;
	private int forgotLoginDataConfirmationCodeValidDuration = 15;
	private int createNewUserLoginDataValidDuration = 24;
	private boolean smtpServerConfigurated;

	public int getMinimumSize() {
		return minimumSize;
	}

	public boolean setMinimumSize(int minimumSize) {
		boolean changed = this.minimumSize != minimumSize;
		this.minimumSize = minimumSize;
		return changed;
	}

	/** The categories the policy counts, a list the policy dialog edits. */
	@NotNull
	public List<String> getCharacterCategories() {
		return characterCategories;
	}

	public boolean isUseAllCharacterCategories() {
		return useAllCharacterCategories;
	}

	public boolean setUseAllCharacterCategories(Boolean useAllCharacterCategories) {
		boolean value = Boolean.TRUE.equals(useAllCharacterCategories);
		boolean changed = this.useAllCharacterCategories != value;
		this.useAllCharacterCategories = value;
		return changed;
	}

	/** The number of categories a password must draw from: all listed ones, or the number chosen, never more than are listed, each counted once. */
	public int getNumberOfCharacterCategoriesToUse() {
		int listed = (int) CHARACTER_CATEGORIES.stream().filter(characterCategories::contains).count();
		return useAllCharacterCategories ? listed : Math.min(numberOfCharacterCategoriesToUse, listed);
	}

	public boolean setNumberOfCharacterCategoriesToUse(int number) {
		boolean changed = this.numberOfCharacterCategoriesToUse != number;
		this.numberOfCharacterCategoriesToUse = number;
		return changed;
	}

	public boolean isNamePartsNotAllowed() {
		return namePartsNotAllowed;
	}

	public boolean setNamePartsNotAllowed(Boolean namePartsNotAllowed) {
		boolean value = Boolean.TRUE.equals(namePartsNotAllowed);
		boolean changed = this.namePartsNotAllowed != value;
		this.namePartsNotAllowed = value;
		return changed;
	}

	public boolean isChangePasswordPeriodically() {
		return changePasswordPeriodically;
	}

	public void setChangePasswordPeriodically(Boolean changePasswordPeriodically) {
		this.changePasswordPeriodically = Boolean.TRUE.equals(changePasswordPeriodically);
	}

	@NotNull
	public PeriodicityType getPeriodicityBase() {
		return periodicityBase;
	}

	public void setPeriodicityBase(@NotNull PeriodicityType periodicityBase) {
		this.periodicityBase = Objects.requireNonNull(periodicityBase);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isPasswordReuseNotAllowed() {
		return passwordReuseNotAllowed;
	}

	public void setPasswordReuseNotAllowed(Boolean passwordReuseNotAllowed) {
		this.passwordReuseNotAllowed = Boolean.TRUE.equals(passwordReuseNotAllowed);
	}

	public int getNumberOfOldPasswordsToSave() {
		return numberOfOldPasswordsToSave;
	}

	public void setNumberOfOldPasswordsToSave(int numberOfOldPasswordsToSave) {
		this.numberOfOldPasswordsToSave = numberOfOldPasswordsToSave;
	}

	public boolean isSendLoginDataAsEMail() {
		return sendLoginDataAsEMail;
	}

	public void setSendLoginDataAsEMail(Boolean sendLoginDataAsEMail) {
		this.sendLoginDataAsEMail = Boolean.TRUE.equals(sendLoginDataAsEMail);
	}

	/** Minutes. */
	public int getForgotLoginDataConfirmationCodeValidDuration() {
		return forgotLoginDataConfirmationCodeValidDuration;
	}

	public void setForgotLoginDataConfirmationCodeValidDuration(int minutes) {
		this.forgotLoginDataConfirmationCodeValidDuration = minutes;
	}

	/** Hours. */
	public int getCreateNewUserLoginDataValidDuration() {
		return createNewUserLoginDataValidDuration;
	}

	public void setCreateNewUserLoginDataValidDuration(int hours) {
		this.createNewUserLoginDataValidDuration = hours;
	}

	/**
	 * What of the rules the password breaks (its length, the character categories of the policy it draws from,
	 * parts of the login name of three or more characters in it); null if it follows them.
	 */
	@Nullable
	public UIText checkPassword(@NotNull char[] password, @NotNull String loginName) {
		if (password.length < minimumSize) {
			return UIText.textDE("Das Kennwort muss mindestens %1 Zeichen lang sein.").param("%1", minimumSize).build();
		}
		boolean[] found = new boolean[CHARACTER_CATEGORIES.size()];
		for (char c : password) {
			found[c >= 'A' && c <= 'Z' ? 0 : c >= 'a' && c <= 'z' ? 1 : c >= '0' && c <= '9' ? 2 : 3] = true;
		}
		int categories = 0;
		for (int i = 0; i < found.length; i++) {
			categories += found[i] && characterCategories.contains(CHARACTER_CATEGORIES.get(i)) ? 1 : 0;
		}
		if (categories < getNumberOfCharacterCategoriesToUse()) {
			return UIText.textDE("Das Kennwort muss Zeichen aus mindestens %1 dieser Kategorien enthalten: %2.")
					.param("%1", getNumberOfCharacterCategoriesToUse()).param("%2", String.join(", ", new java.util.LinkedHashSet<>(characterCategories))).build();
		}
		if (namePartsNotAllowed) {
			String text = new String(password).toLowerCase(Locale.ROOT);
			for (String part : loginName.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
				if (part.length() >= 3 && text.contains(part)) {
					return UIText.DE("Das Kennwort darf keine Teile des Anmeldenamens enthalten.");
				}
			}
		}
		return null;
	}

	/** Whether a password set at the given time must be changed now, as the password is to be changed periodically. */
	public boolean isPasswordExpired(@NotNull Instant changed, @NotNull Instant now) {
		if (!changePasswordPeriodically) {
			return false;
		}
		ZonedDateTime time = changed.atZone(ZoneOffset.UTC);
		switch (periodicityBase) {
			case DAYS:
				time = time.plusDays(interval);
				break;
			case WEEKS:
				time = time.plusWeeks(interval);
				break;
			default:
				time = time.plusMonths(interval);
				break;
		}
		return !now.isBefore(time.toInstant());
	}

	/** Whether the server can send mail; set by the server, read only for the client. */
	public boolean isSmtpServerConfigurated() {
		return smtpServerConfigurated;
	}

	public void setSmtpServerConfigurated(boolean smtpServerConfigurated) {
		this.smtpServerConfigurated = smtpServerConfigurated;
	}
}

/*
 * Checks the length of a VarChar against a limit, either as an upper bound or, with fixedLength,
 * as the one length allowed; NIL always passes.
 */
package ln.base_data.constraints;

import java.util.Objects;

import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

/**
 * Limits a VarChar to a maximum length; with fixedLength every value must have exactly that
 * length.
 */
public final class VarCharDataConstraint implements DataConstraint<VarChar> {

	private static final long serialVersionUID = 1L;

	private final int maxLength;
	private final boolean fixedLength;

	public VarCharDataConstraint(int maxLength, boolean fixedLength) {
		// Zero is accepted, and then only empty values pass in either mode.
		if (maxLength < 0) {
			throw new IllegalArgumentException("negative length " + maxLength);
		}
		this.maxLength = maxLength;
		this.fixedLength = fixedLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isFixedLength() {
		return fixedLength;
	}

	@Override
	public boolean isValid(@NotNull VarChar value) {
		if (value.isNIL()) {
			return true;
		}
		int length = value.length();
		// Example with maxLength 3: when fixed, "ab" fails and "abc" passes; when not fixed, both
		// pass and "abcd" fails.
		return fixedLength ? length == maxLength : length <= maxLength;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VarCharDataConstraint && ((VarCharDataConstraint) obj).maxLength == maxLength
				&& ((VarCharDataConstraint) obj).fixedLength == fixedLength;
	}

	@Override
	public int hashCode() {
		return Objects.hash(maxLength, fixedLength);
	}

	@Override
	public String toString() {
		// Prints VarChar(=3) for a fixed length of 3 and VarChar(<=3) otherwise.
		return (fixedLength ? "VarChar(=" : "VarChar(<=") + maxLength + ")";
	}
}

/*
 * Identifies a beamable type by group and number; equality and hash use both, and the text form is
 * "group:id".
 */
package com.calnolio.base.scotty;

/**
 * Names a beamable type: a group (e.g. an application) and a number within it.
 */
public class BeamId implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final int group;
	private final int id;

	/**
	 * Without arguments the id is 0:0.
	 */
	public BeamId() {
		this(0, 0);
	}

	private BeamId(int group, int id) {
		this.group = group;
		this.id = id;
	}

	public static BeamId of(int group, int id) {
		return new BeamId(group, id);
	}

	public int getGroup() {
		return group;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BeamId && ((BeamId) o).group == group && ((BeamId) o).id == id;
	}

	@Override
	public int hashCode() {
		// E.g. group 1, id 2 hashes to 33.
		return group * 31 + id;
	}

	@Override
	public String toString() {
		return group + ":" + id;
	}
}

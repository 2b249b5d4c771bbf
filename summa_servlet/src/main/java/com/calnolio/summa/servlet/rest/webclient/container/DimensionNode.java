package com.calnolio.summa.servlet.rest.webclient.container;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A selected member of a dimension, as exchanged with the web client: its object id and its
 * display name.
 */
public class DimensionNode {

	public final long id;
	public final String name;

	@JsonCreator
	public DimensionNode(@JsonProperty(value = "id", required = true) long id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DimensionNode other && id == other.id && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "DimensionNode{id=" + id + ", name=" + name + "}";
	}
}

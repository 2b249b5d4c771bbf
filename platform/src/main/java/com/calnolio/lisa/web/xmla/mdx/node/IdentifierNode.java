package com.calnolio.lisa.web.xmla.mdx.node;

import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A compound identifier such as [Time].[2020].&amp;[1]: its segments in order.
 */
public class IdentifierNode extends ParseTreeNode {

	/**
	 * How a segment is written: in brackets, plain, or as a key (&amp;[...]).
	 */
	public enum Quoting {
		QUOTED,
		UNQUOTED,
		KEY
	}

	/**
	 * One name of an identifier.
	 */
	public static final class Segment {

		@NotNull
		private final String name;
		@NotNull
		private final Quoting quoting;

		public Segment(@NotNull String name, @NotNull Quoting quoting) {
			this.name = name;
			this.quoting = quoting;
		}

		/**
		 * The name without brackets.
		 */
		@NotNull
		public String getName() {
			return name;
		}

		@NotNull
		public Quoting getQuoting() {
			return quoting;
		}

		/**
		 * The segment as written in MDX.
		 */
		@NotNull
		public String toMDX() {
			String quoted = "[" + name.replace("]", "]]") + "]";
			switch (quoting) {
				case KEY:
					return "&" + quoted;
				case QUOTED:
					return quoted;
				default:
					return name;
			}
		}

		/**
		 * The name without brackets.
		 */
		@Override
		public String toString() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Segment && name.equals(((Segment) o).name) && quoting == ((Segment) o).quoting;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, quoting);
		}
	}

	@NotNull
	private final List<Segment> segmentList;

	public IdentifierNode(@NotNull List<Segment> segments) {
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("identifier without segments");
		}
		this.segmentList = Collections.unmodifiableList(new ArrayList<>(segments));
	}

	/**
	 * Parses a compound identifier such as "[Time].[2020]".
	 */
	@NotNull
	public static IdentifierNode parseIdentifier(@NotNull String identifier) throws LNXMLAMDXException {
		return new MdxParserImpl().parseIdentifier(identifier);
	}

	@NotNull
	public List<Segment> getSegmentList() {
		return segmentList;
	}

	/**
	 * Whether this is a parameter of the statement (written @name).
	 */
	public boolean isParameterIdentifier() {
		return segmentList.size() == 1 && segmentList.get(0).getQuoting() == Quoting.UNQUOTED
				&& segmentList.get(0).getName().startsWith("@");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Segment segment : segmentList) {
			sb.append(sb.length() == 0 ? "" : ".").append(segment.toMDX());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IdentifierNode && segmentList.equals(((IdentifierNode) o).segmentList);
	}

	@Override
	public int hashCode() {
		return segmentList.hashCode();
	}
}

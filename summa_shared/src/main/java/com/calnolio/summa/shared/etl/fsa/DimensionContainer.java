/*
 * Holds one dimension value, made of a code, a name and a description, together with a selected
 * flag and an optional Dimension kind. It can also write itself to an XML element. Equality and
 * the hash code use only the code. As a result, two containers with the same code but different
 * names, descriptions or dimensions count as equal, and they collide in sets and maps. The nested
 * Dimension enum gives each kind a default code and picks the matching data source from a
 * DataSourceCombination.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.io.Serializable;

import ln.base_util.StringUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

public class DimensionContainer implements Serializable {

	private Dimension dimension;

	private String code;

	private String name;

	private String description;

	private boolean selected;

	/**
	 * Copies the five field references from container, which must not be null.
	 */
	public DimensionContainer(DimensionContainer container) {
		this(container.dimension, container.code, container.name, container.description, container.selected);
	}

	/**
	 * The code is set here because equals and hashCode call methods on it. Name, description and
	 * dimension stay null, and selected stays false.
	 */
	public DimensionContainer() {
		code = "";
	}

	/**
	 * The name defaults to the code. For example, ("4711", "Cash") gives code "4711", name "4711"
	 * and description "Cash".
	 */
	public DimensionContainer(String code, String description) {
		this(code, code, description);
	}

	/**
	 * This constructor leaves the dimension null and selected false.
	 */
	public DimensionContainer(String code, String name, String description) {
		this.code = code;
		this.name = name;
		this.description = description;
	}

	/**
	 * A selected container takes the dimension's default value as its code. For example,
	 * (COST_CENTER, "X", true) gives code "CostCenter", while with false the code is empty. In
	 * both cases the description is the empty string.
	 */
	public DimensionContainer(DimensionContainer.Dimension dimension, String name, boolean selected) {
		this(dimension, selected ? dimension.getDefaultValue() : "", name, "", selected);
	}

	public DimensionContainer(DimensionContainer.Dimension dimension, String code, String name, String description, boolean selected) {
		this.dimension = dimension;
		this.code = code;
		this.name = name;
		this.description = description;
		this.selected = selected;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public String getCode() {
		return code;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Nullable
	public String getName() {
		return name;
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DimensionContainer container = (DimensionContainer) o;

		// Only the code is compared. This matches hashCode, which also hashes the code alone.
		if (!code.equals(container.code)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	/**
	 * Returns true only when the code, name and description all count as empty for
	 * StringUtil.isEmpty. The dimension and the selected flag are not considered.
	 */
	public boolean isEmpty() {
		return StringUtil.isEmpty(code) && StringUtil.isEmpty(name) && StringUtil.isEmpty(description);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return getCode();
	}

	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		// The dimension is written with the enum's default toString, which is the constant name
		// (for example "GL_ACCOUNT"), not its default value.
		element.setAttribute("dimension", XMLUtil.toString(dimension.toString()));
		element.setAttribute("code", XMLUtil.toString(getCode()));
		element.setAttribute("name", XMLUtil.toString(getName()));
		element.setAttribute("description", XMLUtil.toString(getDescription()));
		element.setAttribute("selected", XMLUtil.toString(isSelected()));
		return element;
	}

	/**
	 * Each constant carries a default code and overrides getDataSource to pick one source from the
	 * combination passed in.
	 */
	public enum Dimension {
		GL_ACCOUNT("GLAccount") {
			@Override
			public ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination) {
				return combination.getAccountDataSource();
			}
		},
		/**
		 * COST_CENTER maps to the profit-center data source of the combination.
		 */
		COST_CENTER("CostCenter") {
			@Override
			public ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination) {
				return combination.getProfitCenterDataSource();
			}
		},
		LEGAL_ENTITY_PARTNER("LegalEntityPartner") {
			@Override
			public ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination) {
				return combination.getLegalEntityPartnerDataSource();
			}
		},
		TRANSACTION_TYPE("TransactionType") {
			@Override
			public ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination) {
				return combination.getTransactionTypeDataSource();
			}
		},
		/**
		 * GROUP_ACCOUNT and FUNCTION_AREA return null, so callers of getDataSource must handle a
		 * null source for these two kinds.
		 */
		GROUP_ACCOUNT("GroupAccount") {
			@Override
			public ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination) {
				return null;
			}
		},
		FUNCTION_AREA("FunctionArea") {
			@Override
			public ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination) {
				return null;
			}
		};

		private final String defaultValue;

		Dimension(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public abstract ExternalBookingDrillerContext.DataSource getDataSource(ExternalBookingDrillerContext.DataSourceCombination combination);
	}
}

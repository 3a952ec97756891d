package com.ixravio.ion.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Holds an address to be associated with an alias operation.
 */
public class SSOAddress {

	public String type;
	public String value;
	public boolean primary;
	public String display;
	public String operation;

	/**
	 * Build an SSOAddress object.
	 *
	 * @param type of address.
	 * @param value of address.
	 * @param primary is the preferred address of this type.
	 * @param display display text associated with this address
	 * @param operation operation associated with this address
	 * @return ssoAddress
	 */
	public static SSOAddress newSSOAddress(String type, String value, boolean primary, String display, String operation) {
		SSOAddress ssoAddress = new SSOAddress();
		ssoAddress.setType(type);
		ssoAddress.setValue(value);
		ssoAddress.setPrimary(primary);
		ssoAddress.setDisplay(display);
		ssoAddress.setOperation(operation);
		return ssoAddress;
	}

	/**
	 * Null input gives null, not an empty collection. Values come out in the collection's
	 * iteration order, and null values are kept.
	 */
	public static Collection<String> toStringCollection(Collection<SSOAddress> addresses) {
		Collection<String> result = null;
		if (addresses != null) {
			result = new ArrayList<>(addresses.size());
			for (SSOAddress address : addresses) {
				result.add(address.getValue());
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || SSOAddress.class != o.getClass()) {
			return false;
		}

		SSOAddress that = (SSOAddress) o;

		if (primary != that.primary) {
			return false;
		}
		// Only type, value and primary take part; display and operation are ignored. hashCode uses
		// the same three fields and must stay in step with this.
		return !(!Objects.equals(value, that.value) || !Objects.equals(type, that.type));

	}

	public String getDisplay() {
		return display;
	}

	public String getOperation() {
		return operation;
	}

	public boolean getPrimary() {
		return primary;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		int result = value != null ? value.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (primary ? 1 : 0);
		return result;
	}

	/**
	 * Set the display text.
	 *
	 * @param display text
	 */
	public void setDisplay(String display) {
		this.display = display;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/**
	 * Set the type of address to be associated with the alias operation.
	 *
	 * @param type Type of address
	 */
	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Display and operation are not included.
		final StringBuilder sb = new StringBuilder("SSOAddress{type='");
		sb.append(this.type).append('\'').append(", value='");
		sb.append(this.value).append('\'').append(", primary=");
		sb.append(primary)
				.append('}');
		return sb.toString();
	}
}

package com.bp.customer.util;

/** A device contact with the initial letter it is grouped under. */
public class PhoneInfo {

	private String name;
	private String number;
	/**
	 * One uppercase letter, or "#" when the name has none to group by.
	 */
	private String py;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}
}

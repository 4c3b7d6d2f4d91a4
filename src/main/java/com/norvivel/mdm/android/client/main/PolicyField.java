/*
 * Describes one policy field: the name used to read it, the ParentProfilePolicy.Policies entry it
 * maps to, and flags set through chained setters.
 */
package com.norvivel.mdm.android.client.main;

class PolicyField {
	private final String fieldName;
	private final ParentProfilePolicy.Policies name;
	private boolean onlyDevice;
	/**
	 * A field holds an integer unless setInteger(false) is called. defaultInteger starts at 0 and
	 * onlyDevice starts as false.
	 */
	private boolean integer = true;
	private int defaultInteger;

	public PolicyField(String field, ParentProfilePolicy.Policies name) {
		this.fieldName = field;
		this.name = name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public ParentProfilePolicy.Policies getName() {
		return name;
	}

	public boolean isOnlyDevice() {
		return onlyDevice;
	}

	/**
	 * Each setter returns this, so a field can be created and configured in one expression.
	 */
	public PolicyField setOnlyDevice(boolean onlyDevice) {
		this.onlyDevice = onlyDevice;
		return this;
	}

	public boolean isInteger() {
		return integer;
	}

	public PolicyField setInteger(boolean integer) {
		this.integer = integer;
		return this;
	}

	public int getDefaultInteger() {
		return defaultInteger;
	}

	public PolicyField setDefaultInteger(int defaultInteger) {
		this.defaultInteger = defaultInteger;
		return this;
	}
}

/*
 * Holds a device's name, address, alias, selection flag and services. Instances sort by name,
 * ignoring case.
 */
package com.bbpos.wisepad;

import java.util.List;

public final class NamedDeviceInfo implements Comparable  {
	public String name;
	public String address;
	public String alias;
	public boolean selected;
	public List services;

	@Override
	public int compareTo(Object o) {
		NamedDeviceInfo otherItem = (NamedDeviceInfo) o;
		return this.name.compareToIgnoreCase(otherItem.name);
	}
}

/*
 * A name and value fixed at construction; request bodies skip null values.
 */
package ru.beldelix;

public class NameValueItem {

	public final String name;
	public final String value;

	public NameValueItem(String name, String value) {
		this.name = name;
		this.value = value;
	}
}

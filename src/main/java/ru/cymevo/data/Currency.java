/*
 * A currency record holding its name, filled by CurrencyParser.
 */
package ru.cymevo.data;

public class Currency extends Entity {
    public String name;
}

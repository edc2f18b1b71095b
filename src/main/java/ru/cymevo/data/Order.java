/*
 * An order record holding its basket items in a list that starts empty.
 */
package ru.cymevo.data;

import java.util.ArrayList;

public class Order extends Entity {
    public ArrayList<BasketItem> products = new ArrayList<BasketItem>();
}

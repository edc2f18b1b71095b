/*
 * A basket: a mutable list of basket items that starts empty.
 */
package ru.cymevo.data;

import java.util.ArrayList;

public class Basket {
    public ArrayList<BasketItem> basketItems = new ArrayList<BasketItem>();
}

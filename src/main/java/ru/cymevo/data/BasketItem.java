/*
 * One product id and the quantity of that product.
 */
package ru.cymevo.data;

public class BasketItem {
    public long product_id;
    public int quantity_of_product;
}

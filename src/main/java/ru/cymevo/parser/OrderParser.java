/*
 * Reads an order whose products array holds basket items. One readField serves both levels,
 * because readObject calls readField back for each field of every nested BasketItem it fills.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.BasketItem;
import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Order;

/**
 * Reads an order with its products, each {"product_id": ..., "count": ...}.
 */
public class OrderParser extends EntityParser {

    public OrderParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new Order();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        // Basket items are matched first, so their fields never go to the parent's readField or to
        // the order's own names.
        if (item instanceof BasketItem) {
            BasketItem basketItem = (BasketItem) item;
            if (equals("product_id", fieldname, len)) {
                basketItem.product_id = reader.nextLong();
            } else if (equals("count", fieldname, len)) {
                basketItem.quantity_of_product = reader.nextInt();
            } else {
                return false;
            }
        } else if (super.readField(item, fieldname, len, reader)) {
            return true;
        } else if (equals("products", fieldname, len)) {
            // Each array element is read into a new BasketItem and appended, so the list keeps the
            // array's order; an empty array adds nothing.
            reader.beginArray();
            while (reader.hasNext()) {
                ((Order) item).products.add((BasketItem) readObject(reader, new BasketItem()));
            }
            reader.endArray();
        } else {
            return false;
        }
        return true;
    }
}

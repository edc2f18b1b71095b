/*
 * Reads a product into a Product. The parent's readField is tried first, then title is read as a
 * string, price as a double, and category_id and organization_id as longs.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Product;

public class ProductParser extends EntityParser {

    public ProductParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new Product();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        Product product = (Product) item;
        if (equals("title", fieldname, len)) {
            product.title = reader.nextString();
        } else if (equals("price", fieldname, len)) {
            // nextDouble also takes integer JSON numbers, so a price of 5 is stored as 5.0.
            product.price = reader.nextDouble();
        } else if (equals("category_id", fieldname, len)) {
            product.category_id = reader.nextLong();
        } else if (equals("organization_id", fieldname, len)) {
            product.organization_id = reader.nextLong();
        } else {
            // Unknown names return false, and readObject then skips their values.
            return false;
        }
        return true;
    }
}

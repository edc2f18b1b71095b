/*
 * Reads a product category into a ProductCategory. The parent's readField goes first, then name,
 * parent_id and delivery_organization_id are matched here.
 */
package ru.cymevo.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.ProductCategory;

public class ProductCategoryParser extends EntityParser {

    public ProductCategoryParser() {
        super(EntityType.UNKNOWN);
    }

    @Override
    protected Entity newEntity() {
        return new ProductCategory();
    }

    @Override
    protected boolean readField(Object item, String fieldname, int len, JsonReader reader) throws IOException {
        if (super.readField(item, fieldname, len, reader)) {
            return true;
        }
        ProductCategory category = (ProductCategory) item;
        if (equals("name", fieldname, len)) {
            category.name = reader.nextString();
        } else if (equals("parent_id", fieldname, len)) {
            // Both ids are read as longs. When the record is read through readObject, a null value
            // never arrives here, because nulls are skipped before readField runs, so the field
            // keeps its default.
            category.parent_id = reader.nextLong();
        } else if (equals("delivery_organization_id", fieldname, len)) {
            category.delivery_organization_id = reader.nextLong();
        } else {
            return false;
        }
        return true;
    }
}

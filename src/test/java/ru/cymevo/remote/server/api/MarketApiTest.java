/*
 * Tests catalog listings, single reads, cart operations and order placement in MarketApi. The data
 * covers shop organizations, kitchens, product categories, products and currencies, loaded once
 * for the class. The pages helper requests pages 1, 2, 3 and so on of a listing and compares each
 * with the expected ids. The cart helper renders a Result's JSON with single quotes so
 * expectations can be written inline. The cart test sets user 1 first, because the basket calls
 * take no credentials of their own.
 */
package ru.cymevo.remote.server.api;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.IntFunction;

import ru.cymevo.Fixtures;
import ru.cymevo.data.*;
import ru.cymevo.network.HttpClient.Result;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.*;
import static ru.cymevo.Fixtures.ids;
import static ru.cymevo.remote.server.api.MarketApi.*;

@RunWith(RobolectricTestRunner.class)
public class MarketApiTest {

    @BeforeClass
    public static void records() {
        // Each X is replaced, so records 1 to 3 share an organization, category, delivery
        // organization, price and kitchens, while record 4 keeps only organization 1 and category
        // 4. Times 30, 10, 20 and 40 make updated order differ from id order.
        String sameRecords = "[{'id':1,'updated_at':30,X},{'id':2,'updated_at':10,X},{'id':3,'updated_at':20,X},{'id':4,'updated_at':40,'organization_id':1,'category_id':4}]"
                .replace("X", "'organization_id':1,'category_id':4,'delivery_organization_id':1,'price':2.5,'kitchen_ids':[5,6]");
        Fixtures.server("{'users':[{'id':1,'token':'t1'}],'shop-organizations':" + sameRecords + ",'kitchens':" + sameRecords + ",'product-categories':" + sameRecords
                + ",'products':" + sameRecords + ",'currencies':[{'id':1,'updated_at':150},{'id':2,'updated_at':151},{'id':3,'updated_at':152}]}");
    }

    static void pages(IntFunction<Result> call, String... want) {
        // Pages are 1-based, so index 0 asks for page 1; a trailing "" checks that the page after
        // the last one is empty.
        for (int page = 0; page < want.length; page++) {
            assertEquals(want[page], ids(call.apply(page + 1)));
        }
    }

    static BasketItem item(long id, int count) {
        BasketItem basketItem = new BasketItem();
        basketItem.product_id = id;
        basketItem.quantity_of_product = count;
        return basketItem;
    }

    static String cart(Result result) {
        return result.parseData.toString().replace('"', '\'');
    }

    @Test
    public void listsPageInSortOrderFromStartValue() {
        String sortField = "updated_at";
        String after = "gt:";
        // Strictly after 10, two per page: record 2 (10) is dropped, page 1 is 3 (20) and 1 (30),
        // and page 2 is 4 (40).
        pages(page -> getOrganizations(sortField, after, 10, 2, page), "3 1", "4", "");
        pages(page -> getKitchens(sortField, after, 10, 2, page), "3 1", "4", "");
        pages(page -> getProductCategories(sortField, after, 10, 2, page), "3 1", "4", "");
        // This overload leaves out record 4, which lacks the fields the others share, so only one
        // page has rows.
        pages(page -> getProductCategories(1, sortField, after, 10, 2, page), "3 1", "");
        pages(page -> getProducts(1, 4, sortField, after, 10, 2, page), "3 1", "4", "");
    }

    @Test
    public void readsOneOrganizationAndOneProduct() {
        DeliveryOrganization organization = (DeliveryOrganization) getOrganization(3).parseData;
        assertEquals(3, organization.id);
        // The kitchen_ids list arrives as a long array on the typed organization.
        assertArrayEquals(new long[]{5, 6}, organization.kitchen_ids);
        Product product = (Product) getProduct(2).parseData;
        assertEquals(2, product.id);
        assertEquals(2.5, product.price, 0);
    }

    @Test
    public void cartFollowsPostPutDeleteAndBecomesTheOrder() {
        GlobalContext.setUser("1", "t1");
        Basket basket = new Basket();
        basket.basketItems.add(item(1, 2));
        basket.basketItems.add(item(9, 0)); // no product 9: the server would refuse it
        basket.basketItems.add(item(3, 1));
        // The zero-count item is dropped from the posted cart, and each line comes back with count
        // in place of quantity_of_product.
        assertEquals("{'cart':[{'product_id':1,'count':2},{'product_id':3,'count':1}]}", cart(postBasket(basket)));
        // A put for a product not yet in the cart appends it at the end.
        assertEquals("{'cart':[{'product_id':1,'count':2},{'product_id':3,'count':1},{'product_id':2,'count':5}]}", cart(putBasketProduct(2, 5)));
        // Taking 1 from product 3's single unit removes its line; taking 1 from product 1's two
        // units leaves 1.
        deleteBasketProduct(3, 1);
        assertEquals("{'cart':[{'product_id':1,'count':1},{'product_id':2,'count':5}]}", cart(deleteBasketProduct(1, 1)));
        String got = "";
        // The order takes over the cart's current contents, in cart order.
        for (BasketItem ordered : ((Order) postOrder("Ann", "5550101", "Main St 1", null).parseData).products) {
            got += " " + ordered.product_id + "x" + ordered.quantity_of_product;
        }
        assertEquals(" 1x1 2x5", got);
    }

    @Test
    public void currenciesTakeStartValueInSecondsUnlessSortedById() {
        // Under updated_at the value is read as milliseconds and compared in seconds: 150999
        // counts as 150, leaving currencies 2 (151) and 3 (152).
        assertEquals("2 3", ids(getCurrencies("updated_at", "gt:", 150999, 0, 0)));
        // Under id the value is used as given: after id 1 with one per page, page 2 holds currency
        // 3.
        assertEquals("3", ids(getCurrencies("id", "gt:", 1, 1, 2)));
    }
}

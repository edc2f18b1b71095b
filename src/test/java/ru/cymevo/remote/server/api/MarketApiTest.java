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
        String r = "[{'id':1,'updated_at':30,X},{'id':2,'updated_at':10,X},{'id':3,'updated_at':20,X},{'id':4,'updated_at':40,'organization_id':1,'category_id':4}]"
                .replace("X", "'organization_id':1,'category_id':4,'delivery_organization_id':1,'price':2.5,'kitchen_ids':[5,6]");
        Fixtures.server("{'users':[{'id':1,'token':'t1'}],'shop-organizations':" + r + ",'kitchens':" + r + ",'product-categories':" + r
                + ",'products':" + r + ",'currencies':[{'id':1,'updated_at':150},{'id':2,'updated_at':151},{'id':3,'updated_at':152}]}");
    }

    static void pages(IntFunction<Result> call, String... want) {
        for (int p = 0; p < want.length; p++) assertEquals(want[p], ids(call.apply(p + 1)));
    }

    static BasketItem item(long id, int n) {
        BasketItem i = new BasketItem();
        i.product_id = id;
        i.quantity_of_product = n;
        return i;
    }

    static String cart(Result r) {
        return r.parseData.toString().replace('"', '\'');
    }

    @Test
    public void listsPageInSortOrderFromStartValue() {
        String s = "updated_at", g = "gt:";
        pages(p -> getOrganizations(s, g, 10, 2, p), "3 1", "4", "");
        pages(p -> getKitchens(s, g, 10, 2, p), "3 1", "4", "");
        pages(p -> getProductCategories(s, g, 10, 2, p), "3 1", "4", "");
        pages(p -> getProductCategories(1, s, g, 10, 2, p), "3 1", "");
        pages(p -> getProducts(1, 4, s, g, 10, 2, p), "3 1", "4", "");
    }

    @Test
    public void readsOneOrganizationAndOneProduct() {
        DeliveryOrganization o = (DeliveryOrganization) getOrganization(3).parseData;
        assertEquals(3, o.id);
        assertArrayEquals(new long[]{5, 6}, o.kitchen_ids);
        Product p = (Product) getProduct(2).parseData;
        assertEquals(2, p.id);
        assertEquals(2.5, p.price, 0);
    }

    @Test
    public void cartFollowsPostPutDeleteAndBecomesTheOrder() {
        GlobalContext.setUser("1", "t1");
        Basket b = new Basket();
        b.basketItems.add(item(1, 2));
        b.basketItems.add(item(9, 0)); // no product 9: the server would refuse it
        b.basketItems.add(item(3, 1));
        assertEquals("{'cart':[{'product_id':1,'count':2},{'product_id':3,'count':1}]}", cart(postBasket(b)));
        assertEquals("{'cart':[{'product_id':1,'count':2},{'product_id':3,'count':1},{'product_id':2,'count':5}]}", cart(putBasketProduct(2, 5)));
        deleteBasketProduct(3, 1);
        assertEquals("{'cart':[{'product_id':1,'count':1},{'product_id':2,'count':5}]}", cart(deleteBasketProduct(1, 1)));
        String got = "";
        for (BasketItem i : ((Order) postOrder("Ann", "5550101", "Main St 1", null).parseData).products)
            got += " " + i.product_id + "x" + i.quantity_of_product;
        assertEquals(" 1x1 2x5", got);
    }

    @Test
    public void currenciesTakeStartValueInSecondsUnlessSortedById() {
        assertEquals("2 3", ids(getCurrencies("updated_at", "gt:", 150999, 0, 0)));
        assertEquals("3", ids(getCurrencies("id", "gt:", 1, 1, 2)));
    }
}

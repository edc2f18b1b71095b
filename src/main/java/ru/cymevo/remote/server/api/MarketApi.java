/*
 * Wraps the shop endpoints: paged lists of organizations, kitchens, product categories, products
 * and currencies, single organization and product lookups, and cart and order writes. The list
 * methods build a query from sort, a start_with value and paging values. They replace failed or
 * missing data with an empty list, so callers can iterate without null checks. The cart and order
 * calls take the user id and token from GlobalContext on each call and send them through the
 * request body objects.
 */
package ru.cymevo.remote.server.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cymevo.AppUrls;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.JsonRequestBody;
import ru.cymevo.network.NameValueRequestBody;
import ru.cymevo.parser.CurrencyParser;
import ru.cymevo.parser.DeliveryOrganizationParser;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.KitchenParser;
import ru.cymevo.parser.OrderParser;
import ru.cymevo.parser.ProductCategoryParser;
import ru.cymevo.parser.ProductParser;
import ru.cymevo.utils.GlobalContext;

public class MarketApi {

	/**
	 * start_with is startWith immediately followed by startValue, so "x" and 5 give
	 * "start_with=x5". A null sort is sent as the text "null". A page of 0 leaves out the page
	 * parameter. result is dereferenced without a null check.
	 */
	public static HttpClient.Result getOrganizations(String sort, String startWith, long startValue, int perPage, int page) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "shop/organizations?" + 
				"sort=" + String.valueOf(sort) +
				"&start_with=" + startWith + String.valueOf(startValue) +
				"&per-page=" + String.valueOf(perPage) + 
				(page == 0 ? "" : "&page=" + String.valueOf(page)) +
				"&expand=kitchen_ids", 
				20000, true, new GenericArrayParser(new DeliveryOrganizationParser()));

		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		// When the response reports a page below the one requested, the data is dropped. For
		// example, asking for page 5 and getting a response for page 3 returns an empty list.
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
	
	/**
	 * Fetches one organization with its kitchen ids expanded and parses a single object instead of
	 * an array.
	 */
	public static HttpClient.Result getOrganization(long organization_id) {
		return HttpClient.execute(AppUrls.API_URL_V101 + "shop/organizations/" + organization_id + "?expand=kitchen_ids",
				20000, true, new DeliveryOrganizationParser());
	}
	
	public static HttpClient.Result getKitchens(String sort, String startWith, long startValue, int perPage, int page) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "shop/organizations/kitchens?" + 
				"sort=" + String.valueOf(sort) +
				"&start_with=" + startWith + String.valueOf(startValue) +
				"&per-page=" + String.valueOf(perPage) + 
				(page == 0 ? "" : "&page=" + String.valueOf(page)), 
				20000, true, new GenericArrayParser(new KitchenParser()));

		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
	
	/**
	 * Lists product categories across all organizations. The overload below limits the list to one
	 * organization through the path.
	 */
	public static HttpClient.Result getProductCategories(String sort, String startWith, long startValue, int perPage, int page) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "shop/products/categories?" + 
				"sort=" + String.valueOf(sort) +
				"&start_with=" + startWith + String.valueOf(startValue) +
				"&per-page=" + String.valueOf(perPage) + 
				(page == 0 ? "" : "&page=" + String.valueOf(page)) +
				"&expand=parent_id,delivery_organization_id", 
				20000, true, new GenericArrayParser(new ProductCategoryParser()));

		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
	
	public static HttpClient.Result getProductCategories(long organizationId, String sort, String startWith, long startValue, int perPage, int page) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "shop/organizations/" + String.valueOf(organizationId) + "/products/categories?" + 
				"sort=" + String.valueOf(sort) +
				"&start_with=" + startWith + String.valueOf(startValue) +
				"&per-page=" + String.valueOf(perPage) + 
				(page == 0 ? "" : "&page=" + String.valueOf(page)) +
				"&expand=parent_id,delivery_organization_id", 
				20000, true, new GenericArrayParser(new ProductCategoryParser()));

		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		if (result.rc == 0 && result.currentPage < page && result.currentPageParsed) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}

	/**
	 * Lists one organization's products in one category. It has the same paging rules as
	 * getOrganizations, and the page check is the same condition with its terms reordered.
	 */
	public static HttpClient.Result getProducts(long organizationId, long categoryId, String sort, String startWith, long startValue, int perPage, int page) {
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "shop/organizations/" + String.valueOf(organizationId) + "/products/by-category/" + String.valueOf(categoryId) + "?" + 
				"sort=" + String.valueOf(sort) +
				"&start_with=" + startWith + Long.toString(startValue) +
				"&per-page=" + String.valueOf(perPage) + 
				(page == 0 ? "" : "&page=" + String.valueOf(page)), 
				20000, true, new GenericArrayParser(new ProductParser()));

		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		if (result.rc == 0 && result.currentPageParsed && result.currentPage < page) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
	
	public static HttpClient.Result getProduct(long productId) {
		return HttpClient.execute(AppUrls.API_URL_V101 + "shop/products/" + String.valueOf(productId),
				20000, true, new ProductParser());
	}
	
	/**
	 * Sends the whole cart as {"cart":[{"product_id":..,"count":..},..]}. Items with a quantity of
	 * zero or less are left out, and a null item list sends an empty array.
	 */
	public static HttpClient.Result postBasket(Basket basket) {
		JSONObject postData = new JSONObject();
		
		try {
			JSONArray cartProducts = new JSONArray();
			
			if (basket.basketItems != null) {
				for (BasketItem basketItem: basket.basketItems) {
					if (basketItem.quantity_of_product > 0) {
						JSONObject cartProduct = new JSONObject();
						cartProduct.put("product_id", basketItem.product_id);
						cartProduct.put("count", basketItem.quantity_of_product);
						cartProducts.put(cartProduct);
					}
				}
			}
			
			
			// A JSONException is swallowed, so the request still goes out. postData then holds
			// whatever was put before the failure.
			postData.put("cart", cartProducts);
		} catch (JSONException e) {
		}

		return HttpClient.execute(AppUrls.API_URL_V101 + "shop/cart", 20000, new JsonRequestBody("POST", postData, GlobalContext.getUserId(), GlobalContext.getUserToken()),
				new JsonObjectParser());
	}

	/**
	 * Each customer field passes through String.valueOf, so a null argument is sent as the text
	 * "null" rather than being left out.
	 */
	public static HttpClient.Result postOrder(String customerName, String customerPhone, String customerAddress, String customerComment) {
		JSONObject postData = new JSONObject();
		
		try {
			postData.put("customer_name", String.valueOf(customerName));
			postData.put("customer_phone", String.valueOf(customerPhone));
			postData.put("customer_address", String.valueOf(customerAddress));
			postData.put("customer_delivery_comment", String.valueOf(customerComment));
		} catch (JSONException e) {
		}

		return HttpClient.execute(AppUrls.API_URL_V101 + "shop/order", 20000, new JsonRequestBody("POST", postData, 
				GlobalContext.getUserId(), GlobalContext.getUserToken()),
				new OrderParser());
	}
	
	/**
	 * Product id and count travel in the query string of a PUT whose body carries only the user
	 * credentials.
	 */
	public static HttpClient.Result putBasketProduct(long productId, int count) {
		return HttpClient.execute(AppUrls.API_URL_V101 + "shop/cart/item?product_id=" + String.valueOf(productId) + "&count=" + String.valueOf(count), 
						20000, new NameValueRequestBody("PUT",GlobalContext.getUserId(), GlobalContext.getUserToken()),
						new JsonObjectParser());
	}

	/**
	 * Mirrors putBasketProduct with the DELETE method and the same query parameters.
	 */
	public static HttpClient.Result deleteBasketProduct(long productId, int count) {
		return HttpClient.execute(AppUrls.API_URL_V101 + "shop/cart/item?product_id=" + String.valueOf(productId) + "&count=" + String.valueOf(count), 
						20000, new NameValueRequestBody("DELETE",GlobalContext.getUserId(), GlobalContext.getUserToken()),
						new JsonObjectParser());
	}

	public static HttpClient.Result getCurrencies(String sort, String startWith, long startValue, int perPage, int page) {
		// Non-id sorting expects the start value in seconds
		if (!"id".equalsIgnoreCase(sort)) {
			// Integer division truncates, so 1,699,999 ms becomes 1,699 s. A sort of "id" in any
			// letter case keeps the value unchanged.
			startValue /= 1000;
		}
		// Unlike the other list calls, a perPage of 0 also leaves out per-page, and a page past
		// the end is not filtered.
		HttpClient.Result result = HttpClient.execute(AppUrls.API_URL_V101 + "shop/currencies?_lang=ru&" + 
				"sort=" + String.valueOf(sort) +
				"&start_with=" + startWith + String.valueOf(startValue) +
				(perPage == 0 ? "" : "&per-page=" + String.valueOf(perPage)) +
				(page == 0 ? "" : "&page=" + String.valueOf(page)), 
				20000, true, new GenericArrayParser(new CurrencyParser()));

		if (result.rc != 0 || result.parseData == null) {
			result.parseData = new ArrayList<>();
		}
		return result;
	}
}

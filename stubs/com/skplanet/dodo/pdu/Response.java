package com.skplanet.dodo.pdu;

import java.util.List;

/**
 * STAND-IN for the ONE store IAP SDK's response, which is not part of this build: the fields of
 * the JSON that the SDK answers, filled by helper.ConverterFactory.
 */
public class Response {
	public String api_version;
	public String identifier;
	public String method;
	public Result result;

	public static class Result {
		public String code;
		public String message;
		public String txid;
		public String receipt;
		public int count;
		public List<Product> product;
	}

	public static class Product {
		public String appid;
		public String id;
		public String name;
		public String type;
		public String kind;
		public Integer validity;
		public Double price;
		public String startDate;
		public String endDate;
		public Boolean purchasability;
		public Status status;
	}

	public static class Status {
	}
}

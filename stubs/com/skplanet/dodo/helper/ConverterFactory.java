package com.skplanet.dodo.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.skplanet.dodo.pdu.Response;

/**
 * STAND-IN for the ONE store IAP SDK's JSON converter, which is not part of this build: gson reads
 * the SDK's answer into a Response; text that is not one gives null.
 */
public class ConverterFactory {

	public static Converter getConverter() {
		return new Converter();
	}

	public static class Converter {
		public Response fromJson(String json) {
			try {
				return new Gson().fromJson(json, Response.class);
			} catch (JsonParseException e) {
				return null;
			}
		}
	}
}

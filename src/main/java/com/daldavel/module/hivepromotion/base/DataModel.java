package com.daldavel.module.hivepromotion.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A data class whose public fields make its JSON: each field under its own name (an enum as its
 * name, a null field left out).
 */
public class DataModel {

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// getFields lists public fields only, inherited ones included; private fields never reach
		// the JSON.
		for (Field field : getClass().getFields()) {
			// Static fields, constants included, stay out.
			if (!Modifier.isStatic(field.getModifiers())) {
				try {
					json.put(field.getName(), field.get(this));
				} catch (IllegalAccessException e) {
					throw new JSONException(e.toString());
				}
			}
		}
		return json;
	}
}

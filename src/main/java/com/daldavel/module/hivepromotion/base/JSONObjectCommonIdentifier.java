package com.daldavel.module.hivepromotion.base;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 각 서비스별 공용 JSONObject에 대한 사항을 정의
 * 
 */
public class JSONObjectCommonIdentifier extends JSONObject
{
	public JSONObjectCommonIdentifier()
	{
		super();
		// Every constructor ends by calling putCommonIdentifier after the superclass has filled
		// the map, so any shared fields added there would overwrite parsed or copied keys of the
		// same name.
		this.putCommonIdentifier();
	}

	/**
	 * @param copyFrom
	 */
	public JSONObjectCommonIdentifier(Map copyFrom)
	{
		super(copyFrom);
		this.putCommonIdentifier();
	}

	/**
	 * @param readFrom
	 * @throws JSONException
	 */
	public JSONObjectCommonIdentifier(JSONTokener readFrom) throws JSONException
	{
		super(readFrom);
		this.putCommonIdentifier();
	}

	/**
	 * @param json
	 * @throws JSONException
	 */
	public JSONObjectCommonIdentifier(String json) throws JSONException
	{
		super(json);
		this.putCommonIdentifier();
	}

	/**
	 * @param copyFrom
	 * @param names
	 * @throws JSONException
	 */
	public JSONObjectCommonIdentifier(JSONObject copyFrom, String[] names)
			throws JSONException
	{
		super(copyFrom, names);
		this.putCommonIdentifier();
	}

	/**
	 * Currently adds nothing, so an instance holds exactly what the JSONObject constructor
	 * produced.
	 */
	private void putCommonIdentifier()
	{
	}
}

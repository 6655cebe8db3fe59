/*
 * Pairs a result code with a message. Only a negative code counts as a failure.
 */
package com.daldavel.module.useracquisition;

public class UAResult
{
	int mResultCode;
	String mResultMsg;
	
	public UAResult(int ResultCode, String ResultMsg)
	{
		mResultCode = ResultCode;
		mResultMsg = ResultMsg;
	}

	public int getResultCode()
	{
		return mResultCode;
	}

	public String getResultMsg()
	{
		return mResultMsg;
	}
	
	public boolean isSuccess()
	{
		// Zero counts as success: code 0 gives true, and code -1 gives false.
		return !(mResultCode < 0);
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
	
	public String toString()
	{
		return "UAResult Info : (ResultCode : " + mResultCode + ", ResultMsg : " + mResultMsg + ")";
	}
}

package com.daldavel.module.useracquisition;

/**
 * Result codes of UserAcquisitionNetwork: success is not negative and the errors are, as
 * UAResult.isSuccess needs.
 */
public class UAError {
	/**
	 * Same values as UserAcquisition's constants, so codes from either class compare equal.
	 */
	public static final int SUCCESS = UserAcquisition.USER_ACQUISITION_RESULT_OK;
	public static final int SERIALIZE_ERROR = UserAcquisition.USER_ACQUISITION_INVALID_JSON_FORMAT;
	public static final int UNDEFINED_ERROR = UserAcquisition.USER_ACQUISITION_UNKNOWN_ERROR;
}

/*
 * Carries a map of string keys to long values and a list of string keys in final fields, read back
 * through getters, with one shared instance that holds null for both.
 */
package com.fenvetra.ee.util.collections;

import java.util.List;
import java.util.Map;

public class ADDRegistrationResponse
{
	/**
	 * Both getters of this shared instance return null, so callers must check before iterating.
	 */
	public static final ADDRegistrationResponse NULL_ADD_REGISTRATION_RESPONSE = new ADDRegistrationResponse(null, null);
	private final Map<String, Long> verifiedRegisteredADDs;
	private final List<String> controllerLimitedADDKeyList;

	public ADDRegistrationResponse(Map<String, Long> verifiedRegisteredADDs, List<String> controllerLimitedADDKeyList)
	{
		this.verifiedRegisteredADDs = verifiedRegisteredADDs;
		this.controllerLimitedADDKeyList = controllerLimitedADDKeyList;
	}

	public Map<String, Long> getVerifiedRegisteredADDs()
	{
		return this.verifiedRegisteredADDs;
	}

	public List<String> getControllerLimitedADDKeyList()
	{
		return this.controllerLimitedADDKeyList;
	}

	/**
	 * Returns the same shared object on every call, so it can be compared by identity.
	 */
	public static ADDRegistrationResponse getNullADDRegistrationResponse()
	{
		return NULL_ADD_REGISTRATION_RESPONSE;
	}
}

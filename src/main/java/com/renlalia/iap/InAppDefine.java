/*
 * Holds the name of the Unity method that receives billing results, and the result codes put in
 * each result's "result" field.
 */
package com.renlalia.iap;

public class InAppDefine{
	public static String CALL_FUNCTION_NAME = "OnResult";
	public static final int Success = 1;
	public static final int Fail = 0;
}

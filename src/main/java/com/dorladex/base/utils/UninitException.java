/*
 * Checked exception that SharedPreferencesManager throws and catches internally when it is used
 * before init.
 */
package com.dorladex.base.utils;

public class UninitException extends Exception {
	private static final long serialVersionUID = -6249628962841090968L;
	
	public UninitException(){}
	
	public UninitException(String msg){
		super(msg);
	}
}

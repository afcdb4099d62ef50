/*
 * Adds nothing to ServiceProxy beyond a constructor taking a Context.
 */
package com.mk.services;

import android.content.Context;

public class IBluetoothProxy extends ServiceProxy {

	public IBluetoothProxy(Context c) {
		super(c);
	}

}

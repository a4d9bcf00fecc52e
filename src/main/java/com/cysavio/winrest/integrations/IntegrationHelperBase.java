package com.cysavio.winrest.integrations;

import android.content.Context;
import android.content.Intent;

/**
 * Integration codes must be unique among registered helpers, as they route the callbacks that
 * reach onData.
 */
public abstract class IntegrationHelperBase {
	
	/*
	 * Data optionally passed into the helper
	 */
	protected int deviceState;
	abstract public boolean hasData();
	abstract public void onData(int requestCode, int resultCode, Intent data);
	
	/*
	 * Destructor for cleaning up
	 */
	abstract public void dispose(Context context);
	
	/*
	 * The integration code identifies the helper and is the target for all callbacks
	 */
	abstract public int getIntegrationCode();
}

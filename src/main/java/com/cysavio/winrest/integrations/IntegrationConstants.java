/*
 * Integer codes that identify integration helpers. IntegrationController keys registration and
 * intent routing on these codes, so each registered helper needs a distinct value.
 * IntegrationBroadcastReceiver drops intents whose code is below INTEGRATION_CODE_HELPERS_BASE.
 */
package com.cysavio.winrest.integrations;

public class IntegrationConstants {
	
	// Mask for extracting integration code base from integration code
	public static final int INTEGRATION_CODE_MASK = 0xffff0000;
	
	// Supported devices
	public static final int INTEGRATION_CODE_HELPERS_BASE          = 65536;		// (0x00010000)
	/**
	 * Example under the mask: 69632 (0x00011000) & 0xffff0000 gives 0x00010000, the same result as
	 * 65549 (0x0001000D), so scancam codes and individual helper codes share one masked base.
	 */
	public static final int INTEGRATION_CODE_HELPERS_SCANCAM_BASE  = 69632;		// (0x00011000)
	/**
	 * This code and the Bluetooth one sit outside the 65536-based series but above the receiver's
	 * minimum, so broadcasts carrying them pass that check.
	 */
	public static final int INTEGRATION_CODE_ANDROID_NFC           = 1048576;	// (0x00100000)
	public static final int INTEGRATION_CODE_ANDROID_BLUETOOTH     = 983040;	// (0x000F0000)
	
	// Individual helper codes
	public static final int INTEGRATION_CODE_SUMUP                 = 65536;		
	/**
	 * Codes count up by one from SUMUP's 65536, which equals INTEGRATION_CODE_HELPERS_BASE, the
	 * lowest code the broadcast receiver accepts.
	 */
	public static final int INTEGRATION_CODE_MYPOS                 = 65537;		
	public static final int INTEGRATION_CODE_ZEBRARFID             = 65538;		
	public static final int INTEGRATION_CODE_NEXGO_POS             = 65539;
	public static final int INTEGRATION_CODE_SIBS_MOOVE            = 65540;
	public static final int INTEGRATION_CODE_SUNMI_S2_SCALE        = 65541;
	public static final int INTEGRATION_CODE_BRAVENO       	       = 65542;
	public static final int INTEGRATION_CODE_ITOS                  = 65543;
	public static final int INTEGRATION_CODE_PAYBYRD           	   = 65544;
	public static final int INTEGRATION_CODE_PAX_NEPTUNE           = 65545;
	public static final int INTEGRATION_CODE_BRAVENO_V2            = 65546;
	public static final int INTEGRATION_CODE_SIBS_DEVICES          = 65547;
	public static final int INTEGRATION_CODE_VIVA_WALLET           = 65548;
	public static final int INTEGRATION_CODE_CIONTEK_MUX           = 65549;
	public static final int INTEGRATION_CODE_SIBS_MOBILE_PAYMENT   = 65550;
	public static final int INTEGRATION_CODE_REDSYS_ITPV_PC        = 65551;
	public static final int INTEGRATION_CODE_SUNMI_P2SE_MUX 	   = 65552;

	// scancam base codes
	public static final int INTEGRATION_CODE_SCANCODE_SUNMIV2PRO  = INTEGRATION_CODE_HELPERS_SCANCAM_BASE + 0;
}

/*
 * Captures device and app identity once, on the first getInstance call, and hands the same object
 * to every later caller. It reads Build fields, the telephony device id, the app version name and
 * code from DeviceUtil, and the baseband version through reflection on
 * android.os.SystemProperties. Kernel version and ABI are fixed to "Unknown" and the data version
 * to 1. The object is Serializable, so its captured strings can travel in an Intent or Bundle.
 */
package com.telterio.geekdomobile.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.Serializable;
import java.lang.reflect.Method;

public final class DeviceInfo implements Serializable
{

	private String brand;
	private String device;
	private String model;
	private String manufacturer;
	private String sdkVersion;
	private String release;
	private String imei;
	private String hardware;
	private String display;
	private String board;
	private String product;
	private String radio;
	private String bootloader;
	private String kernelVersion;
	private String abi;
	private String versionName;
	private String baseband;
	private int versionCode;
	private int dataVersion;

	/**
	 * Set by the first getInstance call and never cleared, so later contexts are ignored.
	 */
	private static DeviceInfo instance;

	private DeviceInfo(Context context)
	{
		brand = Build.BRAND;
		device = Build.DEVICE;
		model = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		// Build.VERSION.SDK is the API level as a string, for example "8".
		sdkVersion = Build.VERSION.SDK;
		release = Build.VERSION.RELEASE;
		display = Build.DISPLAY;
		board = Build.BOARD;
		product = Build.PRODUCT;

		// RADIO, HARDWARE and BOOTLOADER are read only from API level 8 (FROYO) on; older releases
		// get "Unknown".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			radio = Build.RADIO;
			hardware = Build.HARDWARE;
			bootloader = Build.BOOTLOADER;
		}
		else
		{
			radio = "Unknown";
			hardware = "Unknown";
			bootloader = "Unknown";
		}
		kernelVersion = "Unknown";
		abi = "Unknown";
		dataVersion = 1;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission and can return null on devices that
		// report no id.
		imei = tm.getDeviceId();

		versionName = DeviceUtil.getVersionName(context);
		versionCode = DeviceUtil.getVersionCode(context);

		// Reflection on android.os.SystemProperties:
		try
		{
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Object instance = null; // get is static: its class has no public constructor
			Method get = systemPropertiesClass.getMethod("get", String.class, String.class);
			// SystemProperties.get returns the default "Unknown" when the property is not set.
			baseband = (String) get.invoke(instance, "gsm.version.baseband", "Unknown");
		}
		catch (Exception e)
		{
			// Any failure to find or call the method falls back to "Unknown" instead of ending
			// construction.
			baseband = "Unknown";
			e.printStackTrace();
		}

	}

	public static DeviceInfo getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	public final String getBrand()
	{
		return brand;
	}

	public final String getDevice()
	{
		return device;
	}

	public final String getModel()
	{
		return this.model;
	}

	public final String getManufacturer()
	{
		return this.manufacturer;
	}

	public final String getSdkVersion()
	{
		return this.sdkVersion;
	}

	public final String getRelease()
	{
		return this.release;
	}

	public final String getImei()
	{
		return this.imei;
	}

	public final String getHardware()
	{
		return this.hardware;
	}

	public final String getDisplay()
	{
		return this.display;
	}

	public final String getBoard()
	{
		return this.board;
	}

	public final String getProduct()
	{
		return this.product;
	}

	public final String getRadio()
	{
		return this.radio;
	}

	public final int getDataVersion()
	{
		return this.dataVersion;
	}

	public final String getBootloader()
	{
		return this.bootloader;
	}

	public final String getKernelVersion()
	{
		return this.kernelVersion;
	}

	public final String getAbi()
	{
		return this.abi;
	}

	public final String getVersionName()
	{
		return versionName;
	}

	public final String getBaseband()
	{
		return baseband;
	}

	public final int getVersionCode()
	{
		return versionCode;
	}

}

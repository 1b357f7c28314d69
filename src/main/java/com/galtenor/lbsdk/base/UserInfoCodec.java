/*
 * Turns a UserInfo into a Base64 string of a JSON object holding only the fields that are set.
 * Each value is written under a key equal to its UserInfo field name. api is included when it is
 * not -1, and each string when it is non-null and non-empty.
 */
package com.galtenor.lbsdk.base;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCodec {

	/**
	 * item must be non-null. Each getter is called twice, once for the test and once for the
	 * value, so the getters are expected to return the same value both times.
	 */
	public static String encode(UserInfo item) {

		String info = null;

		try {
			JSONObject obj = new JSONObject();

			// Because -1 is UserInfo's default, an api that was never set is left out of the JSON.
			if (item.getApi() != -1) {
				obj.put("api", item.getApi());
			}

			// Every string field uses the same two-part test: a null value is skipped, and so is
			// an empty one. For example, sdkver "" and sdkver null both leave the key absent.
			if (item.getSdkver() != null && item.getSdkver().length() > 0) {
				obj.put("sdkver", item.getSdkver());
			}

			if (item.getAndver() != null && item.getAndver().length() > 0) {
				obj.put("andver", item.getAndver());
			}

			if (item.getAbi() != null && item.getAbi().length() > 0) {
				obj.put("abi", item.getAbi());
			}

			if (item.getAbi2() != null && item.getAbi2().length() > 0) {
				obj.put("abi2", item.getAbi2());
			}

			if (item.getAbilist() != null && item.getAbilist().length() > 0) {
				obj.put("abilist", item.getAbilist());
			}
			if (item.getAbilist32() != null && item.getAbilist32().length() > 0) {
				obj.put("abilist32", item.getAbilist32());
			}
			if (item.getAbilist64() != null && item.getAbilist64().length() > 0) {
				obj.put("abilist64", item.getAbilist64());
			}
			if (item.getAndid() != null && item.getAndid().length() > 0) {
				obj.put("andid", item.getAndid());
			}

			if (item.getBrand() != null && item.getBrand().length() > 0) {
				obj.put("brand", item.getBrand());
			}

			if (item.getCountry() != null && item.getCountry().length() > 0) {
				obj.put("country", item.getCountry());
			}

			if (item.getEmulatorname() != null && item.getEmulatorname().length() >0){
				obj.put("emulatorname", item.getEmulatorname());
			}
			if (item.getEname() != null && item.getEname().length() >0) {
				obj.put("ename", item.getEname());
			}

			if (item.getImei() != null && item.getImei().length() > 0) {
				obj.put("imei", item.getImei());
			}

			if (item.getManufacturer() != null && item.getManufacturer().length() > 0) {
				obj.put("manufacturer", item.getManufacturer());
			}

			if (item.getModel() != null && item.getModel().length() > 0) {
				obj.put("model", item.getModel());
			}

			if (item.getNcpuabi() != null && item.getNcpuabi().length() > 0) {
				obj.put("ncpuabi", item.getNcpuabi());
			}

			if (item.getProduct() != null && item.getProduct().length() > 0) {
				obj.put("product", item.getProduct());
			}

			if (item.getLanguage() != null && item.getLanguage().length() > 0) {
				obj.put("language", item.getLanguage());
			}

			if (item.getRelease() != null && item.getRelease().length() > 0) {
				obj.put("release", item.getRelease());
			}

			// The value comes from getSignValue, but the key stays "sign" to match the field name.
			if (item.getSignValue() != null && item.getSignValue().length() > 0) {
				obj.put("sign", item.getSignValue());
			}

			if (item.getUid() != null && item.getUid().length() > 0) {
				obj.put("uid", item.getUid());
			}
			if (item.getScreen() != null && item.getScreen().length() > 0) {
				obj.put("screen", item.getScreen());
			}
			if (item.getMeminfo() != null && item.getMeminfo().length() > 0) {
				obj.put("meminfo", item.getMeminfo());
			}
			if (item.getPkgname() != null && item.getPkgname().length() > 0) {
				obj.put("pkgname", item.getPkgname());
			}
			if (item.getNettype() != null && item.getNettype().length() > 0) {
				obj.put("nettype", item.getNettype());
			}
			if (item.getGver() != null && item.getGver().length() > 0) {
				obj.put("gver", item.getGver());
			}
			if (item.getMac() != null && item.getMac().length() > 0) {
				obj.put("mac", item.getMac());
			}
			// Bytes come from the platform default charset. Base64.DEFAULT wraps lines at 76
			// characters and ends with a newline, so 100 bytes of JSON become 136 characters,
			// broken after the 76th.
			info = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);

		} catch (JSONException e) {
			// After a JSONException is printed, info is still null, so encode returns null.
			e.printStackTrace();
		}

		return info;
	}
}

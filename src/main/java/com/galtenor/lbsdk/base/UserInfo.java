/*
 * Holds device, OS and app attributes that UserInfoCodec turns into Base64 JSON. Every field
 * starts unset, with api at -1 and each string at null, and the codec omits values that are still
 * unset. Some fields have setters; others have only getters, so from this class those stay at
 * their defaults.
 */
package com.galtenor.lbsdk.base;

public class UserInfo {

	/**
	 * -1 is the unset marker. UserInfoCodec writes api only when it differs from -1, so any other
	 * value, 0 included, is sent as a number.
	 */
	private int api = -1;
	/**
	 * The codec drops both null and empty strings, so setting "" on any field has the same effect
	 * as leaving it null.
	 */
	private String sdkver = null;
	private String andver = null;
	private String release = null;
	private String uid = null;
	private String andid = null;
	private String abi = null;
	private String ncpuabi = null;
	private String abi2 = null;
	private String abilist = null;
	private String abilist32 = null;
	private String abilist64 = null;
	private String brand = null;
	private String manufacturer = null;
	private String product = null;
	private String model = null;
	private String imei = null;
	private String language = null;
	private String country = null;
	/**
	 * Read through getSignValue rather than a getter named after the field; the codec still writes
	 * it under the key "sign".
	 */
	private String sign = null;
	private String ename = null;
	// 模拟器名称
	private String emulatorname = null;
	// 屏幕
	private String screen = null;
	private String meminfo = null;
	private String mac = null;
	//网络类型
	private String nettype = null;
	//应用包名
	private String pkgname = null;
	private String gver = null;

	public int getApi() {
		return api;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public String getAbi() {
		return abi;
	}

	public void setAbi(String abi) {
		this.abi = abi;
	}

	public String getAbi2() {
		return abi2;
	}

	public void setAbi2(String abi2) {
		this.abi2 = abi2;
	}

	public String getAbilist() {
		return abilist;
	}

	public void setAbilist(String abilist) {
		this.abilist = abilist;
	}

	public String getAbilist32() {
		return abilist32;
	}

	public void setAbilist32(String abilist32) {
		this.abilist32 = abilist32;
	}

	public String getAbilist64() {
		return abilist64;
	}

	public void setAbilist64(String abilist64) {
		this.abilist64 = abilist64;
	}

	public String getAndid() {
		return andid;
	}

	public void setAndid(String andid) {
		this.andid = andid;
	}

	public String getAndver() {
		return andver;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	public String getBrand() {
		return brand;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getCountry() {
		return country;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getEmulatorname() {
		return emulatorname;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getEname() {
		return ename;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getGver() {
		return gver;
	}

	public String getImei() {
		return imei;
	}

	public String getLanguage() {
		return language;
	}

	public String getMac() {
		return mac;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getMeminfo() {
		return meminfo;
	}

	public String getModel() {
		return model;
	}

	public String getNcpuabi() {
		return ncpuabi;
	}

	public String getNettype() {
		return nettype;
	}

	public String getPkgname() {
		return pkgname;
	}

	public String getProduct() {
		return product;
	}

	public String getRelease() {
		return release;
	}

	public String getScreen() {
		return screen;
	}

	public String getSdkver() {
		return sdkver;
	}

	public String getSignValue() {
		return sign;
	}

	public String getUid() {
		return uid;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Lists every field in declaration order, including unset ones. Strings are wrapped in single
	 * quotes, so a null field prints as 'null' and an empty one as ''. Unlike the codec, it omits
	 * nothing and does not encode.
	 */
	@Override
	public String toString() {
		return "UserInfo{" +
				"api=" + api +
				", sdkver='" + sdkver + '\'' +
				", andver='" + andver + '\'' +
				", release='" + release + '\'' +
				", uid='" + uid + '\'' +
				", andid='" + andid + '\'' +
				", abi='" + abi + '\'' +
				", ncpuabi='" + ncpuabi + '\'' +
				", abi2='" + abi2 + '\'' +
				", abilist='" + abilist + '\'' +
				", abilist32='" + abilist32 + '\'' +
				", abilist64='" + abilist64 + '\'' +
				", brand='" + brand + '\'' +
				", manufacturer='" + manufacturer + '\'' +
				", product='" + product + '\'' +
				", model='" + model + '\'' +
				", imei='" + imei + '\'' +
				", language='" + language + '\'' +
				", country='" + country + '\'' +
				", sign='" + sign + '\'' +
				", ename='" + ename + '\'' +
				", emulatorname='" + emulatorname + '\'' +
				", screen='" + screen + '\'' +
				", meminfo='" + meminfo + '\'' +
				", mac='" + mac + '\'' +
				", nettype='" + nettype + '\'' +
				", pkgname='" + pkgname + '\'' +
				", gver='" + gver + '\'' +
				'}';
	}
}

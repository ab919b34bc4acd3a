/*
 * Plain holder of an application's ID, name, description, URLs, icon and keys.
 */
package vng.zingme.payment.admin;

public class ApplicationInfo {
	public String AppID;
	public String AppName;
	public String AppDes;
	public String AppURL;
	public String IconPath;
	public String RestURL;
	public String Key1;
	public String Key2;
}

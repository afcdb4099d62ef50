package com.melrelio.tripservice;

/**
 * Trip-service settings, kept by web as tsConfig. Hosts hold no scheme or slash: TripService
 * builds UrlScheme + "://" + host + "/". The hosts are empty until the configuration sets them.
 */
public class TSConfig {

	public boolean enabled = false;

	public String OperatorId = "";
	public String ConsumerKey = "";
	public String ConsumerSecretKey = "";

	public String UrlScheme = "https";
	public String BaseUrl = "";
	public String SandboxBaseUrl = "";

	/**
	 * Requests go to SandboxBaseUrl while this is set.
	 */
	public boolean IsSandbox = false;
}

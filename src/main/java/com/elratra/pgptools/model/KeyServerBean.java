/*
 * Describes a key server: a URL plus LDAP-style bind data (domain component, user id, password,
 * organization unit, common name). The static strings name the table and its columns and give the
 * hkp and ldap URL prefixes. All fields except url start as empty strings, and url starts as null.
 */
package com.elratra.pgptools.model;

/**
 * a bean class to represent a key server.
 */
public class KeyServerBean {

	/**
	 * Table and column names for storing servers; each column matches one field below.
	 */
	public static final String TABLE_NAME = "_key_server";

	public static final String ID = "_id";
	public static final String URL = "_url";
	public static final String DOMAIN_COMPONENT = "_domain_component";
	public static final String USER_ID = "_user_id";
	public static final String PASSWORD = "_password";
	public static final String ORGANIZATION_UNIT = "_organization_unit";
	public static final String COMMON_NAME = "_common_name";

	public static final String HKP_URL_PREFIX = "hkp://";
	public static final String LDAP_URL_PREFIX = "ldap://";
	public static final String LDAP_URL_SUFFIX = "://";
	public static final String LDAP = "ldap";
	public static final String HKP = "hkp";

	private String url;
	private String domainComponent = "";
	private String userId = "";
	private String password = "";
	private String organizationUnit = "";
	private String commonName = "";

	public KeyServerBean() {
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The setters return this so calls can be chained, e.g. new
	 * KeyServerBean().setUrl(u).setUserId(id).
	 */
	public KeyServerBean setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getDomainComponent() {
		return domainComponent;
	}

	/**
	 * Unlike the other setters this one returns void, so it cannot be used inside a chain.
	 */
	public void setDomainComponent(String domainComponent) {
		this.domainComponent = domainComponent;
	}

	public String getUserId() {
		return userId;
	}

	public KeyServerBean setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public KeyServerBean setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public KeyServerBean setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
		return this;
	}

	public String getCommonName() {
		return commonName;
	}

	public KeyServerBean setCommonName(String commonName) {
		this.commonName = commonName;
		return this;
	}
}

/*
 * A plain mutable holder with no checks: each field starts null and is set and read only through
 * its own getter and setter.
 */
package is.dorrezo.savage.android.config;

/**
 * The name, other and msisdn that ConfigActivity collects and SendConfigThread sends.
 */
public class ConfigObject {

	private String name;
	private String other;
	private String msisdn;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
}

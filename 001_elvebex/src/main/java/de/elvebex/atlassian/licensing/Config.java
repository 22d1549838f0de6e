package de.elvebex.atlassian.licensing;

/**
 * Atlassian Plugin Licensing Configuration
 * Actually just contains the product name.
 */
public class Config {

	private static Config instance = null;
	
	private String productName;

	public String getProductName() {
		return productName;
	}

	public Config setProductName(String productName) {
		this.productName = productName;
		return this;
	}
	
	public static Config getInstance() {
		if(instance == null) {
			instance = new Config();
		}
		return instance;
	}
	
}

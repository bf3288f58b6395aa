/*
 * Billing stand-in: a purchase made by IabHelper when it answers paid (tests only).
 */
package com.welvavik.bloomer.billing;

public class Purchase {

	private final String originalJson;
	private final String developerPayload;

	/**
	 * Unlike the sample's Purchase, this stub parses no field out of the JSON and holds no
	 * signature.
	 */
	Purchase(String originalJson, String developerPayload) {
		this.originalJson = originalJson;
		this.developerPayload = developerPayload;
	}

	/** The receipt: orderId, packageName, productId, purchaseTime, purchaseToken, developerPayload. */
	public String getOriginalJson() {
		return originalJson;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}

/*
 * The three GDPR states ConsentState holds; it starts at UNKNOWN.
 */
package app.consent;

public enum ConsentStatus { APPLIES, DOES_NOT_APPLY, UNKNOWN }

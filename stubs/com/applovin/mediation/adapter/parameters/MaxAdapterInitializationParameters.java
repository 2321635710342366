// Stand-in for com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}

// Stand-in for com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters: adds the
// network's own placement id for the ad being loaded or shown.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();
}

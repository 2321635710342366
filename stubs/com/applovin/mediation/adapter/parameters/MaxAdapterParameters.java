// Stand-in for com.applovin.mediation.adapter.parameters.MaxAdapterParameters: the privacy state
// and the network's server and custom parameters the MAX SDK hands an adapter.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterParameters {
    Boolean hasUserConsent();
    Boolean isDoNotSell();
    String getConsentString();
    Bundle getServerParameters();
    Bundle getCustomParameters();
}

// Stand-in for Firebase's app options (com.google.firebase.FirebaseOptions) that a named FirebaseApp
// is created with; like Firebase, it needs an application id and an API key.
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        /** Like Firebase, an options object needs an application id and an API key. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            if (apiKey == null || apiKey.isEmpty()) {
                throw new IllegalStateException("ApiKey must be set.");
            }
            return new FirebaseOptions();
        }
    }
}

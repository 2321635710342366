package app.config;

/**
 * Answer to an APS bid request: the bid response, or the error.
 */
public interface ApsAdListener {
    void onSuccess(Object response);

    void onFailure(Object error);
}

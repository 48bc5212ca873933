package auth;

/**
 * The answer to a request to the EP server, called on the main thread.
 */
public interface IEau2HClient {
    void success(LbServiceResult result);

    void error(String code, String msg);
}

package auth;

/**
 * The EP server's answer: code "0" when it accepts, its message and data.
 */
public class LbServiceResult {
    public String code;
    public String msg;
    public String data;
}

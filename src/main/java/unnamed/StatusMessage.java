package unnamed;

/**
 * A packet item carrying a status code and its text.
 */
public class StatusMessage
{
    public int code;
    public String text;

    public StatusMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }
}

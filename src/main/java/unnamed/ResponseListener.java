package unnamed;

/**
 * Receives the packets that GatewayConnection reads in TCP mode, and the errors its listener call
 * throws.
 */
public interface ResponseListener
{
    public void onResponse(Packet[] packets);

    public void onError(String error);
}

package findMe;

import javax.bluetooth.UUID;

/**
 * interface for the FindMe server
 */

public interface ServerInterface
{
    /**
     * The Service UUID
     */
    public static final UUID serviceUuid = new UUID("f7223c2cd90f1000aaa30013022ff4e0",false);
    /**
     * The service URL: "btspp://localhost:UUID;name=FindMe;authenticate=false;authorize=false;encrypt=false"
     */
    public static final String serviceUrl = "btspp://localhost:"+serviceUuid+";name=" +
                                            "FindMe"+";authenticate=false;authorize=false;encrypt=false";

    /**
     * serviceUrl above is the btspp form built from serviceUuid, with authentication,
     * authorization and encryption all turned off.
     */
    public abstract String getServiceUrl();



    /**
     * Starts the server
     */
        public abstract void startServer();

        /**
         * Stops the server
         */
        public abstract void stopServer();
       
}

/*
 * Builds, in the constructor, the SMS address and the '#'-joined item payload that a subclass's
 * run sends. As the owner of an HttpFetchThread it gets the report's outcome: onResponse stamps
 * the shared lastSendTime, while onError only prints, so a failed report leaves the time as it
 * was.
 */
package cn.com.brironor;

import javax.microedition.midlet.MIDlet;

/**
 * A thread that sends one item billing message; subclasses send payload to address in run. It is
 * also the owner that HttpFetchThread reports to: an answered report sets lastSendTime.
 */
public abstract class ResponseHandler extends Thread {

    //~ Static fields/initializers ----------------------------------------------

    /**
     * When the last report was answered, shared by all handlers; 0 until then.
     */
    static long lastSendTime = 0;

    //~ Instance fields --------------------------------------------------------

    protected String address;
    protected String payload;

    //~ Constructors -----------------------------------------------------------

    /**
     * address is "sms://" + the SMS_NUMBER property + ":" + smsPort; payload is channelId,
     * divisionId, p, s, role and itemId, in that order, separated by '#'.
     */
    public ResponseHandler( MIDlet midlet, ResponseListener parent, int callbackType, int smsPort, int channelId, int divisionId, int p, int s, int role, int itemId ) {
        this.address = "sms://" + midlet.getAppProperty( "SMS_NUMBER" ) + ":" + smsPort;
        // Example: the values 1, 2, 3, 4, 5 and 6 give "1#2#3#4#5#6".
        this.payload = new StringBuffer().append( channelId ).append( '#' ).append( divisionId ).append( '#' )
                       .append( p ).append( '#' ).append( s ).append( '#' ).append( role ).append( '#' )
                       .append( itemId ).toString();
    }

    //~ Methods ----------------------------------------------------------------

    public void onResponse( byte[] data, int callback ) {
        // The body is ignored; only the time of the answer counts.
        lastSendTime = System.currentTimeMillis();
    }

    public void onError( Exception e, int callback ) {
        System.out.println( "report failed: " + e );
    }
}

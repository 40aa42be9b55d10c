/*
 * Sends one text message on its own thread, using the address and payload inherited from
 * ResponseHandler, and reports the outcome through GameState and one slot of
 * SmsSender.sendResults.
 */
package cn.com.brironor;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendThread extends ResponseHandler
{
   private int resultSlot = 0;

   public SmsSendThread( MIDlet midlet, ResponseListener parent, int callbackType, int smsPort, int channelId, int divisionId, int p, int s, int role, int itemId, int resultSlot)
   {
      super( midlet, parent, callbackType, 129, channelId, divisionId, p, s, role, itemId);
      this.resultSlot = resultSlot;
   }

   /**
    * Sends payload to address as one text message. Success sets game state 0 and
    * SmsSender.sendResults[resultSlot] to 1; any exception sets state 20 and -1.
    */
   public final void run()
   {
      MessageConnection msgConn = null;
      try
      {
         msgConn = (MessageConnection )Connector.open( address);
         TextMessage txtMsg = (TextMessage )msgConn.newMessage( "text");
         txtMsg.setAddress( address);
         txtMsg.setPayloadText( payload);
         msgConn.send( txtMsg);
         // 1296000000 ms = 15 days
         if (lastSendTime < System.currentTimeMillis() - 1296000000L)
         {
            // Runs only after a successful send, and only when lastSendTime is more than 15 days
            // old; the fetch gets this handler and 0.
            new HttpFetchThread( this, "http://mbox.sina.com.cn/sms/uptcmd.php", 0).start();
         }
         GameState.setState( 0);
         SmsSender.sendResults[resultSlot] = 1;
      }
      catch (Exception e)
      {
         GameState.setState( 20);
         SmsSender.sendResults[resultSlot] = -1;
      }
      try
      {
         // If Connector.open threw, msgConn is still null here and the resulting exception is
         // swallowed by the empty catch.
         msgConn.close();
      }
      catch (Exception exception)
      {
      }
   }

}

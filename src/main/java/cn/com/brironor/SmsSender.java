package cn.com.brironor;

import cn.com.GameMIDlet;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable
{
	private String address;
	private String payload;
	private int mode;
	private int resultIndex = -1;
	/**
	 * One status per index 0..2: 0 pending or unset, 1 sent, -1 failed.
	 */
	public static int[] sendResults = new int[3];

	/**
	 * When true, openUrl ends the MIDlet right after handing the URL to the platform.
	 */
	private static boolean exitAfterVisit = true;
	
	/**
	 * Read from the application properties during class initialisation, so GameMIDlet.instance
	 * must already be set when this class first loads.
	 */
	private static String channelCode = GameMIDlet.instance.getAppProperty("SINA_CHANNEL_1ST");

	static
	{
		String visitUrl = "http://mbox.sina.com.cn/sms/guide.php?id=APP_ID&from=" + channelCode;
	}


	public static boolean sendEnabled = false;	

    
    protected SmsSender()
	{
	}
	
   /**
    * Mode 1 is the only mode that run acts on, and every instance built here uses it.
    */
   private SmsSender( String receiver, String message, int index)
   {
      address = receiver;
      payload = message;
      mode = 1;
      resultIndex = index;
      if (sendResults == null)
      {
         sendResults = new int[3];
      }
   }

   public static void resetResults()
   {
      sendResults = new int[3];
   }

   public void run()
   {
      MessageConnection msgConn = null;
      try
      {
         // An index outside 0..2 skips all three switches, so no slot is touched.
         switch (resultIndex)
         {
            case 0:
               sendResults[0] = 0;
               break;
            case 1:
               sendResults[1] = 0;
               break;
            case 2:
               sendResults[2] = 0;
               break;
         }
         switch (mode)
         {
            case 1:
               msgConn = (MessageConnection )Connector.open( address);
               TextMessage txtMsg = (TextMessage )msgConn.newMessage( "text");
               txtMsg.setAddress( address);
               txtMsg.setPayloadText( payload);
               msgConn.send( txtMsg);
               break;
         }
         switch (resultIndex)
         {
            case 0:
               sendResults[0] = 1;
               break;
            case 1:
               sendResults[1] = 1;
               break;
            case 2:
               sendResults[2] = 1;
               break;
         }
      }
      catch (Exception e)
      {
         switch (resultIndex)
         {
            case 0:
               sendResults[0] = -1;
               break;
            case 1:
               sendResults[1] = -1;
               break;
            case 2:
               sendResults[2] = -1;
               break;
         }
      }
      finally
      {
         // Closes the connection whether the send succeeded or failed; a connection that never
         // opened is skipped.
         try
         {
            if (msgConn != null)
            {
               msgConn.close();
            }
         }
         catch (Exception e)
         {
         }
      }
      System.out.println("run");
   }
	
	
   public static void sendSms( String number, String message, int index)
   {
      if (sendResults != null)
      {
         // Marks the slot pending before the thread starts, so a poll right after this call never
         // sees an earlier result.
         sendResults[index] = 0;
      }
      String address = "";
      char[] numChars = number.toCharArray();
      // numbers starting with "10" are service numbers and get no '+' prefix
      if (numChars[0] == '1' && numChars[1] == '0')
      {
         address = "sms://" + number;
      }
      else
      {
         if (numChars[0] != '+')
         {
            address = "sms://+" + number;
         }
         if (numChars[0] == '+')
         {
            address = "sms://" + number;
         }
      }
      SmsSender handler = new SmsSender( address, message, index);
      new Thread( handler).start();
   }
   /**
    * If platformRequest throws, the URL and the exception message are printed and the MIDlet keeps
    * running.
    */
   public static void openUrl( String url)
   {
      try
      {
    	  GameMIDlet.instance.platformRequest( url);
          if (exitAfterVisit)
          {
        	  GameMIDlet.instance.notifyDestroyed();
          }
      }
      catch (Exception e)
      {
         String errorMsg = "error when try to visit url : " + url + " and the details message is :" + e.getMessage();
         System.out.println( errorMsg);
      }
   }
	
}

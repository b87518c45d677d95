/*
 * Forwards messages to a Handler, silently dropping them when none was given.
 */
package sdk;

import android.os.Handler;
import android.os.Message;

public class HandlerMessenger 
{
	private Handler handler;
	
	public HandlerMessenger(Handler _handler)
	{
		handler = _handler;
	}
	
	public void send(Message msg)
	{
		if(handler!=null)
			handler.sendMessage(msg); 
	}
}

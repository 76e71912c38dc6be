/*
 * Tracks logged-in users by session id, pairing each with an expiry set to the current time plus
 * the timeout in seconds. Callers add sessions, push the expiry forward on activity through
 * refreshSession, and call purgeExpired periodically. Both purging and explicit removal take the
 * entry out of the table first and then log its user out.
 */
package ZalneVia.Util;

import ZalneVia.SessionUser;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

public class SessionManager
{
	private Hashtable sessions;
	// session lifetime in seconds
	private long timeout=5*60;

	/**
	 * Only expiries computed after this call use the new value; existing entries keep theirs until
	 * refreshed.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void purgeExpired()
	{
		try{
			Timestamp nowTime=new Timestamp(System.currentTimeMillis());
			Enumeration 	enu=sessions.keys();
			String sId=null;
			SessionTimeout sessionTimeout;

			while(enu.hasMoreElements())
			{
				sId=(String)enu.nextElement();
				sessionTimeout= (SessionTimeout)sessions.get(sId);
				// An entry whose expiry equals now exactly survives until a later pass.
				if(nowTime.after(sessionTimeout.getExpiry()))
				{
	                                sessions.remove(sId);
	                                sessionTimeout.getUser().logout();
				}
			}
		}catch(Exception e)
		{
		    // Any exception, such as one thrown by logout, ends this pass, so remaining expired
		    // entries wait for the next call.
		    Debug.log(0,getClass().getName(),"SessionManager Error :" + e.getMessage());
		}
	}
	public boolean refreshSession(String sId)
	{
		Timestamp expiry=null;
		SessionTimeout sessionTimeout= (SessionTimeout)sessions.get(sId);
		// False means the id was never added or has already been purged or removed.
		if(sessionTimeout==null)return false;
		long now=System.currentTimeMillis();
		// Seconds become milliseconds, so a timeout of 300 sets the expiry 300000 ms ahead.
		now=now + (this.timeout*1000);
		expiry=new Timestamp(now);
		sessionTimeout.setExpiry(expiry);
		return true;
	}
	public void putSession(String sId,SessionUser sUser)
	{
		long now=System.currentTimeMillis();
		now=now+(timeout*1000);
		Timestamp expiry=new Timestamp(now);
		SessionTimeout st = new SessionTimeout(sUser,expiry);
                // Putting an existing id replaces its entry without logging out the earlier user.
                sessions.put(sId,st);
	}
        public void removeSession(String sId)
	{
		SessionTimeout sessionTimeout= (SessionTimeout)sessions.get(sId);
		sessions.remove(sId);
                if(sessionTimeout!=null){
                    sessionTimeout.getUser().logout();
                }
	}
        public void addSession(String sId,SessionUser sUser)
	{
		putSession(sId,sUser);
	}

	public SessionManager(long timeout)
	{
		this.timeout=timeout;
		sessions=new Hashtable();
	}
}

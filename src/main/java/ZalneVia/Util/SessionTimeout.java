/*
 * Holds one session's user and expiry instant; SessionManager replaces the expiry on refresh and
 * compares it with the current time when purging.
 */
package ZalneVia.Util;

import ZalneVia.SessionUser;

import java.sql.Timestamp;

public class SessionTimeout
{
	SessionUser user=null;
	Timestamp expiry=null;

    public void setUser(SessionUser user){
        this.user=user;
    }
    public void setExpiry(Timestamp expiry){
        this.expiry=expiry;
    }
	public Timestamp getExpiry(){ return expiry;}
	public SessionUser getUser(){ return user;}


	public SessionTimeout(SessionUser user,Timestamp expiry)
	{
            this.user=user;
            this.expiry=expiry;
	}
}

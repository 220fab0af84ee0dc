/*
 * Gives each new session a timeout taken from session.maxtimeout in minutes, multiplied by 60 for
 * seconds, defaulting to 240 minutes when unset or empty; a non-numeric value makes parseInt
 * throw. Session destruction does nothing.
 */
package cn.com.braranex.core.www.client.listener;

import com.prirovik.common.Config;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionDestroyedListener implements HttpSessionListener {

	 public void sessionCreated(HttpSessionEvent event) {
	    HttpSession session = event.getSession();
	    String time =Config.getAttribute("session.maxtimeout");
	    if(time!=null&&!"".equals(time)){
	    	session.setMaxInactiveInterval( Integer.parseInt(time) * 60);
	    }else{
	    	session.setMaxInactiveInterval(240 * 60);
	    }
	}
 
	public void sessionDestroyed(HttpSessionEvent e) {
	}

}

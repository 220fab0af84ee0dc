/*
 * Keeps per-user session maps in process memory, keyed by a user key, alongside a map of
 * last-access times under the same key. Writers create a user's map and stamp its time on the
 * first put. changeTime extends the stamp only while it is still within session.maxtimeout
 * minutes. flush is meant to run periodically: it drops expired users, tells the remote
 * online-user service about each one, and wipes everything during certain hours. All methods
 * synchronize on the class, so the two maps are always changed together.
 */
package cn.com.braranex.core.www.client;

import com.prirovik.common.Config;
import com.prirovik.common.remote.Remote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FrameCache {
	
	/**
	 * Both maps are keyed by user key: usersession holds each user's attribute map and timeout
	 * holds a Calendar of the user's last access.
	 */
	private static Map usersession = new LinkedHashMap();
	private static Map timeout = new LinkedHashMap();
	
	public static synchronized boolean checkUserKey(String userkey){
		return usersession.containsKey(userkey);	
	}
	
	public static synchronized void putSession(String userkey,String key,Object obj){
		Map currsession = (Map)usersession.get(userkey);
		if(currsession==null){
			currsession = new LinkedHashMap();
			usersession.put(userkey,currsession);
			// The time is stamped only when the user's map is first created, so later puts do not
			// extend the session.
			timeout.put(userkey, Calendar.getInstance());
		}
		currsession.put(key,obj);
	}
	
	/**
	 * Replaces any existing map for the user wholesale and restarts the timeout.
	 */
	public static synchronized void putSession(String userkey,Map map){
		usersession.put(userkey,map);
		timeout.put(userkey, Calendar.getInstance());
	}
	
	/**
	 * Neither getter checks expiry, so a user stays readable until flush or remove drops it.
	 */
	public static synchronized Object getSession(String userkey, String key){
		Map currsession = (Map)usersession.get(userkey);
		if(currsession==null){
			return null;
		}
		return currsession.get(key);
	}
	
	public static synchronized Map getSession(String userkey){
		return (Map)usersession.get(userkey);
	}
	
	/**
	 * 修改用户会话的访问时间,从而避免回话超时后被清除
	 * @param userkey   用户键值
	 */
	public static synchronized boolean changeTime(String userkey){
		// An expired or unknown user is not revived, and the caller must treat false as a lost
		// session.
		if(!checkTime(userkey)){
			return false;
		}else{
			timeout.put(userkey, Calendar.getInstance());
			return true;
		}
	}
	
	public static synchronized boolean checkTime(String userkey){
		Calendar cc = (Calendar)timeout.get(userkey);
		if(cc==null) return false;
		Calendar cx = Calendar.getInstance();
		// Example: with session.maxtimeout set to 30, a session stamped at time t stays valid
		// until t plus 1,800,000 ms. A missing or non-numeric setting makes this throw.
		int i = Integer.valueOf(Config.getAttribute("session.maxtimeout")).intValue();
		long lcc = cc.getTimeInMillis()+i*60*1000;
		long lcx = cx.getTimeInMillis();
		if(lcc < lcx ){
			return false;
		}else{
			return true;
		}
	}
	
	public static synchronized void remove(String userkey){
		usersession.remove(userkey);
		timeout.remove(userkey);
	}
	
	public static synchronized void flush(){
		List list = new ArrayList();
		Iterator it = timeout.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			Calendar cc = (Calendar)timeout.get(key);
			// A null stamp marks a user already expired by an earlier pass (see below), and that
			// user is purged the same way.
			if(cc==null){
				list.add(key);
				usersession.remove(key);
				String appCode = Config.getAttribute("application.code");
				Remote.getRemoteOnlineUserService().delete(key, appCode);
				System.out.println(new StringBuffer("清除用户").append(key).toString());
				continue;
			}
			
			Calendar cx = Calendar.getInstance();
			int i = Integer.valueOf(Config.getAttribute("session.maxtimeout")).intValue();
			long lcc = cc.getTimeInMillis()+i*60*1000;
			long lcx = cx.getTimeInMillis();
			if(lcc < lcx ){
				list.add(key);
				usersession.remove(key);
				// Keys are only collected here and are removed after the loop, because removing
				// from timeout while iterating its key set would break the iterator. Setting an
				// existing key's value to null is allowed during iteration.
				timeout.put(key, null);
				String appCode = Config.getAttribute("application.code");
				Remote.getRemoteOnlineUserService().delete(key, appCode);
				System.out.println(new StringBuffer("清除用户").append(key).toString());
			}
		}
		Iterator cit = list.iterator();
		while(cit.hasNext()){
			String key = (String)cit.next();
			timeout.remove(key);
		}
		// Example: at local hour 1 with session.timezone set to -3, ((1-3)%24+24)%24 gives 22. A
		// missing or non-numeric offset is ignored and the unadjusted hour is used.
		Calendar cx = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("HH");
        int hour = Integer.parseInt(format.format(cx.getTime()));
        
        try {
        	int mv = 0;
        	String move = Config.getAttribute("session.timezone");
			mv = Integer.parseInt(move);
			hour = ((hour+mv)%24+24)%24;
		} catch (Exception e) {
		}
        
        // 在固定的几个整点清空全部会话
        if(hour == 2 || hour == 0 || hour == 4 || hour == 22) {
			// Every flush that runs during such an hour clears all users, without the remote
			// delete calls made above.
			usersession.clear();
			timeout.clear();
		}
	}
}

/*
 * Periodic TimerTask that logs the current time and calls FrameCache.flush to clear the cached
 * online-user data.
 */
package cn.com.braranex.core.www.client.job;

import cn.com.braranex.core.www.client.FrameCache;

import java.util.Calendar;
import java.util.TimerTask;

import javax.servlet.ServletContext;

/**
 * 缓存任务类
 */
public class CacheTask extends TimerTask {

	private ServletContext context;

	public CacheTask(ServletContext context) {
		this.context = context;
	}

	public void run() {
		System.out.println(new StringBuffer("在线用户清理：").append(Calendar.getInstance().getTime()).toString());
		FrameCache.flush();
	}

}

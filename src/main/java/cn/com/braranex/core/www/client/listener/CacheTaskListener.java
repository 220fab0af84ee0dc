/*
 * Starts a daemon Timer when the web context starts, running CacheTask with the servlet context
 * every 60 seconds after a first 60-second delay, and cancels the timer when the context is
 * destroyed.
 */
package cn.com.braranex.core.www.client.listener;

import cn.com.braranex.core.www.client.job.CacheTask;

import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 启动在线用户清理任务，每分钟执行一次
 */
public class CacheTaskListener implements ServletContextListener {

	private Timer timer;

	public void contextInitialized(ServletContextEvent event) {
		timer = new Timer(true);
		timer.schedule(new CacheTask(event.getServletContext()), 60 * 1000, 60 * 1000);
	}

	public void contextDestroyed(ServletContextEvent event) {
		timer.cancel();
	}
}

/*
 * Repeatedly calls run() on its own thread while not suspended, using the same flag handshake
 * through suspend, resume and terminate on the monitor. The thread starts suspended and waits for
 * resume(). Requests are checked only between run() calls, so a run() already under way completes
 * unless it reacts to the interrupt. The run() shown here does nothing.
 */
package com.garvofen.decoder.common.threads;

public class Worker implements Runnable{
	protected Thread t;
	protected boolean suspended;
	protected boolean gotoSuspended;
	protected boolean gotoTerminate;
	
	public Worker(){
		this("Worker");
	}
	
	public Worker(String threadName){
		if (threadName==null) throw new NullPointerException("Name should not be null.");
		t=new Thread(new Runnable() {
			public void run() {
				cycleExecution();
			}
		}, threadName);
		suspended=true;
		gotoSuspended=false;
		gotoTerminate=false;
		t.start();
	}
	
	public synchronized void suspend() throws InterruptedException{
		if (t.isAlive() && !suspended){
			gotoSuspended=true;
			//clear alarm for the processing thread
			t.interrupt();			
			while (gotoSuspended){
				wait();
			}
			if (!suspended){
				throw new IllegalStateException("The thread was not suspended after the gotoSuspend flag was cleared."+
				"It may happen if while one thread called suspend() and wait for suspending, another thread called resume().");
			}
		}
	}
	
	/**
	 * Only sets the flag, with no interrupt and no wait, so suspension happens after the current
	 * run() returns.
	 */
	public synchronized void gotoSuspend(){
		gotoSuspended=true;
	}
	
	public synchronized void resume(){
		if (!t.isAlive()){
			throw new IllegalStateException(t.getName()+" was terminated.");
		}
		gotoSuspended=false;
		suspended=false;
		notifyAll();
	}
	
	/**
	 * If the thread is waiting, the interrupt throws out of the whole loop and ends the thread.
	 */
	public synchronized void terminate(){
		gotoTerminate=true;
		t.interrupt();
	}
	
	@Override
	public void run() {
		
	}
	
	protected void cycleExecution(){
		try{
			while (true){
				synchronized (this){
					if (gotoTerminate){
						break;
					}
					if (gotoSuspended){
						suspended=true;
						gotoSuspended=false;
						notifyAll();
						com.garvofen.decoder.compatibility.Thread.interrupted();//clear possible interruption
					}
					while (suspended){
						wait();
					}
				}
				run();				
			}
		}
		catch (InterruptedException e){}
		// This runs however the loop ends, releasing any caller blocked in suspend().
		synchronized (this){
			suspended=true;
			gotoSuspended=false;
			notifyAll();
		}
	}
	
	public synchronized boolean isSuspended(){
		return suspended && t.isAlive();
	}
	
	public synchronized boolean atWork(){
		return (!suspended & !gotoSuspended);
	}
	
	public synchronized boolean isAlive(){
		return t.isAlive();
	}
}

/*
 * Runs a background thread that hands objects passed to consumeData to processData, which by
 * default forwards them to target. The thread starts suspended, and data offered while it is
 * suspended or suspending is dropped. task holds one pending item, so newer data replaces an
 * unprocessed one. Control calls set request flags under the monitor and then interrupt or notify
 * the thread. The thread acknowledges them in cycleExecution by updating suspended and notifying
 * waiters.
 */
package com.garvofen.decoder.common.threads;

public class DataProcessor implements DataConsumer{

	protected Thread t;
	protected boolean suspended;
	protected boolean gotoSuspended;
	protected boolean gotoTerminate;
	/**
	 * When false, suspend, gotoSuspended and terminate only notify, so a running processData call
	 * is not interrupted and finishes first.
	 */
	protected boolean interruptTargetExecution;
	protected Object task;
	protected DataConsumer target;
	
	
	public DataProcessor (){
		this("DataProcessor",null);
	}
	
	public DataProcessor (DataConsumer target){
		this("DataProcessor",target);
	}
	
	public DataProcessor (String threadName,DataConsumer target){
		if (threadName==null) throw new NullPointerException("Name should not be null.");
		this.target=target;
		interruptTargetExecution=true;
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
	
	public synchronized void consumeData(Object data){
		if (!suspended && !gotoSuspended){
			task=data;
			notifyAll();
		}
	}
	
	public void cycleExecution() {
		try{
			cycle:
			while (true){
				Object takenTask;
				synchronized (this){
					//flags are checked again after every wake-up
					do {
						if (gotoTerminate){
							break cycle;
						}
						if (gotoSuspended){
							suspended=true;
							gotoSuspended=false;
							notifyAll();
							com.garvofen.decoder.compatibility.Thread.interrupted();//clear interruption
						}
						if (task==null){
							// An interrupt arriving here without a pending suspend or terminate request ends the loop and the thread.
							try {
								wait();
							}
							catch (InterruptedException e){
								// Interrupts sent by suspend or terminate are swallowed, so the
								// loop goes back and re-checks the flags.
								if (!gotoSuspended && !gotoTerminate) throw e;
							}
						}
					} while (task==null);
					takenTask=task;
					task=null;
				}
				
				processData(takenTask);
			}
		}
		catch (InterruptedException e){}
		// This runs however the loop ends, so a caller blocked in suspend() is released.
		synchronized (this){
			suspended=true;
			gotoSuspended=false;
			notifyAll();
		}
		
	}
	
	/**
	 * Blocks until the thread acknowledges. wait() releases the monitor, so the thread can enter
	 * its synchronized block and set suspended.
	 */
	public synchronized void suspend() throws InterruptedException{
		if (t.isAlive() && !suspended){
			gotoSuspended=true;
			task=null;
			notifyAll();
			//clear alarm for the processing thread
			if (interruptTargetExecution) t.interrupt();
				else notifyAll();
			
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
	 * Non-blocking form of suspend: it asks for suspension but does not wait for it to happen.
	 */
	public synchronized void gotoSuspended(){
		if (!gotoSuspended){
			gotoSuspended=true;
			task=null;
			if (interruptTargetExecution) t.interrupt();
				else notifyAll();
		}
	}
	
	/**
	 * Clearing task drops anything left over from before the suspension.
	 */
	public synchronized void resume(){
		if (!t.isAlive()){
			throw new IllegalStateException(t.getName()+" was terminated.");
		}
		gotoSuspended=false;
		suspended=false;
		task=null;
		notifyAll();
	}
	
	public void processData(Object data){
		if (target!=null) target.consumeData(data);
	}
	
	public synchronized void terminate(){
		System.out.println(" <<<<< Terminating data processor >>>>>>");
		gotoTerminate=true;
		if (interruptTargetExecution) t.interrupt();
			else notifyAll();
	}
	
	public synchronized boolean isSuspended(){
		return suspended && t.isAlive();
	}
	
	public synchronized boolean atWork(){
		return (!suspended && !gotoSuspended);
	}
	
	public synchronized boolean isAlive(){
		return t.isAlive();
	}
	
	public synchronized void setTargetInterruption(boolean value){
		interruptTargetExecution=value;
	}
	
}

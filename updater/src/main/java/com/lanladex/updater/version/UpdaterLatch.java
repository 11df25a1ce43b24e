/*
 * Counts outstanding downloads and runs them on up to eight worker threads that pull from a shared
 * queue. length drops on each completion, and a failure is stored for await to rethrow. Workers
 * exit once the queue is empty and either all work is done or a failure was recorded.
 */
package com.lanladex.updater.version;

import java.io.IOException;
import java.util.LinkedList;

public class UpdaterLatch implements Runnable {
	private int length;
	private IOException exception;
	private LinkedList<Runnable> tasks; 
	private int threads;
	
	public UpdaterLatch(int length) {
		super();
		this.length = length;
		threads = 8;
		tasks = new LinkedList<Runnable>();
	}

	public synchronized void notifyCompleted(){
		length--;
		notifyAll();
	}
	
	public synchronized void notifyFailed(IOException exception){
		this.exception = exception;
		notifyAll();
	}
	
	public synchronized void pooledExecute(Runnable file){
		tasks.add(file);
		// While spare worker slots remain, a new thread is started. Otherwise, waiting workers are
		// woken to take the queued task.
		if (threads-- > 0){
			new Thread(this).start();
		} else {
			notifyAll();
		}
	}

	public void run(){
		try {
			for(;;){
				Runnable task = getNext();
				if (task == null) return;
				task.run();
			}
		} catch (InterruptedException e) {
			//finish
		}
	}
	
	private synchronized Runnable getNext() throws InterruptedException{
		while (tasks.isEmpty() && length > 0 && exception == null){
			wait();
		}
		// An empty queue here means all work finished or failed, so the worker gives its slot back
		// and stops.
		if (tasks.isEmpty()){
			threads++;
			return null;
		} else {
			return tasks.removeFirst();
		}
	}
	
	public synchronized void await() throws InterruptedException, IOException{
		while (length>0){
			if (exception != null) throw exception;
			wait();
		}
	}
}

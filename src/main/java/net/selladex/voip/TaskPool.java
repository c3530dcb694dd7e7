/*
 * FIFO store of SslMessage objects that grows by 50 slots when full. AsyncUdpThread adds each
 * message after sending it, and write() removes one for reuse only after size() shows one is
 * there, since remove() does no emptiness check.
 */
package net.selladex.voip;

public class TaskPool {

	private SslMessage[] items;
	private int readIndex = 0;
	private int writeIndex = 0;
	private int capacity = 50;
	private int count = 0;
	private int growStep = 50;

	public TaskPool() {
		items = new SslMessage[capacity];
	}

	private void grow() {
		SslMessage[] temp = new SslMessage[capacity + growStep];
		System.arraycopy(items, 0, temp, 0, capacity);
		capacity += growStep;
		items = temp;
	}

	public synchronized void add(SslMessage item) {
		if (count == capacity) {
			grow();
		}

		items[writeIndex] = item;

		writeIndex++;

		if (writeIndex == capacity) {
			writeIndex = 0;
		}

		count++;
	}

	public synchronized SslMessage remove() {
		SslMessage item = items[readIndex];

		readIndex++;

		if (readIndex == capacity) {
			readIndex = 0;
		}

		count--;

		return item;
	}

	public synchronized int size() {
		return count;
	}

}

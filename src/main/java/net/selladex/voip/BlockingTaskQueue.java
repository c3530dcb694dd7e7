package net.selladex.voip;

/**
 * Unbounded FIFO ring buffer of messages. take blocks while empty, and put grows the array by 50
 * slots instead of blocking.
 */
public class BlockingTaskQueue {

	private SslMessage[] items;
	private int readIndex = 0;
	private int writeIndex = 0;
	private int capacity = 50;
	private int count = 0;
	private int growStep = 50;

	public BlockingTaskQueue() {
		items = new SslMessage[capacity];
	}

	// Copies the queued items in read order, so the enlarged ring starts at index 0.
	private void grow() {
		SslMessage[] temp = new SslMessage[capacity + growStep];
		for(int i = 0; i < capacity; i++) {
			temp[i] = items[readIndex];
			readIndex++;
			if(readIndex == capacity) {
				readIndex = 0;
			}
		}
		// After copying, a full ring of 50 sits at indexes 0..49, so the next write goes to index
		// 50 of the 100-slot array.
		readIndex = 0;
		writeIndex = capacity;
		capacity += growStep;
		items = temp;	
	}

	public synchronized void put(SslMessage item) throws InterruptedException {
		if (count == capacity) {
			grow();
		}

		items[writeIndex] = item;

		writeIndex++;

		if (writeIndex == capacity) {
			writeIndex = 0;
		}

		// Waiters only exist while count is 0, so notifying just on the empty-to-one change is
		// enough.
		if (count == 0) {
			// The queue was empty, so a thread is probably waiting for a
			// change.
			notifyAll();
		}

		count++;
	}

	public synchronized void clear() {
		// Slots are not nulled, so old messages stay referenced until overwritten.
		readIndex = 0;
		writeIndex = 0;
		count = 0;
	}

	public synchronized SslMessage take() throws InterruptedException {
		while (count == 0) {
			wait();
		}

		SslMessage item = items[readIndex];

		readIndex++;

		if (readIndex == capacity) {
			readIndex = 0;
		}

		count--;

		return item;
	}

}

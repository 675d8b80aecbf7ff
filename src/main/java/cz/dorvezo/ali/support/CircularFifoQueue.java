/*
 * Only a constructor: all the behaviour comes from the commons-collections4 queue, with size as
 * its fixed capacity.
 */
package cz.dorvezo.ali.support;

/**
 * A first-in first-out queue of fixed size that drops its oldest element when full
 * (commons-collections4's queue under the name the code uses).
 */
public class CircularFifoQueue<E> extends org.apache.commons.collections4.queue.CircularFifoQueue<E> {
	public CircularFifoQueue(int size) {
		super(size);
	}
}

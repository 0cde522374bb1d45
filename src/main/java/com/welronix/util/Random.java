package com.welronix.util;

/**
 * A custom {@link java.util.Random} implementation that provides convenience methods
 * for ranges of values.
 */
public class Random extends java.util.Random {
	/**
	 * The shared random instance. Use this if you just want a general random number
	 * generator without concerns about synchronization, seeds, etc. If you have
	 * special needs for a new random class though, make one.
	 */
	public static final Random sharedRandom = new Random();

	/**
	 * Construct a new Random instance that has a different seed every time it is
	 * constructed.
	 */
	public Random() {
		super();
	}
	
	/**
	 * Construct a new Random instance that has a specific seed.
	 * 
	 * @param seed The seed for the random number generator.
	 */
	public Random(long seed) {
		super(seed);
	}
	
	/**
	 * Returns a pseudorandom value between another value and a maximum value.
	 * 
	 * @param min the minimum value (inclusive)
	 * @param max the maximum value (exclusive)
	 * @return the pseudorandom value
	 */
	public int nextInt(int min, int max) {
		// max must be greater than min, otherwise nextInt throws for a non-positive bound.
		return nextInt(max-min) + min;
	}

	/**
	 * Returns a pseudorandom uniformly distributed long between 0
	 * (inclusive) and the specified maximum value (exclusive).
	 * @param max the maximum value (exclusive)
	 * @return the pseudorandom value
	 */
	public long nextLong(long max) {
		// Rejects draws from the final partial block whose check overflows, so that every
		// remainder is equally likely. max must be positive. The draw is shifted to be
		// non-negative.
		long number;
		long bits;
		do {
			bits = nextLong() >>> 1;
			number = bits % max;
		} while (bits - number + (max-1) < 0);
		return number;
	}

	/**
	 * Returns a pseudorandom uniformly distributed long between the
	 * given minimum value (inclusive) and the specified maximum value (exclusive).
	 * 
	 * @param min the minimum value (inclusive)
	 * @param max the maximum value (exclusive)
	 * @return the pseudorandom value
	 */
	public long nextLong(long min, long max) {
		return nextLong(max-min) + min;
	}
	
	/**
	 * Returns a pseudorandom uniformly distributed float between 0
	 * (inclusive) and the specified maximum value (exclusive).
	 *
	 * @param max the maximum value (exclusive)
	 * @return the random float
	 */
	public float nextFloat(float max) {
		return nextFloat() * max;
	}
	
	/**
	 * Returns a pseudorandom uniformly distributed double between 0 
	 * (inclusive) and the specified maximum value (exclusive).
	 * 
	 * @param max the maximum value (exclusive)
	 * @return the random double
	 */
	public double nextDouble(double max) {
		return nextDouble() * max;
	}
	
	/**
	 * Returns a pseudorandom uniformly distributed float between the
	 * given minimum value (inclusive) and the specified maximum value (exclusive).
	 * 
	 * @param min the minimum value (inclusive)
	 * @param max the maximum value (exclusive)
	 * @return the random float
	 */
	public float nextFloat(float min, float max) {
		return nextFloat(max-min) + min;
	}
	
	/**
	 * Returns a pseudorandom uniformly distributed double between the
	 * given minimum value (inclusive) and the specified maximum value(exclusive).
	 * 
	 * @param min the minimum value (inclusive)
	 * @param max the maximum value (exclusive)
	 * @return the random double
	 */
	public double nextDouble(double min, double max) {
		return nextDouble(max-min) + min;
	}

	/**
	 * Takes a random number of type <code>boolean</code>
	 * @return a boolean
	 */
	public boolean nextBoolean(){
		// Returns true when the single random bit is 0.
		return next(1) == 0;
	}

	/**
	 * Gets a random point with a given range in two dimensions
	 * @param minX The minimum x value (inclusive)
	 * @param maxX The maximum x value (exclusive)
	 * @param minY The minimum y value (inclusive)
	 * @param maxY The maximum y value (exclusive)
	 * @return A point with values that satisfy the given ranges.
	 */
	public Point nextPoint(float minX, float maxX, float minY, float maxY){
		return new Point(nextFloat(minX, maxX), nextFloat(minY, maxY));
	}
}

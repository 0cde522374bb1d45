/*
 * Represents the standing pins as a bit mask, with bit i for pin index i (PIN1 is bit 0), and
 * converts to and from ten-element boolean arrays in the same order. Indexes run row by row from
 * the head pin, 0, to the back row, 6 to 9. Connectivity queries flood-fill standing pins over a
 * fixed adjacency table, and isSplit adds row checks. Pin centres are computed once at class load.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.util.Point3D;

public class Pins {
	public static final int PIN1 = 1;
	public static final int PIN2 = 2;
	public static final int PIN3 = 4;
	public static final int PIN4 = 8;
	public static final int PIN5 = 0x10;
	public static final int PIN6 = 0x20;
	public static final int PIN7 = 0x40;
	public static final int PIN8 = 0x80;
	public static final int PIN9 = 0x100;
	public static final int PIN10 = 0x200;
	public static final int ALL_PINS = 0x3FF;
	
	/**
	 * Filled by the static initializer at the end of the class and indexed by pin index, not pin
	 * number.
	 */
	private static final Point3D[] PIN_LOCATIONS = new Point3D[10];
	private static final boolean[] TEMP_PIN_BOOLS = new boolean[10];

	public static Point3D getAveragePinLocation(int pinsInt) {
		return getAveragePinLocation(pinsInt, null);
	}
	
	/**
	 * Sums x and z over the set pins and takes the head pin's y, since every pin shares one
	 * height; loc is reused when given. With no pin set, count is 0 and both coordinates become
	 * NaN.
	 */
	public static Point3D getAveragePinLocation(int pinsInt, Point3D loc) {
		float x = 0f, z = 0f;
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if ((1 << i & pinsInt) != 0) {
				x += PIN_LOCATIONS[i].x;
				z += PIN_LOCATIONS[i].z;
				count++;
			}
		}
		if (loc == null) loc = new Point3D();
		loc.set(x / count, PIN_LOCATIONS[0].y, z / count);
		return loc;
	}
	
	/**
	 * Reads pins[9] first and shifts left each step, so pins[0] lands in bit 0: only pins[0] and
	 * pins[2] standing gives 0b101, which is 5.
	 */
	public static int boolsToInt(boolean[] pins) {
		int output = 0;
		for (int j = 0; j < 10; j++) {
			output = output << 1 | (pins[9 - j] ? 1 : 0);
		}
		return output;
	}

	/**
	 * Only the low ten bits are read; the unsigned shift keeps a negative input from refilling the
	 * top bit.
	 */
	public static boolean[] intToBools(int pins, boolean[] outPinArray) {
		for (int j = 0; j < 10; j++) {
			outPinArray[j] = (pins & 1) != 0;
			pins >>>= 1;
		}
		return outPinArray;
	}

	public static boolean getPin(int pinsList, int pinIndex) {
		return (pinsList & (1 << pinIndex)) != 0;
	}

	public static int setPin(int pins, int pinIndex, boolean newStanding) {
		if (newStanding) {
			return pins | (1 << pinIndex);
		}
		return pins & ~(1 << pinIndex);
	}

	public static int countPins(int pinsList) {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if (getPin(pinsList, i)) {
				count++;
			}
		}
		return count;
	}

	public static void printPins(boolean[] pins) {
		System.out.println((pins[6] ? "O" : "-") + "   " + (pins[7] ? "O" : "-") + "   " + (pins[8] ? "O" : "-") + "   " + (pins[9] ? "O" : "-"));
		System.out.println("  " + (pins[3] ? "O" : "-") + "   " + (pins[4] ? "O" : "-") + "   " + (pins[5] ? "O" : "-"));
		System.out.println("    " + (pins[1] ? "O" : "-") + "   " + (pins[2] ? "O" : "-"));
		System.out.println("      " + (pins[0] ? "O" : "-"));
	}
	
	public static boolean isSplit(int pins) {
		return isSplit(intToBools(pins, TEMP_PIN_BOOLS));
	}

	/**
	 * Only leaves without the head pin can be splits. Such a leave is a split when the standing
	 * pins form more than one group, or when two neighbours stand in the second, third or fourth
	 * row while the pin between them in the row ahead is down.
	 */
	public static boolean isSplit(boolean[] pins) {
		boolean split = false;
		if (pins[0] == false) {
			if (!pinsConnected(pins)) { // No head pin and the standing pins aren't connected
				split = true;
			} else if (pinDownInFront(pins, 1, 2)) { 
				split = true;
			} else if (pinDownInFront(pins, 3, 3)) {
				split = true;
			} else if (pinDownInFront(pins, 6, 4)) {
				split = true;
			} 
		}
		return split;
	}

	private static boolean pinsConnected(boolean[] pins) {
		boolean connected = true;
		for (int i = 0; i < 10; i++) {
			if (pins[i]) {
				int connectedPins = standingPinsConnectedToPin(pins, i);
				// A flood fill from the lowest standing pin reaches every standing pin exactly
				// when they are connected; with no pin standing, no test runs and the result is
				// connected.
				if (connectedPins != boolsToInt(pins)) {
					connected = false;
				}
				break;
			}
		}

		return connected;
	}

	/**
	 * Row i lists the indexes treated as touching pin index i, including the pin straight behind,
	 * such as 4 behind the head pin 0.
	 */
	private static final int[][] PIN_ADJACENCY_LIST = new int[][] {
		{1, 2, 4}, // 0
		{0, 2, 3, 4, 7}, // 1
		{0, 1, 4, 5, 8}, // 2
		{1, 4, 6, 7}, // 3
		{0, 1, 2, 3, 5, 7, 8}, // 4
		{2, 4, 8, 9}, // 5
		{3, 7}, // 6
		{1, 3, 4, 6, 8}, // 7
		{2, 4, 5, 7, 9}, // 8
		{5, 8}, // 9
	};

	public static int standingPinsConnectedToPin(boolean[] pins, int i) {
		return standingPinsConnectedToPin(pins, i, 0);
	}
	
	/**
	 * pinsUp is also the visited set, which stops the recursion revisiting pins; starting from a
	 * pin that is down returns the mask unchanged.
	 */
	private static int standingPinsConnectedToPin(boolean[] pins, int i, int pinsUp) {
		int bit = 1 << i;
		if ((pinsUp & bit) == 0 && pins[i]) {
			pinsUp |= bit;
			for (int pin : PIN_ADJACENCY_LIST[i]) {
				pinsUp = standingPinsConnectedToPin(pins, pin, pinsUp);
			}
		}
		return pinsUp;
	}

	/**
	 * Returns the number of pins in the largest group of connected standing pins,
	 * rather than whether all the remaining pins are connected as {@link #isSplit(boolean[])} checks.
	 */
	public static int countLargestPinGroup(boolean[] pins) {
		return countPins(getLargestPinGroup(pins));
	}
	
	/**
	 * Returns an integer with 1s for the pins in the largest group of standing pins,
	 * 0s everywhere else.
	 */
	public static int getLargestPinGroup(boolean[] pins) {
		int largestCount = 0;
		int largestGroup = 0;
		int thisGroup;
		int thisCount;
		for (int i=0; i<10; i++) {
			if (pins[i]) {
				thisGroup = standingPinsConnectedToPin(pins, i);
				thisCount = countPins(thisGroup);
				
				// The strict comparison keeps the group of the lowest index among equal-sized
				// groups; no standing pins gives 0.
				if (thisCount > largestCount) {
					largestCount = thisCount;
					largestGroup = thisGroup;
				}
			}
		}
		
		return largestGroup;
	}
	
	/**
	 * In the row starting at start, pins[i - length] is the pin in the row ahead lying between
	 * pins i - 1 and i; in the back row (start 6, length 4), index 7 checks index 3.
	 */
	private static boolean pinDownInFront(boolean[] pins, int start, int length) {
		boolean found = false;
		boolean lastStanding = false;
		int i;
		for (i = start; i < start + length; i++) {
			if (pins[i]) {
				if (lastStanding && !pins[i - length]) {
					found = true;
					break;
				}
				lastStanding = true;
			} else {
				lastStanding = false;
			}
		}
		return found;
	}
	
	private static void calculatePinCenter(int pinIndex, Point3D center) {
		// Walk down the rows to find the pin's row and its column within that row.
		int row = 0;
		// Subtracting each row's size leaves the column: index 6 gives up 1, 2 and 3 to reach row
		// 3, column 0, so x is -1.5 spacings, while index 4 (row 2, column 1) gives x 0.
		while (pinIndex > row) {
			pinIndex -= ++row;
		}
		int col = pinIndex;
		center.set(-(row / 2.0f - col) * BowlingSimulation.PIN_SPACING, BowlingSimulation.PIN_Y, -row * BowlingSimulation.ROW_SPACING + BowlingSimulation.PIN_ZERO_Z);
	}
	
	public static Point3D getPinCenter(int pinIndex) {
		// Returns the cached entry itself, so changing it alters every later lookup; the
		// two-argument overload copies the values instead.
		return PIN_LOCATIONS[pinIndex];
	}
	
	public static void getPinCenter(int pinIndex, Point3D center) {
		center.set(PIN_LOCATIONS[pinIndex].x, PIN_LOCATIONS[pinIndex].y, PIN_LOCATIONS[pinIndex].z);
	}
	
	public static int getAnyPinGroup(boolean[] pins) {
		for (int i=0; i<10; i++) {
			if (pins[i]) {
				return standingPinsConnectedToPin(pins, i);
			}
		}
		return 0;
	}
	
	static {
		for (int i=0; i<10; i++) {
			PIN_LOCATIONS[i] = new Point3D();
			calculatePinCenter(i, PIN_LOCATIONS[i]);
		}
	}
}

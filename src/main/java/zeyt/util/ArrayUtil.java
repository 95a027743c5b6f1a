/*
 * Static helpers that build new arrays by appending, inserting, removing, slicing and
 * concatenating, and that search, fill, compare, copy and print arrays, plus an index-sorting
 * routine for int data. The add, insert, remove-by-index and slice methods leave their inputs
 * unchanged and return a freshly allocated array of the needed length, while initArray, initArray2
 * and initFromLen write into the array they are given. Each searching method funnels through a
 * ranged indexOf whose third argument is an exclusive end position. getSortIndex fills an index
 * array with consecutive positions and hands it to a three-way partitioning quicksort that
 * reorders only those indices, so the data array is never moved. The sections repeat the same
 * algorithms for int, long, boolean, byte, char, float, double and generic object arrays.
 */
package zeyt.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds only static methods; the per-type sections share the rules described at the int versions,
 * so a change in behaviour to one overload usually has siblings in every other section.
 */
public class ArrayUtil {


	/**
	 * Private, so the class cannot be instantiated from outside and all access goes through the
	 * static methods.
	 */
	private ArrayUtil() {
	}

	/**
	 * Sorts the whole array by delegating with off 0 and len a.length, so the returned indices
	 * cover every position of a.
	 */
	public static int[] getSortIndex(int[] a) {
		return getSortIndex(a, 0, a.length);
	}

	/**
	 *
	 * @param a
	 *            Original values
	 * @return Array i, where a[i[0]] ist the minimum of of a and a[i[i.length -
	 *         1]] is the maximum
	 */
	public static int[] getSortIndex(int[] a, int off, int len) {
		// The index array has len slots and holds absolute positions off..off+len-1 into a, not
		// offsets relative to off; for a = {30, 10, 20} with off 0 and len 3 the result is {1, 2,
		// 0}, because a[1]=10, a[2]=20 and a[0]=30 are in ascending order.
		int[] idx = new int[len];
		// Seeds idx with off, off+1, and so on, so that sorting idx by the values it points at
		// yields the ordering while a itself is only read.
		fillIncrementally(idx, off, 1);
		// Sorts idx over its own positions 0..len-1, since idx is a fresh array; entries with
		// equal keys may end up in any relative order because the partitioning does not keep input
		// order.
		sort1(a, idx, 0, len);
		return idx;
	}

	/**
	 * Three-way partitioning quicksort over i[off..off+len-1] that compares the keys x[i[k]]
	 * rather than the indices, so only i is rearranged. Keys equal to the pivot are gathered into
	 * one middle block that is excluded from the recursive calls.
	 */
	private static void sort1(int x[], final int i[], int off, int len) {
		// Insertion sort on smallest arrays
		if (len < 7) {
			// Insertion sort for subranges below 7 entries: each entry moves left by swaps while
			// the key before it is larger; the bounds include off so a subrange inside a larger
			// index array is respected.
			for (int i1 = off; i1 < len + off; i1++) {
				for (int j = i1; j > off && x[i[j - 1]] > x[i[j]]; j--) {
					swap(i, j, j - 1);
				}
			}
			// Small subranges finish here without any partitioning.
			return;
		}

		// Choose a partition element, v
		int m = off + len / 2; // Small arrays, middle element
		// From 8 to 40 entries the pivot is the median of the first, middle and last keys; above
		// 40 each of those three is first replaced by the median of three keys spaced s = len/8
		// apart, e.g. len 48 gives s 6, so l is taken from off, off+6 and off+12.
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) { // Big arrays, pseudomedian of 9
				int s = len / 8;
				l = med3(x, i, l, l + s, l + 2 * s);
				m = med3(x, i, m - s, m, m + s);
				n = med3(x, i, n - 2 * s, n - s, n);
			}
			// med3 returns a position, not a key, so m ends as the position in i whose key is the
			// chosen pivot.
			m = med3(x, i, l, m, n); // Mid-size, med of 3
		}
		// The pivot key is copied into v before any swaps, because the partition loop later moves
		// the entry that sits at m.
		int v = x[i[m]];

		// Establish Invariant: v* (<v)* (>v)* v*
		int a = off, b = a, c = off + len - 1, d = c;
		while (true) {
			// Advances b past keys not greater than v, moving each key equal to v to position a so
			// the left equal block grows.
			while (b <= c && x[i[b]] <= v) {
				if (x[i[b]] == v) {
					swap(i, a++, b);
				}
				b++;
			}
			// Mirror of the left scan: moves c down past keys not smaller than v, moving each
			// equal key to position d on the right.
			while (c >= b && x[i[c]] >= v) {
				if (x[i[c]] == v) {
					swap(i, c, d--);
				}
				c--;
			}
			// Once the scans cross, every entry in the range has been classified.
			if (b > c) {
				break;
			}
			// At this point x[i[b]] > v and x[i[c]] < v, so one swap puts both on their correct
			// side before scanning resumes.
			swap(i, b++, c--);
		}

		// Swap partition elements back to middle
		int s, n = off + len;
		// Exchanges the left equal block with the smaller-key block; swapping only the shorter of
		// the two lengths from opposite ends is enough to bring the equal keys next to the middle.
		s = Math.min(a - off, b - a);
		vecswap(i, off, b - s, s);
		// Same exchange on the right between the larger-key block (length d-c) and the right equal
		// block (length n-d-1), leaving all pivot-equal keys contiguous in the centre, already in
		// their final position.
		s = Math.min(d - c, n - d - 1);
		vecswap(i, b, n - s, s);

		// Recursively sort non-partition-elements
		if ((s = b - a) > 1) {
			sort1(x, i, off, s);
		}
		if ((s = d - c) > 1) {
			sort1(x, i, n - s, s);
		}
	}

	/**
	 * Returns the index of the median of the three indexed integers.
	 */
	private static int med3(int x[], int i[], int a, int b, int c) {
		// The three keys are looked up through i, so the comparison is on data values while the
		// result names a position in i.
		int va = x[i[a]];
		int vb = x[i[b]];
		int vc = x[i[c]];
		// Example: keys 5, 2 and 9 at a, b and c give va < vb false, then vb > vc false, then va >
		// vc false, so a, holding the median 5, is returned.
		return (va < vb ? (vb < vc ? b : va < vc ? c : a) : (vb > vc ? b : (va > vc ? c : a)));
	}

	/**
	 * sort1 only ever passes the index array here, never the key array.
	 */
	private static void swap(final int x[], final int a, final int b) {
		int t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	/**
	 * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
	 */
	private static void vecswap(final int x[], int a, int b, final int n) {
		// Swaps pairwise from the starts of both ranges; n of 0 leaves x unchanged, which happens
		// in sort1 when either block being exchanged is empty.
		for (int i = 0; i < n; i++, a++, b++) {
			ArrayUtil.swap(x, a, b);
		}
	}

	
	/**
	 * Fills <code>array</code> with values starting with <code>startValue
	 * </code> incrementing by <code>increment</code> 
	 * @param array
	 * @param startValue
	 * @param increment
	 */
	public static void fillIncrementally(int[] array, int startValue,
			int increment) {
		// value advances by increment per slot, so fillIncrementally(new int[4], 2, 3) yields {2,
		// 5, 8, 11}, and an increment of 0 puts startValue in every slot.
		for (int i = 0, value = startValue; i < array.length; i++, value += increment) {
			array[i] = value;
		}
	}

	
	public static int[] subFromLen(int[] array, int from, int len) {
		// The result always has exactly len slots even when fewer source elements exist: length 5,
		// from 3 and len 4 give {a[3], a[4], 0, 0}. A negative len makes the allocation throw
		// NegativeArraySizeException.
		int[] newArray = new int[len];
		// When from is at or beyond the end nothing is copied and the result stays all zeros.
		if (from < array.length) {
			// Clips the copy count to the elements remaining after from; the equal case reassigns
			// len to the same value.
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(int[] array, String del) {
		// A fresh buffer is used so the result holds only this array: {1, 2, 3} with ", " yields
		// "1, 2, 3", and an empty array yields an empty string.
		return append(new StringBuffer(), array, del).toString();
	}
	
	/**
	 * Appends into the caller's buffer and returns that same buffer for chaining; the delimiter
	 * goes before every element except the first and never after the last.
	 */
	public static StringBuffer append(StringBuffer sb, int[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static int[] add(int[] array, int objToAdd) {
		// Returns a new array one slot longer with objToAdd last; the length check only skips a
		// zero-length copy.
		int[] newArray = new int[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	public static int indexOf(int[] array, int value) {
		// Searches the whole array by passing array.length as the end bound.
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(int[] array, int from, int len, int value) {
		// The parameter named len is used as an exclusive end index, not a count: indexOf(a, 2, 5,
		// v) checks positions 2, 3 and 4. The first match wins and -1 means no match.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static int[] removeValue(int[] array, int value) {
		// Only the first occurrence is removed, and when the value is absent the same array
		// instance comes back instead of a copy.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static int[] remove(int[] array, int index) {

		// Valid indices are 0..length-1; anything else, including any index on an empty array,
		// throws with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			int[] newArray = new int[array.length - 1];

			// Example: {7, 8, 9, 10} with index 1 copies {7} to the front, then {9, 10} into
			// positions 1..2, giving {7, 9, 10}; each copy is skipped when its range is empty, as
			// at the first and last index.
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static int[] add(int[] array, int index, int objToAdd) {
		// Only negative indices are rejected; indices past the end are accepted and widen the
		// array.
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// The new length is max(length, index) + 1: inserting into a length-3 array at index 5
		// gives length 6 with the old elements at 0..2, zeros at 3..4 and objToAdd at 5, while
		// index 3 simply appends.
		int newLen = Math.max(array.length, index) + 1;
		int[] newArray = new int[newLen];
		// The new element is placed first; the copies below fill the slots around it and never
		// write to index.
		newArray[index] = objToAdd;
		// Index 0 shifts everything right by one, a middle index splits the copy around the
		// insertion point, and an index at or past the end copies the old contents unshifted.
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static int[] addAll(int[] array, int[] objToAdd) {
		// Plain concatenation: the elements of array, then those of objToAdd, in a new array of
		// the combined length, with both inputs left unchanged.
		int newLen = array.length + objToAdd.length;
		int[] newArray = new int[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	

	public static int[] addAll(int[] array, int index, int[] objToAdd) {
		// Negative indices are rejected; an index beyond the end is allowed and leaves
		// default-valued slots in the gap.
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Example: length 2, index 4 and three elements to insert give length 4 + 3 = 7, with old
		// elements at 0..1, zeros at 2..3 and the inserted block at 4..6; with index 1 the old
		// elements from position 1 on move right by objToAdd.length.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		int[] newArray = new int[newLen];
		// An empty source array skips all shifting, leaving only leading default slots and the
		// inserted block.
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		// The inserted block goes last into index..index+objToAdd.length-1, a range the copies
		// above leave free.
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static int[] initArray(int size, int value) {
		// A negative size is clamped to 0, giving an empty array instead of an exception.
		return initArray(new int[size < 0 ? 0 : size], value);
	}
	
	public static int[] initArray(int[] array, int value) {
		// Fills the given array in place and returns the same instance, which lets the sized
		// overload allocate and fill in one expression.
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(int[] array, int value) {
		// Whole-array membership test built on the ranged indexOf.
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(int[] array, int start, int len, int value) {
		// Turns the start and count into the exclusive end that indexOf expects, clamped to the
		// array length: length 10, start 8 and len 5 give end 10, so only positions 8 and 9 are
		// checked.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(int[] array, int start, int len, int value) {
		// Writes value into positions start up to min(start + len, length) - 1; a range running
		// past the end is cut off rather than throwing, and a len of 0 or less writes nothing.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	// *************************************************************
	// * long[]
	// *************************************************************

	public static long[] subFromLen(long[] array, int from, int len) {
		// Same slicing rules as the int version: exactly len slots, with positions lacking a
		// source element left at 0L.
		long[] newArray = new long[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(long[] array, String del) {
		// Each long is printed in decimal with no suffix, separated by del.
		return append(new StringBuffer(), array, del).toString();
	}
	
	public static StringBuffer append(StringBuffer sb, long[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static long[] add(long[] array, long objToAdd) {
		// Appends at the end of a new array one slot longer.
		long[] newArray = new long[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	public static int indexOf(long[] array, long value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(long[] array, int from, int len, long value) {
		// As with int arrays, len acts as the exclusive end position and -1 means no match.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static long[] removeValue(long[] array, long value) {
		// Removes only the first matching element and returns the input instance when none
		// matches.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static long[] remove(long[] array, int index) {

		// Out-of-range indices throw with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			long[] newArray = new long[array.length - 1];

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static long[] add(long[] array, int index, long objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// An index past the end widens the array and leaves zeros in the gap, exactly as for int
		// arrays.
		int newLen = Math.max(array.length, index) + 1;
		long[] newArray = new long[newLen];
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static long[] addAll(long[] array, long[] objToAdd) {
		// Concatenates both arrays into a new one.
		int newLen = array.length + objToAdd.length;
		long[] newArray = new long[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	

	public static long[] addAll(long[] array, int index, long[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version: old elements split around index, zeros in any gap, then
		// the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		long[] newArray = new long[newLen];
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static long[] initArray(int size, long value) {
		// Negative sizes are clamped to an empty array.
		return initArray(new long[size < 0 ? 0 : size], value);
	}
	
	public static long[] initArray(long[] array, long value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(long[] array, long value) {
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(long[] array, int start, int len, long value) {
		// End position is clamped to the array length before searching.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(long[] array, int start, int len, long value) {
		// Fills the clipped range in place.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	
	// *************************************************************
	// * boolean[]
	// *************************************************************

	public static boolean[] subFromLen(boolean[] array, int from, int len) {
		// Result slots with no source element hold false, the boolean default.
		boolean[] newArray = new boolean[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(boolean[] array, String del) {
		// Each element is printed as true or false.
		return append(new StringBuffer(), array, del).toString();
	}
	
	public static StringBuffer append(StringBuffer sb, boolean[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static boolean[] add(boolean[] array, boolean objToAdd) {
		// Appends at the end of a new array one slot longer.
		boolean[] newArray = new boolean[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	public static int indexOf(boolean[] array, boolean value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(boolean[] array, int from, int len, boolean value) {
		// len is the exclusive end position, not a count.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static boolean[] removeValue(boolean[] array, boolean value) {
		// Removing a boolean drops only the first match, so {true, false, true} minus true gives
		// {false, true}.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static boolean[] remove(boolean[] array, int index) {

		// Out-of-range indices throw with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			boolean[] newArray = new boolean[array.length - 1];

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static boolean[] add(boolean[] array, int index, boolean objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Gap slots created by an index past the end hold false.
		int newLen = Math.max(array.length, index) + 1;
		boolean[] newArray = new boolean[newLen];
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static boolean[] addAll(boolean[] array, boolean[] objToAdd) {
		// Concatenates both arrays into a new one.
		int newLen = array.length + objToAdd.length;
		boolean[] newArray = new boolean[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	

	public static boolean[] addAll(boolean[] array, int index, boolean[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version, with false in any gap before the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		boolean[] newArray = new boolean[newLen];
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static boolean[] initArray(int size, boolean value) {
		// Negative sizes are clamped to an empty array.
		return initArray(new boolean[size < 0 ? 0 : size], value);
	}
	
	public static boolean[] initArray(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(boolean[] array, boolean value) {
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(boolean[] array, int start, int len, boolean value) {
		// End position is clamped to the array length before searching.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(boolean[] array, int start, int len, boolean value) {
		// Fills the clipped range in place.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	
	// *************************************************************
	// * byte[]
	// *************************************************************

	public static byte[] subFromLen(byte[] array, int from, int len) {
		// Result slots with no source element hold 0.
		byte[] newArray = new byte[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(byte[] array, String del) {
		// StringBuffer has no byte overload, so each byte widens to int and prints as a signed
		// decimal number such as -1.
		return append(new StringBuffer(), array, del).toString();
	}
	
	public static StringBuffer append(StringBuffer sb, byte[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static byte[] add(byte[] array, byte objToAdd) {
		// Appends a single byte at the end of a new array.
		byte[] newArray = new byte[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	
	public static byte[] add(byte[] array, byte[] objToAdd) {
		// Concatenates two byte arrays like addAll; the second copy also runs when objToAdd is
		// empty, where it copies nothing.
		byte[] newArray = new byte[array.length + objToAdd.length];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		return (newArray);
	}

	
	public static int indexOf(byte[] array, byte value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(byte[] array, int from, int len, byte value) {
		// len is the exclusive end position, not a count.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static byte[] removeValue(byte[] array, byte value) {
		// Removes only the first matching byte and returns the input instance when none matches.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static byte[] remove(byte[] array, int index) {

		// Out-of-range indices throw with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			byte[] newArray = new byte[array.length - 1];

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static byte[] add(byte[] array, int index, byte objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// An index past the end widens the array and zero-fills the gap.
		int newLen = Math.max(array.length, index) + 1;
		byte[] newArray = new byte[newLen];
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static byte[] addAll(byte[] array, byte[] objToAdd) {
		// Concatenates both arrays into a new one.
		int newLen = array.length + objToAdd.length;
		byte[] newArray = new byte[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	public static byte[] addAll(byte[] array, int index, byte[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version: old elements split around index, zeros in any gap, then
		// the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		byte[] newArray = new byte[newLen];
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static byte[] initArray(int size, byte value) {
		// Negative sizes are clamped to an empty array.
		return initArray(new byte[size < 0 ? 0 : size], value);
	}
	
	public static byte[] initArray(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(byte[] array, byte value) {
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(byte[] array, int start, int len, byte value) {
		// End position is clamped to the array length before searching.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(byte[] array, int start, int len, byte value) {
		// Fills the clipped range in place.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	
	// *************************************************************
	// * char[]
	// *************************************************************

	public static char[] subFromLen(char[] array, int from, int len) {
		// Result slots with no source element hold the char value 0.
		char[] newArray = new char[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(char[] array, String del) {
		// append(char) adds the character itself, so {'a', 'b'} with "" yields "ab" rather than
		// numeric codes.
		return append(new StringBuffer(), array, del).toString();
	}
	
	public static StringBuffer append(StringBuffer sb, char[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static char[] add(char[] array, char objToAdd) {
		// Appends a single char at the end of a new array.
		char[] newArray = new char[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	public static int indexOf(char[] array, char value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(char[] array, int from, int len, char value) {
		// len is the exclusive end position, not a count.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static char[] removeValue(char[] array, char value) {
		// Removes only the first matching char and returns the input instance when none matches.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static char[] remove(char[] array, int index) {

		// Out-of-range indices throw with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			char[] newArray = new char[array.length - 1];

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static char[] add(char[] array, int index, char objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// An index past the end widens the array, leaving char 0 in the gap.
		int newLen = Math.max(array.length, index) + 1;
		char[] newArray = new char[newLen];
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static char[] addAll(char[] array, char[] objToAdd) {
		// Concatenates both arrays into a new one.
		int newLen = array.length + objToAdd.length;
		char[] newArray = new char[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	public static char[] addAll(char[] array, int index, char[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version, with char 0 in any gap before the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		char[] newArray = new char[newLen];
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static char[] initArray(int size, char value) {
		// Negative sizes are clamped to an empty array.
		return initArray(new char[size < 0 ? 0 : size], value);
	}
	
	public static char[] initArray(char[] array, char value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(char[] array, char value) {
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(char[] array, int start, int len, char value) {
		// End position is clamped to the array length before searching.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(char[] array, int start, int len, char value) {
		// Fills the clipped range in place.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

	
	// *************************************************************
	// * float[]
	// *************************************************************

	public static float[] subFromLen(float[] array, int from, int len) {
		// Result slots with no source element hold 0.0f.
		float[] newArray = new float[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(float[] array, String del) {
		// Floats use the standard Java text form, so 1 prints as 1.0.
		return append(new StringBuffer(), array, del).toString();
	}
	
	public static StringBuffer append(StringBuffer sb, float[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static float[] add(float[] array, float objToAdd) {
		// Appends a single float at the end of a new array.
		float[] newArray = new float[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	public static int indexOf(float[] array, float value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(float[] array, int from, int len, float value) {
		// Matching uses ==, so NaN never matches and this returns -1 even when the array holds
		// NaN, while 0.0f and -0.0f match each other.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static float[] removeValue(float[] array, float value) {
		// Because the search uses ==, asking to remove NaN returns the input array unchanged.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static float[] remove(float[] array, int index) {

		// Out-of-range indices throw with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			float[] newArray = new float[array.length - 1];

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static float[] add(float[] array, int index, float objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// An index past the end widens the array, leaving 0.0f in the gap.
		int newLen = Math.max(array.length, index) + 1;
		float[] newArray = new float[newLen];
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static float[] addAll(float[] array, float[] objToAdd) {
		// Concatenates both arrays into a new one.
		int newLen = array.length + objToAdd.length;
		float[] newArray = new float[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	public static float[] addAll(float[] array, int index, float[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version, with 0.0f in any gap before the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		float[] newArray = new float[newLen];
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static float[] initArray(int size, float value) {
		// Negative sizes are clamped to an empty array.
		return initArray(new float[size < 0 ? 0 : size], value);
	}
	
	public static float[] initArray(float[] array, float value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(float[] array, float value) {
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(float[] array, int start, int len, float value) {
		// End position is clamped; matching follows the == rules of indexOf, so NaN is never
		// found.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(float[] array, int start, int len, float value) {
		// Fills the clipped range in place.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	
	// *************************************************************
	// * double[]
	// *************************************************************

	public static double[] subFromLen(double[] array, int from, int len) {
		// Result slots with no source element hold 0.0.
		double[] newArray = new double[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}


	public static String toString(double[] array, String del) {
		// Doubles use the standard Java text form, so 1 prints as 1.0.
		return append(new StringBuffer(), array, del).toString();
	}
	
	public static StringBuffer append(StringBuffer sb, double[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return (sb);
	}

	
	public static double[] add(double[] array, double objToAdd) {
		// Appends a single double at the end of a new array.
		double[] newArray = new double[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	public static int indexOf(double[] array, double value) {
		return indexOf(array, 0, array.length, value);
	}

	public static int indexOf(double[] array, int from, int len, double value) {
		// Matching uses ==, so NaN is never found and 0.0 equals -0.0.
		for (int i = from; i < len; i++) {
			if (array[i] == value) {
				return (i);
			}
		}
		return (-1);
	}

	public static double[] removeValue(double[] array, double value) {
		// Removes the first == match only; NaN is never removed and the input instance comes back.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static double[] remove(double[] array, int index) {

		// Out-of-range indices throw with the length and index in the message.
		if ((index >= 0) && (index < array.length)) {
			double[] newArray = new double[array.length - 1];

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static double[] add(double[] array, int index, double objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// An index past the end widens the array, leaving 0.0 in the gap.
		int newLen = Math.max(array.length, index) + 1;
		double[] newArray = new double[newLen];
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static double[] addAll(double[] array, double[] objToAdd) {
		// Concatenates both arrays into a new one.
		int newLen = array.length + objToAdd.length;
		double[] newArray = new double[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	public static double[] addAll(double[] array, int index, double[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version, with 0.0 in any gap before the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		double[] newArray = new double[newLen];
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}


	public static double[] initArray(int size, double value) {
		// Negative sizes are clamped to an empty array.
		return initArray(new double[size < 0 ? 0 : size], value);
	}
	
	public static double[] initArray(double[] array, double value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}


	public static boolean contains(double[] array, double value) {
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static boolean contains(double[] array, int start, int len, double value) {
		// End position is clamped to the array length before searching.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static void initFromLen(double[] array, int start, int len, double value) {
		// Fills the clipped range in place.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	
	// *************************************************************
	// * Object[]
	// *************************************************************

	public static <T> T[] newObjArray(T[] array, int len) {
		// Uses the runtime component type of the given array, not T, so a String[] argument yields
		// a new String[]; only the type is read, so an empty array works as a template.
		Class<?> cls = array.getClass().getComponentType();
		T[] newArray;
		newArray = (T[]) Array.newInstance(cls, len);
		return (newArray);
	}
	

	public static <T> T[] subFromLen(T[] array, int from, int len) {
		T[] newArray;
		// The slice keeps the input's runtime type, and slots with no source element stay null.
		newArray = newObjArray(array, len);

		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}
		return (newArray);
	}

	
	public static <T> T[] add(T[] array, T objToAdd) {
		// Allocation through newObjArray keeps the runtime type, so an objToAdd that does not fit
		// that type makes the store throw ArrayStoreException.
		T[] newArray = newObjArray(array, array.length + 1);
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return (newArray);
	}

	
	public static <T> T[] collectionToArray(T[] array, Collection<T> col) {
		// The result length is fixed from col.size() before iterating, and collection elements
		// follow the array's elements in iteration order.
		T[] newArray = newObjArray(array, array.length + col.size());
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		
		int i = 0;
		// i counts from 0 and is offset by array.length, so the first collection element lands
		// right after the last array element.
		for (T t : col) {
			newArray[array.length + i] = t;
			i++;
		}
		
		return (newArray);
	}

	
	public static <T> int indexOf(T[] array, T value) {
		// Searches the whole array by passing array.length as the end bound.
		return indexOf(array, 0, array.length, value);
	}

	public static <T> int indexOf(T[] array, int from, int len, T value) {
		for (int i = from; i < len; i++) {
			// Identity is tested first, which also lets a null value match the first null element;
			// equals is called only when both sides are non-null, so null elements never cause a
			// NullPointerException.
			if (array[i] == value) {
				return (i);
			}
			if (((array[i] != null) && (value != null)) && (array[i].equals(value))) {
				return (i);
			}
		}
		return (-1);
	}

	public static <T> T[] removeValue(T[] array, T value) {
		// Matching is equals-based through indexOf, so an equal but distinct object is removed;
		// only the first match goes, and the same instance returns when nothing matches.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return (remove(array, indx));
		}
		return (array);
	}

	public static <T> T[] removeValues(T[] array, T[] values) {
		// A null array or null values returns array as given, which may itself be null.
		if ((array == null) || (values == null)) {
			return(array);
		}
		
		// Works on a resizable copy so the input array stays untouched; ArrayList.indexOf matches
		// by equals and handles null entries.
		List<T> al = new ArrayList<T>(Arrays.asList(array));
		// Each entry of values removes at most one remaining occurrence: {a, b, a} minus {a, a}
		// leaves {b}, while minus {a} leaves {b, a}.
		for (int i = 0; i < values.length; i++) {
			int ind = al.indexOf(values[i]);
			if (ind >= 0) {
				al.remove(ind);
			}
		}
		// Sizing the target exactly to the list and giving it the input's runtime type makes
		// toArray fill and return this array, so the element type is kept.
		T[] strA = newObjArray(array, al.size());
		return al.toArray(strA);
	}
	

	public static <T> T[] remove(T[] array, int index) {

		// Out-of-range indices throw; the shorter result keeps the input's runtime type.
		if ((index >= 0) && (index < array.length)) {
			T[] newArray = newObjArray(array, array.length - 1);

			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}

			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length - 1 - index);
			}
			return (newArray);
		} else {
			throw new IndexOutOfBoundsException(" " + array.length + "," + index);
		}
	}

	public static <T> T[] add(T[] array, int index, T objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// An index past the end widens the array, leaving nulls in the gap, with the input's
		// runtime type.
		int newLen = Math.max(array.length, index) + 1;
		T[] newArray = newObjArray(array, newLen);
		newArray[index] = objToAdd;
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length - index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (newArray);
	}

	public static <T> T[] addAll(T[] array, T[] objToAdd) {
		// Concatenation into an array of the first argument's runtime type, so elements of
		// objToAdd that do not fit it make the copy throw.
		int newLen = array.length + objToAdd.length;
		T[] newArray = newObjArray(array, newLen);
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
		}
		return (newArray);
	}

	public static <T> T[] addAll(T[] array, int index, T[] objToAdd) {
		if (index < 0) {
			throw new IndexOutOfBoundsException(" " + index);
		}
		// Same layout as the int version, with nulls in any gap before the inserted block.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		T[] newArray = newObjArray(array, newLen);
		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length, array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length, array.length
						- index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}
		return (newArray);
	}

	
	public static <T> T[] initArray(Class<T> cls, int size, T value) {
		
		// Array.newInstance gives the array cls as its runtime element type; a negative size is
		// clamped to 0.
		T[] newArray = (T[]) Array.newInstance(cls, size < 0 ? 0 : size);		
		return(initArray(newArray, value));
	}

	
	public static <T> T[] initArray(T[] array, T value) {
		// Every slot receives the same reference, so a mutable value is shared by all slots rather
		// than copied.
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return (array);
	}

	
	public static Object[] initArray2(Object[][] array, Object value) {
		// Fills every cell of every row, walking backwards; rows may differ in length, and the
		// outer array itself is returned typed as Object[].
		for (int i = array.length - 1; i >= 0; i--) {
			for (int j = array[i].length - 1; j >= 0; j--) {
				array[i][j] = value;
			}
		}
		return (array);
	}

	
	public static <T> boolean contains(T[] array, T value) {
		// Whole-array membership test using the identity-then-equals matching of indexOf.
		if (indexOf(array, 0, array.length, value) > -1) {
			return (true);
		}
		return (false);
	}

	
	public static <T> boolean contains(T[] array, int start, int len, T value) {
		// End position is clamped to the array length before searching.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1) {
			return (true);
		}
		return (false);
	}
	
	
	public static <T> void initFromLen(T[] array, int start, int len, T value) {
		// Fills the clipped range in place with the same reference.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}
	
	
	public static String toString(Object[] array, String del) {
		// Passes an empty string for nulls, so {"x", null, "y"} with "," gives "x,,y".
		return append(new StringBuffer(), array, del, "").toString();
	}
	
	public static StringBuffer append(StringBuffer sb, Object[] array, String del, String ifNull) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			
			// Non-null elements print through their own toString, while nulls are replaced by
			// ifNull.
			String s = (array[i] == null) ? ifNull : array[i].toString();
			sb.append(s);
		}
		return (sb);
	}

	
	public static String[] initArray(int size, String value) {
		// Routes a freshly allocated String[] to the generic in-place fill; negative sizes give an
		// empty array.
		return initArray(new String[size < 0 ? 0 : size], value);
	}

	
	public static String[] addAll(String[] array, Collection<?> collectionOfStrings) {
		String[] newArray;
		// The size is read before iterating; each element becomes its toString value while null
		// elements stay null, so the result is a String[] for a collection of any element type.
		int newLen = array.length + collectionOfStrings.size();
		newArray = new String[newLen];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		int i = array.length;
		Iterator<?> iter = collectionOfStrings.iterator();
		Object obj = null;
		while (iter.hasNext()) {
			obj = iter.next();
			newArray[i++] = (obj == null) ? null : obj.toString();
		}
		return (newArray);
	}


	public static int compare(int[] o1, int[] o2) {
		// Compares position by position up to the shorter length and returns the first non-zero
		// result of Util.compare; if all shared positions tie, the length difference decides, so
		// {1, 2} against {1, 2, 3} gives -1 and equal arrays give 0.
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			int j = Util.compare(o1[i], o2[i]);
			if (j != 0) {
				return (j);
			}
		}

		return (o1.length - o2.length);
	}

	public static int compare(long[] o1, long[] o2) {
		// Same ordering as the int version: first differing element decides, otherwise the shorter
		// array comes first.
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			int j = Util.compare(o1[i], o2[i]);
			if (j != 0) {
				return (j);
			}
		}

		return (o1.length - o2.length);
	}

	public static int compare(boolean[] o1, boolean[] o2) {
		// Same ordering as the int version, using Util.compare on each boolean pair, with length
		// difference breaking a tie.
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			int j = Util.compare(o1[i], o2[i]);
			if (j != 0) {
				return (j);
			}
		}

		return (o1.length - o2.length);
	}




	public static boolean[] copy(boolean[] array) {
		// A null or empty array is returned as the same instance rather than copied; otherwise a
		// new array of equal length receives each element.
		if ((array == null) || (array.length == 0)) {
			return (array);
		}

		boolean[] b = new boolean[array.length];
		for (int i = array.length - 1; i >= 0; i--) {
			b[i] = array[i];
		}
		return (b);
	}

	
	public static int[] copy(int[] array) {
		// Null or empty input comes back as the same instance; anything else is copied element by
		// element.
		if ((array == null) || (array.length == 0)) {
			return (array);
		}

		int[] b = new int[array.length];
		for (int i = array.length - 1; i >= 0; i--) {
			b[i] = array[i];
		}
		return (b);
	}

	
	public static long[] copy(long[] array) {
		// Null or empty input comes back as the same instance; anything else is copied element by
		// element.
		if ((array == null) || (array.length == 0)) {
			return (array);
		}

		long[] b = new long[array.length];
		for (int i = array.length - 1; i >= 0; i--) {
			b[i] = array[i];
		}
		return (b);
	}

	public static Object[] copy(Object[] array) {
		if ((array == null) || (array.length == 0)) {
			return (array);
		}

		// The copy is always created as Object[] whatever the input's runtime component type, and
		// it copies references, so the element objects are shared with the input.
		Object[] b = new Object[array.length];
		for (int i = array.length - 1; i >= 0; i--) {
			b[i] = array[i];
		}
		return (b);
	}
	
	public static <T> Set<T> toSet(T[] a) {
		// A null array yields null rather than an empty set.
		if (a == null) return null;
		
		// Sized from the array length; duplicates, judged by equals and hashCode, collapse into
		// one entry, and null elements collapse into a single null.
		Set<T> ret = new HashSet<T>(a.length);
		for (int i = 0; i < a.length; i++) {
			ret.add(a[i]);
		}
		return ret;
	}
}

package com.brilatec.android.reader.util.textselection;

import android.graphics.Color;
import android.text.TextUtils;

import de.akquinet.android.androlog.Log;

/**
 * The goal of this class is to assist formatting annotations. TextRanges
 * contains the start and end locations of text as well as optional formatting
 * information to help paint text highlights or other text formatting
 */
public class TextRange
{
	private static final String TAG = TextRange.class.getSimpleName();
	private String startLocation;
	private String endLocation;
	private Color color;


	/**
	 * Create a new TextRange object
	 * 
	 * @param strStartLocation
	 *            The bookmark of the start text location
	 * @param strEndLocation
	 *            The bookmark of the end text location
	 * @param color
	 *            The highlight color
	 * @throws IllegalArgumentException
	 *             If startLocation or endLocation is null or empty
	 */
	public TextRange(String strStartLocation, String strEndLocation, Color color) throws IllegalArgumentException
	{
		// Start is checked first, so an empty start throws before end is looked at. After
		// construction both locations are always non-empty.
		setStartLocation(strStartLocation);
		setEndLocation(strEndLocation);
		setColor(color);
	}


	/**
	 * Create a new TextRange object
	 * 
	 * @param strStartLocation
	 *            The bookmark of the start text location
	 * @param strEndLocation
	 *            The bookmark of the end text location
	 * @throws IllegalArgumentException
	 *             If startLocation or endLocation is null or empty
	 */
	public TextRange(String strStartLocation, String strEndLocation) throws IllegalArgumentException
	{
		this(strStartLocation, strEndLocation, null);
	}


	/**
	 * Compares bookmark strings as plain text, not by document order, and ignores color, matching
	 * hashCode.
	 */
	@Override
	public boolean equals(Object other)
	{
		boolean isEqual = true;

		if (other != this)
		{
			if (other == null || other.getClass() != getClass())
			{
				isEqual = false;
			}
			else if ((getStartLocation() == null) || (getEndLocation() == null))
			{
				isEqual = false;
			}
			else
			{
				TextRange otherTextRange = (TextRange) other;
				int nStartLocation = getStartLocation().compareTo(otherTextRange.getStartLocation());
				int nEndLocation = getEndLocation().compareTo(otherTextRange.getEndLocation());

				if (nStartLocation == 0 && nEndLocation == 0)
				{
					Log.d(TAG, "text ranges equal");
				}
				else
				{
					Log.d(TAG, "text ranges not equal");
					isEqual = false;
				}
			}
		}

		return isEqual;
	}


	@Override
	public int hashCode()
	{
		Log.d(TAG, "HashCode");
		int nHashStart = getStartLocation() == null ? 0 : getStartLocation().hashCode();
		int nHashEnd = getEndLocation() == null ? 0 : getEndLocation().hashCode();

		// Equivalent to 31 * (31 + start hash) + end hash. Start hash 1 and end hash 2 give 31 *
		// 32 + 2 = 994.
		int nHashTextRange = 31 + nHashStart;

		nHashTextRange = 31 * nHashTextRange + nHashEnd;

		return nHashTextRange;
	}


	/**
	 * Get the start location.
	 * 
	 * @return the start location
	 */
	public String getStartLocation()
	{
		return startLocation;
	}


	/**
	 * Set the start location.
	 * 
	 * @param strStartLocation
	 *            the startLocation to set
	 * @throws IllegalArgumentException
	 *             If strStartLocation is null or empty
	 */
	private void setStartLocation(String strStartLocation) throws IllegalArgumentException
	{
		if (TextUtils.isEmpty(strStartLocation))
		{
			throw new IllegalArgumentException("startLocation was null or empty");
		}
		else
		{
			startLocation = strStartLocation;
		}
	}


	/**
	 * Get the end location.
	 * 
	 * @return the end location
	 */
	public String getEndLocation()
	{
		return endLocation;
	}


	/**
	 * Set the end location.
	 * 
	 * @param strEndLocation
	 *            the endLocation to set
	 * @throws IllegalArgumentException
	 *             If strEndLocation is null or empty
	 */
	private void setEndLocation(String strEndLocation) throws IllegalArgumentException
	{
		if (TextUtils.isEmpty(strEndLocation))
		{
			throw new IllegalArgumentException("endLocation was null or empty");
		}
		else
		{
			endLocation = strEndLocation;
		}
	}


	/**
	 * @return the color
	 */
	public Color getColor()
	{
		return color;
	}


	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(Color color)
	{
		this.color = color;
	}

	/**
	 * Each value describes range1 relative to range2: Subset means range1 lies inside range2.
	 */
	public static enum SetComparison {
		Disjoint, // no intersection
		Equivalent, // identical ranges
		Superset, // overlaps entirety of range & endpoints outside range
		Subset, // entirety of range is enclosed by range & endpoints inside
				// range
		Intersection, // partially in range & maybe some not overlapping
		Adjoined // one's endpoint touches other
	}

	/**
	 * Uses the native bookmark order and expects each range's start not to be after its end.
	 */
	public static SetComparison compareSets(TextRange range1, TextRange range2)
	{
		SetComparison result = SetComparison.Disjoint;
		String location1start = range1.getStartLocation();
		String location2start = range2.getStartLocation();
		String location1end = range1.getEndLocation();
		String location2end = range2.getEndLocation();
		int startCompare = Location.compareLocations(location1start, location2start);
		int endCompare = Location.compareLocations(location1end, location2end);

		if (startCompare == 0)
		{
			if (endCompare == 0)
			{
				result = SetComparison.Equivalent;
			}
			else if (endCompare < 0)
			{
				result = SetComparison.Subset;
			}
			else if (endCompare > 0)
			{
				result = SetComparison.Superset;
			}
		}
		else if (startCompare < 0)
		{
			// range1 starts earlier and ends at or after range2's end, so it covers range2.
			if (endCompare >= 0)
			{
				result = SetComparison.Superset;
			}
			else if (endCompare < 0)
			{
				// Both ends are earlier, so range1's end compared with range2's start tells
				// overlap, touch or gap.
				int endCompare2 = Location.compareLocations(location1end, location2start);
				if (endCompare2 > 0)
				{
					result = SetComparison.Intersection;
				}
				else if (endCompare2 == 0)
				{
					result = SetComparison.Adjoined;
				}
				else if (endCompare2 < 0)
				{
					result = SetComparison.Disjoint;
				}
			}
		}
		else if (startCompare > 0)
		{
			// range1 starts later and ends no later, so it lies inside range2.
			if (endCompare <= 0)
			{
				result = SetComparison.Subset;
			}
			else if (endCompare > 0)
			{
				// Mirror case: range1's start compared with range2's end tells overlap, touch or
				// gap.
				int startCompare2 = Location.compareLocations(location1start, location2end);
				if (startCompare2 < 0)
				{
					result = SetComparison.Intersection;
				}
				else if (startCompare2 == 0)
				{
					result = SetComparison.Adjoined;
				}
				else if (startCompare2 > 0)
				{
					result = SetComparison.Disjoint;
				}
			}
		}
		return result;
	}

	public static boolean intersects(TextRange range1, TextRange range2)
	{
		boolean result = false;
		SetComparison comp = compareSets(range1, range2);
		switch (comp)
		{
			case Equivalent:
			case Superset:
			case Subset:
			case Intersection:
			// Ranges that only touch at one bookmark count as intersecting.
			case Adjoined:
				result = true;
				break;
			case Disjoint:
				result = false;
				break;
			default:
				Log.w(TAG, "Unexpected value of TextRange.SetComparison: " + comp);
				assert (false);
		}
		return result;
	}

	/**
	 * Spans the earliest start to the latest end, even across a gap. For example, disjoint [a,b]
	 * and [c,d] give [a,d].
	 */
	public static TextRange union(TextRange range1, TextRange range2)
	{
		String location1Start = range1.getStartLocation();
		String location2Start = range2.getStartLocation();
		String start;
		int startCompare = Location.compareLocations(location1Start, location2Start);
		// When the starts compare equal, range2's bookmark is used; the same holds for ends below.
		if (startCompare < 0)
		{
			start = location1Start; // location1Start is smallest
		}
		else
		{
			start = location2Start; // location2Start is smallest
		}

		String location1End = range1.getEndLocation();
		String location2End = range2.getEndLocation();
		String end;
		int endCompare = Location.compareLocations(location1End, location2End);
		if (endCompare > 0)
		{
			end = location1End; // location1End is biggest
		}
		else
		{
			end = location2End; // location2End is biggest
		}
		return new TextRange(start, end);
	}
}

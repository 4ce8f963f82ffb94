/*
 * Maps between section numbers and list positions using a table of section start positions, built
 * once in the constructor. Both arrays passed in are kept as they are, not copied, so they must
 * not change afterwards.
 */
package cn.quavobex.view;

import android.widget.SectionIndexer;

/**
 * SectionIndexer over a list already grouped by section: counts[i] rows of sections[i] follow
 * one another in section order.
 */
public class CustomSectionIndexer implements SectionIndexer {

	private final String[] mSections;
	/** First position of each section. */
	private final int[] mPositions;
	private final int[] mCounts;

	public CustomSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mCounts = counts;
		// Running totals: counts {2, 0, 3} give starts {0, 2, 2}.
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/** The first position of the section, or -1 if it has no rows or does not exist. */
	@Override
	public int getPositionForSection(int section) {
		// An empty section shares its start position with the next section, so it gets -1 instead.
		if (section < 0 || section >= mCounts.length || mCounts[section] == 0) {
			return -1;
		}
		return mPositions[section];
	}

	/** The section holding the position; a position past the end gives the last section. */
	@Override
	public int getSectionForPosition(int position) {
		for (int i = 0; i < mCounts.length; i++) {
			// With counts {2, 0, 3}, position 2 fails for section 0 (2 < 2) and for section 1 (2 <
			// 2), then lands in section 2 (2 < 5).
			if (position < mPositions[i] + mCounts[i]) {
				return i;
			}
		}
		// With no sections at all this returns -1.
		return mCounts.length - 1;
	}
}

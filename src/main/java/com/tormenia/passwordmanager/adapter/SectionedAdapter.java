/*
 * Every lookup walks the sections in order and skips those without rows. It takes each skipped
 * section's header plus rows off the position until the position falls inside one section, where 0
 * is its header and 1..rows its rows. View types are handed out in blocks: headers take 0, and
 * each section's row types follow the blocks of all sections before it. Sections can only be
 * appended, so their order is the order they were added.
 */
package com.tormenia.passwordmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the row adapters of its sections into one list, each section's rows under a header row
 * built by getHeaderView. A section without rows shows no header.
 */
abstract public class SectionedAdapter extends BaseAdapter {
	/**
	 * Header rows always report this type, so row types start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	protected LayoutInflater mInflater;
	private List<Section> mSections = new ArrayList<Section>();

	public SectionedAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void addSection(String caption, Adapter rows) {
		mSections.add(new Section(caption, rows));
	}

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (Section section : mSections) {
			int rows = section.mAdapter.getCount();
			if (rows > 0) {
				// The extra 1 is the header. For example, sections of 3, 0 and 2 rows give (3+1) +
				// (2+1) = 7 positions.
				count += rows + 1;
			}
		}
		return count;
	}

	/**
	 * The Section at a header row, the row adapter's item elsewhere.
	 */
	@Override
	public Object getItem(int position) {
		for (Section section : mSections) {
			int rows = section.mAdapter.getCount();
			if (rows == 0) {
				continue;
			}
			if (position == 0) {
				return section;
			}
			// With sections of 3 and 2 rows, position 5 fails this test in the first section
			// (positions 0..3). It becomes 5 - 4 = 1 in the second section, which is that
			// adapter's row 0.
			if (position <= rows) {
				return section.mAdapter.getItem(position - 1);
			}
			position -= rows + 1;
		}
		// Positions past the last row give null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the flat position, so ids shift whenever a section's row count changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Empty sections still add their type count, to match the offsets that getItemViewType
		// reserves for them.
		int count = 1;
		for (Section section : mSections) {
			count += section.mAdapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : mSections) {
			int rows = section.mAdapter.getCount();
			if (rows > 0) {
				if (position == 0) {
					return TYPE_SECTION_HEADER;
				}
				if (position <= rows) {
					int type = section.mAdapter.getItemViewType(position - 1);
					// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted.
					// Otherwise, if the first section has 2 types, the second section's type 1
					// maps to 1 + 2 + 1 = 4.
					return type < 0 ? type : typeOffset + type;
				}
				position -= rows + 1;
			}
			// The offset moves past every section, empty or not, so a section's types do not
			// change when an earlier section becomes empty.
			typeOffset += section.mAdapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are never enabled, so not all items are.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Section section : mSections) {
			int rows = section.mAdapter.getCount();
			if (rows == 0) {
				continue;
			}
			if (position == 0) {
				return false;
			}
			if (position <= rows) {
				// A row adapter that is not a ListAdapter has no isEnabled, so its rows count as
				// enabled.
				return !(section.mAdapter instanceof ListAdapter) || ((ListAdapter) section.mAdapter).isEnabled(position - 1);
			}
			position -= rows + 1;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int index = 0; index < mSections.size(); index++) {
			Section section = mSections.get(index);
			int rows = section.mAdapter.getCount();
			if (rows == 0) {
				continue;
			}
			if (position == 0) {
				// The index counts empty sections too, since it is the position in mSections.
				return getHeaderView(section.mCaption, index, convertView, parent);
			}
			if (position <= rows) {
				// The convertView goes to the row adapter unchanged; ListView offers only views of
				// the same view type, so it came from this block.
				return section.mAdapter.getView(position - 1, convertView, parent);
			}
			position -= rows + 1;
		}
		return null;
	}

	/**
	 * getItem returns this object for header rows, and the caller reads the caption from it.
	 */
	public class Section {
		private String mCaption;
		private Adapter mAdapter;

		Section(String caption, Adapter adapter) {
			mCaption = caption;
			mAdapter = adapter;
		}

		public String getCaption() {
			return mCaption;
		}
	}
}

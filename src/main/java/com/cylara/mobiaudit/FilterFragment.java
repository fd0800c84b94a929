/*
 * Builds a checklist of filter values for the survey inbox, grouped into three pinned-header
 * sections: the distinct cities, locations and survey names found across all surveys from
 * SurveyListManager. onCreateView rebuilds filterItems and sections, ticking each value already
 * present in the stored filters. The adapter renders straight from filterItems, and list clicks
 * flip each item's checked flag. The checked state goes back to the store through setFilters when
 * the user applies or when the fragment pauses. Clearing resets the store and sets skipSave, so
 * the following onPause does not write the old selections back.
 */
package com.cylara.mobiaudit;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.AmazingAdapter;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FilterFragment extends ListFragment implements Titled, MailboxListener {

	/**
	 * One selectable row: key is the raw survey value written back to the store, while text is its
	 * HTML-rendered form, used both for display and for sorting.
	 */
	public class FilterItem {
		public Spanned text;
		public String key;
		public FilterSection section;
		public boolean checked = false;
	}

	/**
	 * A header group: offset is the index of its first item in the flat filterItems list and count
	 * is its number of items, so a section covers positions offset to offset+count-1.
	 */
	public class FilterSection {
		public int count;
		public int offset;
		public String title;
		public String key;
	}

	/**
	 * Orders items by their rendered text rather than by the raw key, so the order follows what
	 * the user sees.
	 */
	public class FilterItemComparator implements Comparator<FilterItem> {
		public int compare(FilterItem object1, FilterItem object2) {
			return object1.text.toString().compareTo(object2.text.toString());
		}
	}

	/**
	 * Flat list of all items, one section after another; list positions index it directly.
	 */
	ArrayList<FilterItem> filterItems;
	ArrayList<FilterSection> sections;
	SurveyListManager store = SurveyListManager.getInstance();
	LayoutInflater inflater;
	float density;
	/**
	 * Set by the clear action and consumed by the next onPause.
	 */
	private boolean skipSave;

	private String translate(String key) {
		return StringManager.getInstance().getString(key);
	}

	private void updateMenuTitles(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.menu_clear);
		item.setTitle(translate("R.string.button_clear"));

		item = menu.findItem(R.id.menu_apply);
		item.setTitle(translate("R.string.button_apply_filter"));

	}

	private void highlightItem(ViewGroup background) {
		background.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.item_pressed));
		CheckBox checkBox = (CheckBox) background.findViewById(R.id.checkbox);
		checkBox.setChecked(true);
		checkBox.setVisibility(View.VISIBLE);
	}

	private void unhighlightItem(ViewGroup background) {
		background.setBackgroundColor(getResources()
				.getColor(R.color.listbg));
		CheckBox checkBox = (CheckBox) background.findViewById(R.id.checkbox);
		checkBox.setChecked(false);
		checkBox.setVisibility(View.GONE);
	}

	/**
	 * The position maps straight into filterItems because the adapter's count is exactly
	 * filterItems.size(). The row is restyled at once instead of waiting for the list to redraw.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		FilterItem item = filterItems.get(position);
		item.checked = !item.checked;

		ViewGroup background = (ViewGroup) v.findViewById(R.id.background);
		if (item.checked)
			highlightItem(background);
		else
			unhighlightItem(background);
	}

	/**
	 * Hands the whole item list to the store, with each item carrying its section and checked
	 * state, then returns to the inbox.
	 */
	void applyFilters() {
		store.setFilters(filterItems);
		MobiAudit m = (MobiAudit) getActivity();
		m.openInbox(true);
	}

	@Override
	public String getTitle() {
		return translate("R.string.title_inbox_filter");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.filters_fragment, menu);
		updateMenuTitles(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MobiAuditApplication.clearPauseTime();
		setHasOptionsMenu(true);

		density = getActivity().getResources().getDisplayMetrics().density;

		View v = inflater.inflate(R.layout.filters_layout, container, false);

		this.inflater = inflater;

		// Rebuilt on every view creation, so checked state comes only from the stored filters and
		// not from clicks on an earlier view.
		filterItems = new ArrayList<FilterItem>();

		ArrayList<FilterItem> items;
		items = new ArrayList<FilterItem>();
		sections = new ArrayList<FilterSection>();
		int j = 0;

		ArrayList<Survey> surveys = store.getAllSurveys();
		// Hash sets drop duplicates, so a city shared by several surveys yields one row. Their
		// iteration order is arbitrary, which is why each section is sorted.
		HashSet<String> _cities = new HashSet<String>();
		HashSet<String> _locations = new HashSet<String>();
		HashSet<String> _names = new HashSet<String>();

		for (Survey survey : surveys) {
			_cities.add(survey.getCity());
			_locations.add(survey.getLocation());
			_names.add(survey.getName());
		}

		FilterItemComparator c = new FilterItemComparator();
		HashMap<String, HashSet<String>> filters = store.getFilters();

		// A section that was never stored comes back null and is replaced by an empty set, leaving
		// all of its items unchecked.
		HashSet<String> cities = filters.get("CITY");
		if (cities == null)
			cities = new HashSet<String>();

		// This lookup and section.key below use the same string, trailing space included, so a
		// stored filter is found only while both stay identical.
		HashSet<String> locations = filters.get("LOCATION ");
		if (locations == null)
			locations = new HashSet<String>();

		HashSet<String> names = filters.get("SURVEY");
		if (names == null)
			names = new HashSet<String>();

		FilterSection section;
		FilterItem item;

		section = new FilterSection();
		section.title = translate("R.string.title_filter_city");
		section.key = "CITY";

		for (String value : _cities.toArray(new String[0])) {
			item = new FilterItem();
			item.text = Html.fromHtml(StringUtils.unescapeAndEncode(value));
			item.key = value;
			item.section = section;
			item.checked = cities.contains(value);
			items.add(item);
		}

		// Each section is sorted on its own before it is appended, which keeps sections contiguous
		// in filterItems as the offsets require.
		Collections.sort(items, c);
		filterItems.addAll(items);
		// Starts an empty list so the next section's items are not mixed with those already
		// appended.
		items = new ArrayList<FilterItem>();
		section.count = _cities.size();
		// Offsets accumulate from j: with 3 cities, 2 locations and 4 names the sections start at
		// 0, 3 and 5, and j ends at 9, which equals filterItems.size().
		section.offset = j;
		j += _cities.size();

		sections.add(section);

		section = new FilterSection();
		section.title = translate("R.string.title_filter_location");
		section.key = "LOCATION ";

		for (String value : _locations.toArray(new String[0])) {
			item = new FilterItem();
			item.text = Html.fromHtml(StringUtils.unescapeAndEncode(value));
			item.key = value;
			item.section = section;
			item.checked = locations.contains(value);
			items.add(item);
		}

		Collections.sort(items, c);
		filterItems.addAll(items);
		items = new ArrayList<FilterItem>();
		section.count = _locations.size();
		section.offset = j;
		j += _locations.size();

		sections.add(section);

		section = new FilterSection();
		section.title = translate("R.string.title_filter_name");
		section.key = "SURVEY";

		for (String value : _names.toArray(new String[0])) {
			item = new FilterItem();
			item.text = Html.fromHtml(StringUtils.unescapeAndEncode(value));
			item.key = value;
			item.section = section;
			item.checked = names.contains(value);
			items.add(item);
		}

		Collections.sort(items, c);
		filterItems.addAll(items);
		section.count = _names.size();
		section.offset = j;
		j += _names.size();

		sections.add(section);

		AmazingListView list = (AmazingListView) v
				.findViewById(android.R.id.list);
		View header = inflater.inflate(R.layout.filter_list_header, list, false);
		// The pinned header is one separate view that configurePinnedHeader retitles for whichever
		// section is at the top.
		list.setPinnedHeaderView(header);

		AmazingAdapter adapter = new AmazingAdapter() {
			@Override
			public int getCount() {
				return filterItems.size();
			}

			@Override
			public Object getItem(int position) {
				return filterItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			protected void onNextPageRequested(int position) {

			}

			@Override
			public View getAmazingView(int position, View convertView, ViewGroup parent) {
				FilterItem it = filterItems.get(position);
				// A new row is inflated on every call and convertView is ignored, so highlight
				// state is always set fresh from it.checked.
				View v = FilterFragment.this.inflater.inflate(R.layout.filter_list_item, null);

				TextView label = (TextView) v.findViewById(R.id.filterItemText);
				ViewGroup background = (ViewGroup) v
						.findViewById(R.id.background);
				label.setText(it.text);

				if (it.checked)
					highlightItem(background);
				else
					unhighlightItem(background);

				return v;
			}

			@Override
			public void configurePinnedHeader(View header, int position, int alpha) {
				TextView lSectionHeader = (TextView) header
						.findViewById(R.id.header);
				lSectionHeader.setText(sections.get(getSectionForPosition(
						position)).title);
				// alpha goes into the top byte of both text and background colour
				lSectionHeader.setTextColor(alpha << 24 | (0x00ffffff));
				// With alpha 255 the text is opaque white and the background is the opaque accent
				// colour; with 0 both vanish. The accent's own alpha byte is masked off before the
				// new one is applied.
				header.setBackgroundColor(alpha << 24
						| (getResources().getColor(R.color.color_accent) & 0x00ffffff));
			}

			// Shows the section title on rows flagged as a section's first; on other rows the
			// header container is hidden entirely.
			@Override
			protected void bindSectionHeader(View header, int position, boolean displaySectionHeader) {
				if (displaySectionHeader) {
					header.findViewById(R.id.header_container)
							.setVisibility(View.VISIBLE);
					TextView lSectionHeader = (TextView) header
							.findViewById(R.id.header);
					lSectionHeader.setVisibility(View.VISIBLE);
					FilterSection section = sections
							.get(getSectionForPosition(position));
					lSectionHeader.setTextColor(Color.WHITE);
					lSectionHeader.setText(section.title);
				} else {
					header.findViewById(R.id.header_container).setVisibility(
							View.GONE);
				}
			}

			// Returns -1 for a section index past the three built, otherwise the section's first
			// position.
			public int getPositionForSection(int section) {
				if (sections.size() <= section)
					return -1;

				return sections.get(section).offset;
			}

			// indexOf falls back to Object.equals, which is reference identity. This works because
			// every item holds the very section object stored in sections.
			public int getSectionForPosition(int position) {
				return sections.indexOf((filterItems.get(position).section));
			}

			public Object[] getSections() {
				return sections.toArray();
			}
		};

		setListAdapter(adapter);

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clearing skips applyFilters: the store is reset, and skipSave stops onPause from writing
		// the on-screen selections over the cleared state.
		if (item.getItemId() == R.id.menu_clear) {
			skipSave = true;
			store.resetFilters();

			MobiAudit m = (MobiAudit) getActivity();
			m.openInbox(true);
		} else if (item.getItemId() == R.id.menu_apply) {
			applyFilters();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any pause other than the one following a clear saves the current selections. The flag is
	 * reset so that later pauses save again.
	 */
	@Override
	public void onPause() {
		// after a reset the cleared filters must not be overwritten
		if (!skipSave)
			store.setFilters(filterItems);
		else
			skipSave = false;

		super.onPause();
	}

	@Override
	public void onResume() {
		// The cast requires the host to be MobiAudit; any other host activity would throw
		// ClassCastException here, as it would in applyFilters and the clear action.
		MobiAudit m = (MobiAudit) getActivity();
		m.filtersFragment = this;
		super.onResume();
	}

	@Override
	public int getNavItemId() {
		return 50;
	}
}

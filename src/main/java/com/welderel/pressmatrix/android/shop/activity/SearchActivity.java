/*
 * Searches the text of magazine editions and shows the hits as an expandable list, with one group
 * per edition title and one row per matching article. A query comes either from the intent's
 * ACTION_SEARCH extra or from pressing Enter in the input field. doSearch records the edition id
 * and query in the process-wide SearchResultDataHolder and starts a SearchTask. The results are
 * handed to updateResultList, which fills the adapter's title list and its title-to-hits map.
 * Because the holder survives activity recreation, onCreate can restore an earlier result list for
 * the same edition. Tapping a row opens MagazinReaderActivity with the hit's fields and the
 * serialized hits of its edition.
 */
package com.welderel.pressmatrix.android.shop.activity;

import android.app.ExpandableListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.flurry.android.FlurryAgent;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.contentprovider.SearchSuggestionProvider;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.task.SearchTask;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Utils;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends ExpandableListActivity {
	/**
	 * Intent extra naming the edition to search; onCreate reads it as a long, and a missing extra
	 * becomes 0.
	 */
	public static final String INTENT_KEY_EMAG_ID = "com.welderel.pressmatrix.android.reader.activity.SearchActivity.eMagId";

	private static final String LOG_TAG = ExpandableListActivity.class.getSimpleName();
	private static final String TITLE = "TITLE";

	/**
	 * Edition id read from the intent in onCreate; doSearch copies it into the holder so a later
	 * instance can tell whether the stored results belong to it.
	 */
	public long mEmagId;
	private EditText mSearchInput;
	private LayoutInflater mInflater;
	private SearchResultDataHolder mSearchResultDataHolder;
	private ExpandableListView mListView;
	/**
	 * Created once per activity and reused by every updateResultList call, which clears and
	 * refills its collections in place.
	 */
	private final SearchResultExpandableListAdapter mSearchResultExpandableListAdapter = new SearchResultExpandableListAdapter();

	/**
	 * One instance per process, created on the first getInstance call and never cleared here, so
	 * it outlives every SearchActivity instance. It holds the query and hits of one edition only.
	 */
	private static class SearchResultDataHolder {

		private static SearchResultDataHolder mInstance;

		public long mEmagId;
		public String mQuery;
		/**
		 * Each entry holds one edition's hits, which updateResultList reads under the keys TITLE
		 * and "RESOURCES".
		 */
		public ArrayList<HashMap<String, Object>> mEmagsResults;

		public static SearchResultDataHolder getInstance() {
			if (mInstance == null) {
				mInstance = new SearchResultDataHolder();
			}
			return mInstance;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.applyScreenOrientation(this);

		setContentView(R.layout.activity_search_list);

		mSearchResultDataHolder = SearchResultDataHolder.getInstance();
		mListView = getExpandableListView();

		getExpandableListView().setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));

		// The listener reads hits back from the adapter by group and child position, so it depends
		// on the adapter holding the same data the list shows.
		mListView.setOnChildClickListener(new OnSearchResultClickListener());

		initSearchInputField();

		// Prepares the shared UI blocker for this activity; displayProgressDialog later shows and
		// dismisses it.
		PressMatrixApplication.setUpUiBlocker(this);

		Intent intent = getIntent();
		// 0 stands for a missing extra. Earlier results are only restored when an id was passed
		// and a previous search in that same edition has stored results.
		mEmagId = intent.getLongExtra(INTENT_KEY_EMAG_ID, 0);
		// check, if we have already search results - eg. on screen rotate
		if (mEmagId != 0 && mEmagId == mSearchResultDataHolder.mEmagId && mSearchResultDataHolder.mEmagsResults != null) {
			mSearchInput.setText(mSearchResultDataHolder.mQuery);
			updateResultList(mSearchResultDataHolder.mEmagsResults);
			dismissKeyboard();
		}

		// Runs after the restore block, so an ACTION_SEARCH intent always starts a fresh search
		// with its query, even when results were restored just above.
		if (isAllIssueSearch()) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
			mSearchInput.setText(query);
		}

		String labelText = getString(R.string.search_label);
		// The label is shown only when the string resource is non-empty; otherwise it keeps its
		// layout visibility.
		if (labelText != null && !labelText.equalsIgnoreCase("")) {
			TextView textViewLabel = (TextView) findViewById(R.id.search_activity_text_view_label);
			textViewLabel.setText(labelText);
			textViewLabel.setVisibility(View.VISIBLE);
		}
	}

	private void initSearchInputField() {
		mSearchInput = (EditText) findViewById(R.id.search_activity_edit_text_search);
		if (isAllIssueSearch()) {
			mSearchInput.setHint(R.string.search_hint);
		} else {
			mSearchInput.setHint(R.string.search_hint_single);
		}
		mSearchInput.setOnKeyListener(new View.OnKeyListener() {

			// Returns true only for the Enter key-up, so that event is consumed even when the
			// field is empty and no search runs. Every other key, including Enter key-down,
			// returns false and reaches the field as usual.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean returnValue = true;

				// If the event is a key-up event on the "enter" button
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					String searchInput = mSearchInput.getText().toString();
					if (searchInput.length() > 0) {
						doSearch(searchInput);
					}
				} else {
					returnValue = false;
				}

				return returnValue;
			}
		});
	}

	/**
	 * True only when the launching intent's action is ACTION_SEARCH; any other or missing action
	 * means a single-edition search, which also selects the hint in initSearchInputField.
	 */
	private boolean isAllIssueSearch() {
		String action = getIntent().getAction();
		return (action != null && action.equals(Intent.ACTION_SEARCH));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each onStart opens an analytics session that the matching onStop closes.
		FlurryAgent.onStartSession(this, PressMatrixApplication.getStringValue("flurry_api_key"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void doSearch(String query) {
		// Stores the edition id and query before the search starts, so a recreated activity's
		// onCreate can match them against the stored results and refill the input field.
		mSearchResultDataHolder.mEmagId = mEmagId;
		mSearchResultDataHolder.mQuery = query;
		new SearchTask(this).execute(query);
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
		// Saves the query for the recent-suggestions provider; the second argument is the optional
		// line shown beneath it, left empty here.
		suggestions.saveRecentQuery(query, null);

		dismissKeyboard();
	}

	private void dismissKeyboard() {
		// Sets the window's soft input state to hidden instead of hiding the keyboard through the
		// input method manager.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void displayProgressDialog(boolean show) {
		if (show) {
			PressMatrixApplication.showUiBlocker(true);
		} else {
			PressMatrixApplication.dismissUiBlocker();
		}
	}

	/**
	 * Stores the list in the holder for a later restore, then rebuilds the adapter: each entry's
	 * TITLE becomes a group and its "RESOURCES" list becomes that group's children, keyed by the
	 * title string. Every entry needs a non-null TITLE, because toString is called on it. The
	 * inflater is fetched here and the adapter's view methods use it, so those methods work only
	 * after this method has run once.
	 */
	public void updateResultList(ArrayList<HashMap<String, Object>> allEmagsResults) {
		mSearchResultDataHolder.mEmagsResults = allEmagsResults;
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Clearing both collections before refilling keeps the group positions in mEmags aligned
		// with the map for the new results.
		mSearchResultExpandableListAdapter.mEmagResults.clear();
		mSearchResultExpandableListAdapter.mEmags.clear();

		for (HashMap<String, Object> emagResult : allEmagsResults) {
			mSearchResultExpandableListAdapter.mEmagResults.put(emagResult.get(TITLE).toString(), (ArrayList<SearchResult>) emagResult
					.get("RESOURCES"));
			mSearchResultExpandableListAdapter.mEmags.add(emagResult.get(TITLE).toString());
		}

		setListAdapter(mSearchResultExpandableListAdapter);

		// if only search results from one edition - expand the edition group
		if (allEmagsResults.size() == 1) {
			getExpandableListView().expandGroup(0);
		}
	}

	private class ViewHolder {

		public TextView articleText;
		public ImageView imageView;
	}

	/**
	 * Shows the no-result label and hides the list when isEmpty is true, and does the reverse when
	 * it is false, so exactly one of the two is visible.
	 */
	public void setEmptyResult(boolean isEmpty) {

		LinearLayout searchContainer = (LinearLayout) findViewById(R.id.search_container);
		TextView title = (TextView) searchContainer.findViewById(R.id.no_search_result_label);
		title.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

		mListView.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Groups are edition titles in mEmags order; children are looked up in mEmagResults by that
	 * title. Positions are used directly as ids.
	 */
	public class SearchResultExpandableListAdapter extends BaseExpandableListAdapter {

		private final ArrayList<String> mEmags = new ArrayList<String>();
		private final HashMap<String, ArrayList<SearchResult>> mEmagResults = new HashMap<String, ArrayList<SearchResult>>();

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Maps the group position to its title first, then picks the child from that title's
			// list.
			String emagTitle = mEmags.get(groupPosition);
			return mEmagResults.get(emagTitle).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String emagTitle = mEmags.get(groupPosition);
			return mEmagResults.get(emagTitle).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mEmagResults.get(mEmags.get(groupPosition));
		}

		@Override
		public int getGroupCount() {
			return mEmagResults.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in its tag, so the view lookups run only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_search_article_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.activity_search_article_item_image_view);
				viewHolder.articleText = (TextView) convertView.findViewById(R.id.activity_search_article_item_text_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SearchResult searchResult = (SearchResult) getChild(groupPosition, childPosition);

			String fullPath = (String) searchResult.getArticles().get(2);
			// The thumbnail path joins field 4 directly to "generated/" and the file name of field
			// 2. For example, field 4 "/data/ed1/" and field 2 "pages/p12.jpg" give
			// "/data/ed1/generated/p12.jpg", so field 4 needs a trailing separator.
			String generatedPath = (String) searchResult.getArticles().get(4) + "generated/" + fullPath.substring(fullPath.lastIndexOf("/") + 1);
			viewHolder.imageView.setImageBitmap(BitmapLoader.getDecryptedBitmap(generatedPath));

			String partialArticleText = (String) searchResult.getArticles().get(6);
			// Setting the text as SPANNABLE lets the next line cast it to Spannable and attach
			// highlight spans.
			viewHolder.articleText.setText(partialArticleText, BufferType.SPANNABLE);
			Spannable articleSpannable = (Spannable) viewHolder.articleText.getText();
			String searchPhrase = (String) searchResult.getArticles().get(7);

			// highlight every occurrence of the search phrase
			int currentPos = partialArticleText.toLowerCase().indexOf(searchPhrase, 0);
			// The text is lower-cased but the phrase is used as given, so a match is found only
			// where the phrase equals the lower-cased text.
			while (currentPos >= 0) {
				articleSpannable.setSpan(new BackgroundColorSpan(Color.BLUE), currentPos, (currentPos + searchPhrase.length()),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The next search starts one past the last match, so overlapping matches are
				// marked too: in "aaa" the phrase "aa" gets spans at 0 and 1.
				currentPos = partialArticleText.toLowerCase().indexOf(searchPhrase, (currentPos + 1));
			}

			// Measures the text view with a zero spec, which is MeasureSpec.UNSPECIFIED, after the
			// spans are set.
			viewHolder.articleText.measure(0, 0);

			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Inflates a new group view on every call without reusing convertView. The count label
			// is the group's child count followed by a space and the results string, so three hits
			// read "3 " plus that string.
			View editionSearchResultView = mInflater.inflate(R.layout.activity_search_list_item, null);
			((TextView) editionSearchResultView.findViewById(R.id.activity_search_result_emag_title)).setText(mEmags.get(groupPosition));
			((TextView) editionSearchResultView.findViewById(R.id.activity_search_result_count)).setText(getChildrenCount(groupPosition)
					+ " " + getString(R.string.results));

			return editionSearchResultView;
		}

		@Override
		public boolean hasStableIds() {
			// The ids are positions, which stay tied to the same items only until updateResultList
			// replaces the data.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	private class OnSearchResultClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Reads the tapped hit back from the adapter and copies its fields into extras for the
			// reader.
			SearchResult searchResult = (SearchResult) mSearchResultExpandableListAdapter.getChild(groupPosition, childPosition);
			Bundle bundle = new Bundle();
			bundle.putLong(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, searchResult.mEmagId);
			// The stored page number is passed minus one, so a hit on page 5 opens with 4. Field 3
			// must hold an Integer here, and field 0 a Long below, or the unboxing cast throws.
			bundle.putInt(MagazinReaderActivity.INTENT_KEY_PAGE_NUMBER, (Integer) searchResult.getArticles().get(3) - 1);
			bundle.putString(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, (String) searchResult.getArticles().get(4));
			bundle.putLong(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID, (Long) searchResult.getArticles().get(0));
			bundle.putInt(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE, (Integer) searchResult.getArticles().get(1));
			bundle.putString(MagazinReaderActivity.INTENT_KEY_HTML_CONTENT, (String) searchResult.getArticles().get(8));
			bundle.putString(MagazinReaderActivity.INTENT_KEY_SEARCH_PHRASE, (String) searchResult.getArticles().get(7));
			bundle.putInt(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, MagazinReaderActivity.OPENED_FROM_SEARCH);
			// Looks up the complete hit list of the tapped hit's edition by its mEditionTitle and
			// serializes it to bytes, together with the tapped position. The reader therefore
			// receives every hit in that edition and which one was chosen.
			ArrayList<SearchResult> emagResults = mSearchResultExpandableListAdapter.mEmagResults.get(searchResult.mEditionTitle);
			byte[] array = FileHelper.serializeObject(emagResults);
			bundle.putByteArray(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_LIST, array);
			bundle.putInt(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_POSITION, childPosition);
			launchReaderActivity(bundle);

			// don't consume event
			return false;
		}
	}

	private void launchReaderActivity(Bundle bundle) {
		Intent intent = new Intent(this, MagazinReaderActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}

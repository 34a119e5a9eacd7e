package com.welderel.pressmatrix.android.util.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One search hit: an html resource of an edition whose text holds the search phrase. Lists of hits
 * travel serialized between SearchActivity and the reader.
 */
public class SearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public long mEmagId;
	public String mEditionTitle;

	/**
	 * By index: 0 resource id (Long), 1 source type (Integer), 2 page image path (String), 3 page
	 * number, one-based (Integer), 4 edition root folder ending in "/" (String), 5 emag id (Long),
	 * 6 text snippet around the hit (String), 7 search phrase, lower-case (String), 8 resource
	 * content: a file path for source 1, the html itself for source 4 (String), 9 page id (Long).
	 */
	private final ArrayList<Object> mArticles = new ArrayList<Object>();

	public SearchResult(long emagId, long resourceId, int sourceType, String pageImagePath, int pageNumber, String rootFolder,
			String snippet, String searchPhrase, String content, long pageId) {
		mEmagId = emagId;
		mArticles.add(Long.valueOf(resourceId));
		mArticles.add(Integer.valueOf(sourceType));
		mArticles.add(pageImagePath);
		mArticles.add(Integer.valueOf(pageNumber));
		mArticles.add(rootFolder);
		mArticles.add(Long.valueOf(emagId));
		mArticles.add(snippet);
		mArticles.add(searchPhrase);
		mArticles.add(content);
		mArticles.add(Long.valueOf(pageId));
	}

	public List<Object> getArticles() {
		return mArticles;
	}
}

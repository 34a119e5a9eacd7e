package com.welderel.pressmatrix.android.detail;

import static com.welderel.pressmatrix.android.detail.DetailRun.EDITION;
import static com.welderel.pressmatrix.android.detail.DetailRun.follow;
import static com.welderel.pressmatrix.android.detail.DetailRun.hotzone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.ArticleActivity;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.shop.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The detail screens a hotzone of the reader opens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DetailScreensTest {

	private MagazinReaderActivity mReader;

	@Before
	public void openEdition() throws Exception {
		DetailRun.installEdition(EDITION);
		mReader = DetailRun.openReader(EDITION);
	}

	/** An article hotzone shows the article; its links open the internal browser, or the external one by branding; the advert shows. */
	@Test
	public void articleShowsHtmlLinksAndAdvert() {
		PressMatrixApplication.getDatabaseAdapter().setAdvert(EDITION, true, "<b>Sample advert</b>");
		mReader.onHotzoneClicked(hotzone(2, 4));
		ArticleActivity article = follow(mReader, ArticleActivity.class);

		WebView text = article.findViewById(R.id.activity_article_screen_taker_view);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("The lighthouse report"));
		WebView advert = article.findViewById(R.id.activity_article_advertisement_web_view);
		assertTrue(shadowOf(advert).getLastLoadData().data.contains("Sample advert"));

		assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "https://example.org/more"));
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://example.org/more", browser.getStringExtra(WebViewActivity.INTENT_KEY_WEBVIEW_URL));

		PressMatrixApplication.setBrandingValue("disable_internal_browser", "true");
		shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "https://example.org/more");
		assertEquals(Intent.ACTION_VIEW, shadowOf(article).getNextStartedActivity().getAction());
	}
}

/*
 * Shows one reader spread of up to two magazine pages in a zoomable image view, with a hotzone
 * overlay and tappable widget icons on top. Paths, page URI and the two page ids come from the
 * fragment arguments in onCreate. The host passes its gesture detector and listeners through the
 * setters before the view is created, and onViewCreated hands them on to the image and overlay
 * views. The page bitmap is requested from the hosting activity in onActivityCreated, while
 * WidgetTask reads each page's media resources off the UI thread and adds the widgets to the
 * layout. Each later matrix change of the image calls onMatrixChanged, which moves the widgets to
 * follow zoom and pan.
 */
package com.welderel.pressmatrix.android.reader.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.listener.OnImageChangeListener;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;
import com.welderel.pressmatrix.android.task.PageBitmapWorkerTask;
import com.welderel.pressmatrix.android.util.Constants;

import java.util.ArrayList;

public class PageFragment extends Fragment implements OnImageChangeListener {

    public final static String BUNDLE_KEY_PRIME_PATH = "prime_path";
    public final static String BUNDLE_KEY_SECOND_PATH = "second_path";
    public final static String BUNDLE_KEY_PAGE_URI = "page_uri";
    public final static String BUNDLE_KEY_PRIME_PAGE_ID = "prime_page_id";
    public final static String BUNDLE_KEY_SECOND_PAGE_ID = "second_page_id";

    public String mPrimeImagePath;
    public String mSecondImagePath;
    private String mPageUri;
    private long mPrimePageId;
    private long mSecondPageId;

    public ImageZoomView mImageView;

    private HotzoneOverlayView mOverlayView;
    private GestureDetector mGestureDetector;
    private HotzoneOverlayView.OnHotzoneClickListener mHotzoneClickListener;
    private OnInteractionChangedListener mOnInteractionChangedListener;

    /**
     * Replaced as a whole by WidgetTask once loading succeeds; it is empty until then, so
     * onMatrixChanged and animateWidgets do nothing before the widgets arrive.
     */
    private ArrayList<WidgetView> mWidgetViewList = new ArrayList<WidgetView>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the paths and URI fall back to empty strings and both ids to 0.
        mPrimeImagePath = getArguments() != null ? getArguments().getString(BUNDLE_KEY_PRIME_PATH) : "";
        mSecondImagePath = getArguments() != null ? getArguments().getString(BUNDLE_KEY_SECOND_PATH) : "";
        mPageUri = getArguments() != null ? getArguments().getString(BUNDLE_KEY_PAGE_URI) : "";
        mPrimePageId = getArguments() != null ? getArguments().getLong(BUNDLE_KEY_PRIME_PAGE_ID) : 0;
        mSecondPageId = getArguments() != null ? getArguments().getLong(BUNDLE_KEY_SECOND_PAGE_ID) : 0;
    }

    /**
     * These three setters only store their values, which reach the views only if set before
     * onViewCreated runs.
     */
    public void setOnHotzoneClickListener(HotzoneOverlayView.OnHotzoneClickListener listener) {
        mHotzoneClickListener = listener;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_page_item, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImageView = ((ImageZoomView)view.findViewById(R.id.pager_image));

        // The colour is applied only when the configured value starts with '#'; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse, and any other value leaves
        // the layout's own background.
        String color = PressMatrixApplication.getStringValue("color_reader_background");
        if ((color != null) && (color.startsWith("#")))
        {
            mImageView.setBackgroundColor(Color.parseColor(color));
        }
        mOverlayView = (HotzoneOverlayView) view.findViewById(R.id.overlay);
        mOverlayView.setOnHotzoneClickListener(mHotzoneClickListener);
        //gives the imageview the gesture detector. it will detect any gesture with the operation detector that we created.
        mImageView.setGestureDetector(mGestureDetector);

        mImageView.setHotzoneOverlay(mOverlayView);
        mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);

        // Registering this fragment routes the image view's matrix changes to onMatrixChanged.
        mImageView.setOnImageChangeListener(this);
        // Hotzones of both page ids are loaded under the page URI, after the overlay already has
        // its click listener and is attached to the image view.
        mOverlayView.setHotzones(mPageUri, mPrimePageId, mSecondPageId);
        initWidgetViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The ids are passed in the order WidgetTask expects: prime page first, second page second.
     */
    private void initWidgetViews(View view){
        // loads the widgets of both pages in the background
        new WidgetTask(getActivity().getBaseContext(), view).execute(mPrimePageId, mSecondPageId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only a MagazinReaderActivity host gets the medium-size bitmap of both page paths loaded
        // into the image view; with any other host the image stays empty.
        if (MagazinReaderActivity.class.isInstance(getActivity())) {
            ((MagazinReaderActivity)getActivity()).loadBitmap(mImageView, PageBitmapWorkerTask.IN_SIZE_MEDIUM, true, (MagazinReaderActivity)getActivity(), mPrimeImagePath, mSecondImagePath);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Highlights the hotzone with the given id unless the disable_search_hightlighting setting is
     * on; any running overlay animation is cleared first so the new one starts from the beginning.
     */
    public void animateSearchResult ( long hotzoneId )
    {
        if ( !PressMatrixApplication.getBooleanValue( "disable_search_hightlighting") )
        {
            mOverlayView.clearAnimation();
            mOverlayView.startAnimation( hotzoneId );
        }
    }

    /**
     * Same restart as animateSearchResult, but with -1 as the id and without the setting check.
     */
    public void animateHotzones(){
        mOverlayView.clearAnimation();
        mOverlayView.startAnimation(-1L);
    }


    /**
     * Drops the image drawable and the reference to the image view; the null check makes a second
     * call do nothing.
     */
    public void clearFragment () {
        if(mImageView!=null){
        mImageView.setImageDrawable(null);
        mImageView = null;
        }
    }



    @Override
    public void onMatrixChanged(Matrix drawMatrix) {
        // Each widget's hotzone centre in image pixels is scaled by the matrix scale times the
        // image's original scale, shifted by the matrix translation, then moved back by half the
        // widget's size so the widget sits centred on the hotzone.
        for(WidgetView widget : mWidgetViewList){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widget.getLayoutParams());

            float[] markerPoints = new float[Constants.MATRIX_SIZE];
            drawMatrix.getValues(markerPoints);
            float scale = mImageView.getOriginalImageScale();
            // Second-page hotzones are measured from that page's own left edge, so they are
            // shifted right by the image view's original width before scaling.
            int offsetX = widget.mIsSecondPage ? mImageView.getOriginalWidth() : 0;

            // Widget centred on its hotzone in screen pixels, e.g. MTRANS_X 10, MSCALE_X 2, scale 0.5,
            // x 100, width 40, widget width 30 on the first page: 10 + (100 + 20) * 1 - 15 = 115.
            params.leftMargin = (int) (markerPoints[Matrix.MTRANS_X] + (offsetX + widget.mHotzoneX + widget.mHotzoneWidth/2.0f) * (markerPoints[Matrix.MSCALE_X] * scale) - widget.getWidth()/2.0f);
            // The vertical position has no page offset; e.g. MTRANS_Y 20, MSCALE_Y 2, scale 0.5, y
            // 50, height 30, widget height 20: 20 + (50 + 15) * 1 - 10 = 75.
            params.topMargin = (int) (markerPoints[Matrix.MTRANS_Y] + ((widget.mHotzoneY + widget.mHotzoneHeight/2.0f) * (markerPoints[Matrix.MSCALE_Y] * scale))-widget.getHeight()/2.0f);

            // Negative right and bottom margins equal to the widget's size keep RelativeLayout
            // from shrinking the widget when it extends past the layout's right or bottom edge.
            params.rightMargin = -widget.getWidth();
            params.bottomMargin = -widget.getHeight();

            // WidgetView's overload also gives the same parameters to its circle, so both views
            // move together.
            widget.setLayoutParams(params);

        }

    }


    /**
     * Plays each widget's animation on its circle; this does nothing before WidgetTask has
     * delivered the widgets.
     */
    public void animateWidgets(){
        for(WidgetView widget : mWidgetViewList){
            widget.animateWidget();
        }
    }

    /**
     * Builds the WidgetViews for both pages on a background thread and attaches them to the page
     * layout on the UI thread.
     */
    private class WidgetTask extends AsyncTask<Long, Void, ArrayList<WidgetView>> {

        private final Context mContext;
        private final View mView;
        /**
         * Set by addWidgetViews on any exception; one failure for either page discards the widgets
         * of both pages.
         */
        boolean isFailed =  false;

        public WidgetTask(Context context, View view) {
            mContext = context;
            mView = view;
        }

        @Override
        protected ArrayList<WidgetView> doInBackground(Long... pageIds) {
            // Expects exactly two ids, prime page first, and collects the widgets of both pages
            // into one list in that order.
            ArrayList<WidgetView> widgetViewList = new ArrayList<WidgetView>();

            addWidgetViews(pageIds[0], widgetViewList);
            addWidgetViews(pageIds[1], widgetViewList);
            return widgetViewList;
        }

        @Override
        protected void onPostExecute(ArrayList<WidgetView> widgets) {
            if(!isFailed){
                // After the list is replaced, onMatrixChanged and animateWidgets work on the new
                // widgets, which get their screen position on the next matrix change.
                mWidgetViewList = widgets;

                RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.reader_page_item);
                for(WidgetView widget: widgets){
                    // The circle is added before its widget so the widget icon is drawn above it.
                    layout.addView(widget.getCircle());
                    layout.addView(widget);
                }
            }
            super.onPostExecute(widgets);
        }

        /**
         * Reads x, y, width, height and type_id from each media resource row of the page; a null
         * cursor adds nothing.
         */
        private void addWidgetViews(long pageId, ArrayList<WidgetView> widgetViewList){
            try {
                Cursor widgets = PressMatrixApplication.getDatabaseAdapter().getPageMediaResources(pageId);
                while (widgets != null  && widgets.moveToNext()) {
                    WidgetView widgetView = new WidgetView(mContext);
                    widgetView.mHotzoneX = widgets.getInt(widgets.getColumnIndex("x"));
                    widgetView.mHotzoneY = widgets.getInt(widgets.getColumnIndex("y"));
                    widgetView.mHotzoneWidth = widgets.getInt(widgets.getColumnIndex("width"));
                    widgetView.mHotzoneHeight = widgets.getInt(widgets.getColumnIndex("height"));
                    // A widget counts as second-page by comparing its page id with mSecondPageId,
                    // so when both ids are equal the first call's widgets are also treated as
                    // second-page ones.
                    widgetView.mIsSecondPage = pageId == mSecondPageId;

                    int resourceType =  widgets.getInt(widgets.getColumnIndex("type_id"));
                    widgetView.setBackgroundWithType(resourceType);

                    widgetViewList.add(widgetView);
                }
                if (widgets != null) {
                    widgets.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                isFailed =  true;
            }

        }
    }

}

/*
 * Exercises several shared widgets under Robolectric: the text-input screen's length rules, the
 * crop screen's output size, pull-to-refresh callbacks on a list and on a layout around a web
 * view, emoticon spans, and photo-grid view recycling. Each test drives real views with clicks or
 * synthetic touch events and idles the main looper so posted work runs. It then checks toasts,
 * activity results, a log of listener calls or view state. tapDone and drag are the shared steps
 * that press the header's right button and perform a three-event vertical drag.
 */
package com.syvovio.activity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.syvovio.activity.login.LoginJobsTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.syvovio.activity.crop.CropImageActivity;
import com.syvovio.activity.photo.upload.PhotoGridAdapter;
import com.syvovio.activity.widget.activity.TextInputActivity;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.activity.widget.other.pull2webview.PullableWebView;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.mhome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

    /**
     * Clicks the right button of the header found under title_layt, which is the done action on
     * both the text-input and crop screens.
     */
    private static void tapDone(Activity activity) {
        ((ActivityHeaderLayout) activity.findViewById(R.id.title_layt)).getmBtnRt().performClick();
        // Idling runs the work the click posted to the main thread, such as toasts, setResult and
        // finish, so the caller's assertions see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textInputRefusesEmptyAndShortTextThenReturnsItCutToMaxLength() {
        // Requires 2 to 5 characters and refuses empty text; the bean goes to the screen as the
        // "TextInputBean" extra.
        TextInputBean bean = new TextInputBean();
        bean.setMinLength(2);
        bean.setMaxLength(5);
        bean.setAllowEmpty(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextInputActivity.class).putExtra("TextInputBean", bean);
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
        EditText edit = activity.findViewById(R.id.text_input_edit);

        // The first tap comes with the field still empty, so the empty-content toast is expected
        // before any length check.
        tapDone(activity);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // "a" has length 1, below the minimum of 2, so the minimum-length toast appears and the
        // screen stays open.
        edit.setText("a");
        tapDone(activity);
        assertEquals("至少输入2个字", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Seven characters go over the maximum of 5, but the text is not refused: the result holds
        // the first five, "abcde", with RESULT_OK.
        edit.setText("abcdefg");
        tapDone(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abcde", shadowOf(activity).getResultIntent().getCharSequenceExtra("content").toString());
    }

    @Test
    public void cropWritesTheAskedSizeToSaveUri() throws Exception {
        // The source is a 400x200 PNG written to the cache dir, so its 2:1 shape differs from the
        // 3:2 size asked for below.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File saved = new File(dir, "crop.jpg");
        // The source is passed as a file Uri in the intent data; the width, height and save_uri
        // extras choose the output size and where it is written.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .setData(Uri.fromFile(source)).putExtra("width", 90).putExtra("height", 60)
                .putExtra("save_uri", saved.getPath()).putExtra("is_alpha", false);
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();

        tapDone(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The file at save_uri must decode to exactly the 90x60 that was asked, whatever the
        // source's size.
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(90, result.getWidth());
        assertEquals(60, result.getHeight());
    }

    /**
     * Sends DOWN at fromY, MOVE to the midpoint and UP at toY, all at x=10 and 50 ms apart;
     * drag(view, 100, 400) goes 100, 250, 400 and pulls downward.
     */
    private static void drag(PullToRefreshListView view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void pullUpAsksForMoreAndCompletionHandsOverTheLoadedPageOnce() {
        PullToRefreshListView view = new PullToRefreshListView(RuntimeEnvironment.getApplication(), null);
        final List<String> calls = new ArrayList<String>();
        // Each callback only appends a tag, so the order and number of calls can be compared as
        // one string.
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        // In PULL_FROM_END mode the first, downward drag must not call back; of the two upward
        // drags only one "up" is expected, because the second one starts while the first refresh
        // is still running.
        view.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        drag(view, 100, 400);
        drag(view, 400, 100);
        drag(view, 400, 100);
        assertEquals("[up]", calls.toString());

        view.setOnLoadMoreListener(new PullToRefreshBase.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        // onRefreshComplete is called twice, and the drag in MANUAL_REFRESH_ONLY mode comes
        // afterward, yet only one "more" and no second "up" may follow.
        view.onRefreshComplete();
        view.onRefreshComplete();
        view.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
        drag(view, 400, 100);
        assertEquals("[up, more]", calls.toString());
    }

    @Test
    public void webPagePulledDownFromItsTopRefreshes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshLayout layout = new PullToRefreshLayout(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout gets its three children in this order: header, pullable web view filling the
        // space, then the load-more footer.
        layout.addView(inflater.inflate(R.layout.refresh_head, layout, false));
        layout.addView(new PullableWebView(activity, null), new ViewGroup.LayoutParams(-1, -1));
        layout.addView(inflater.inflate(R.layout.load_more, layout, false));
        activity.setContentView(layout);
        // Idling after setContentView lets the layout pass run, so the children have sizes before
        // the touch events arrive.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> calls = new ArrayList<String>();
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        long t = SystemClock.uptimeMillis();
        // A drag from y=10 to y=300 starting at the web view's top must call onRefresh once and
        // never onLoadMore.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
        assertEquals("[refresh]", calls.toString());
        layout.refreshFinished(0);
    }

    @Test
    public void emoticonTextShowsItsImage() {
        // In "好[ee_5]的" the token [ee_5] takes indices 1 to 6, so its image span must start at 1
        // and end at 7, covering the token exactly.
        Spannable text = SmileUtils.getSmiledText(RuntimeEnvironment.getApplication(), "好[ee_5]的", true, null);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(7, text.getSpanEnd(spans[0]));
        assertTrue(SmileUtils.containsKey("[ee_5]"));
    }

    @Test
    public void photoGridReusesAnItemForAnotherPhotoWithThatPhotosMarkAndLetsTheOldThumbnailGo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> paths = new ArrayList<String>();
        // Writes two 40x30 PNGs to be grid0 and grid1, the two photos of the grid.
        for (int i = 0; i < 2; i++) {
            File photo = new File(activity.getCacheDir(), "grid" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(photo.getPath());
        }
        // The listener makes the item's mark visible, so a click marks photo 0.
        PhotoGridAdapter grid = new PhotoGridAdapter(activity, paths, (item, position, mark) -> mark.setVisibility(View.VISIBLE));
        View item = grid.getView(0, null, null);
        item.performClick();
        // settle polls until the thumbnail of photo 0 has loaded in the background into the
        // adapter's bitmaps array.
        settle(() -> grid.bitmaps[0] != null);
        // Passing item back in as the convert view must return that same view. The adapter then
        // drops photo 0's bitmap and hides the mark, since photo 1 is not marked.
        assertSame(item, grid.getView(1, item, null));
        assertNull(grid.bitmaps[0]);
        assertEquals(View.GONE, item.findViewById(R.id.select_icon).getVisibility());
        // Binding photo 0 again into the same view shows its mark, so marks are kept per photo and
        // not per view.
        grid.getView(0, item, null);
        assertEquals(View.VISIBLE, item.findViewById(R.id.select_icon).getVisibility());
    }
}

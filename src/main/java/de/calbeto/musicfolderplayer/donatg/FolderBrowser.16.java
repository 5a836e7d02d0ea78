package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.Slider;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, BrowserListener {
	/**
	 * Static, so the set is shared by all instances and outlives any one activity.
	 */
	public static final Set openFolders = new HashSet();

	static class ServiceTaskRunner {

		// runs the task in parallel on the thread pool instead of the serial executor
		@SuppressLint("NewApi")
		static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task,
								  PlayerService service) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, service);
		}
	}

	private Random random = new Random(System.currentTimeMillis());
	private LinearLayoutManager layoutManager;
	private int scrollPosition = Integer.MIN_VALUE;
	private int scrollOffset = Integer.MIN_VALUE;
	private boolean folderLoaded;
	private boolean destroyed;
	private boolean isScrolling;

	private   FolderNavigator dragSortHelper;
	public int pageLimit = 18;

	private ContextMenuRecyclerView recyclerView;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private ImageView imageView;
	private TextView firstTextView;
	private TextView secondTextView;
	private BrowserState browserState;
	private MenuItem menuItem;

	private class BrowserPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count is the list and car mode pages, plus one for the playing-now page unless
			// it is disabled, plus one for the equalizer when supported, so 2 to 4 pages.
			if ((BrowserState.equalizerSupported) && !(browserState.disablePlayingNowScreen)) {
				return 4;
			} else if ((BrowserState.equalizerSupported) && (browserState.disablePlayingNowScreen)) {
				return 3;
			} else if (!(BrowserState.equalizerSupported) && !(browserState.disablePlayingNowScreen)) {
				return 3;
			} else {
				return 2;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewMode viewMode;
			int layoutId;

			LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

			// Positions shift with the same two flags: with the playing-now page disabled the list
			// moves to position 0, and car mode is always the last page.
			switch (position) {
				case 0:
					if (browserState.disablePlayingNowScreen) {
						viewMode = ViewMode.LIST_VIEW;
						layoutId = R.layout.list_view;
					} else {
						viewMode = ViewMode.PLAYING_NOW_VIEW;
						layoutId = R.layout.playing_now;
					}
					break;

				case 1:
					if (browserState.disablePlayingNowScreen) {
						if (BrowserState.equalizerSupported) {
							viewMode = ViewMode.EQUALIZER_VIEW;
							layoutId = R.layout.equalizer;
						} else {
							viewMode = ViewMode.CAR_SPORTS_VIEW;
							layoutId = R.layout.car_mode;
						}
					} else {
						viewMode = ViewMode.LIST_VIEW;
						layoutId = R.layout.list_view;
					}
					break;

				case 2:
					if (browserState.disablePlayingNowScreen) {
						viewMode = ViewMode.CAR_SPORTS_VIEW;
						layoutId = R.layout.car_mode;
					} else if (BrowserState.equalizerSupported) {
						viewMode = ViewMode.EQUALIZER_VIEW;
						layoutId = R.layout.equalizer;
					} else {
						viewMode = ViewMode.CAR_SPORTS_VIEW;
						layoutId = R.layout.car_mode;
					}
					break;

				case 3:
					viewMode = ViewMode.CAR_SPORTS_VIEW;
					layoutId = R.layout.car_mode;
					break;

				default:
					viewMode = null;
					layoutId = 0;
					break;
			}

			View pageView = inflater.inflate(layoutId, null);
			((CustomViewPager) container).addView(pageView, 0);

			switch (viewMode) {
				case PLAYING_NOW_VIEW:
					bindPlayingNowViews();
					break;

				case CAR_SPORTS_VIEW:
					initCarModeViews();
					break;

				case EQUALIZER_VIEW:
					initEqualizerViews();
					break;

				case LIST_VIEW:
					recyclerView = (ContextMenuRecyclerView) findViewById(R.id.list);

					recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

						@Override
						public void onScrolled(RecyclerView recycler, int dx,
											   int dy) {
							super.onScrolled(recycler, dx, dy);
						}

						@Override
						public void onScrollStateChanged(
								RecyclerView recycler, int state) {
							super.onScrollStateChanged(recycler, state);
							// Any state other than 0, the idle state, counts as scrolling.
							isScrolling = state != 0;
						}
					});

					RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

					// Without change animations, updated rows rebind in place instead of
					// cross-fading.
					if (animator instanceof SimpleItemAnimator) {
						((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
					}

					layoutManager = new LinearLayoutManager(FolderBrowser.this);
					layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

					recyclerView.setLayoutManager(layoutManager);
					registerForContextMenu(recyclerView);

					setupAdapter();

					dragSortHelper = new FolderNavigator();
					dragSortHelper.setSize(dpToPx(80.0F, FolderBrowser.this));
					dragSortHelper.setColor(-10177034);
					dragSortHelper.setListener(new FolderNavigator.OnHeaderClickListener() {
						@Override
						public void onMove(int from, int to) {
							// Drag moves reported by the helper are passed on as from and to
							// positions.
							FolderBrowser.this.reorderItem(from, to);
						}
					});

					recyclerView.addItemDecoration(dragSortHelper);
					recyclerView.addOnItemTouchListener(dragSortHelper);
					recyclerView.addOnScrollListener(dragSortHelper.getScrollListener());

					// MIN_VALUE in either field means no saved position. Both are reset after use
					// so a saved position is applied once, and the jump is skipped while the user
					// is scrolling.
					if ((scrollPosition != Integer.MIN_VALUE)
							&& (scrollOffset != Integer.MIN_VALUE)) {

						if (!isScrolling) {
							layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
						}

						scrollPosition = Integer.MIN_VALUE;
						scrollOffset = Integer.MIN_VALUE;
					}

					break;
			}

			// remember the list's scroll position so it can be restored when the list page is recreated
			if ((position != 0) && (layoutManager != null)) {
				// Only saved when a page other than position 0 is created.
				scrollPosition = layoutManager.findFirstVisibleItemPosition();
				View child = layoutManager.getChildAt(0);
				// Offset is the first row's top minus the top padding, e.g. top 40 with padding 16
				// gives 24; 0 when no row is laid out yet.
				scrollOffset = child != null ? child.getTop() - layoutManager.getPaddingTop() : 0;
			}

			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object item) {
			((CustomViewPager) container).removeView((View) item);
		}

		@Override
		public boolean isViewFromObject(View view, Object item) {
			// Each page's key object is its root view, as returned by instantiateItem.
			return view == ((View) item);
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept, so pages are rebuilt from the current flags.
			return null;
		}
	}

	private static class BrowserHandler extends Handler {
		/**
		 * Weak reference so queued messages do not keep the activity alive.
		 */
		private final WeakReference<FolderBrowser> browserRef;

		public BrowserHandler(FolderBrowser browser) {
			browserRef = new WeakReference<>(browser);
		}

		@Override
		public void handleMessage(Message message) {
			FolderBrowser browser = browserRef.get();

			// Messages that arrive after the activity is collected or marked destroyed are
			// dropped.
			if ((browser != null) && !browser.destroyed) {
				browser.processMessage(message);
			}
		}
	}

	private enum ViewMode {
		PLAYING_NOW_VIEW, LIST_VIEW, EQUALIZER_VIEW, CAR_SPORTS_VIEW;
	}

	private enum FabState {
		INVISIBLE, ADD_ROOT_FOLDER, ADD_PLAYLIST, FINISH_DRAG_SORT;
	}

}

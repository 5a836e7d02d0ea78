/*
 * Fills the rows of a RecyclerView from the current BrowseEntry list, taken from
 * settings.listEntry. Each row becomes a back row, a folder-style row (viewMode 0 or 3), a
 * viewMode 1 row or a track row. The constructor reads theme colours, drawables, text size, cover
 * style and image-loader options from AppState once. onBindViewHolder then resets each reused
 * holder and fills it from the entry found through settings.findEntry. Covers load asynchronously:
 * folder covers report to this adapter's own listener, which adds a border, while track covers use
 * a listener made per bind that records on the entry whether a cover was found. reload,
 * refreshRange and refreshFile redraw rows using positions remembered during binding, and onClick
 * keeps settings.selectedIds in step with the row checkboxes.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> implements View.OnClickListener, com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

	/**
	 * Holds the views of one row. boundFile remembers the track whose cover was last requested, so
	 * binding the same file again skips a reload.
	 */
	public static class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public ImageView favoriteIndicator;
		public ImageView repeatIndicator;
        public CheckBox checkBox;
        public ImageView dragHandle;
		public ImageView greenIndicator;
        public ScrollTextView titleLine;
        public ScrollTextView subtitleLine;
        public ImageView coverIcon;
        public View divider;
        public File boundFile;
        public View rowLayout;
        public View compactIcons;

		public ItemClickListener clickListener;

		public FolderViewHolder(View v) {
			super(v);
                rowLayout = v.findViewById(R.id.row_layout);
                compactIcons = v.findViewById(R.id.row_icons_compact);
                checkBox = (CheckBox) v.findViewById(R.id.row_checkbox);
                dragHandle = (ImageView) v.findViewById(R.id.drag_drop_handle);
                titleLine = (ScrollTextView) v.findViewById(R.id.row_line_1);
                subtitleLine = (ScrollTextView) v.findViewById(R.id.row_line_2);
                coverIcon = (ImageView) v.findViewById(R.id.row_icon);
                // The cover's tag points to its checkbox, so a tap on the cover in multiselect
                // mode can flip that checkbox in the adapter's onClick.
                coverIcon.setTag(checkBox);
                greenIndicator = (ImageView) v.findViewById(R.id.indicator_green);
                repeatIndicator = (ImageView) v.findViewById(R.id.repeat_indicator);
                favoriteIndicator = (ImageView) v.findViewById(R.id.favorite_indicator);
                divider = v.findViewById(R.id.row_divider);
                v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and the listener receives it unchanged.
            if (clickListener != null) {
            	clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

	private ItemClickListener clickListener;
	private AppState settings;
	private BrowseEntry folderInfo;

	private int layoutResId;
	private int circularPaddingPx;
    private int fileBorderResId;
    private int folderBorderResId;
    private int playingBorderResId;
	private int coverPaddingPx;
	private int backgroundColor;
	private int selectedBackgroundColor;
	private int dividerSelectedColor;
	private int dividerUnselectedColor;
	private int blueNoteResId;
	private int greenNoteResId;
	private int backIconResId;
	/**
	 * Width and height of the compact icon area in px. The constructor keeps it at 10 or more.
	 */
	private int coverSizePx = 10;
    private int textSizeSp;
    private String backText;
    private String goToParentText;
    private String backToFolderListText;
    private int favoritesIconResId;
    private int playlistsIconResId;
	/**
	 * Maps a file to the row last bound for it, only for entries that have a file and no track
	 * info. refreshFile reads it, and reload(true) clears it.
	 */
	private Map<File, Integer> positionByFile;
	/**
	 * Last row bound with the highlight. MIN_VALUE means none, and refreshRange's >= 0 check skips
	 * it.
	 */
	private int markedPosition = Integer.MIN_VALUE;
	private boolean compactMode;
    private CoverStyle coverStyle = CoverStyle.none;
    private DisplayImageOptions fileImageOptions;
    private DisplayImageOptions folderImageOptions;
    private String playlistsText;
    private ImageLoader imageLoader;
    private static String folderPlaceholderUri = "drawable://2131230877";
    private static String filePlaceholderUri = "drawable://2131230941";


    /**
     * Last row bound with the green indicator, or -1 if none has been bound yet.
     */
    private int playingPosition = -1;
	private boolean showIndicators = true;

    private enum CoverStyle {
        none,
        circular,
        rounded,
        square;
    }

    /**
     * Any showCoverForTracks value other than "square", "circular" or "rounded" leaves tracks
     * without covers.
     */
    public FolderListAdapter(Activity activity, AppState settings, ImageLoader imageLoader, int layoutResId, ItemClickListener clickListener) {
		this.layoutResId = layoutResId;
		this.clickListener = clickListener;
		this.positionByFile = new HashMap(50);
		
            if (settings != null) {
                this.folderInfo = settings.listEntry;

                switch (settings.showCoverForTracks) {
                    case "square":
                        this.coverStyle = CoverStyle.square;
                        break;
                    case "circular":
                        this.coverStyle = CoverStyle.circular;
                        break;
                    case "rounded":
                        this.coverStyle = CoverStyle.rounded;
                        break;
                    default:
                        this.coverStyle = CoverStyle.none;
                }
                
            }
            
            // Both of these folderProgress values hide the green dot on folder and track rows.
            if (settings.folderProgress.equals("do_not_save") || settings.folderProgress.equals("save_and_hide_dot")) {
            	showIndicators = false;
            }
            
            int theme = settings.colorScheme.equalsIgnoreCase("dark") ? R.style.MusicFolderPlyer_Dark_Theme : R.style.MusicFolderPlyer_Light_Theme;
            
            // The order of this array fixes indexes 0 to 8 used below, so adding or reordering an
            // attribute needs matching index changes. A missing attribute gives resource id 0.
            TypedArray ta = activity.getTheme().obtainStyledAttributes(theme, new int[] { 
            		R.attr.list_background, 
            		R.attr.list_background_compact,
            		R.attr.list_background_selected, 
            		R.attr.list_divider_color_selected,
            		R.attr.list_divider_color_unselected, 
            		R.attr.list_back_icon,
					R.attr.folder_cover_border,
                    R.attr.file_cover_border,
                    R.attr.file_cover_border_playing});
            int backgroundResId = ta.getResourceId(0, 0);
            int backgroundResCompactId = ta.getResourceId(1, 0);
            int backgroundResIdSelected = ta.getResourceId(2, 0);
            int dividerColorSelectedResId = ta.getResourceId(3, 0);
            int dividerColorUnselectedResId = ta.getResourceId(4, 0);
			this.backIconResId = ta.getResourceId(5, 0);
			this.folderBorderResId = ta.getResourceId(6, 0);
            this.fileBorderResId = ta.getResourceId(7, 0);
            this.playingBorderResId = ta.getResourceId(8, 0);
            this.favoritesIconResId = R.drawable.favorites_folder;
            this.playlistsIconResId = R.drawable.playlists_folder;

			this.selectedBackgroundColor = activity.getResources().getColor(backgroundResIdSelected);
            if (settings.compactList) {
                this.backgroundColor = activity.getResources().getColor(backgroundResCompactId);
            } else {
                this.backgroundColor = activity.getResources().getColor(backgroundResId);
			}
			this.dividerSelectedColor = activity.getResources().getColor(dividerColorSelectedResId);
			this.dividerUnselectedColor = activity.getResources().getColor(dividerColorUnselectedResId);
			// 4 dp scaled by density. For example, at density 2.0 this is 8 px, used around folder
			// covers.
			this.coverPaddingPx = (int) (4 * activity.getResources().getDisplayMetrics().density);
			this.circularPaddingPx = dpToPx(3.6f, activity);

            // Folder covers show folder_no_indicator while loading and on failure. RGB_565 stores
            // no alpha and uses half the memory of ARGB_8888.
            folderImageOptions = new DisplayImageOptions.Builder()
            	.cacheInMemory(true)
            	.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            	.showImageOnLoading(R.drawable.folder_no_indicator).showImageOnFail(R.drawable.folder_no_indicator)
            	.build();

            // Track covers differ only in the displayer: a circle, corners of 5 dp (compact) or 10
            // dp, or plain.
            if (coverStyle == CoverStyle.circular)
            fileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer())
                .build();
            else if (coverStyle == CoverStyle.rounded) 
            fileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(dpToPx(settings.compactList ? 5 : 10, activity)))
                .build();
            
            else
            fileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
          
            this.textSizeSp = settings.fontSize;
            this.compactMode = settings.compactList;

        if (settings.compactList && activity != null) {

            // Icon size in dp is the font size times 1.5 when any details are hidden, otherwise
            // times 2.2. For example, font size 16 gives 35.2 dp, which is 70 px at 320 dpi.
            coverSizePx = dpToPx(textSizeSp * ((settings.hideFolderDetails || settings.hideTrackDetails) ? 1.5f : 2.2f), activity);
		    
		    if (coverSizePx < 10) coverSizePx = 10;
        }
            this.backToFolderListText = activity.getString(R.string.back_to_folder_list);
            this.goToParentText = activity.getString(R.string.go_to_parent_directory);
            this.backText = activity.getString(R.string.back);
            this.playlistsText = activity.getString(R.string.playlists);
            
            // Dark note icons are used only with the exact value "dark" plus the darkFileIcon
            // setting.
            if (settings.colorScheme.equals("dark") && settings.darkFileIcon) {
            	blueNoteResId = R.drawable.note_blue_dark;
            	greenNoteResId = R.drawable.note_green_dark;
            } else {
            	blueNoteResId = R.drawable.note_blue;
            	greenNoteResId = R.drawable.note_green;
            }
            
		this.settings = settings;
		this.imageLoader = imageLoader;
    }


	@Override
	public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same layout, and viewType is ignored.
		View v = LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false);
		return new FolderViewHolder(v);
	}

	/**
	 * Handles taps on a checkbox and on a cover in multiselect mode. A checkbox's tag is its row
	 * position, and that position is what goes into selectedIds.
	 */
	@Override
	public void onClick(View v) {
		if (settings==null || v == null || v.getTag() == null) return;
		
		CheckBox cb = null;
		if (v instanceof CheckBox) {
			cb = (CheckBox) v;
		} else if ((v instanceof ImageView) && v.getTag() != null && v.getTag() instanceof CheckBox) {
			cb = (CheckBox) v.getTag();
			// A tap on the cover does not change the checkbox, so it is flipped here; a direct tap
			// has already flipped it.
			cb.setChecked(!cb.isChecked());
		}
		if (cb == null) return;
		
		if (cb.isChecked()) {
			settings.selectedIds.add((Integer) cb.getTag());
		} else {
			settings.selectedIds.remove(cb.getTag());
		}
		
		settings.notifyMultiselectChanged(); 
	}
	
	@Override
	public void onBindViewHolder(final FolderViewHolder holder, final int position) {
		// With no settings or list, the row is blanked so a recycled holder shows nothing stale.
		if (settings==null || this.folderInfo==null) {
			holder.coverIcon.setImageBitmap(null);
			holder.titleLine.setText("");
			holder.subtitleLine.setText("");
			return;
		}
		
		if (compactMode && holder.compactIcons != null) {
			ViewGroup.LayoutParams params = holder.compactIcons.getLayoutParams();
		    params.width = coverSizePx;
		    params.height = coverSizePx;
		    holder.compactIcons.setLayoutParams(params);
		}
		
		holder.rowLayout.setBackgroundColor(backgroundColor);

		holder.itemView.setLongClickable(true);
		
		// Holders are reused, so every indicator is hidden first and only the branches below show
		// them again.
		holder.repeatIndicator.setVisibility(View.GONE);
		holder.favoriteIndicator.setVisibility(View.GONE);
		holder.greenIndicator.setVisibility(View.GONE);
		
		holder.titleLine.setTextSize(textSizeSp);
		// The subtitle is 6 sp smaller than the title, for example 16 sp and 10 sp.
		holder.subtitleLine.setTextSize(textSizeSp - 6);
		
		holder.titleLine.setSingleLine(!settings.multipleLines);
		holder.subtitleLine.setSingleLine(!settings.multipleLines);
		
		// Row 0 never gets a drag handle, whether it is the back row or the first entry.
		if (position == 0 || !settings.dragEnabled) {
			holder.dragHandle.setVisibility(View.GONE);
		} else {
			if (settings.dragEnabled) {
				holder.dragHandle.setVisibility(View.VISIBLE);
			}
		}
		
		// onClick reads this tag as the selection id for the row.
		holder.checkBox.setTag(position);
		holder.clickListener = clickListener;
		// The cover is not clickable unless multiselect applies to this row below.
		holder.coverIcon.setOnClickListener(null);
		holder.coverIcon.setClickable(false);
		
		// row 0 of a nested list is the "back" row
		if ((folderInfo.viewMode != 0 &&
				settings.viewMode != 1 &&
				!folderInfo.isPlaylist &&
				!folderInfo.visible &&
				!folderInfo.forceRoot) || position != 0 || folderInfo.parentFile == null) {
			
			// Every position except 0 takes this branch. Row 0 also does when the list has no
			// parentFile, or when the list's viewMode is not 0 while settings.viewMode is not 1
			// and none of isPlaylist, visible or forceRoot is set.
			BrowseEntry entry = settings.findEntry(folderInfo.getItem(position, settings.viewMode, settings), folderInfo.sortable, true);

			// findEntry can return null, and the row is then blanked like an unbound one.
			if (entry == null) {
				holder.coverIcon.setImageBitmap(null);
				holder.titleLine.setText("");
				holder.subtitleLine.setText("");
				return;
			}
			
			if (entry.file != null && !entry.hasTrackInfo) {
				positionByFile.put(entry.file, position);
			}
			
			holder.titleLine.setText(entry.name);
			
			// Subtitle: viewMode 2 entries show displayTitle. Otherwise, when settings.viewMode is
			// not 1 and the entry is not visible, they show relativePath, and in every other case
			// summary.
			if (entry.viewMode == 2) {
				holder.subtitleLine.setText(entry.displayTitle);
			} else if (settings.viewMode != 1 && !entry.visible) {
				holder.subtitleLine.setText(entry.relativePath);
			} else {
				holder.subtitleLine.setText(entry.summary);
			}
			
			// Clears any border and padding left from an earlier cover on this holder. The load
			// callbacks set them again when a cover arrives.
			holder.coverIcon.setBackgroundDrawable(null);
			holder.coverIcon.setPadding(0, 0, 0, 0);
			 
			// Checkboxes appear only on viewMode 2 rows while multiselect is active. Their checked
			// state comes from selectedIds by row position.
			if (settings.multiselectActive && entry.viewMode == 2) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setCheckedImmediately(settings.selectedIds.contains(position));
				holder.checkBox.setOnClickListener(this);
				holder.coverIcon.setOnClickListener(this);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			// An entry without art cancels any pending load first, so a cover still arriving for
			// an entry this holder showed earlier cannot replace the fixed icon.
			if (entry.viewMode == 0 || entry.viewMode == 3) {
				
				try {
		            holder.boundFile = null;
                    if (!entry.hasArt()) {
                        imageLoader.cancelDisplayTask(holder.coverIcon);
                        if (entry.forceRoot) {
                            holder.coverIcon.setImageResource(favoritesIconResId);

                        } else if (showIndicators && entry.favorite) {
                            // viewMode 3 entries use the playlists icon, and other entries use the
                            // folder icon without an indicator, with the green dot shown beside
                            // it.
                            holder.coverIcon.setImageResource(entry.viewMode == 3 ? R.drawable.playlists_folder : R.drawable.folder_no_indicator);
                            holder.greenIndicator.setImageResource(R.drawable.indicator_green);
                            holder.greenIndicator.setVisibility(View.VISIBLE);
                            playingPosition = position;

                        } else {

                            // The indicator-free folder icon is used when the entry has audio
                            // files, and the plain folder icon otherwise.
                            if (entry.audioFiles.size() > 0) {
                                holder.coverIcon.setImageResource(entry.viewMode == 3 ? R.drawable.playlists_folder : R.drawable.folder_no_indicator);
                            } else {
                                holder.coverIcon.setImageResource(entry.viewMode == 3 ? R.drawable.playlists_folder : R.drawable.folder);
                            }
                        }

                    } else {
                        imageLoader.cancelDisplayTask(holder.coverIcon);
                        // This adapter is the listener here: onLoadingComplete adds the folder
                        // border and padding, and onLoadingFailed removes the border.
                        imageLoader.displayImage(entry.getDataSource(true), holder.coverIcon, folderImageOptions, this);
                        if (showIndicators && entry.favorite) {
                            holder.greenIndicator.setImageResource(R.drawable.indicator_green);
                            holder.greenIndicator.setVisibility(View.VISIBLE);
                            playingPosition = position;
                        }
                    }
		        } catch (Exception e) {
		        	// Any failure while choosing or loading the icon leaves the cover empty.
		        	holder.coverIcon.setImageBitmap(null);
		        }
				
				if (settings.hideFolderDetails) {
					holder.subtitleLine.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.subtitleLine.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.VISIBLE);
				}
			} else if (entry.viewMode == 1) {
				holder.boundFile = null;
				imageLoader.cancelDisplayTask(holder.coverIcon);
				if (entry.isPlaylist) {
					holder.coverIcon.setImageResource(playlistsIconResId);
				} else if (entry.hasArt()) {
					imageLoader.displayImage(entry.getDataSource(true), holder.coverIcon, folderImageOptions, this);
				} else {
					holder.coverIcon.setImageResource(R.drawable.folder);
				}
				
				if (settings.hideFolderDetails) {
					holder.subtitleLine.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.subtitleLine.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.VISIBLE);
				}
			} else {
				// Tracks with no cover style, or whose embedded cover is already known to be
				// missing, get the note icon directly.
				if (coverStyle != CoverStyle.none && entry.coverState != BrowseEntry.CoverState.EMBEDDED_COVER_NOT_FOUND) {
                    boolean load = true;
                    // The same file is already bound, so its image stays. The circular border and
                    // padding are set again because the reset above cleared them.
                    if (holder.boundFile != null && holder.boundFile.equals(entry.file)) {
						load = false;
                        if (coverStyle == CoverStyle.circular) {
                            holder.coverIcon.setBackgroundResource((entry.hidden) ? playingBorderResId : fileBorderResId);
							holder.coverIcon.setPadding(circularPaddingPx, circularPaddingPx, circularPaddingPx, circularPaddingPx);								
                        }
                    }
					if (load) {
						holder.boundFile = entry.file;
                        imageLoader.cancelDisplayTask(holder.coverIcon);
						holder.coverIcon.setPadding(0, 0, 0, 0);
						// The note icon shows until the cover arrives, and stays if none arrives.
						holder.coverIcon.setImageResource(entry.hidden ? greenNoteResId : blueNoteResId);
						imageLoader.displayImage(entry.getDataSource(false), 
								holder.coverIcon, 
								this.fileImageOptions, 
	                    		new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                    @Override
									public void onLoadingStarted(String s, View view) {

									}

									@Override
									public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
										// Recording the miss sends later binds of this entry
										// straight to the note icon, with no new load.
										entry.coverState = BrowseEntry.CoverState.EMBEDDED_COVER_NOT_FOUND;
										if (view != null) {
											view.setPadding(0, 0, 0, 0);								
											((ImageView) view).setImageResource(entry.hidden ? greenNoteResId : blueNoteResId);
										}
									}

									@Override
									public void onLoadingComplete(String s, View view, Bitmap bitmap) {
										// Only the circular style adds the border and padding,
										// using the playing border when hidden is set.
										entry.coverState = BrowseEntry.CoverState.EMBEDDED_COVER_FOUND;
										if (view != null) {
                                            if (coverStyle == CoverStyle.circular) {
												view.setBackgroundResource((entry.hidden) ? playingBorderResId : fileBorderResId);
												view.setPadding(circularPaddingPx, circularPaddingPx, circularPaddingPx, circularPaddingPx);								
                                            }
										}
									}

									@Override
									public void onLoadingCancelled(String s, View view) {

									}
								});
					}
                } else {
					holder.boundFile = null;
					imageLoader.cancelDisplayTask(holder.coverIcon);
					holder.coverIcon.setPadding(0, 0, 0, 0);
                    holder.coverIcon.setImageResource(entry.hidden ? greenNoteResId : blueNoteResId);
                }

                // Rows with hidden set show the repeat indicator when repeatMode is on. Otherwise
                // they show the favourite mark under the same conditions as other rows.
                if (entry.hidden) {
					if (settings.repeatMode) {
						holder.repeatIndicator.setImageResource(R.drawable.repeat_indicator);
						holder.repeatIndicator.setVisibility(View.VISIBLE);
						holder.favoriteIndicator.setVisibility(View.GONE);
					} else if (!folderInfo.forceRoot && entry.loaded && settings.markFavoritesInListView) {
						holder.favoriteIndicator.setImageResource(R.drawable.favorite_indicator);
						holder.favoriteIndicator.setVisibility(View.VISIBLE);
					}
                	
                } else {
                    // Marks the track that matches resumeFile of a favourite list with the green
                    // dot, and records its row in playingPosition.
                    if (showIndicators && folderInfo != null && folderInfo.favorite && folderInfo.resumeFile != null && folderInfo.resumeFile.equals(entry.file)) {
                        holder.greenIndicator.setImageResource(R.drawable.indicator_green);
                        holder.greenIndicator.setVisibility(View.VISIBLE);
                        playingPosition = position;
                    }
                	
                	if (!folderInfo.forceRoot && entry.loaded && settings.markFavoritesInListView) {
                        holder.favoriteIndicator.setImageResource(R.drawable.favorite_indicator);
                        holder.favoriteIndicator.setVisibility(View.VISIBLE);
                    }
                }

                if (settings.hideTrackDetails) {
                    holder.subtitleLine.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.subtitleLine.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
			
			// Highlights the row by pinned when settings.viewMode is 0 and by hidden otherwise.
			// forceFocused together with MARQUEE lets long text scroll, and markedPosition keeps
			// the row for refreshRange.
			if (settings.viewMode == 0 ? entry.pinned : entry.hidden) {
				this.markedPosition = position;
				holder.titleLine.forceFocused = true;
				holder.subtitleLine.forceFocused = true;
				holder.titleLine.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				holder.subtitleLine.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				holder.titleLine.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.subtitleLine.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.rowLayout.setBackgroundColor(this.selectedBackgroundColor);
				holder.divider.setBackgroundColor(this.dividerSelectedColor);
			} else {
				holder.titleLine.forceFocused = false;
				holder.subtitleLine.forceFocused = false;
				holder.titleLine.setEllipsize(TextUtils.TruncateAt.END);
				holder.subtitleLine.setEllipsize(TextUtils.TruncateAt.END);
				holder.titleLine.setTypeface(null, Typeface.NORMAL);
				holder.subtitleLine.setTypeface(null, Typeface.NORMAL);
				holder.rowLayout.setBackgroundColor(backgroundColor);
				holder.divider.setBackgroundColor(this.dividerUnselectedColor);
			}
		} else {
			// Back row: a padded back icon with no border, and no cover load or checkbox.
			imageLoader.cancelDisplayTask(holder.coverIcon);
			holder.coverIcon.setImageResource(backIconResId);
			holder.coverIcon.setPadding(circularPaddingPx, circularPaddingPx, circularPaddingPx, circularPaddingPx);							
			holder.boundFile = null;
			holder.coverIcon.setBackgroundResource(0);
			holder.titleLine.setText(this.backText);
			holder.titleLine.setTypeface(null, Typeface.NORMAL);
			holder.checkBox.setVisibility(View.GONE);
			
			// Subtitle: forceRoot shows the back-to-folder-list text, a viewMode 3 list shows the
			// playlists text, and settings.viewMode 1 shows either the go-to-parent text for
			// subfolders or the parent folder's name.
			if (folderInfo.forceRoot) {
				holder.subtitleLine.setText(backToFolderListText);
			} else if (folderInfo.viewMode == 3) {
				holder.subtitleLine.setText(this.playlistsText);
			} else if (settings.viewMode == 1) {
				if (folderInfo.isSubfolder) {
					holder.subtitleLine.setText(goToParentText);
				} else {
					if (folderInfo.forceRoot || folderInfo.isPlaylist) {    
						holder.subtitleLine.setText(backToFolderListText);	
					} else {
						holder.subtitleLine.setText(folderInfo.parentFile.getName());
					}
				}
			} else {
				holder.subtitleLine.setText(backToFolderListText);
			}
			
			holder.subtitleLine.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		// 0 with no list loaded. Otherwise the list reports its own count for settings.viewMode.
		return this.folderInfo == null ?  0 : this.folderInfo.getItemCount(settings.viewMode);
	}

	public void clearState() {
	}
	
	/**
	 * With newList, the adapter takes settings.listEntry and forgets the positions remembered for
	 * files of the old list. An exception from notifyDataSetChanged, such as the
	 * IllegalStateException thrown during a layout pass, is ignored.
	 */
	public void reload(boolean newList) {
		if (newList) {
			this.folderInfo = this.settings.listEntry;
			if (this.positionByFile != null) this.positionByFile.clear();  
		}
		try {
			notifyDataSetChanged();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Redraws one row above the given range as well. For example, (5, 9) covers rows 4 to 9, and
	 * (0, 3) stays at 0 to 3. The marked row is notified once before the loop and skipped inside
	 * it, so it is not notified twice.
	 */
	public void refreshRange(int firstItem, int lastItem) {

		if (lastItem < firstItem) return;
		
		if (firstItem > 0) firstItem--;
		if (firstItem < 0) firstItem = 0;

        int marked = markedPosition;

		if (markedPosition >= 0) {
			notifyItemChanged(markedPosition);
		}
		for (int i=firstItem; i <= lastItem; i++) {
			if (i == marked) continue;

			BrowseEntry entry = settings.findEntry(folderInfo.getItem(i, settings.viewMode, settings), folderInfo.sortable);
			
			if (entry == null) continue;
			
			// Playing and highlighted rows are always redrawn. Other rows are redrawn only when
			// expanded is set, and expanded is cleared first.
			if (playingPosition == i || (settings.viewMode == 0 ? entry.pinned : entry.hidden)) {
					notifyItemChanged(i);
			} else {
				if (entry.expanded) { 
					entry.expanded = false;
					notifyItemChanged(i);
				}
			}
		}
	}

	/**
	 * Redraws only files remembered by onBindViewHolder, and does nothing for an unknown file.
	 */
	public void refreshFile(File file) {
		if (positionByFile != null) {
			Integer position = positionByFile.get(file);
			if (position != null) {
				notifyItemChanged(position);
			}
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
		// A folder cover that failed keeps the placeholder from folderImageOptions, without the
		// border.
		try {if (view != null) view.setBackgroundDrawable(null);
        } catch (Exception e) {}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		try {if (view != null) {
                view.setBackgroundResource(folderBorderResId);
			    view.setPadding(coverPaddingPx, coverPaddingPx, coverPaddingPx, coverPaddingPx);
			}
        } catch (Exception e) {}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}
	
    /**
     * Converts by dp × densityDpi / 160 and truncates the result. For example, 3.6 dp at 240 dpi
     * gives 5.4, so 5 px.
     */
    public static int dpToPx(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return (int) (dp * (density / DisplayMetrics.DENSITY_DEFAULT));
    }
    

}

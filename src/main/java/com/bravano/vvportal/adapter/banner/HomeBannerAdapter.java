/*
 * Lays out a page of Channel sections in a RecyclerView. Each section's holder class is chosen
 * from the channel's type or, on book-set pages, from the activity's pageType. getItemViewType
 * maps the data to an int view type, onCreateViewHolder turns that int into a layout and holder
 * through small factory helpers, and onBindViewHolder dispatches bind by holder class, passing the
 * channel and the id stored in positionIndex for that position. An empty list still shows one
 * placeholder row. Auto-play banner holders are tracked while attached, so startAll, stopAll and
 * releaseAll can drive them together. setCallbacks and setPackageListener must be called before
 * holders are created, because each holder receives those listeners in its constructor.
 */
package com.bravano.vvportal.adapter.banner;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;

import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.filecache.BookTypes;
import com.bravano.vvportal.interaction.CategoryClickListener;
import com.bravano.vvportal.listener.BookItemListener;
import com.bravano.vvportal.listener.CallbackHandler;
import com.bravano.vvportal.listener.CategoryItemListener;
import com.bravano.vvportal.listener.CategoryListener;
import com.bravano.vvportal.listener.ChannelActionListener;
import com.bravano.vvportal.listener.ClickHandler;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.recyclerview.holder.AutoPlayBannerHolder;
import com.bravano.vvportal.holder.BannerSliderViewHolder;
import com.bravano.vvportal.holder.BaseBookViewHolder;
import com.bravano.vvportal.recyclerview.holder.BaseChannelHolder;
import com.bravano.vvportal.holder.BookListViewHolder;
import com.bravano.vvportal.recyclerview.holder.BookPackageContentHolder;
import com.bravano.vvportal.recyclerview.holder.BookPackageCoverHolder;
import com.bravano.vvportal.holder.BookSetBannerHolder;
import com.bravano.vvportal.holder.EmptyHolder;
import com.bravano.vvportal.recyclerview.holder.ImageListHolder;
import com.bravano.vvportal.recyclerview.holder.ImageListNoTitleHolder;
import com.bravano.vvportal.recyclerview.holder.JournalBannerHolder;
import com.bravano.vvportal.recyclerview.holder.LargeBannerHolder;
import com.bravano.vvportal.recyclerview.holder.LargeImageListHolder;
import com.bravano.vvportal.recyclerview.holder.LargeImageListNoTitleHolder;
import com.bravano.vvportal.recyclerview.holder.MicroBannerHolder;
import com.bravano.vvportal.recyclerview.holder.NewsBannerHolder;
import com.bravano.vvportal.recyclerview.holder.NormalSmallBannerHolder;
import com.bravano.vvportal.recyclerview.holder.NormalSmallDescHolder;
import com.bravano.vvportal.recyclerview.holder.PlainChannelHolder;
import com.bravano.vvportal.recyclerview.holder.RecEqualHolder;
import com.bravano.vvportal.recyclerview.holder.RecSeparateHolder;
import com.bravano.vvportal.holder.SimpleBookSetHolder;

import java.util.ArrayList;

public abstract class HomeBannerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity activity;
    protected final PullRefreshRecyclerView recyclerView;
    private final ChannelActionListener itemClickListener;
    protected final BookItemListener bookHandler;
    /**
     * Maps adapter positions to ids passed to bind; a position with no entry yields 0 from
     * SparseIntArray.get.
     */
    protected final SparseIntArray positionIndex;
    protected boolean compact;
    /**
     * Shared by every holder. It is built once in initSizer from the resources and the compact and
     * bookSetMode flags, so later changes to those fields do not reach it.
     */
    protected CategoryClickListener bannerSizer;
    protected LayoutInflater inflater;
    /**
     * Starts empty here. getItemCount, getItemViewType and onBindViewHolder all index into it by
     * adapter position.
     */
    protected ArrayList<Channel> items;
    protected boolean bookSetMode;
    protected boolean showDivider;
    /**
     * Auto-play holders currently attached to the window. Entries are added on attach and removed
     * on detach or by releaseAll.
     */
    private final ArrayList<AutoPlayBannerHolder> visibleHolders;
    private ClickHandler newsListener;
    private CallbackHandler slideCallback;
    private CategoryItemListener clickHandler;
    private BookPackageCoverHolder.PackageListener packageListener;
    /**
     * True when either concise or bookSetMode was passed. It is given only to the image-list
     * holders and the big-cover holder.
     */
    private boolean showMore;
    private final int layoutType;
    private final boolean fromSeries;
    private CategoryListener navigator;

    public HomeBannerAdapter(
            boolean fromSeries,
            Activity activity,
            PullRefreshRecyclerView refresh,
            ChannelActionListener itemClickListener,
            BookItemListener bookHandler,
            ClickHandler newsListener,
            CategoryItemListener clickHandler,
            SparseIntArray index,
            boolean concise,
            boolean bookSetMode,
            boolean showDivider,
            int layoutType
    ) {
        this.fromSeries = fromSeries;
        this.layoutType = layoutType;
        this.activity = activity;
        recyclerView = refresh;
        this.itemClickListener = itemClickListener;
        this.bookHandler = bookHandler;
        this.newsListener = newsListener;
        this.clickHandler = clickHandler;
        positionIndex = index;
        this.compact = concise;
        this.bookSetMode = bookSetMode;
        this.showDivider = showDivider;
        this.showMore = concise || bookSetMode;
        this.inflater = LayoutInflater.from(activity);
        visibleHolders = new ArrayList<>();
        items = new ArrayList<>();
        // Must come after activity, compact and bookSetMode are assigned, since initSizer reads
        // all three.
        initSizer();
    }

    private void initSizer() {
        bannerSizer = new CategoryClickListener(
                activity.getResources(),
                compact,
                bookSetMode);
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // An empty list still reports one row, so the type -1 placeholder from getItemViewType can
        // show.
        return count == 0 ? 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        Channel channel;
        int viewType;
        if (items.size() == 0) {
            // -1 matches no case in onCreateViewHolder and falls to the default EmptyHolder.
            viewType = -1;
        } else if (!fromSeries && bookSetMode && activity instanceof BookSetActivity) {
            // book set pages show either the package cover or the package content
            int pageType = ((BookSetActivity) activity).pageType;
            // pageType 0 gives 1002 (package cover) and any other value gives 1001 (package
            // content). The choice ignores the position, so every row on such a page uses the same
            // holder type.
            viewType = pageType == 0 ? 1002 : 1001;
        } else {
            channel = getItem(position);
            viewType = channel.type;
            // Type 14 is split by displayMode: when BookTypes.isZeroOrOne holds it becomes 1401
            // (separate layout), otherwise 1402 (equal layout). Every other channel type is used
            // unchanged.
            if (viewType == 14) {
                viewType = BookTypes.isZeroOrOne(channel.displayMode) ? 1401 : 1402;
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        View itemView;
        // Any type without a case here, including -1, ends up as an EmptyHolder on the
        // holder_channel_none layout.
        switch (viewType) {
            case 1:
                holder = createBannerHolder(parent, false);
                break;
            case 2:
                holder = createNormalSmallHolder(parent, true, false);
                break;
            case 3:
                holder = createNormalSmallHolder(parent, false, false);
                break;
            case 4:
                itemView = inflater.inflate(R.layout.holder_banner_slider, parent, false);
                // slideCallback and navigator are read at creation, so they are null here if
                // setCallbacks has not yet run.
                holder = new BannerSliderViewHolder(itemView, bannerSizer, slideCallback, navigator);
                break;
            case 5:
                itemView = inflater.inflate(R.layout.holder_banner_big_cover, parent, false);
                holder = new BookSetBannerHolder(
                        itemView,
                        activity,
                        showDivider,
                        compact,
                        showMore,
                        itemClickListener,
                        bookHandler,
                        bannerSizer);
                break;
            case 7:
                // Image-list types map as follows: 7 is small with title, 6 is small without
                // title, 9 is large with title, and 8 is large without title.
                holder = createImageListHolder(parent, false, false);
                break;
            case 6:
                holder = createImageListHolder(parent, false, true);
                break;
            case 9:
                holder = createImageListHolder(parent, true, false);
                break;
            case 8:
                holder = createImageListHolder(parent, true, true);
                break;
            case 11:
                itemView = inflater.inflate(R.layout.holder_banner_micro, parent, false);
                holder = new MicroBannerHolder(itemView, activity, bannerSizer, itemClickListener, bookHandler);
                break;
            case 12:
                holder = createBannerHolder(parent, true);
                break;
            case 15:
                itemView = inflater.inflate(R.layout.holder_banner_journal, parent, false);
                holder = new JournalBannerHolder(itemView, layoutType, activity, newsListener, itemClickListener, bookHandler, bannerSizer);
                break;
            case 16:
                holder = createNormalSmallHolder(parent, false, true);
                break;
            case 13:
                itemView = inflater.inflate(R.layout.holder_banner_news, parent, false);
                holder = new NewsBannerHolder(itemView, bannerSizer, newsListener);
                break;
            case 1401:
                holder = createRecHolder(parent, true);
                break;
            case 1402:
                holder = createRecHolder(parent, false);
                break;
            case 1002:
                itemView = inflater.inflate(R.layout.holder_banner_book_package_cover, parent, false);
                // packageListener is captured now; setting it later does not reach holders that
                // already exist.
                holder = new BookPackageCoverHolder(itemView, bookHandler, bannerSizer, packageListener);
                break;
            case 1001:
                itemView = inflater.inflate(R.layout.holder_banner_book_package_content, parent, false);
                holder = new BookPackageContentHolder(itemView, activity, itemClickListener, bookHandler, bannerSizer);
                break;
            default:
                itemView = inflater.inflate(R.layout.holder_channel_none, parent, false);
                holder = new EmptyHolder(itemView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Channel channel;
        // This branch never reads items, which matters because the list may be empty when the
        // placeholder is shown.
        if (holder instanceof EmptyHolder) {
            ((EmptyHolder) holder).refresh();
        } else {
            channel = items.get(position);
            // Positions missing from positionIndex pass 0 as the id.
            int newsId = positionIndex.get(position);
            // The checks run in this order and only the first match binds, so a holder class
            // extending one listed earlier gets that earlier bind. A holder matching none stays
            // unbound.
            if (holder instanceof BookSetBannerHolder) {
                ((BookSetBannerHolder) holder).bind(position, channel, newsId);
            } else if (holder instanceof BaseChannelHolder) {
                ((BaseChannelHolder) holder).bind(position, channel, newsId);
            } else if (holder instanceof AutoPlayBannerHolder) {
                ((AutoPlayBannerHolder) holder).bind(position, channel, newsId);
            } else if (holder instanceof BookPackageContentHolder) {
                ((BookPackageContentHolder) holder).bind(position, channel, newsId);
            } else if (holder instanceof BookPackageCoverHolder) {
                ((BookPackageCoverHolder) holder).bind(channel);
            } else if (holder instanceof BaseBookViewHolder) {
                ((BaseBookViewHolder) holder).bind(position, channel, newsId);
            } else if (holder instanceof BannerSliderViewHolder) {
                ((BannerSliderViewHolder) holder).bind(channel);
            } else if (holder instanceof MicroBannerHolder) {
                ((MicroBannerHolder) holder).bind(position, channel, newsId);
            } else if (holder instanceof PlainChannelHolder) {
                ((PlainChannelHolder) holder).bind(position, channel);
            } else if (holder instanceof NewsBannerHolder) {
                ((NewsBannerHolder) holder).bind(position, channel);
            } else if (holder instanceof JournalBannerHolder) {
                ((JournalBannerHolder) holder).bind(position, channel, newsId);
            }
        }
    }

    /**
     * Both variants share the holder_banner_big layout: type 12 passes true and gets
     * LargeBannerHolder, and type 1 passes false and gets SimpleBookSetHolder.
     */
    private RecyclerView.ViewHolder createBannerHolder(ViewGroup parent, boolean zeroMode) {
        View itemView;
        final RecyclerView.ViewHolder holder;
        itemView = inflater.inflate(R.layout.holder_banner_big, parent, false);
        if (zeroMode) {
            holder = new LargeBannerHolder(itemView, activity, bannerSizer, itemClickListener, bookHandler);
        } else {
            holder = new SimpleBookSetHolder(itemView, activity, bannerSizer, itemClickListener, bookHandler);
        }
        return holder;
    }

    /**
     * All four variants share holder_banner_img_list; largeMode picks the Large classes and
     * noTitle picks the NoTitle classes.
     */
    private RecyclerView.ViewHolder createImageListHolder(ViewGroup parent, boolean largeMode, boolean noTitle) {
        View itemView;
        final RecyclerView.ViewHolder holder;
        itemView = inflater.inflate(R.layout.holder_banner_img_list, parent, false);
        if (largeMode) {
            if (noTitle) {
                holder = new LargeImageListNoTitleHolder(itemView, activity, showDivider, showMore, bannerSizer, itemClickListener, bookHandler);
            } else {
                holder = new LargeImageListHolder(itemView, activity, showDivider, showMore, bannerSizer, itemClickListener, bookHandler);
            }
        } else {
            if (noTitle) {
                holder = new ImageListNoTitleHolder(itemView, activity, showDivider, showMore, bannerSizer, itemClickListener, bookHandler);
            } else {
                holder = new ImageListHolder(itemView, activity, showDivider, showMore, bannerSizer, itemClickListener, bookHandler);
            }
        }
        return holder;
    }

    /**
     * notHidden (type 16) yields NormalSmallBannerHolder whatever showDescription is. Otherwise
     * type 2 gets the description holder and type 3 gets BookListViewHolder, all on
     * holder_banner_normal_small.
     */
    private RecyclerView.ViewHolder createNormalSmallHolder(ViewGroup parent, boolean showDescription, boolean notHidden) {
        View itemView;
        final RecyclerView.ViewHolder holder;
        itemView = inflater.inflate(R.layout.holder_banner_normal_small, parent, false);
        if (notHidden) {
            holder = new NormalSmallBannerHolder(itemView, activity, bannerSizer, itemClickListener, bookHandler, clickHandler, navigator);
        } else {
            if (showDescription) {
                holder = new NormalSmallDescHolder(itemView, activity, bannerSizer, itemClickListener, bookHandler, clickHandler, navigator);
            } else {
                holder = new BookListViewHolder(itemView, activity, bannerSizer, itemClickListener, bookHandler, clickHandler, navigator);
            }
        }
        return holder;
    }

    /**
     * cross picks both the layout and the holder, so separate and equal layouts are never mixed
     * with the wrong holder.
     */
    private RecyclerView.ViewHolder createRecHolder(ViewGroup parent, boolean cross) {
        View itemView;
        final RecyclerView.ViewHolder holder;
        if (cross) {
            itemView = inflater.inflate(R.layout.holder_banner_rec_separate, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.holder_banner_rec_equal, parent, false);
        }
        if (cross) {
            holder = new RecSeparateHolder(itemView, showDivider, bannerSizer, bookHandler);
        } else {
            holder = new RecEqualHolder(itemView, showDivider, bannerSizer, bookHandler);
        }
        return holder;
    }

    /**
     * Only holders created after this call receive the new navigator and slide callback.
     */
    protected void setCallbacks(CategoryListener navigator, CallbackHandler slideCallback) {
        this.navigator = navigator;
        this.slideCallback = slideCallback;
    }

    protected void setPackageListener(BookPackageCoverHolder.PackageListener listener) {
        this.packageListener = listener;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Attaching starts playback and records the holder, and detaching reverses both, so the
        // tracked list follows what RecyclerView reports as attached.
        if (holder instanceof AutoPlayBannerHolder) {
            AutoPlayBannerHolder itemHolder = (AutoPlayBannerHolder) holder;
            itemHolder.startPlay();
            visibleHolders.add(itemHolder);
        }
    }

    /**
     * An out-of-range position throws from ArrayList.get; getItemViewType only calls this when the
     * list is non-empty.
     */
    protected Channel getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof AutoPlayBannerHolder) {
            AutoPlayBannerHolder itemHolder = (AutoPlayBannerHolder) holder;
            itemHolder.stopPlay();
            // Removal uses equals on the holder, dropping its first occurrence.
            visibleHolders.remove(itemHolder);
        }
    }

    /**
     * Restarts every tracked holder, for example when the page returns to the foreground; null
     * entries are skipped.
     */
    public void startAll() {
        for (AutoPlayBannerHolder itemHolder : visibleHolders) {
            if (itemHolder != null) {
                itemHolder.startPlay();
            }
        }
    }

    public void stopAll() {
        for (AutoPlayBannerHolder itemHolder : visibleHolders) {
            if (itemHolder != null) {
                itemHolder.stopPlay();
            }
        }
    }

    /**
     * Releases each tracked holder and then forgets them all. Holders still on screen are not
     * tracked again until they are re-attached, so a later startAll or stopAll does not reach
     * them.
     */
    public void releaseAll() {
        for (AutoPlayBannerHolder itemHolder : visibleHolders) {
            if (itemHolder != null) {
                itemHolder.release();
            }
        }
        visibleHolders.clear();
    }

    /**
     * Returns the real channel count; unlike getItemCount, it gives 0 for an empty list rather
     * than 1.
     */
    public int getChannelCount() {
        return items.size();
    }
}

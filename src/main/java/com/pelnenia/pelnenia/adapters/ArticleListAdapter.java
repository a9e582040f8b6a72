/*
 * Turns a list of posts into the sections of a sectioned feed list and binds each article row.
 * setArticles must run first. It splits the posts into video and non-video lists, picks the
 * section layout, records which view types are custom, and arms a one-time next-page request.
 * bindCell fills the ViewHolder that createViewHolder built for an article row. getCustomView
 * builds the video player, newsletter and More rows, caching the first two. applyCellHeight gives
 * article, video and newsletter cells the same 300:355 height-to-width ratio.
 */
package com.pelnenia.pelnenia.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.pelnenia.pelnenia.cells.NewsletterView;
import com.pelnenia.pelnenia.cells.SectionIdResolver;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.views.ShareTriangle;
import com.google.gson.internal.LinkedTreeMap;
import com.telvator.voltaxsdk.mmVideoView.MMVideoView;
import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleListAdapter extends SectionedAdapter
{
	Context context;
	LayoutInflater inflater;
	public List<Post> articles;
	public List<Post> nonVideoArticles;
	public List<Post> videoArticles;
	public String newsletterTitle;
	ArticleListHost host;
	
	/**
	 * Set by each setArticles and cleared by the first More row built after it, so loadNextPage
	 * runs once per page of articles however often that row is redrawn.
	 */
	boolean refreshPending = false;
	
	/**
	 * Custom view types are -1 when their section is absent; otherwise each holds the position of
	 * its section in the map built by setArticles.
	 */
	private int moreViewType = -1;
	private int newsletterViewType = -1;
	private int videoViewType = -1;
	
	/**
	 * Without a newsletter signup and with more than minSectionSize articles, the first
	 * firstSectionSize articles come before the video and newsletter cells; with three or fewer
	 * articles no split is made.
	 */
	private int firstSectionSize = 2;
	private int minSectionSize = 3;
	
	private NewsletterView newsletterCell = null;
	private SectionIdResolver videoCell = null;
	private MMVideoView videoView;
	
	public ArticleListAdapter(Context context, LayoutInflater inflater, ArticleListHost host)
	{
		this.context = context;
		this.inflater = inflater;
		this.host = host;
	}
	
	/**
	 * Rebuilds every section from scratch; a null list is treated like an empty one and yields at
	 * most the More section.
	 */
	public void setArticles(List<Post> articles, boolean hasMore) 
	{
		this.articles = articles;
		refreshPending = true;
		
		nonVideoArticles = new ArrayList<Post>();
		videoArticles = new ArrayList<Post>();
		if(articles != null)
			for(Post a : articles)
			{
				if(!a.isVideo)
					nonVideoArticles.add(a);
				else
					videoArticles.add(a);
			}
		
		this.videoViewType = -1;
		this.newsletterViewType = -1;
		this.moreViewType = -1;
		
		// LinkedTreeMap keeps insertion order, so sections appear in the order they are put, which
		// is what the fixed view type numbers below rely on.
		Map<String, List<?>> dict = new LinkedTreeMap<String, List<?>>();
		int sections = 0;
		if(articles != null && articles.size() > 0)
		{
			if(Preferences.isSignedUpForNewsletter() || articles.size() <= minSectionSize)
			{
				// Example: a signed-up user with 10 articles gets one section, so a More section,
				// if present, gets type 1.
				dict.put("Articles1", articles);
				sections = 1;
			}
			else
			{
				// Leading articles, then the video player and newsletter cells, then the remaining articles
				dict.put("Articles1", articles.subList(0, firstSectionSize));
				dict.put("VideoPlayer", null);
				videoViewType = 1;
				dict.put("Newsletter", null);
				newsletterViewType = 2;
				// subList returns views backed by articles. Example: 10 articles give Articles1
				// with indexes 0 to 1 and Articles2 with indexes 2 to 9, and sections becomes 4,
				// so a More section gets type 4.
				dict.put("Articles2", articles.subList(firstSectionSize, articles.size()));
				sections = 4;
			}
		}
		// With no articles, sections stays 0, so More is the only section and takes type 0.
		if(hasMore)
		{
			dict.put("More", null);
			moreViewType = sections;
		}
		
		setSections(dict);
	}
	
	public void reloadArticles()
	{
		// Rebuilds from the current list, keeping More exactly when the last build had it; this
		// also re-arms refreshPending.
		setArticles(articles, moreViewType != -1);
	}

	/**
	 * Returns the article at the highest index up to 20 that has a large image. Example: 5
	 * articles with an image only at index 1 checks 4, 3, 2 and 1 and returns index 1. If none has
	 * an image, the article at index 0 is returned because the loop stops there; an empty list
	 * returns null.
	 */
	public Post findLastArticle()
	{
		if(articles == null) return null;
		
		Post lastArticle = null;
		String lastImage = null;
		
		// Walk backwards from at most index 20 until an article with a large image is found
		for(int i = articles.size() > 20 ? 20 : articles.size() - 1; lastImage == null && i >= 0; i--)
		{
			lastArticle = articles.get(i);
			lastImage = lastArticle.getLargeImage();
		}
		
		return lastArticle;
	}
	
	/**
	 * Sets the cell height to width * 300 / 355, so a measured width of 1080 gives 912. With
	 * onlyIfMeasured, an unmeasured cell on a narrow portrait screen keeps its height, while the
	 * wide or landscape fallback still applies.
	 */
	private void applyCellHeight(View cell, boolean onlyIfMeasured)
	{
		int width = cell.getMeasuredWidth();
		if(width == 0)
		{
			// Not measured yet: derive the width from the screen, halved on wide or landscape layouts
			Point size = new Point();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getSize(size);
			
			width = size.x;
			// A width above 700 dp or the landscape resource flag means two columns. Example: a
			// 2000 px screen at density 2 is 1000 dp, giving (2000 - 20) / 2 = 990 px and a height
			// of 836.
			if(width / context.getResources().getDisplayMetrics().density > 700 || context.getResources().getBoolean(R.bool.landscape))
				width = (width - 20) / 2;
			else if(onlyIfMeasured)
				return;
		}
		int height = width * 300 / 355;
		
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) cell.getLayoutParams();
		// New params take the full width; existing params keep their width and only change height.
		if(params == null)
		{
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		}
		else
			params.height = height;
		cell.setLayoutParams(params);
	}
	
	@Override
	public View createView(int sectionIndex, int viewType, View convertView)
	{
		// Every row built here uses the article layout; video, newsletter and More rows come from
		// getCustomView instead.
		return inflater.inflate(R.layout.cell_article, null);
	}

	@Override
	public CellItem createHolder(int sectionIndex, int viewType, View convertView)
	{
		return createViewHolder(sectionIndex, viewType, convertView);
	}
	
	public static class ViewHolder implements CellItem
	{
		public ImageView image;
		public ImageView playButton;
		public TextView title;
		public TextView site;
		public TextView time;
		public TextView numShares;
		public View bottomLine;
		public View sharesBackground;
		public View sharesView;
		public ShareTriangle shareTriangle;
	}
	
	/**
	 * Looks up each subview once per inflated row and sets fonts here, so binding only has to
	 * change content.
	 */
	public ViewHolder createViewHolder(int section, int viewType, View convertView)
	{
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) convertView.findViewById(R.id.cell_article_image);
		holder.playButton = (ImageView) convertView.findViewById(R.id.cell_article_play_button);
		holder.title = (TextView) convertView.findViewById(R.id.cell_article_title);
		holder.site = (TextView) convertView.findViewById(R.id.cell_article_site);
		holder.time = (TextView) convertView.findViewById(R.id.cell_article_time);
		holder.numShares = (TextView) convertView.findViewById(R.id.cell_article_num_shares);
		holder.bottomLine = convertView.findViewById(R.id.article_bottom_line);
		holder.sharesBackground = convertView.findViewById(R.id.cell_article_num_shares_background);
		holder.sharesView = convertView.findViewById(R.id.cell_article_num_shares_view);
		holder.shareTriangle = (ShareTriangle) convertView.findViewById(R.id.cell_article_num_shares_triangle);
		
		holder.title.setTypeface(FontUtils.getLightTypeface(context));
		holder.time.setTypeface(FontUtils.getLightTypeface(context));
		holder.site.setTypeface(FontUtils.getBoldTypeface(context));
		holder.numShares.setTypeface(FontUtils.getLightTypeface(context));
		
		return holder;
	}
	
	@Override
	public void bindCell(int position, int viewType, int sectionIndex, CellItem cell, View convertView)
	{
		bindArticle(position, viewType, sectionIndex, (ViewHolder) cell, convertView);
	}
	
	public void bindArticle(int position, int viewType, int sectionIndex, ViewHolder holder, View convertView)
	{
		// onlyIfMeasured is false, so article rows always get a height, taken from the screen when
		// the row is not yet measured.
		applyCellHeight(convertView, false);

		Post article = (Post) this.getItem(position);
		String title = article.title;
		// Either the video flag or a case-insensitive "(video)" in the title shows the play
		// button.
		if(article.isVideo || title.toLowerCase().contains("(video)"))
		{
			holder.playButton.setVisibility(View.VISIBLE);
			convertView.setContentDescription(title + " Video Cell");
		}
		else
		{
			holder.playButton.setVisibility(View.GONE);
			convertView.setContentDescription(title + " Cell");
		}
		holder.title.setText(title);
		holder.site.setText(article.getAuthorName());
		holder.time.setText(article.getTimeAgo());
		
		// Clearing first keeps a recycled row from showing the previous article's image while the
		// new one loads.
		holder.image.setImageDrawable(null);
		ImageLoader.loadLogo(article, holder.image, context);
		
		int color = article.getColor();
		holder.bottomLine.setBackgroundColor(color);
		holder.site.setBackgroundColor(color);
		holder.time.setBackgroundColor(color);
		holder.sharesBackground.setBackgroundColor(color);
		holder.shareTriangle.setTriangleColor(color);
		// Share counts are always hidden; numShares gets no text here.
		holder.sharesView.setVisibility(View.GONE);
	}
	
	/**
	 * Unused types hold -1, so a type matches only when its section exists.
	 */
	public boolean isCustomView(int section, int viewType)
	{
		return viewType == videoViewType ||
			   viewType == newsletterViewType ||
			   viewType == moreViewType;
	}
	
	public View getCustomView(int section, int viewType, View convertView)
	{
		if(viewType == newsletterViewType)
		{
			// The newsletter cell is inflated and set up once, then reused; only its height and
			// title are refreshed on each call.
			if(newsletterCell == null)
			{
				newsletterCell = new NewsletterView();
				newsletterCell.view = inflater.inflate(R.layout.cell_newsletter, null);
				newsletterCell.setup();
			}
			
			applyCellHeight(newsletterCell.view, true);
			newsletterCell.setSource(newsletterTitle);
			
			return newsletterCell.view;
		}
		else if(viewType == videoViewType)
		{
			// The player is created and loaded only on first display; later calls return the same
			// root view without reloading.
			if(videoCell == null)
			{
				videoCell = new SectionIdResolver();				
				videoCell.rootView = inflater.inflate(R.layout.cell_videoplayer, null);
				videoView = (MMVideoView) videoCell.rootView.findViewById(R.id.mm_video_view);
				videoView.load(host.getActivity(), "VOLTAX_PLAYER_ID", videoCell.resolveSectionId(), null);
			}
			
			applyCellHeight(videoCell.rootView, true);
			
			return videoCell.rootView;
		}
		else if(viewType == moreViewType)
		{
			// The More row is inflated anew on each call. Showing it is what triggers loading the
			// next page, guarded by refreshPending.
			View view = inflater.inflate(R.layout.cell_refresh, null);
			TextView title = (TextView) view.findViewById(R.id.cell_refresh_title);
			title.setTypeface(FontUtils.getLightTypeface(context));
			if(refreshPending)
			{
				refreshPending = false;
				this.host.loadNextPage();
			}
			return view;
		}
		// Types that isCustomView rejects get null.
		return null;
	}
}

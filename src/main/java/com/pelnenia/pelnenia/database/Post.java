/*
 * Holds one feed entry parsed from a JSON array, plus the rules for showing it: which accent
 * color, author label, image size and relative age to display. fromJsonArray builds the posts,
 * letting video fields replace article fields when a video title is present. mergeFeeds then
 * combines video and article lists newest first and may trim the oldest tail. The display getters
 * fall back through alternatives in a fixed order and return null or an empty string when nothing
 * fits.
 */
package com.pelnenia.pelnenia.database;

import android.graphics.Color;
import android.webkit.URLUtil;

import com.quavonix.util.Clock;
import com.pelnenia.pelnenia.helpers.JsonHelper;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Post implements Serializable {

  public int blogId = 0;
  public int postId = 0;

  public String postKey;
  public int commentCount = 0;

  public Date postDate;

  public String permalink;
  private String postImageLarge;
  private String postImage;
  private String postImageMedium;
  private String postImageSmall;
  public String title;
  public String siteName;
  public String webLink;
  public String author;
  public String excerpt;
  /**
   * Value read under a key chosen by the caller; when non-empty it takes priority over siteName
   * and author in getAuthorName.
   */
  private String customKeyValue;

  private String darkColor;
  private String lightColor;
  /**
   * Nonzero makes getColor try the light color before the dark one; zero tries dark first.
   */
  public int colorSwap;

  public String siteUrl;
  public String vertical;
  public String division;
  public String localMarket;
  public String topic;

  /**
   * postKeyAlt and guidAlt come from the same keys as postKey and the video guid, but guidAlt is
   * read with getString for every post, video or not.
   */
  public String postKeyAlt;
  public String siteId;
  public String guidAlt;

  public String postFormat;

  public boolean isVideo;
  public String accountId;
  public String guid;
  public String thumbnailUrl;
  public String policyKey;

  /**
   * Elements that are not JSON objects are skipped without error, so the result can be shorter
   * than the array, and an empty array gives an empty list. A null customJsonKey leaves
   * customKeyValue null.
   */
  public static List<Post> fromJsonArray(JsonArray jsonArray, String customJsonKey) {
    // No zone is set, so dates are parsed in the device default zone; getTimeAgo depends on this
    // when it reads the same wall-clock text back as UTC.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    List<Post> result = new ArrayList<Post>();
    for (int i = 0; i < jsonArray.size(); i++) {
      JsonElement element = jsonArray.get(i);
      if (element.isJsonObject()) {
        JsonObject json = element.getAsJsonObject();
        Post post = new Post();
        post.blogId = JsonHelper.getInt(json, "blog_id");
        post.postId = JsonHelper.getInt(json, "post_id");
        post.commentCount = JsonHelper.getInt(json, "comment_count");
        post.permalink = JsonHelper.getString(json, "permalink");
        post.postImage = JsonHelper.getString(json, "post_image");
        post.postImageLarge = JsonHelper.getString(json, "post_image_large");
        post.postImageMedium = JsonHelper.getString(json, "post_image_med");
        post.postImageSmall = JsonHelper.getString(json, "post_image_mid");
        post.postKey = JsonHelper.getString(json, "post_key");
        post.webLink = JsonHelper.getString(json, "web_view_permalink");
        post.author = JsonHelper.getString(json, "post_author_name");
        
        if (customJsonKey != null) {
          post.customKeyValue = JsonHelper.getString(json, customJsonKey);
        }
        
        post.title = JsonHelper.getHtmlText(json, "post_title");
        post.siteName = JsonHelper.getHtmlText(json, "site_name");
        post.excerpt = JsonHelper.getHtmlText(json, "post_excerpt");
    
        post.darkColor = JsonHelper.getString(json, "darker_color");
        post.lightColor = JsonHelper.getString(json, "lighter_color");
        post.colorSwap = JsonHelper.getInt(json, "uix_color_swap");

        // Parse post date
        String postDateStr = JsonHelper.getString(json, "post_date_utc");
        if (postDateStr != null) {
          try {
            // A missing or unparsable date leaves postDate null, which puts the post last when
            // sorted and makes getTimeAgo return an empty string.
            post.postDate = dateFormat.parse(postDateStr);
          } catch (ParseException pe) {
          }
        }

        // Look for video node
        String videoTitle = JsonHelper.getHtmlText(json, "video_title");
        // A non-null video_title makes this a video post: title and all four image fields are
        // overwritten with the video values whatever they hold, while siteName and author change
        // only when label or video_author is present.
        if (videoTitle != null) {
          post.isVideo = true;
          post.title = videoTitle;
          post.accountId = JsonHelper.getHtmlText(json, "account_id");
          post.guid = JsonHelper.getHtmlText(json, "guid");
          post.postImage = JsonHelper.getHtmlText(json, "video_thumbnail");
          post.postImageLarge = JsonHelper.getHtmlText(json, "video_thumbnail_large");
          post.postImageMedium = JsonHelper.getHtmlText(json, "video_thumbnail_med");
          post.postImageSmall = JsonHelper.getHtmlText(json, "video_thumbnail_mid");

          post.policyKey = JsonHelper.getHtmlText(json, "policy_key");

          String label = JsonHelper.getHtmlText(json, "label");
          if (label != null) {
            post.siteName = label;
          }

          String videoAuthor = JsonHelper.getString(json, "video_author");
          if (videoAuthor != null) {
            post.author = videoAuthor;
          }
        } else {
          post.isVideo = false;
        }

        // These fields are read the same way for video and article posts.
        post.siteUrl = JsonHelper.getString(json, "site_url");
        post.vertical = JsonHelper.getString(json, "vertical");
        post.division = JsonHelper.getString(json, "division");
        post.localMarket = JsonHelper.getString(json, "local_market");
        post.topic = JsonHelper.getString(json, "topic");

        post.postKeyAlt = JsonHelper.getString(json, "post_key");
        post.siteId = JsonHelper.getString(json, "site_id");
        post.guidAlt = JsonHelper.getString(json, "guid");

        post.postFormat = JsonHelper.getString(json, "post_format");

        result.add(post);
      }
    }
    return result;
  }

  /**
   * Copies both inputs, so the callers' lists are never reordered, then sorts their union newest
   * first. With enforceMinimumPosts it takes the oldest entry of each source, uses the newer of
   * the two as a cut point and drops everything after it. Example: videos at 10:00 and 8:00 and
   * posts at 9:00, 7:00 and 6:00 combine as 10, 9, 8, 7, 6. The cut point is the 8:00 video,
   * giving a count of 3. A minimum of 3 returns 10, 9, 8, while a minimum of 4 leaves all five.
   */
  public static List<Post> mergeFeeds(List<Post> videoPosts, List<Post> postPosts, int minimumPostCount, boolean enforceMinimumPosts) {
    // Combine the two lists
    List<Post> videoCopy = new ArrayList<Post>(videoPosts);
    List<Post> postCopy = new ArrayList<Post>(postPosts);
    List<Post> combinedList = new ArrayList<Post>(videoCopy);
    combinedList.addAll(postCopy);
    Collections.sort(combinedList, new DateComparator());

    if (enforceMinimumPosts) {
      // Sort videos and posts list
      Collections.sort(videoCopy, new DateComparator());
      Collections.sort(postCopy, new DateComparator());

      // Find the oldest item of each list, pick one of them, and cut the output list after it
      Post oldestVideo = null;
      if (videoCopy.size() > 0) {
        oldestVideo = videoCopy.get(videoCopy.size() - 1);
      }
      Post oldestPost = null;
      if (postCopy.size() > 0) {
        oldestPost = postCopy.get(postCopy.size() - 1);
      }

      Post checkPost = oldestVideo;
      if (oldestPost != null) {
        checkPost = oldestPost;
        if (oldestVideo != null) {
          // If either oldest entry has no date, or the article is not strictly newer, the video is
          // used as the cut point, so ties go to the video.
          if (oldestPost.postDate == null || oldestVideo.postDate == null
              || !new Clock(oldestPost.postDate).isAfter(oldestVideo.postDate)) {
            checkPost = oldestVideo;
          }
        }
      }
      if (checkPost != null) {
        // Post does not override equals, so indexOf finds this exact object; adding 1 turns its
        // index into the number of items kept, the cut point included.
        int checkPostIndex = combinedList.indexOf(checkPost) + 1;

        // Cut only when at least the minimum number of posts remains
        if (checkPostIndex >= minimumPostCount) {
          // subList returns a view backed by combinedList, not a separate list.
          combinedList = combinedList.subList(0, checkPostIndex);
        }
      }
    }

    return combinedList;
  }

  /**
   * Raw Comparator that casts both arguments to Post, so any other type throws ClassCastException;
   * the order is newest first.
   */
  public static class DateComparator implements Comparator {

    @Override
    public int compare(Object left, Object right) {
      return compareDates((Post) left, (Post) right);
    }

    public int compareDates(Post first, Post second) {
      // Posts without a date go last.
      if (first.postDate == null || second.postDate == null) {
        // Example: a null date against a dated post gives 1 - 0 = 1, putting the dateless one
        // after it; two null dates give 0.
        return (first.postDate == null ? 1 : 0) - (second.postDate == null ? 1 : 0);
      }
      // Operands are reversed to sort in descending date order.
      return second.postDate.compareTo(first.postDate);
    }

  }

  /**
   * Uses dark then light, or light then dark when colorSwap is nonzero, and falls back to the
   * theme primary color when neither string parses.
   */
  public int getColor() {
    if (colorSwap != 0) {
      Integer color = getLightColor();
      if (color != null)
        return color;
      color = getDarkColor();
      if (color != null)
        return color;
    } else {
      Integer color = getDarkColor();
      if (color != null)
        return color;
      color = getLightColor();
      if (color != null)
        return color;
    }

    return ThemeColors.getPrimaryColor();
  }

  /**
   * Accepts the hex string with or without a leading '#'; any parse failure returns null instead
   * of throwing.
   */
  public Integer getDarkColor() {
    if (darkColor != null) {
      try {
        if (darkColor.startsWith("#")) {
          return Color.parseColor(darkColor);
        }

        return Color.parseColor("#" + darkColor);
      } catch (Exception e) {

      }
    }
    return null;
  }

  public Integer getLightColor() {
    if (lightColor != null) {
      try {
        if (lightColor.startsWith("#")) {
          return Color.parseColor(lightColor);
        }

        return Color.parseColor("#" + lightColor);
      } catch (Exception e) {

      }
    }
    return null;
  }

  /**
   * Formatting postDate in the default zone and parsing the text again as UTC treats the
   * wall-clock time from fromJsonArray as UTC before subtracting it from now.
   */
  public String getTimeAgo() {
    if (postDate == null) {
      return "";
    }

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String formattedDate = format.format(postDate);

    TimeZone tz = TimeZone.getTimeZone("UTC");
    format.setTimeZone(tz);
    
    long difference = 0;
    try {
      Date past = format.parse(formattedDate);
      Date now = new Date();
      difference = now.getTime() - past.getTime();
    } catch (ParseException e1) {}


    // Integer division truncates, so 119 seconds gives 1 minute.
    long totalMinutes = difference / 1000 / 60;


    // Zero, one, and negative values from a date in the future all show as 1m.
    if (totalMinutes <= 1) {
      return "1m";
    }

    if (totalMinutes >= 2 && totalMinutes <= 44) {
      return totalMinutes + "m";
    }

    if (totalMinutes >= 45 && totalMinutes <= 89) {
      return "1h";
    }

    // From 90 minutes up to one day, whole hours are shown; for example 130 / 60 = 2 gives 2h.
    if (totalMinutes >= 90 && totalMinutes <= 1439) {
      return totalMinutes / 60 + "h";
    }

    if (totalMinutes >= 1440 && totalMinutes <= 2879) {
      return "1d";
    }

    // From two days up to one week, whole days are shown; for example 3000 / 1440 = 2 gives 2d.
    if (totalMinutes >= 2880 && totalMinutes <= 10079) {
      return totalMinutes / 1440 + "d";
    }

    if (totalMinutes >= 10080 && totalMinutes <= 20159) {
      return "1w";
    }

    // From two weeks up to one 365-day year, whole weeks are shown, so the largest result is
    // 525599 / 10080 = 52w.
    if (totalMinutes >= 20160 && totalMinutes <= 525599) {
      return totalMinutes / 10080 + "w";
    }

    if (totalMinutes >= 525600 && totalMinutes <= 1051199) {
      return "1y";
    }

    // Beyond 1051199 minutes, whole 365-day years are shown; for example 1100000 / 525600 = 2
    // gives 2y.
    return totalMinutes / 525600 + "y";

  }
  
  /**
   * Picks the first non-empty value of customKeyValue, siteName and author, in that order, so a
   * site name hides the author; if none is set it returns an empty string, never null.
   */
  public String getAuthorName() {
    
    if (customKeyValue != null && !customKeyValue.isEmpty()) {
      return customKeyValue;
    }
    
    if (siteName != null && !siteName.isEmpty()) {
      return siteName;
    }
    
    if (author != null && !author.isEmpty()) {
      return author;
    }
    
    return "";
    
  }

  /**
   * Tries sizes from largest to smallest and ends with the plain image; getThumbnail walks the
   * same fields in the reverse size order.
   */
  public String getLargeImage() {

    if (isUsableUrl(postImageLarge)) {
      return postImageLarge;
    }
    
    if (isUsableUrl(postImageMedium)) {
      return postImageMedium;
    }
    
    if (isUsableUrl(postImageSmall)) {
      return postImageSmall;
    }
    
    if (isUsableUrl(postImage)) {
      return postImage;
    }
    
    return null;

  }
  
  public String getMediumImage() {

    if (isUsableUrl(postImageMedium)) {
      return postImageMedium;
    }
    
    if (isUsableUrl(postImageSmall)) {
      return postImageSmall;
    }
    
    if (isUsableUrl(postImage)) {
      return postImage;
    }
    
    return null;

  }
  
  public String getSmallImage() {

    if (isUsableUrl(postImageSmall)) {
      return postImageSmall;
    }
    
    if (isUsableUrl(postImage)) {
      return postImage;
    }
    
    return null;

  }
  
  public String getImage() {
    
    if (isUsableUrl(postImage)) {
      return postImage;
    }
    
    return null;
    
  }
  
  public String getThumbnail() {

    if (isUsableUrl(postImageSmall)) {
      return postImageSmall;
    }
    
    if (isUsableUrl(postImageMedium)) {
      return postImageMedium;
    }
    
    if (isUsableUrl(postImageLarge)) {
      return postImageLarge;
    }
    
    if (isUsableUrl(postImage)) {
      return postImage;
    }
    
    return null;

  }
  
  private boolean isUsableUrl(String url) {
    
    if (url == null || url.isEmpty()) {
      return false;
    }
    
    if (!URLUtil.isValidUrl(url)) {
      return false;
    }
    
    return true;
    
  }
  
	/**
	 * Builds a multi-line dump for logging whose labels differ from some field names (postAuthor
	 * for author, section for vertical), and it leaves out the video and alternate-key fields.
	 */
	@Override
	public String toString() {

		String nl = "\n";
		String ret = nl + getClass().getSimpleName() + " (";
		ret += nl + "blogId = " + blogId;
		ret += nl + "postId = " + postId;
		ret += nl + "postKey = " + postKey;
		ret += nl + "commentCount = " + commentCount;
		ret += nl + "postDate = " + postDate;
		ret += nl + "postAuthor = " + author;
		ret += nl + "permalink = " + permalink;
		ret += nl + "postExcerpt = " + excerpt;
		ret += nl + "postImage = " + postImage;
		ret += nl + "postImageLarge = " + postImageLarge;
		ret += nl + "postImageMedium = " + postImageMedium;
		ret += nl + "postImageSmall = " + postImageSmall;
		ret += nl + "postTitle = " + title;
		ret += nl + "siteName = " + siteName;
		ret += nl + "webLink = " + webLink;
		ret += nl + "articleDarkColor = " + darkColor;
		ret += nl + "articleLightColor = " + lightColor;
		ret += nl + "colorSwap = " + colorSwap;
		ret += nl + "site = " + siteUrl;
		ret += nl + "section = " + vertical;
		ret += nl + "subcategory = " + division;
		ret += nl + "market = " + localMarket;
		ret += nl + "topic = " + topic;
		ret += nl + ")";

		return ret;

	}

}

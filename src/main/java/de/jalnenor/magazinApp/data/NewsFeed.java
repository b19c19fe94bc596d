/*
 * Holds a news feed's URL, language code, last fetch time and entry list, and renders the entries
 * as a JSON array string with one object per entry. The image URI for each entry comes from the
 * application object passed in. The entry list is never created here, so setEntries must run
 * before addEntry or getEntriesAsJSON, which otherwise throw NullPointerException.
 */
package de.jalnenor.magazinApp.data;

import android.util.Log;

import de.jalnenor.magazinApp.BayerApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeed {

  private String feedURL;
  private String languageCode;
  private Date lastFetched;
  private ArrayList<NewsFeedEntry> entries;

  public String getFeedURL() {
    return feedURL;
  }

  public void setFeedURL(String feedURL) {
    this.feedURL = feedURL;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }

  public Date getLastFetched() {
    return lastFetched;
  }

  public void setLastFetched(Date lastFetched) {
    this.lastFetched = lastFetched;
  }

  public void addEntry(NewsFeedEntry entry) {
    entries.add(entry);
  }

  public ArrayList<NewsFeedEntry> getEntries() {
    return entries;
  }

  public void setEntries(ArrayList<NewsFeedEntry> entries) {
    this.entries = entries;
  }

  public String getEntriesAsJSON(BayerApplication application) {

    // Stays "[]" if a JSONException is thrown, because ret is only replaced after the whole loop;
    // partly built output is discarded.
    String ret = "[]";
    JSONArray entriesArray = new JSONArray();

    try {
      for (NewsFeedEntry entry : entries) {

        JSONObject entryObject = new JSONObject();
        entryObject.put("id", entry.getGuid());

        // The pattern gives local time with milliseconds and a numeric offset such as +0200, using
        // the default locale and time zone.
        SimpleDateFormat dateSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
        entryObject.put("date", dateSimpleDateFormat.format(entry.getPublished()));

        entryObject.put("topic", entry.getTitle());

        JSONObject entryDetailsObject = new JSONObject();
        entryDetailsObject.put("link", entry.getLink());
        entryDetailsObject.put("description", entry.getContent());
        entryDetailsObject.put("abstract", entry.getAbstractTag());
        // JSONObject.put with a null value removes the key instead of storing JSON null, so these
        // three author keys, and a null url below, are left out of the output.
        entryDetailsObject.put("author", null);
        entryDetailsObject.put("authorFirstnameLastname", null);
        entryDetailsObject.put("authorEmail", null);
        entryDetailsObject.put("title", entry.getTitle());

        JSONObject enclosureObject = new JSONObject();
        enclosureObject.put("type", "");
        enclosureObject.put("copyright", entry.getImageCopyright());
        // Only a non-null, non-empty image URL asks the application for a URI, built from the
        // entry and this feed's language code.
        if (entry.getImageURL() != null && !entry.getImageURL().isEmpty()) {
          enclosureObject.put("url", application.getNewsFeedEntryImageUri(entry, languageCode));
        } else {
          enclosureObject.put("url", null);
        }

        enclosureObject.put("length", -1);

        entryDetailsObject.put("enclosure", enclosureObject);

        entryObject.put("details", entryDetailsObject);

        entriesArray.put(entryObject);
      }
      ret = entriesArray.toString();
      // Re-decodes the platform-default bytes as UTF-8; on Android, where the default charset is
      // UTF-8, the text comes back unchanged.
      ret = EncodingUtils.getString(ret.getBytes(), "UTF-8");
    } catch (JSONException e) {
      Log.e("NewsFeed.getEntriesAsJSON", "failed to render json: "
          + e.getMessage());
    }

    return ret;

  }

  /**
   * Appends null unquoted for a null string; otherwise it appends the string in double quotes with
   * every $ removed and nothing else escaped, so a$b becomes "ab".
   */
  private void checkString(StringBuilder builder, String string) {
    if (string == null) {
      builder.append("null");
    } else {
      builder.append('"');
      String parsed = string.replaceAll("\\$", "");
      builder.append(parsed);
      builder.append('"');
    }
  }

}

/*
 * Holds one article record and builds it from either a server JSONObject or a database cursor row,
 * both keyed by the field names. The two constructors assign the same 39 fields in the same order,
 * so a new field has to be added to both; state is in neither and starts at 0. Dates come as
 * strings in JSON, which TimeHelper.strToDate turns into a Date, and as longs of milliseconds
 * since the epoch from the cursor. Both constructors catch and print errors, so bad input gives a
 * partly filled object instead of an exception.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
@TableInfo(value = "Article")
public class EArticle {
    /**
     * 标签
     */
    @FieldInfo
    public int Tag;
    /**
     * 标题前缀
     */
    @FieldInfo
    public int TitlePrefix;
    /**
     * 内容
     */
    @FieldInfo
    public String Details;
    /**
     * 作者
     */
    @FieldInfo(Length = 50)
    public String AuthorName;
    @FieldInfo(Length = 50)
    public String EditorName;
    /**
     * 发布时间
     */
    @FieldInfo
    public Date Created;
    /**
     * Like Created and Updated, this is null after the JSON constructor when the key is missing or
     * null, but the cursor path always builds a Date object for it.
     */
    @FieldInfo
    public Date HitsDate;
    /**
     * 副标题
     */
    @FieldInfo(Length = 50)
    public String Subheading;
    /**
     * 点击量
     */
    @FieldInfo
    public int Hits;
    /**
     * 文章Id
     */
    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public int ArticleID;
    @FieldInfo
    public int InfoType;
    /**
     * 外部链接地址
     */
    @FieldInfo(Length = 100)
    public String LinkUrl;
    /**
     * 所属栏目
     */
    @FieldInfo
    public int ColumnID;
    @FieldInfo(Length = 255)
    public String Intro;
    /**
     * 简介展开状态（界面用）
     */
    public int state;
    @FieldInfo
    public Date Updated;
    /**
     * HitsOfDay, HitsOfMonth and HitsOfWeek are copied as given from either source; nothing here
     * derives them from Hits or HitsDate.
     */
    @FieldInfo
    public int HitsOfDay;
    @FieldInfo
    public int HitsOfMonth;
    @FieldInfo
    public int HitsOfWeek;
    /**
     * 图片
     */
    @FieldInfo(Length = 50)
    public String PicUrl;
    /**
     * 多张图片
     */
    @FieldInfo(Length = 500)
    public String PicUrls;
    @FieldInfo
    public int AuthorID;
    @FieldInfo
    public int UserID;
    @FieldInfo(Length = 50)
    public String UserName;
    @FieldInfo
    public int BUserID;
    @FieldInfo
    public int EditorID;
    @FieldInfo
    public int Status;
    @FieldInfo(Length = 100)
    public String HtmlFilePath;
    @FieldInfo(Length = 255)
    public String Keywords;
    /**
     * 来源网址
     */
    @FieldInfo(Length = 100)
    public String CopyFromUrl;
    @FieldInfo(Length = 255)
    public String Tags;
    /**
     * 文章来源
     */
    @FieldInfo(Length = 100)
    public String CopyFrom;
    @FieldInfo
    public int TitleFontType;
    @FieldInfo(Length = 100)
    public String Title;
    @FieldInfo(Length = 10)
    public String TitleFontColor;
    @FieldInfo(Length = 50)
    public String TitleIntact;
    @FieldInfo
    public int ChannelID;
    @FieldInfo
    public int TemplateID;
    @FieldInfo(Length = 50)
    public String UserIP;
    @FieldInfo
    public boolean Deleted;

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public EArticle() {
    }

    /**
     * isNull is true both for a missing key and for JSON null, and either gives the fallback: 0
     * for numbers, an empty string for text, false for Deleted and null for dates. A value of the
     * wrong kind, such as non-numeric text for an int field, throws JSONException. The catch below
     * keeps the fields already set and leaves the rest at Java defaults; for example, a bad Hits
     * value leaves HitsDate through UserName unset.
     */
    public EArticle(JSONObject json) {
        try {
            BUserID = json.isNull("BUserID") ? 0 : json.getInt("BUserID");
            ArticleID = json.isNull("ArticleID") ? 0 : json.getInt("ArticleID");
            AuthorID = json.isNull("AuthorID") ? 0 : json.getInt("AuthorID");
            AuthorName = json.isNull("AuthorName") ? "" : json.getString("AuthorName");
            ChannelID = json.isNull("ChannelID") ? 0 : json.getInt("ChannelID");
            ColumnID = json.isNull("ColumnID") ? 0 : json.getInt("ColumnID");
            CopyFrom = json.isNull("CopyFrom") ? "" : json.getString("CopyFrom");
            CopyFromUrl = json.isNull("CopyFromUrl") ? "" : json.getString("CopyFromUrl");
            // Only a missing or null key maps to null here; any present text, even an empty
            // string, is handed to TimeHelper.strToDate.
            Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));
            // getBoolean also accepts the strings true and false, ignoring case; any other value
            // throws and ends the parse.
            Deleted = json.isNull("Deleted") ? false : json.getBoolean("Deleted");
            Details = json.isNull("Details") ? "" : json.getString("Details");
            EditorID = json.isNull("EditorID") ? 0 : json.getInt("EditorID");
            EditorName = json.isNull("EditorName") ? "" : json.getString("EditorName");
            Hits = json.isNull("Hits") ? 0 : json.getInt("Hits");
            HitsDate = json.isNull("HitsDate") ? null : TimeHelper.strToDate(json.getString("HitsDate"));
            HitsOfDay = json.isNull("HitsOfDay") ? 0 : json.getInt("HitsOfDay");
            HitsOfMonth = json.isNull("HitsOfMonth") ? 0 : json.getInt("HitsOfMonth");
            HitsOfWeek = json.isNull("HitsOfWeek") ? 0 : json.getInt("HitsOfWeek");
            HtmlFilePath = json.isNull("HtmlFilePath") ? "" : json.getString("HtmlFilePath");
            InfoType = json.isNull("InfoType") ? 0 : json.getInt("InfoType");
            Intro = json.isNull("Intro") ? "" : json.getString("Intro");
            Keywords = json.isNull("Keywords") ? "" : json.getString("Keywords");
            LinkUrl = json.isNull("LinkUrl") ? "" : json.getString("LinkUrl");
            PicUrl = json.isNull("PicUrl") ? "" : json.getString("PicUrl");
            PicUrls = json.isNull("PicUrls") ? "" : json.getString("PicUrls");
            Status = json.isNull("Status") ? 0 : json.getInt("Status");
            Subheading = json.isNull("Subheading") ? "" : json.getString("Subheading");
            Tag = json.isNull("Tag") ? 0 : json.getInt("Tag");
            Tags = json.isNull("Tags") ? "" : json.getString("Tags");
            TemplateID = json.isNull("TemplateID") ? 0 : json.getInt("TemplateID");
            Title = json.isNull("Title") ? "" : json.getString("Title");
            TitleFontColor = json.isNull("TitleFontColor") ? "" : json.getString("TitleFontColor");
            TitleFontType = json.isNull("TitleFontType") ? 0 : json.getInt("TitleFontType");
            TitleIntact = json.isNull("TitleIntact") ? "" : json.getString("TitleIntact");
            TitlePrefix = json.isNull("TitlePrefix") ? 0 : json.getInt("TitlePrefix");
            Updated = json.isNull("Updated") ? null : TimeHelper.strToDate(json.getString("Updated"));
            UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
            UserIP = json.isNull("UserIP") ? "" : json.getString("UserIP");
            UserName = json.isNull("UserName") ? "" : json.getString("UserName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor must sit on a row with a column for each of the 39 fields. Text columns are
     * copied as returned, including null, with no empty-string fallback as in the JSON path. Any
     * exception is caught and printed, so a failing column leaves its own field and every later
     * field unset.
     */
    public EArticle(Cursor cursor) {
        try {
            BUserID = cursor.getInt(cursor.getColumnIndex("BUserID"));
            ArticleID = cursor.getInt(cursor.getColumnIndex("ArticleID"));
            AuthorID = cursor.getInt(cursor.getColumnIndex("AuthorID"));
            AuthorName = cursor.getString(cursor.getColumnIndex("AuthorName"));
            ChannelID = cursor.getInt(cursor.getColumnIndex("ChannelID"));
            ColumnID = cursor.getInt(cursor.getColumnIndex("ColumnID"));
            CopyFrom = cursor.getString(cursor.getColumnIndex("CopyFrom"));
            CopyFromUrl = cursor.getString(cursor.getColumnIndex("CopyFromUrl"));
            // A new Date is always created here, so Created is never null on this path. A stored
            // value of 0 becomes the epoch, whereas the JSON path gives null for a missing value.
            Created = new Date(cursor.getLong(cursor.getColumnIndex("Created")));
            // Booleans are stored as integers, and only 1 reads as true, so 0 or any other number
            // gives false.
            Deleted = cursor.getInt(cursor.getColumnIndex("Deleted")) == 1;
            Details = cursor.getString(cursor.getColumnIndex("Details"));
            EditorID = cursor.getInt(cursor.getColumnIndex("EditorID"));
            EditorName = cursor.getString(cursor.getColumnIndex("EditorName"));
            Hits = cursor.getInt(cursor.getColumnIndex("Hits"));
            HitsDate = new Date(cursor.getLong(cursor.getColumnIndex("HitsDate")));
            HitsOfDay = cursor.getInt(cursor.getColumnIndex("HitsOfDay"));
            HitsOfMonth = cursor.getInt(cursor.getColumnIndex("HitsOfMonth"));
            HitsOfWeek = cursor.getInt(cursor.getColumnIndex("HitsOfWeek"));
            HtmlFilePath = cursor.getString(cursor.getColumnIndex("HtmlFilePath"));
            InfoType = cursor.getInt(cursor.getColumnIndex("InfoType"));
            Intro = cursor.getString(cursor.getColumnIndex("Intro"));
            Keywords = cursor.getString(cursor.getColumnIndex("Keywords"));
            LinkUrl = cursor.getString(cursor.getColumnIndex("LinkUrl"));
            PicUrl = cursor.getString(cursor.getColumnIndex("PicUrl"));
            PicUrls = cursor.getString(cursor.getColumnIndex("PicUrls"));
            Status = cursor.getInt(cursor.getColumnIndex("Status"));
            Subheading = cursor.getString(cursor.getColumnIndex("Subheading"));
            Tag = cursor.getInt(cursor.getColumnIndex("Tag"));
            Tags = cursor.getString(cursor.getColumnIndex("Tags"));
            TemplateID = cursor.getInt(cursor.getColumnIndex("TemplateID"));
            Title = cursor.getString(cursor.getColumnIndex("Title"));
            TitleFontColor = cursor.getString(cursor.getColumnIndex("TitleFontColor"));
            TitleFontType = cursor.getInt(cursor.getColumnIndex("TitleFontType"));
            TitleIntact = cursor.getString(cursor.getColumnIndex("TitleIntact"));
            TitlePrefix = cursor.getInt(cursor.getColumnIndex("TitlePrefix"));
            // Same conversion as Created and HitsDate: the stored long is taken as milliseconds
            // since the epoch.
            Updated = new Date(cursor.getLong(cursor.getColumnIndex("Updated")));
            UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
            UserIP = cursor.getString(cursor.getColumnIndex("UserIP"));
            UserName = cursor.getString(cursor.getColumnIndex("UserName"));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
